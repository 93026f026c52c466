package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the stub kernel server, and the phone's part in starting the app. */
public class App {
	static final String DATA_DIR = KernelManager.baseDataDirectory;
	private static Process server;
	private static File log;

	/** Starts stubs/kernel_server.py on a free port and points the app at it. */
	static void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		log = File.createTempFile("kernel-server", ".log");
		server = new ProcessBuilder("python3", "stubs/kernel_server.py", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(log).start();
		System.setProperty("kernelmanager.server", "http://127.0.0.1:" + port + "/");
		long end = System.currentTimeMillis() + 10000;
		while (!serverLog().contains("listening") && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	static void stopServer() {
		server.destroy();
		log.delete();
	}

	static String serverLog() {
		try {
			return new String(Files.readAllBytes(log.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(KernelManager.APP_SETTINGS, 0);
	}

	/** The phone's Google account and, when given, the device the user chose earlier; then the launcher's start. */
	static KernelManager launch(String device) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("user@example.com", "com.google"));
		if (device != null)
			settings().edit().putString(KernelManager.SETTINGS_DEVICE_NAME, device).commit();
		ActivityController<KernelManager> controller = Robolectric.buildActivity(KernelManager.class).setup();
		final KernelManager activity = controller.get();
		idleUntil(() -> rows(activity).size() > 1 || ShadowToast.getLatestToast() != null || dialogShown());
		return activity;
	}

	/** Whether a dialog other than a progress dialog shows. */
	static boolean dialogShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	/** The app's error dialog shows the message, and its Exit button finishes the activity. */
	static void assertErrorDialogExitFinishes(Activity activity, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The kernel table's rows below the header, each as its cells' texts joined by " | ". */
	static List<String> rows(Activity activity) {
		List<String> rval = new ArrayList<String>();
		TableLayout table = (TableLayout) activity.findViewById(R.id.bottomTable);
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			List<String> cells = new ArrayList<String>();
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				cells.add(((TextView) cell).getText().toString().trim());
			}
			rval.add(String.join(" | ", cells));
		}
		return rval;
	}
}
