/*
 * Drives the widget against the local status page. Each test sets preferences, adds the widget
 * through WidgetHost and reads back icons, labels, stored flags, notifications or played sounds. A
 * page is a string of status lines, 'A' for available and 'U' for unavailable. The server swaps in
 * a new page before a refresh click, so the next fetch sees the new states.
 */
package com.valdevia.d3serverstatus;

import static com.valdevia.d3serverstatus.WidgetHost.add;
import static com.valdevia.d3serverstatus.WidgetHost.app;
import static com.valdevia.d3serverstatus.WidgetHost.click;
import static com.valdevia.d3serverstatus.WidgetHost.icons;
import static com.valdevia.d3serverstatus.WidgetHost.page;
import static com.valdevia.d3serverstatus.WidgetHost.prefs;
import static com.valdevia.d3serverstatus.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import statuspage.StatusPageServer;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoProviderTest {
	// Status lines 1-9 Americas, 10-15 Europe, 16-18 not read, 19-21 Asia.
	static final String ALL_UP = "AAAAAAAAAAAAAAAAAAAAA";
	static final String[] FLAGS = { "GameServeAmericaOnline", "AuctionHouseGoldAmericaOnline",
			"AuctionHouseHardcoreAmericaOnline", "AuctionHouseUSDAmericaOnline",
			"AuctionHouseAUDAmericaOnline", "AuctionHouseMXNAmericaOnline",
			"AuctionHouseBRLAmericaOnline", "AuctionHouseCLPAmericaOnline",
			"AuctionHouseARSAmericaOnline", "GameServerEuropeOnline", "AuctionHouseGoldEuropeOnline",
			"AuctionHouseHardcoreEuropeOnline", "AuctionHouseEUREuropeOnline",
			"AuctionHouseGBPEuropeOnline", "AuctionHouseRUBEuropeOnline", "GameServerAsiaOnline",
			"AuctionHouseGoldAsiaOnline", "AuctionHouseHardcoreAsiaOnline" };

	/**
	 * A new server is started on ALL_UP before each test and stopped after it, so a page swapped
	 * by one test never reaches the next, and port 80 is free for the next server.
	 */
	StatusPageServer server;

	@Before
	public void startPage() throws Exception {
		server = new StatusPageServer(page(ALL_UP));
	}

	@After
	public void stopPage() {
		server.stop();
	}

	@Test
	public void addedWidgetDrawsMainForAmericas() {
		View widget = add();
		assertEquals(R.layout.main, ItemInfoProvider.Widget.views.getLayoutId());
		assertEquals("Americas", text(widget, R.id.tvActRegion));
		assertEquals("On", text(widget, R.id.tvAutoRefresh));
		assertFalse(text(widget, R.id.tvLastUpdated).isEmpty());
	}

	@Test
	public void drawsTheStoredFlagsOfTheChosenRegion() {
		// Auto refresh off and the first draw done: nothing is fetched.
		prefs().edit().putBoolean("active", false).putBoolean("firststart", false).putInt("region", 1)
				.putBoolean("GameServerEuropeOnline", true).putBoolean("AuctionHouseGBPEuropeOnline", true)
				.putBoolean("AuctionHouseUSDAmericaOnline", true).commit();
		View widget = add();
		assertEquals("Europe", text(widget, R.id.tvActRegion));
		assertEquals("Off", text(widget, R.id.tvAutoRefresh));
		// The Europe rows are game server, gold, hardcore, EUR, GBP and RUB. Only the game server
		// and GBP flags are set, giving A, U, U, U, A, U. The USD flag belongs to the Americas and
		// is ignored here.
		assertEquals("AUUUAU", icons(widget));
		assertEquals("EUR GBP RUB", currencies(widget));

		prefs().edit().putInt("region", 2).commit();
		widget = click(widget, R.id.btnRefresh);
		assertEquals("Asia", text(widget, R.id.tvActRegion));
		// Asia shows only its three rows and hides every currency row.
		assertEquals("UUU", icons(widget));
		assertEquals("", currencies(widget));

		prefs().edit().putInt("region", 0).commit();
		widget = click(widget, R.id.btnRefresh);
		assertEquals("Americas", text(widget, R.id.tvActRegion));
		// USD is the fourth Americas row, so its stored flag alone turns the fourth icon on.
		assertEquals("UUUAUUUUU", icons(widget));
		assertEquals("USD AUD MXN BRL CLP ARS", currencies(widget));
	}

	@Test
	public void compactViewDrawsMain2() {
		prefs().edit().putBoolean("compactview", true).commit();
		View widget = add();
		assertEquals(R.layout.main2, ItemInfoProvider.Widget.views.getLayoutId());
		assertEquals("AAAAAAAAA", icons(widget));
	}

	@Test
	public void fetchedPageIsStoredAndDrawn() throws Exception {
		prefs().edit().putBoolean("firststart", false).commit();
		// The page has 21 lines: 9 for the Americas, 6 for Europe, 3 that are not read, and 3 for
		// Asia. The stored flags skip the middle "UUU", leaving 18 letters.
		server.serve(page("AUAUAUAUA" + "UAUAUA" + "UUU" + "AUA"));
		View widget = add();
		assertEquals("AUAUAUAUA" + "UAUAUA" + "AUA", stored());
		assertEquals("AUAUAUAUA", icons(widget));
	}

	@Test
	public void refreshButtonRedrawsFromANewFetch() throws Exception {
		prefs().edit().putBoolean("firststart", false).commit();
		View widget = add();
		server.serve(page("UUUUUUUUUUUUUUUUUUUUU"));
		widget = click(widget, R.id.btnRefresh);
		assertEquals("UUUUUUUUU", icons(widget));
	}

	@Test
	public void prefsButtonOpensTheSettings() {
		add().findViewById(R.id.btnPrefs).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void notifiesEachChangedServerWhenSendIsOn() throws Exception {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// The first fetch has no earlier state to compare with, so it notifies nothing.
		prefs().edit().putBoolean("firststart", false).putBoolean("send", true).commit();
		View widget = add();
		assertTrue(notifications.getAllNotifications().isEmpty());

		server.serve(page("UAAAAAAAAAAAAAAAAAUAA"));
		click(widget, R.id.btnRefresh);
		// Ids 1 and 16 are where those two servers' flags sit in FLAGS, counted from one.
		assertEquals(2, notifications.size());
		assertEquals(app().getString(R.string.americas_game_server_is_now_offline_), textOf(notifications.getNotification(1)));
		assertEquals(app().getString(R.string.asia_game_server_is_now_offline_), textOf(notifications.getNotification(16)));

		server.serve(page(ALL_UP));
		click(widget, R.id.btnRefresh);
		// Coming back up posts under id 1 again, so that id now carries the online text.
		Notification back = notifications.getNotification(1);
		assertEquals(app().getString(R.string.americas_game_server_is_now_online_), textOf(back));
		// Tapping the notification must send the ACTION_WIDGET_RECEIVER broadcast, which is
		// checked as the latest broadcast sent.
		back.contentIntent.send();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(ItemInfoProvider.ACTION_WIDGET_RECEIVER, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void playsWhenTheChosenRegionsGameServerComesUp() throws Exception {
		prefs().edit().putBoolean("firststart", false).putBoolean("play", true).putInt("region", 1).commit();
		View widget = add();
		// Unlike the notifications, the sound plays on the very first fetch when the chosen
		// region's game server is up.
		assertTrue(played());

		server.serve(page("UAAAAAAAAUUAAAAAAAUAA"));
		widget = click(widget, R.id.btnRefresh);
		assertFalse(played());

		server.serve(page(ALL_UP));
		click(widget, R.id.btnRefresh);
		assertTrue(played());
	}

	static String currencies(View widget) {
		StringBuilder shown = new StringBuilder();
		// Rows 0 to 2 are game server, gold and hardcore, and the currency rows start at 3.
		// Visible labels are joined with single spaces, giving an empty string when none show.
		for (int i = 3; i < WidgetHost.ROWS.length; i++) {
			View label = widget.findViewById(WidgetHost.ROWS[i][0]);
			if (label.getVisibility() == View.VISIBLE) {
				shown.append(shown.length() > 0 ? " " : "").append(text(widget, WidgetHost.ROWS[i][0]));
			}
		}
		return shown.toString();
	}

	static String stored() {
		StringBuilder flags = new StringBuilder();
		for (String flag : FLAGS) {
			// A missing key reads as false and so as 'U'.
			flags.append(prefs().getBoolean(flag, false) ? 'A' : 'U');
		}
		return flags.toString();
	}

	static String textOf(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Whether the widget played backonline since the last call. */
	static boolean played() throws Exception {
		// Reads soundPool by reflection from the Widget instance, then clears its played record,
		// so each call reports only the plays since the previous call. A null pool counts as not
		// played.
		Field pool = ItemInfoProvider.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		SoundPool soundPool = (SoundPool) pool.get(ItemInfoProvider.Widget);
		boolean played = soundPool != null && shadowOf(soundPool).wasResourcePlayed(R.raw.backonline);
		if (soundPool != null) {
			shadowOf(soundPool).clearPlayed();
		}
		return played;
	}
}
