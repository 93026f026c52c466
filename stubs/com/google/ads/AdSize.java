// Stand-in for the ad service's banner sizes (see AdView).
package com.google.ads;

public enum AdSize {
	BANNER
}
