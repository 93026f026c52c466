// Stand-in for the ad service's request (see AdView).
package com.google.ads;

public class AdRequest {
}
