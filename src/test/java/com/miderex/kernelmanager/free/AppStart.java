package com.miderex.kernelmanager.free;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the stub kernel server, then KernelManager as the phone's launcher starts it,
 * printing what the main screen shows. -Ddevice= names the device when / holds no init.*.rc file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		App.startServer();
		try {
			KernelManager activity = App.launch(System.getProperty("device", "HTC Sensation"));
			System.out.println("== Kernel Manager: " + App.settings().getString(KernelManager.SETTINGS_DEVICE_NAME, ""));
			for (String row : App.rows(activity))
				System.out.println(row);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing())
				System.out.println("Dialog: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
				System.out.println("Dialog: " + ShadowDialog.getLatestDialog().getWindow().getAttributes().getTitle());
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			App.stopServer();
		}
	}
}
