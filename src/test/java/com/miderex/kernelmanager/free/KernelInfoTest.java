/*
 * Drives KernelInfo, the detail screen for one kernel, against the stub kernel server. Each test
 * launches KernelManager for a stored device, taps the first kernel row and builds KernelInfo from
 * the intent that tap starts. The tests cover the detail texts and landscape background, a button
 * label that follows whether the kernel zip sits on external storage and whether its id and file
 * name are stored, rating submission, and the unzip-flash-reboot path started by broadcasting
 * ASYNC_PROCESS_INTENT with step 2. setUp starts the server and creates the data directory;
 * tearDown stops the server and deletes that directory, so no stub tool, listing or mark carries
 * over between tests.
 */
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
	/**
	 * This is where the app expects the first kernel's downloaded zip; tests create it, fill it,
	 * corrupt it or check that it has gone.
	 */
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
		// rm -rf is used because File.delete cannot remove a directory that still has contents.
		new ProcessBuilder("rm", "-rf", DATA).start().waitFor();
	}

	/** Starts the app for HTC Sensation and taps the first kernel row (Pyramid Speed 1.4 by alice). */
	private ActivityController<KernelInfo> openFirstKernel() {
		// Row 0 is the header, so child 1 is the first kernel's row, and its click leaves the
		// KernelInfo intent among the started activities.
		KernelManager manager = App.launch("HTC Sensation");
		((TableLayout) manager.findViewById(R.id.bottomTable)).getChildAt(1).performClick();
		Intent intent = shadowOf(manager).getNextStartedActivity();
		// setup() takes the activity through create, start and resume before any view is read.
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

		// The asserts that follow still use the same activity object, so the landscape background
		// is checked on that instance after the change.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(R.drawable.bg_popcorn_buttery_landscape,
				shadowOf(activity.findViewById(R.id.linear_layout_kernel_info).getBackground()).getCreatedFromResId());
	}

	@Test
	public void buttonTextFollowsDownloadedAndInstalledKernel() throws Exception {
		zip.getParentFile().mkdirs();
		zip.createNewFile();
		// An empty file at the expected path is enough to change the label from Download to Flash.
		assertEquals("Flash Kernel", text(openFirstKernel().get(), R.id.button_download));
		// With id 1 and the first kernel's file name stored, that kernel counts as the installed
		// one.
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
		// Submission is asynchronous, so the test waits until the server logs the rating before it
		// fetches the list again.
		App.idleUntil(() -> App.serverLog().contains("rating:"));
		Kernel kernel = new WebHandler().getKernelList("HTC Sensation", "user@example.com").get(0);
		assertEquals(11, kernel.getRatingCount());
		// The new vote of 5 joins ten votes averaging 4.0, giving (40 + 5) / 11 ≈ 4.09 over 11
		// votes.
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

	/** The kernel zip in external storage; its flash_image lists the data folder and prints the given output. */
	private void writeZip(String flashOutput) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The updater script names the boot partition that the zip's boot image is written to.
			entry(out, "META-INF/com/google/android/updater-script", "write_raw_image(\"/tmp/boot.img\", \"boot\");\n");
			// The stub flash_image snapshots the data directory into "listing" at flash time and
			// then prints the given text, which the app reads as the flash output.
			entry(out, "kernel/flash_image", "#!/bin/sh\nls -R " + DATA + " > " + DATA + "listing\necho \"" + flashOutput + "\"\n");
			entry(out, "kernel/boot.img", "BOOT");
			entry(out, "system/lib/modules/test.ko", "MODULE");
			// The entry name climbs out of the extraction folder; the good-zip test checks that
			// nothing lands in the data directory's parent.
			entry(out, "../outside.txt", "OUT");
		}
		// The stored device's reboot tool: leaves a mark instead of rebooting
		File reboot = new File(DATA + "reboot");
		Files.write(reboot.toPath(), ("#!/bin/sh\ntouch " + DATA + "rebooted\n").getBytes());
		reboot.setExecutable(true);
		// The app's busybox: remounts /system silently
		File busybox = new File(DATA + "busybox");
		Files.write(busybox.toPath(), "#!/bin/sh\n".getBytes());
		busybox.setExecutable(true);
	}

	private static void entry(ZipOutputStream out, String name, String content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content.getBytes());
		out.closeEntry();
	}

	/** Opens the kernel and sends FLASH_PROCESS with step UNZIPPER, as the button does behind the licence check. */
	private KernelInfo unzipAndFlash() {
		KernelInfo activity = openFirstKernel().get();
		// Step 2 goes straight to the unzip stage, bypassing the licence check that never answers
		// here.
		activity.sendBroadcast(new Intent(KernelManager.ASYNC_PROCESS_INTENT).putExtra("step", 2));
		return activity;
	}

	/**
	 * Reads the listing that the stub flash_image wrote, which shows what the data directory held
	 * when flashing ran.
	 */
	private static String listing() throws Exception {
		return new String(Files.readAllBytes(new File(DATA + "listing").toPath()));
	}

	@Test
	public void goodZipUnpacksFlashesAndReboots() throws Exception {
		writeZip("flashed");
		// The phone's modules folder, which the module copy writes into
		File modules = new File("/system/lib/modules");
		// /system/lib/modules is created only when /system is absent, and cleanup removes /system
		// only when this test made it.
		boolean made = !new File("/system").exists() && modules.mkdirs();
		try {
			unzipAndFlash();
			// The stub reboot tool touches "rebooted", so waiting for that mark waits for the
			// whole unzip, flash and reboot run.
			App.idleUntil(() -> new File(DATA + "rebooted").exists());
			assertEquals("MODULE", new String(Files.readAllBytes(new File(modules, "test.ko").toPath())));
		} finally {
			new File(modules, "test.ko").delete();
			if (made)
				new ProcessBuilder("rm", "-rf", "/system").start().waitFor();
		}
		String listing = listing();
		// When flashing ran, the unpacked flash_image and updater-script sat in the data directory
		// beside a newboot.img.
		assertTrue(listing.contains("flash_image\n") && listing.contains("updater-script") && listing.contains("newboot.img"));
		assertTrue(listing.contains(DATA + "system/lib/modules:\ntest.ko"));
		// The "../outside.txt" entry did not land beside the data directory.
		assertFalse(new File(DATA).getParentFile().toPath().resolve("outside.txt").toFile().exists());
		assertTrue(new File(DATA + "rebooted").exists());
		// After a successful flash, the first kernel's id, version and file name are stored as
		// installed.
		assertEquals(1, App.settings().getLong(KernelManager.SETTINGS_KERNEL_ID, -1));
		assertEquals("1.4", App.settings().getString(KernelManager.SETTINGS_KERNEL_VERSION, ""));
		assertEquals("kernels/alice-1.4.zip", App.settings().getString(KernelManager.SETTINGS_KERNEL_FILE_NAME, ""));
	}

	@Test
	public void flashFailuresShowTheirMessageAndSendReport() throws Exception {
		writeZip("header is the same");
		KernelInfo activity = unzipAndFlash();
		App.idleUntil(App::dialogShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.FAILED_FLASHING_HEADER_SAME), shadowOf(dialog).getMessage());
		// After the header-same verdict, the label still reads Installed for this kernel.
		assertEquals("Flash Kernel (Installed)", text(activity, R.id.button_download));
		dialog.dismiss();

		// A bare "error" matches neither the no-space nor the locked-NAND case, so the generic
		// failure message shows.
		writeZip("error");
		activity.sendBroadcast(new Intent(KernelManager.ASYNC_PROCESS_INTENT).putExtra("step", 2));
		// The previous dialog was only dismissed, so the wait also requires a new dialog object.
		App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && App.dialogShown());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.FAILED_FLASHING), shadowOf(failed).getMessage());
		Button report = failed.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Send report", report.getText());
		report.performClick();
		App.idleUntil(() -> App.serverLog().contains("error report"));
		String log = App.serverLog();
		assertTrue(log.contains("\"error\": \"" + activity.getString(R.string.FAILED_FLASHING) + "\""));
		// The report carries the failure message, the flash output as debug info (here starting
		// with "error") and the stored device.
		assertTrue(log.contains("\"debug_info\": \"error"));
		assertTrue(log.contains("\"device\": \"HTC Sensation\""));
	}

	/** A kernel zip whose one entry has a wrong CRC in its data descriptor. */
	private void writeBrokenZip(String name) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, name, "a kernel");
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// The bound keeps i + 4 inside the array, and the loop stops at the first descriptor it
		// finds.
		for (int i = 0; i < bytes.length - 4; i++)
			if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 7 && bytes[i + 3] == 8) {
				bytes[i + 4] ^= 0x55; // the entry's CRC in its data descriptor
				break;
			}
		Files.write(zip.toPath(), bytes);
	}

	/**
	 * An unzip failure shows its message, sets the button back to Download and deletes the zip.
	 */
	private void assertUnzipFails() {
		KernelInfo activity = unzipAndFlash();
		App.idleUntil(App::dialogShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.FAILED_UNZIP), shadowOf(dialog).getMessage());
		assertEquals("Download Kernel", text(activity, R.id.button_download));
		assertFalse(zip.exists());
		dialog.dismiss();
	}

	@Test
	public void brokenOrMissingZipGivesUnzipFailure() throws Exception {
		assertUnzipFails(); // nothing downloaded
		writeBrokenZip("README.txt"); // found when the entry is closed
		assertUnzipFails();
		writeBrokenZip("kernel/zImage"); // found while the whitelisted entry is read
		assertUnzipFails();
	}
}
