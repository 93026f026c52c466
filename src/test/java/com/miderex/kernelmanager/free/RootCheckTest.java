package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs with no su on PATH (see pom.xml), as on a phone without root. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {
	@Test
	public void noRootGetsDialogWhoseExitFinishes() {
		KernelManager activity = App.launch("HTC Sensation");
		App.idleUntil(App::dialogShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kernel Manager requires your device to be rooted.", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flashWithoutSuFailsToRemount() {
		assertEquals(CommandHandler.Result.FAILED_REMOUNT, new CommandHandler(App.settings()).flashKernel());
	}
}
