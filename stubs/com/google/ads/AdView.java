// Stand-in for the ad service's banner view: a plain view that holds the ad's place; no ad is fetched.
package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
	}
}
