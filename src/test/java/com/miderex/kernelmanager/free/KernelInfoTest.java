package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KernelInfoTest {
	private static final String DATA = App.DATA_DIR;
	private File zip;

	@Before
	public void setUp() throws Exception {
		App.startServer();
		new File(DATA).mkdirs();
		zip = new File(Environment.getExternalStorageDirectory(), "kernel-manager/alice/1.4-alice-1.4.zip");
	}

	@After
	public void tearDown() throws Exception {
		App.stopServer();
		new ProcessBuilder("rm", "-rf", DATA).start().waitFor();
	}

	/** Starts the app for HTC Sensation and taps the first kernel row (Pyramid Speed 1.4 by alice). */
	private ActivityController<KernelInfo> openFirstKernel() {
		KernelManager manager = App.launch("HTC Sensation");
		((TableLayout) manager.findViewById(R.id.bottomTable)).getChildAt(1).performClick();
		Intent intent = shadowOf(manager).getNextStartedActivity();
		return Robolectric.buildActivity(KernelInfo.class, intent).setup();
	}

	private static String text(KernelInfo activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRowShowsDetails() {
		ActivityController<KernelInfo> controller = openFirstKernel();
		KernelInfo activity = controller.get();
		assertEquals("Pyramid Speed 1.4 (v1.4)", text(activity, R.id.kernel_title));
		assertEquals("2.3.4", text(activity, R.id.android_version));
		assertEquals("Sense", text(activity, R.id.android_flavor));
		assertEquals("2.6.35", text(activity, R.id.linux_version));
		assertEquals("Jun 1, 2011 - 2:30 PM", text(activity, R.id.date_modified));
		assertEquals("1,234,567", text(activity, R.id.download_count));
		assertEquals("4.0 (10 votes)", text(activity, R.id.overall_rating));
		assertEquals("3.5 (8 votes)", text(activity, R.id.stability_rating));
		assertEquals(R.drawable.rating_4, shadowOf(((ImageView) activity.findViewById(R.id.kernel_image)).getDrawable()).getCreatedFromResId());
		assertEquals("Download Kernel", text(activity, R.id.button_download));

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(R.drawable.bg_popcorn_buttery_landscape,
				shadowOf(activity.findViewById(R.id.linear_layout_kernel_info).getBackground()).getCreatedFromResId());
	}

	@Test
	public void buttonTextFollowsDownloadedAndInstalledKernel() throws Exception {
		zip.getParentFile().mkdirs();
		zip.createNewFile();
		assertEquals("Flash Kernel", text(openFirstKernel().get(), R.id.button_download));
		App.settings().edit().putLong(KernelManager.SETTINGS_KERNEL_ID, 1)
				.putString(KernelManager.SETTINGS_KERNEL_FILE_NAME, "kernels/alice-1.4.zip").commit();
		assertEquals("Flash Kernel (Installed)", text(openFirstKernel().get(), R.id.button_download));
	}

	@Test
	public void submittedRatingReachesServer() throws Exception {
		KernelInfo activity = openFirstKernel().get();
		activity.findViewById(R.id.button_overall_rating).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.overall_rating_bar)).setRating(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idleUntil(() -> {
			try {
				return App.serverLog().contains("rating:");
			} catch (Exception e) {
				return false;
			}
		});
		Kernel kernel = new WebHandler().getKernelList("HTC Sensation", "user@example.com").get(0);
		assertEquals(11, kernel.getRatingCount());
		assertEquals(4.09, kernel.getRating(), 0.001);
		assertEquals(8, kernel.getStabilityCount());
	}

	@Test
	public void downloadWithoutLicenceAnswerDoesNothing() {
		KernelInfo activity = openFirstKernel().get();
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.button_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(zip.getParentFile().exists());
		assertEquals(-1, App.settings().getLong(KernelManager.SETTINGS_KERNEL_ID, -1));
	}
}
