package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with no su on PATH (see pom.xml), as on a phone without root. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {
	@Test
	public void noRootGetsDialogWhoseExitFinishes() {
		KernelManager activity = App.launch("HTC Sensation");
		App.idleUntil(App::dialogShown);
		App.assertErrorDialogExitFinishes(activity, "Kernel Manager requires your device to be rooted.");
	}

	@Test
	public void flashWithoutSuFailsToRemount() {
		assertEquals(CommandHandler.Result.FAILED_REMOUNT, new CommandHandler(App.settings()).flashKernel());
	}
}
