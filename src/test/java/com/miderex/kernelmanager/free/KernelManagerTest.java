/*
 * Exercises KernelManager, the main screen, against the stub kernel server, which is started
 * before and stopped after each test. The tests cover the kernel table with its striped rows and
 * ad banner, toasts for empty or failing fetches, header taps that sort and then reverse, the
 * no-connection dialog, device detection from an init file at the filesystem root, the device
 * choice dialog, the filter and advanced menus, filterKernels, and filling in a stored kernel's
 * version and file name. Each test starts the app through App.launch, which adds an account,
 * optionally stores a device and idles until rows, a toast or a dialog appear.
 */
package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KernelManagerTest {
	@Before
	public void setUp() throws Exception {
		App.startServer();
	}

	@After
	public void tearDown() {
		App.stopServer();
	}

	@Test
	public void startShowsActiveKernelsOfTheDevice() {
		KernelManager activity = App.launch("HTC Sensation");
		// Each kernel takes two rows, a summary and then its feature list, under one header row;
		// the default order puts the largest download count first.
		assertEquals(Arrays.asList("Name | Author | Android Flavor | Downloads?",
				"Pyramid Speed | alice | Sense | 1,234,567", "overclock, undervolt",
				"Cobalt | carol | CM7 | 45,210", "havs, sbc",
				"Bolt | bob | AOSP | 980", "bfs"), App.rows(activity));
		TableLayout table = (TableLayout) activity.findViewById(R.id.bottomTable);
		// Summary rows alternate backgrounds: the first kernel gets entry_bg2 and the second gets
		// entry_bg3.
		assertEquals(R.drawable.entry_bg2, shadowOf(((TableRow) table.getChildAt(1)).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.entry_bg3, shadowOf(((TableRow) table.getChildAt(3)).getBackground()).getCreatedFromResId());
		assertTrue(((RelativeLayout) activity.findViewById(R.id.layout_ads)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void deviceWithoutKernelsGetsToast() {
		App.launch("Motorola Xoom");
		assertEquals("No kernels available for your device!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingServerGetsToast() {
		// Nothing listens on port 1, so the fetch fails and the toast starts with the error
		// prefix; the property set by startServer is overridden before launch.
		System.setProperty("kernelmanager.server", "http://127.0.0.1:1/");
		App.launch("HTC Sensation");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving kernels: "));
	}

	@Test
	public void headerTapsOrderRowsAndTurnDirection() {
		Activity activity = App.launch("HTC Sensation");
		TableLayout table = (TableLayout) activity.findViewById(R.id.bottomTable);
		((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
		// The first tap on Name stores sort column 0; the default read back otherwise would be 3,
		// the downloads column.
		assertEquals(0, App.settings().getInt(KernelManager.SETTINGS_SORT, 3));
		// The first tap on a column sorts it descending, which puts the name that sorts last at
		// the top.
		assertEquals("Pyramid Speed | alice | Sense | 1,234,567", App.rows(activity).get(1));
		((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
		// A second tap on the same column reverses to ascending; row 3 holds the second kernel
		// because feature rows sit between the summary rows.
		assertEquals("Bolt | bob | AOSP | 980", App.rows(activity).get(1));
		assertEquals("Cobalt | carol | CM7 | 45,210", App.rows(activity).get(3));
	}

	@Test
	public void noDataConnectionGetsDialogWhoseExitFinishes() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, launch shows the connection dialog instead of fetching.
		shadowOf(manager).setActiveNetworkInfo(null);
		App.assertErrorDialogExitFinishes(App.launch("HTC Sensation"), "Kernel Manager requires an active data connection.");
	}

	@Test
	public void deviceDetectedFromItsOnlyInitFile() throws Exception {
		File init = new File("/init.pyramid.rc");
		init.createNewFile();
		try {
			KernelManager activity = App.launch(null);
			assertEquals("HTC Sensation", App.settings().getString(KernelManager.SETTINGS_DEVICE_NAME, ""));
			// Only one device fits this init file, so it is stored without a dialog, and seven
			// rows mean a header plus three kernels.
			assertEquals(7, App.rows(activity).size());
		} finally {
			init.delete();
		}
	}

	@Test
	public void deviceChosenInDialogWhenInitFileFitsSeveral() throws Exception {
		File init = new File("/init.herring.rc");
		init.createNewFile();
		try {
			final KernelManager activity = App.launch(null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Select Device:", shadowOf(dialog).getTitle());
			LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.device_selection_layout);
			// This init file fits two devices, so the dialog shows one button for each.
			assertEquals(2, layout.getChildCount());
			Button nexusS = (Button) layout.getChildAt(0);
			assertEquals("Google Nexus S", nexusS.getText());
			nexusS.performClick();
			// Tapping a device stores its name and fetches that device's kernels, which arrive
			// asynchronously.
			App.idleUntil(() -> App.rows(activity).size() > 1);
			assertEquals("Google Nexus S", App.settings().getString(KernelManager.SETTINGS_DEVICE_NAME, ""));
			assertEquals("Crespo Turbo | hank | AOSP | 5,400", App.rows(activity).get(1));
		} finally {
			init.delete();
		}
	}

	@Test
	public void filterMenuOffersPaidVersion() {
		KernelManager activity = App.launch("HTC Sensation");
		shadowOf(activity).clickMenuItem(KernelManager.MENU_FILTER_OPTIONS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.filtering_premium_message), shadowOf(dialog).getMessage());
		// The negative button only closes the dialog; the positive button starts an ACTION_VIEW
		// intent and finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(KernelManager.MENU_FILTER_OPTIONS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void advancedOptionsUntickedClearCacheKeepsOnlyDalvikCommand() {
		KernelManager activity = App.launch("HTC Sensation");
		shadowOf(activity).clickMenuItem(KernelManager.MENU_ADVANCED_OPTIONS);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdvancedSettings.class.getName(), started.getComponent().getClassName());
		AdvancedSettings settings = Robolectric.buildActivity(AdvancedSettings.class, started).setup().get();
		// The clear-cache preference starts ticked; once it is unticked, the handler's debug
		// message lists the dalvik-cache removal as command 1.
		CheckBoxPreference clearCache = (CheckBoxPreference) settings.findPreference("key_clear_cache");
		assertTrue(clearCache.isChecked());
		clearCache.setChecked(false);
		CommandHandler handler = new CommandHandler(App.settings());
		handler.executeCommand(CommandHandler.Command.CLEAR_CACHES);
		assertTrue(handler.getTmpDebugMsg().contains("1) Executed command: rm /data/dalvik-cache/*"));
	}

	@Test
	public void filterKernelsByFlavorAndFeatures() {
		KernelManager activity = App.launch("HTC Sensation");
		ArrayList<Kernel> kernels = new WebHandler().getKernelList("HTC Sensation", "user@example.com");
		// Only one kernel has the "bfs" feature, and a CM7 flavor with no features also leaves one
		// kernel.
		App.settings().edit().putString(KernelManager.SETTINGS_SPECIAL_FEATURES, "bfs").commit();
		assertEquals("Bolt 2.0", activity.filterKernels(kernels).get(0).getName());
		assertEquals(1, activity.filterKernels(kernels).size());
		App.settings().edit().putString(KernelManager.SETTINGS_SPECIAL_FEATURES, "")
				.putString(KernelManager.SETTINGS_FILTER_FLAVOR, "CM7").commit();
		assertEquals("Cobalt 0.9", activity.filterKernels(kernels).get(0).getName());
		assertEquals(1, activity.filterKernels(kernels).size());
		App.settings().edit().putString(KernelManager.SETTINGS_FILTER_FLAVOR, "Sense")
				.putString(KernelManager.SETTINGS_SPECIAL_FEATURES, "overclock,undervolt").commit();
		// A Sense flavor with overclock and undervolt keeps one kernel, but Sense with bfs keeps
		// none, so the flavor and the features must both match.
		assertEquals(1, activity.filterKernels(kernels).size());
		App.settings().edit().putString(KernelManager.SETTINGS_SPECIAL_FEATURES, "bfs").commit();
		assertEquals(0, activity.filterKernels(kernels).size());
	}

	@Test
	public void storedKernelIdWithoutFileNameGetsItsOwnKernel() {
		// Only the id is stored; launch fills in that kernel's version and file name from the
		// fetched list.
		App.settings().edit().putLong(KernelManager.SETTINGS_KERNEL_ID, 2).commit();
		App.launch("HTC Sensation");
		assertEquals(2, App.settings().getLong(KernelManager.SETTINGS_KERNEL_ID, -1));
		assertEquals("2.0", App.settings().getString(KernelManager.SETTINGS_KERNEL_VERSION, ""));
		assertEquals("kernels/bob-2.0.zip", App.settings().getString(KernelManager.SETTINGS_KERNEL_FILE_NAME, ""));
	}
}
