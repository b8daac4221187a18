/*
 * Opens the settings screen under Robolectric. It checks that the screen shows defaults or stored
 * preferences, and that OK writes the chosen values and makes the added widget redraw with them.
 * It also checks that Cancel writes nothing, and that the ad placeholder is loaded on open and
 * cleared on destroy. One test pins the rules that turn typed interval text into a stored number.
 */
package com.valdevia.d3serverstatus;

import static com.valdevia.d3serverstatus.WidgetHost.prefs;
import static com.valdevia.d3serverstatus.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void opensWithItsControlsAndTheAd() {
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		assertTrue(screen.tbActivate.isChecked());
		assertEquals("60", screen.etRefreshRate.getText().toString());
		assertEquals(3, screen.spRegion.getCount());
		assertEquals("Americas", ((TextView) screen.spRegion.getSelectedView()).getText().toString());
		assertFalse(screen.cbSend.isChecked() || screen.cbPlay.isChecked() || screen.cbCompactView.isChecked());
		LinearLayout ad = screen.findViewById(R.id.llAdMob);
		// The llAdMob container must hold the AdView as its first child.
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}

	@Test
	public void opensWithTheStoredSettings() {
		prefs().edit().putInt("region", 2).putBoolean("send", true).putBoolean("play", true)
				.putBoolean("compactview", true).putBoolean("active", false).putInt("refreshrate", 15).commit();
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(2, screen.spRegion.getSelectedItemPosition());
		assertTrue(screen.cbSend.isChecked() && screen.cbPlay.isChecked() && screen.cbCompactView.isChecked());
		assertFalse(screen.tbActivate.isChecked());
		assertEquals("15", screen.etRefreshRate.getText().toString());
	}

	@Test
	public void okStoresTheSettingsAndTheWidgetRedrawsWithThem() {
		// Auto refresh is set off before the widget is added, so the screen opens with refresh off
		// and OK stores active as false.
		prefs().edit().putBoolean("active", false).putBoolean("firststart", false).commit();
		WidgetHost.add();
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		screen.spRegion.setSelection(1);
		screen.cbSend.setChecked(true);
		screen.cbCompactView.setChecked(true);
		screen.etRefreshRate.setText("5");
		screen.btnOk.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, prefs().getInt("region", -1));
		assertTrue(prefs().getBoolean("send", false) && prefs().getBoolean("compactview", false));
		// Play was never checked and refresh started off, so both must be stored false; the true
		// defaults make a missing key fail.
		assertFalse(prefs().getBoolean("play", true) || prefs().getBoolean("active", true));
		assertEquals(5, prefs().getInt("refreshrate", -1));

		View widget = WidgetHost.shown();
		assertEquals(R.layout.main2, ItemInfoProvider.Widget.views.getLayoutId());
		assertEquals("Europe", text(widget, R.id.tvActRegion));
		// Europe has three currencies, so the fourth currency row stays hidden in the compact
		// layout as well.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.tvCurrency4).getVisibility());
	}

	@Test
	public void blankOrNonIntIntervalStores30AndZeroOrLessStores1() {
		prefs().edit().putBoolean("active", false).putBoolean("firststart", false).commit();
		WidgetHost.add();
		// Each pair is the typed interval and the value it must store. Blank gives 30 and zero
		// gives 1. 99999999999 is past the int range and also gives 30. 40000 is kept, so there is
		// no upper cap.
		for (String[] entered : new String[][] { { "", "30" }, { "0", "1" }, { "99999999999", "30" },
				{ "40000", "40000" } }) {
			LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
			screen.tbActivate.setChecked(true);
			screen.etRefreshRate.setText(entered[0]);
			screen.btnOk.performClick();
			shadowOf(Looper.getMainLooper()).idle(); // the widget starts its Timer with this interval
			assertEquals(Integer.parseInt(entered[1]), prefs().getInt("refreshrate", -1));
		}
	}

	@Test
	public void cancelStoresNothing() {
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		screen.cbSend.setChecked(true);
		screen.btnCancel.performClick();
		assertTrue(screen.isFinishing());
		// Nothing was stored beforehand, so an empty preference file shows that Cancel wrote
		// nothing.
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void closingDestroysTheAd() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		AdView ad = (AdView) ((LinearLayout) controller.get().findViewById(R.id.llAdMob)).getChildAt(0);
		assertEquals("Ad", ad.getText().toString());
		// AdView.destroy sets null text, which reads back as an empty string.
		controller.pause().stop().destroy();
		assertEquals("", ad.getText().toString());
	}
}
