/*
 * Checks CommandHandler against stub shell scripts in a temporary folder that is passed to the
 * handler as its tool directory. The tests cover the verdicts read from flash_image output,
 * boot-image creation, which needs the unpacked cmdline and base files, and flashing, which
 * removes newboot.img whether flash_image succeeds or fails. Each test writes its stubs first and
 * then stores a device name in the shared settings before it builds the handler.
 */
package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.miderex.kernelmanager.free.CommandHandler.Command;
import com.miderex.kernelmanager.free.CommandHandler.Result;

@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {
	/**
	 * JUnit creates this folder under the build's target directory before each test and deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder(new File("target").getAbsoluteFile());
	private String dir;
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		// The trailing slash lets the helpers below build paths by concatenation, as in dir +
		// "newboot.img".
		dir = folder.getRoot().getPath() + "/";
		settings = App.settings();
		write("busybox", "#!/bin/sh\n"); // the app's busybox: remounts /system silently
	}

	/**
	 * Every file is marked executable, so the same helper serves both stub scripts and plain input
	 * files.
	 */
	private void write(String name, String content) throws Exception {
		File file = new File(dir + name);
		Files.write(file.toPath(), content.getBytes());
		file.setExecutable(true);
	}

	/**
	 * The device name is committed before the handler is built, so the handler finds it in the
	 * settings it receives.
	 */
	private CommandHandler handlerFor(String device) {
		settings.edit().putString(KernelManager.SETTINGS_DEVICE_NAME, device).commit();
		return new CommandHandler(dir, settings);
	}

	/**
	 * Only "flashed boot" succeeds; "error writing boot" maps to a locked NAND, while "error
	 * opening boot" and a bare "not flashing boot" both fall back to the generic failure.
	 */
	@Test
	public void checkFlashImageVerdicts() {
		CommandHandler handler = new CommandHandler();
		assertEquals(Result.FAILED_FLASHING_NO_SPACE, handler.checkFlashImage("error: No space left on device"));
		assertEquals(Result.FAILED_FLASHING_HEADER_SAME, handler.checkFlashImage("header is the same, not flashing boot"));
		assertEquals(Result.FAILED_FLASHING_NAND_LOCKED, handler.checkFlashImage("error writing boot"));
		assertEquals(Result.FAILED_FLASHING, handler.checkFlashImage("error opening boot"));
		assertEquals(Result.FAILED_FLASHING, handler.checkFlashImage("not flashing boot"));
		assertEquals(Result.SUCCESS_FLASHING, handler.checkFlashImage("flashed boot"));
	}

	/**
	 * The first call fails with no unpacked files, and the second fails with only the cmdline
	 * present; once the base exists, the stub mkbootimg echoes its arguments into newboot.img, so
	 * "--base 0x20000000" shows the base file's value without its newline.
	 */
	@Test
	public void createNewBootImageNeedsUnpackedCmdlineAndBase() throws Exception {
		CommandHandler handler = handlerFor("HTC Sensation");
		assertEquals(Result.FAILED_CREATE_NEW_BOOT_IMAGE, handler.executeCommand(Command.CREATE_NEW_BOOT_IMAGE));
		write("boot.img-cmdline", "console=null\n");
		assertEquals(Result.FAILED_CREATE_NEW_BOOT_IMAGE, handler.executeCommand(Command.CREATE_NEW_BOOT_IMAGE));
		write("boot.img-base", "0x20000000\n");
		write("mkbootimg", "#!/bin/sh\necho \"$@\" > " + dir + "newboot.img\n");
		assertEquals(Result.SUCCESS_CREATE_NEW_BOOT_IMAGE, handler.executeCommand(Command.CREATE_NEW_BOOT_IMAGE));
		assertTrue(new String(Files.readAllBytes(new File(dir + "newboot.img").toPath())).contains("--base 0x20000000"));
	}

	@Test
	public void flashImageWithoutFlashImageIsMissing() {
		assertEquals(Result.FAILED_FLASHING_MISSING_FLASH_IMAGE, handlerFor("HTC Sensation").executeCommand(Command.FLASH_IMAGE));
	}

	/**
	 * The stub records its first two arguments, so the expected "boot <dir>newboot.img" proves the
	 * partition and the image path, and newboot.img is gone afterwards.
	 */
	@Test
	public void desireHdFlashesNewBootImageWithItsFlashImage() throws Exception {
		write("newboot.img", "BOOT");
		write("flash_image", "#!/bin/sh\necho \"$1 $2\" > " + dir + "flashed\n");
		assertEquals(Result.SUCCESS_FLASHING, handlerFor("HTC Desire HD").flashKernel());
		assertEquals("boot " + dir + "newboot.img\n", new String(Files.readAllBytes(new File(dir + "flashed").toPath())));
		assertFalse(new File(dir + "newboot.img").exists());
	}

	/**
	 * The error text goes only to stderr and still yields the locked-NAND verdict, so that stream
	 * is read too; newboot.img is removed on failure as well.
	 */
	@Test
	public void flashImageErrorOnItsErrorStreamFailsTheFlash() throws Exception {
		write("newboot.img", "BOOT");
		write("flash_image", "#!/bin/sh\necho \"error writing boot\" >&2\nexit 1\n");
		assertEquals(Result.FAILED_FLASHING_NAND_LOCKED, handlerFor("HTC Desire HD").flashKernel());
		assertFalse(new File(dir + "newboot.img").exists());
	}
}
