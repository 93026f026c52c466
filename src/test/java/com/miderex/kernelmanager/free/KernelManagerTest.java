package com.miderex.kernelmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.ads.AdView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		assertEquals(Arrays.asList("Name | Author | Android Flavor | Downloads?",
				"Pyramid Speed | alice | Sense | 1,234,567", "overclock, undervolt",
				"Cobalt | carol | CM7 | 45,210", "havs, sbc",
				"Bolt | bob | AOSP | 980", "bfs"), App.rows(activity));
		TableLayout table = (TableLayout) activity.findViewById(R.id.bottomTable);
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
		System.setProperty("kernelmanager.server", "http://127.0.0.1:1/");
		App.launch("HTC Sensation");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving kernels: "));
	}

	@Test
	public void headerTapsOrderRowsAndTurnDirection() {
		Activity activity = App.launch("HTC Sensation");
		TableLayout table = (TableLayout) activity.findViewById(R.id.bottomTable);
		((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(0, App.settings().getInt(KernelManager.SETTINGS_SORT, 3));
		assertEquals("Pyramid Speed | alice | Sense | 1,234,567", App.rows(activity).get(1));
		((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("Bolt | bob | AOSP | 980", App.rows(activity).get(1));
		assertEquals("Cobalt | carol | CM7 | 45,210", App.rows(activity).get(3));
	}
}
