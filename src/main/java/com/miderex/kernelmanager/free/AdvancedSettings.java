/*
 * Shows the app's preference screen, built from the preferences resource through the deprecated
 * addPreferencesFromResource call.
 */
package com.miderex.kernelmanager.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AdvancedSettings extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
