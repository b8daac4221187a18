/*
 * Runs a home-screen app widget that polls a server status page and keeps the last seen online
 * state of each game server and auction house in the "LoginPreferences" store. It redraws the
 * widget for one selected region. onUpdate either redraws once or, with "active" on, starts a
 * Timer whose MyTime task calls refreshLayout at a fixed rate; onReceive routes the widget's own
 * refresh broadcast back into onUpdate. refreshLayout fetches through getServerStatus, whose
 * parser compares each entry with its stored flag, stores the new flags and returns the IDs that
 * changed. Those IDs drive notifications, the gameServerUp field drives the sound, and the stored
 * flags drive the icons; context, manager, widget IDs and timer sit in static fields so later
 * broadcasts and timer runs can reuse them.
 */
package com.valdevia.d3serverstatus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Android can build a new receiver instance for each broadcast, so anything that must outlive one
 * call sits in static fields. The instance fields below live only as long as the instance that a
 * running MyTime task holds through its outer reference.
 */
public class ItemInfoProvider extends AppWidgetProvider {

	/**
	 * Set by every onUpdate that receives a context; refreshLayout and playSound read this field
	 * rather than a parameter, so it has to be filled before either of them runs.
	 */
	public static Context context = null;
	/**
	 * Manager and widget IDs from the last onUpdate; onUpdate(null, null, null) and the bare
	 * redraw in onReceive fall back to them.
	 */
	public static AppWidgetManager AWM = null;
	public static int[] IDs = null;
	/**
	 * Action put on the intent that opens LoginActivity from the preferences button.
	 */
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	/**
	 * Action of the broadcast sent by the refresh button and by tapping a notification; it reaches
	 * onReceive, which turns it into an onUpdate call.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	/**
	 * Holds the instance that last ran onUpdate.
	 */
	public static ItemInfoProvider Widget = null;
	/**
	 * Static so that a later onUpdate, on whichever instance, can cancel the schedule an earlier
	 * one started, and repeated updates replace the schedule instead of adding to it.
	 */
	public static Timer timer = null;
	HttpClient client;
	HttpContext localContext;
	TextView tvAHCur6;
	TextView tvAHCur5;
	TextView tvAHCur4;
	TextView tvAHCur3;
	TextView tvAHCur2;
	TextView tvAHCur1;
	TextView tvAHHardcore;
	TextView tvAHGold;
	TextView tvGameServer;
	String itemID = "";
	boolean loginSucceed = false;
	/**
	 * Region index 0, 1 or 2, matching the final switch in refreshLayout and the parser's game
	 * server cases at positions 1, 10 and 19.
	 */
	int regionToShow = 0;
	/**
	 * Both are reloaded from "send" and "play" on every refreshLayout, so a change to those
	 * settings applies from the next refresh.
	 */
	boolean sendNotification = false;
	boolean playSound = false;
	/**
	 * Created on the first playSound call of this instance and kept, together with soundID, for
	 * later calls.
	 */
	private SoundPool soundPool;
	/**
	 * -1 means the sound is not loaded yet; any other value is the id that SoundPool.load
	 * returned.
	 */
	private int soundID = -1;
	boolean loaded = false;
	/**
	 * Rebuilt from scratch on each refreshLayout, so nothing set during an earlier refresh carries
	 * over.
	 */
	RemoteViews views;
	/**
	 * Links the parser and the sound check within one refreshLayout call on the same instance; it
	 * stays false when the fetch is skipped or fails, because the parser then never runs.
	 */
	boolean gameServerUp = false;

	/**
	 * Missing arguments are taken from the statics, and the result is written back, so the call
	 * from onReceive reuses the last manager, IDs and context. With "active" off the widget is
	 * redrawn once and no timer runs. With it on, the previous Timer is dropped and a new one
	 * calls refreshLayout on its own background thread. A true or missing "firststart" also forces
	 * an immediate refreshLayout on the calling thread and is then stored as false.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// When called from onReceive all three arguments are null; if the statics are still null
		// too, context stays null and the whole block below is skipped.
		if (context == null) {
			context = ItemInfoProvider.context;
		}
		if (appWidgetManager == null) {
			appWidgetManager = AWM;
		}
		if (appWidgetIds == null) {
			appWidgetIds = IDs;
		}
		Widget = this;
		ItemInfoProvider.context = context;
		AWM = appWidgetManager;
		IDs = appWidgetIds;

		if (context != null) {
			SharedPreferences info = context.getSharedPreferences(
					"LoginPreferences",
					Context.MODE_PRIVATE);

			// aktiviere autoupdate
			if (!info.getBoolean("active", false)) {
				// When "active" is stored as false, refreshLayout skips the fetch, the sound and
				// the notifications, and only draws the stored flags, the buttons and an "off"
				// label.
				refreshLayout(appWidgetManager,
						new ComponentName(context, ItemInfoProvider.class));
			} else {
				// Each call with "active" set cancels the previous Timer and starts a new one. The
				// first run comes after 1 ms, then one every "refreshrate" minutes. For example, the
				// default 30 gives 30 * 1000 * 60 = 1,800,000 ms.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// The 1000L makes the product a long, so large refresh rates don't overflow int; a
				// rate of 0 or less gives a period of 0 or less, for which scheduleAtFixedRate
				// throws IllegalArgumentException.
				timer.scheduleAtFixedRate(new MyTime(context, appWidgetManager), 1, info
						.getInt("refreshrate", 30) * 1000L * 60);
			}

			// On the first start with "active" on, refreshLayout runs both here and from the
			// timer's first run. The flag is committed afterwards, so later updates skip this
			// branch.
			if (info.getBoolean("firststart", true)) {
				refreshLayout(appWidgetManager,
						new ComponentName(context, ItemInfoProvider.class));
				SharedPreferences.Editor prefEditor = info.edit();
				prefEditor.putBoolean("firststart", false);
				prefEditor.commit();

			}
		}

	}

	/**
	 * Builds one SoundPool per instance on demand and loads the sound once. Each call then pauses
	 * and plays it once at near full volume.
	 */
	private void playSound() {

		// the pool is kept so that the cached sound id stays valid
		if (soundPool == null) {
			// Up to 10 simultaneous streams on the music audio stream; the last argument is the
			// sample-rate converter quality, given as 0.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			// when the sounds are loaded by the SoundPool
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							loaded = true;
						}
					});
		}

		// load the sound
		if (soundID == -1) {
			soundID = soundPool.load(context, R.raw.backonline, 1);
		}
		try {
			// SoundPool.load returns before decoding finishes, so on the first call this 400 ms
			// pause lies between load and play; every later call pauses as well, blocking
			// whichever thread is running refreshLayout.
			Thread.sleep(400);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		// Left and right volume 0.99, priority 1, loop 0 (play once) and rate 1.0 (normal speed).
		soundPool.play(soundID, 0.99f, 0.99f, 1, 0, 1.0f);

	}

	/**
	 * Handles every broadcast to this provider, including the custom refresh action that
	 * AppWidgetProvider itself does not dispatch. The widget is first reset to a bare layout, then
	 * onUpdate runs with the stored statics. Only then does the base class dispatch the standard
	 * widget actions; for an update broadcast that calls onUpdate a second time with the real
	 * arguments.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// obtain the Remote Views and the Widget Manager to update information
		if (AWM != null && IDs.length != 0) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.main);
			AWM.updateAppWidget(IDs, views);
		}

		// With "active" on, this restarts the timer, whose first run comes 1 ms later, so a
		// refresh tap fetches at once; with it off, the widget is redrawn from the stored flags.
		onUpdate(null, null, null);
		super.onReceive(context, intent);

	}

	/**
	 * Runs the request on the calling thread. It returns the IDs (1 to 18) whose state differs
	 * from the stored flags, an empty list when nothing changed, or null when the request fails.
	 */
	private List<Integer> getServerStatus(Context con) {
		List<Integer> changedServerIDS = null;

		// A new client is made on each call, so no connection state carries over between
		// refreshes.
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet("http://eu.battle.net/d3/en/status");
		// BasicResponseHandler returns the body as a String. For a status of 300 or more it throws
		// HttpResponseException, a kind of ClientProtocolException, which lands in the first
		// catch.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			String response_str = client.execute(request, responseHandler);
			changedServerIDS = this.extractServerStatusFromResponse(
					response_str, con);
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Null tells refreshLayout to send no notifications; the stored flags are left as they
		// were, since the parser never ran.
		return changedServerIDS;
	}

	/**
	 * Walks the page line by line, counts the lines that carry a status marker, and maps each
	 * marker's position to one of 18 stored flags. For each mapped entry it records the flag's ID
	 * when the new state differs from the stored one, then updates the flag. When the selected
	 * region's game server comes up, it also sets gameServerUp. All 18 flags are written back in
	 * one commit before the list is returned.
	 */
	private List<Integer> extractServerStatusFromResponse(String Data,
			Context con) {
		// Each flag defaults to false, so on the very first parse every entry that is up counts as
		// changed; refreshLayout's flagsStored check keeps those from becoming notifications.
		SharedPreferences loginSettings = con.getSharedPreferences(
				"LoginPreferences",
				Context.MODE_PRIVATE);
		boolean GameServeAmericaOnline = loginSettings.getBoolean(
				"GameServeAmericaOnline", false);
		boolean AuctionHouseGoldAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseGoldAmericaOnline", false);
		boolean AuctionHouseHardcoreAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreAmericaOnline", false);
		boolean AuctionHouseUSDAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseUSDAmericaOnline", false);
		boolean AuctionHouseAUDAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseAUDAmericaOnline", false);
		boolean AuctionHouseMXNAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseMXNAmericaOnline", false);
		boolean AuctionHouseBRLAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseBRLAmericaOnline", false);
		boolean AuctionHouseCLPAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseCLPAmericaOnline", false);
		boolean AuctionHouseARSAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseARSAmericaOnline", false);

		boolean GameServerEuropeOnline = loginSettings.getBoolean(
				"GameServerEuropeOnline", false);
		boolean AuctionHouseGoldEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseGoldEuropeOnline", false);
		boolean AuctionHouseHardcoreEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreEuropeOnline", false);
		boolean AuctionHouseEUREuropeOnline = loginSettings.getBoolean(
				"AuctionHouseEUREuropeOnline", false);
		boolean AuctionHouseGBPEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseGBPEuropeOnline", false);
		boolean AuctionHouseRUBEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseRUBEuropeOnline", false);

		boolean GameServerAsiaOnline = loginSettings.getBoolean(
				"GameServerAsiaOnline", false);
		boolean AuctionHouseGoldAsiaOnline = loginSettings.getBoolean(
				"AuctionHouseGoldAsiaOnline", false);
		boolean AuctionHouseHardcoreAsiaOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreAsiaOnline", false);

		// each status entry is a line containing data-tooltip=

		StringTokenizer st = new StringTokenizer(Data, "\n");
		// IDs are kept in page order, and each appears at most once, because each marker position
		// is visited only once.
		List<Integer> result = new ArrayList<Integer>();
		String aktlinie;
		int index = 0;
		while (st.hasMoreTokens()) {
			aktlinie = st.nextToken(); // die aktuelle Linie des Strings in
			// welcher eine Zelle gesucht wird...

			if (aktlinie.contains("data-tooltip=")) {
				// index is 1 for the first line with the marker, 2 for the second, and so on;
				// lines without the marker don't advance it.
				index++;

				// The marker is 13 characters long, so +14 skips it and the character right after
				// it. With the marker at position 20, posA is 34, and the character there decides
				// the state: only 'A' counts as online, anything else as offline.
				int posA = aktlinie.indexOf("data-tooltip=") + 14;
				char isOnline = aktlinie.charAt(posA);

				// Positions 1 to 9 are the Americas entries, 10 to 15 Europe and 19 to 21 Asia.
				// Positions 16 to 18 and anything after 21 match no case and are skipped. IDs
				// equal the position up to 15; after that, 19, 20 and 21 report 16, 17 and 18, so
				// the IDs run without gaps.
				switch (index) {
				case 1:
					// (isOnline == 'A') is the new state, and a mismatch with the stored flag is a
					// change in either direction. Example: stored true plus any character other
					// than 'A' gives true != false, so ID 1 is added and the flag becomes false.
					if (GameServeAmericaOnline != (isOnline == 'A')) {
						// Status changed
						result.add(1);
						// gameServerUp is set when the selected region's game server comes up.
						// refreshLayout clears it after each redraw.
						if (regionToShow == 0 && isOnline == 'A')
							gameServerUp = true;
					}
					if (isOnline == 'A') {
						GameServeAmericaOnline = true;
					} else {
						GameServeAmericaOnline = false;
					}
					break;
				case 2:
					if (AuctionHouseGoldAmericaOnline != (isOnline == 'A')) {
						result.add(2);
					}
					if (isOnline == 'A') {
						AuctionHouseGoldAmericaOnline = true;
					} else {
						AuctionHouseGoldAmericaOnline = false;
					}
					break;
				case 3:
					if (AuctionHouseHardcoreAmericaOnline != (isOnline == 'A')) {
						result.add(3);
					}
					if (isOnline == 'A') {
						AuctionHouseHardcoreAmericaOnline = true;
					} else {
						AuctionHouseHardcoreAmericaOnline = false;
					}
					break;
				case 4:
					if (AuctionHouseUSDAmericaOnline != (isOnline == 'A')) {
						result.add(4);
					}
					if (isOnline == 'A') {
						AuctionHouseUSDAmericaOnline = true;
					} else {
						AuctionHouseUSDAmericaOnline = false;
					}
					break;
				case 5:
					if (AuctionHouseAUDAmericaOnline != (isOnline == 'A')) {
						result.add(5);
					}
					if (isOnline == 'A') {
						AuctionHouseAUDAmericaOnline = true;
					} else {
						AuctionHouseAUDAmericaOnline = false;
					}
					break;
				case 6:
					if (AuctionHouseMXNAmericaOnline != (isOnline == 'A')) {
						result.add(6);
					}
					if (isOnline == 'A') {
						AuctionHouseMXNAmericaOnline = true;
					} else {
						AuctionHouseMXNAmericaOnline = false;
					}
					break;
				case 7:
					if (AuctionHouseBRLAmericaOnline != (isOnline == 'A')) {
						result.add(7);
					}
					if (isOnline == 'A') {
						AuctionHouseBRLAmericaOnline = true;
					} else {
						AuctionHouseBRLAmericaOnline = false;
					}
					break;
				case 8:
					if (AuctionHouseCLPAmericaOnline != (isOnline == 'A')) {
						result.add(8);
					}
					if (isOnline == 'A') {
						AuctionHouseCLPAmericaOnline = true;
					} else {
						AuctionHouseCLPAmericaOnline = false;
					}
					break;
				case 9:
					if (AuctionHouseARSAmericaOnline != (isOnline == 'A')) {
						result.add(9);
					}
					if (isOnline == 'A') {
						AuctionHouseARSAmericaOnline = true;
					} else {
						AuctionHouseARSAmericaOnline = false;
					}
					break;
				case 10:
					if (GameServerEuropeOnline != (isOnline == 'A')) {
						result.add(10);
						if (regionToShow == 1 && isOnline == 'A')
							gameServerUp = true;
					}
					if (isOnline == 'A') {
						GameServerEuropeOnline = true;
					} else {
						GameServerEuropeOnline = false;
					}
					break;
				case 11:
					if (AuctionHouseGoldEuropeOnline != (isOnline == 'A')) {
						result.add(11);
					}
					if (isOnline == 'A') {
						AuctionHouseGoldEuropeOnline = true;
					} else {
						AuctionHouseGoldEuropeOnline = false;
					}
					break;
				case 12:
					if (AuctionHouseHardcoreEuropeOnline != (isOnline == 'A')) {
						result.add(12);
					}
					if (isOnline == 'A') {
						AuctionHouseHardcoreEuropeOnline = true;
					} else {
						AuctionHouseHardcoreEuropeOnline = false;
					}
					break;
				case 13:
					if (AuctionHouseEUREuropeOnline != (isOnline == 'A')) {
						result.add(13);
					}
					if (isOnline == 'A') {
						AuctionHouseEUREuropeOnline = true;
					} else {
						AuctionHouseEUREuropeOnline = false;
					}
					break;
				case 14:
					if (AuctionHouseGBPEuropeOnline != (isOnline == 'A')) {
						result.add(14);
					}
					if (isOnline == 'A') {
						AuctionHouseGBPEuropeOnline = true;
					} else {
						AuctionHouseGBPEuropeOnline = false;
					}
					break;
				case 15:
					if (AuctionHouseRUBEuropeOnline != (isOnline == 'A')) {
						result.add(15);
					}
					if (isOnline == 'A') {
						AuctionHouseRUBEuropeOnline = true;
					} else {
						AuctionHouseRUBEuropeOnline = false;
					}
					break;
				// Position 19 is the first Asia entry and reports ID 16, the value that
				// refreshLayout's notification switch and notify id expect.
				case 19:
					if (GameServerAsiaOnline != (isOnline == 'A')) {
						result.add(16);
						if (regionToShow == 2 && isOnline == 'A')
							gameServerUp = true;
					}
					if (isOnline == 'A') {
						GameServerAsiaOnline = true;
					} else {
						GameServerAsiaOnline = false;
					}
					break;
				case 20:
					if (AuctionHouseGoldAsiaOnline != (isOnline == 'A')) {
						result.add(17);
					}
					if (isOnline == 'A') {
						AuctionHouseGoldAsiaOnline = true;
					} else {
						AuctionHouseGoldAsiaOnline = false;
					}
					break;
				case 21:
					if (AuctionHouseHardcoreAsiaOnline != (isOnline == 'A')) {
						result.add(18);
					}
					if (isOnline == 'A') {
						AuctionHouseHardcoreAsiaOnline = true;
					} else {
						AuctionHouseHardcoreAsiaOnline = false;
					}
					break;
				}
			}
		}

		// Flags whose positions did not appear in this page keep their old values and are
		// rewritten unchanged, so a short or empty page reports no change for them.
		SharedPreferences.Editor prefEditor = loginSettings.edit();
		prefEditor.putBoolean("GameServeAmericaOnline", GameServeAmericaOnline);
		prefEditor.putBoolean("AuctionHouseGoldAmericaOnline",
				AuctionHouseGoldAmericaOnline);
		prefEditor.putBoolean("AuctionHouseHardcoreAmericaOnline",
				AuctionHouseHardcoreAmericaOnline);
		prefEditor.putBoolean("AuctionHouseUSDAmericaOnline",
				AuctionHouseUSDAmericaOnline);
		prefEditor.putBoolean("AuctionHouseAUDAmericaOnline",
				AuctionHouseAUDAmericaOnline);
		prefEditor.putBoolean("AuctionHouseMXNAmericaOnline",
				AuctionHouseMXNAmericaOnline);
		prefEditor.putBoolean("AuctionHouseBRLAmericaOnline",
				AuctionHouseBRLAmericaOnline);
		prefEditor.putBoolean("AuctionHouseCLPAmericaOnline",
				AuctionHouseCLPAmericaOnline);
		prefEditor.putBoolean("AuctionHouseARSAmericaOnline",
				AuctionHouseARSAmericaOnline);
		prefEditor.putBoolean("GameServerEuropeOnline", GameServerEuropeOnline);
		prefEditor.putBoolean("AuctionHouseGoldEuropeOnline",
				AuctionHouseGoldEuropeOnline);
		prefEditor.putBoolean("AuctionHouseHardcoreEuropeOnline",
				AuctionHouseHardcoreEuropeOnline);
		prefEditor.putBoolean("AuctionHouseEUREuropeOnline",
				AuctionHouseEUREuropeOnline);
		prefEditor.putBoolean("AuctionHouseGBPEuropeOnline",
				AuctionHouseGBPEuropeOnline);
		prefEditor.putBoolean("AuctionHouseRUBEuropeOnline",
				AuctionHouseRUBEuropeOnline);
		prefEditor.putBoolean("GameServerAsiaOnline", GameServerAsiaOnline);
		prefEditor.putBoolean("AuctionHouseGoldAsiaOnline",
				AuctionHouseGoldAsiaOnline);
		prefEditor.putBoolean("AuctionHouseHardcoreAsiaOnline",
				AuctionHouseHardcoreAsiaOnline);
		prefEditor.commit();

		return result;

	}

	/**
	 * Timer task for one schedule. It keeps the manager and a ComponentName for this provider. As
	 * an inner class, it also keeps the provider instance whose refreshLayout it calls, so that
	 * instance's sound and gameServerUp state are reused across runs.
	 */
	private class MyTime extends TimerTask {
		AppWidgetManager appWidgetManager;
		ComponentName thisWidget;

		public MyTime(Context context, AppWidgetManager appWidgetManager) {
			this.appWidgetManager = appWidgetManager;
			// The ComponentName covers every instance of this widget, not just the IDs passed to
			// onUpdate.
			thisWidget = new ComponentName(context, ItemInfoProvider.class);
		}

		@Override
		public void run() {
			// Runs on the Timer's background thread, so the network fetch, the 400 ms sound pause
			// and the notifications all happen on that thread.
			refreshLayout(appWidgetManager, thisWidget);
		}

	}

	/**
	 * Fetches the status when "active" is on, reads the stored flags and settings, sends
	 * notifications and plays the sound, then builds the chosen layout and pushes it to every
	 * instance of this widget.
	 */
	private void refreshLayout(AppWidgetManager appWidgetManager,
			ComponentName thisWidget) {

		// Settings read here are "region", "active", "send", "play" and "compactview"; the
		// defaults below treat a missing "active" as on.
		SharedPreferences loginSettings = context.getSharedPreferences(
				"LoginPreferences",
				Context.MODE_PRIVATE);

		// The region is read before the fetch, which marks a change of its game server; the flags
		// are read after it, so that notifications and layout show the page just fetched.
		// region 0 is Americas, 1 Europe and 2 Asia. Any other value leaves the region fields at
		// the layout's defaults.
		regionToShow = loginSettings.getInt("region", 0);
		// Flags stored before this fetch mean it is not the first one.
		boolean flagsStored = loginSettings.contains("GameServeAmericaOnline");
		// get Status!
		List<Integer> changedServerID = loginSettings.getBoolean("active", true)
				? getServerStatus(context) : null;

		// Get list of current server online status
		boolean GameServeAmericaOnline = loginSettings.getBoolean(
				"GameServeAmericaOnline", false);
		boolean AuctionHouseGoldAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseGoldAmericaOnline", false);
		boolean AuctionHouseHardcoreAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreAmericaOnline", false);
		boolean AuctionHouseUSDAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseUSDAmericaOnline", false);
		boolean AuctionHouseAUDAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseAUDAmericaOnline", false);
		boolean AuctionHouseMXNAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseMXNAmericaOnline", false);
		boolean AuctionHouseBRLAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseBRLAmericaOnline", false);
		boolean AuctionHouseCLPAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseCLPAmericaOnline", false);
		boolean AuctionHouseARSAmericaOnline = loginSettings.getBoolean(
				"AuctionHouseARSAmericaOnline", false);

		boolean GameServerEuropeOnline = loginSettings.getBoolean(
				"GameServerEuropeOnline", false);
		boolean AuctionHouseGoldEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseGoldEuropeOnline", false);
		boolean AuctionHouseHardcoreEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreEuropeOnline", false);
		boolean AuctionHouseEUREuropeOnline = loginSettings.getBoolean(
				"AuctionHouseEUREuropeOnline", false);
		boolean AuctionHouseGBPEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseGBPEuropeOnline", false);
		boolean AuctionHouseRUBEuropeOnline = loginSettings.getBoolean(
				"AuctionHouseRUBEuropeOnline", false);

		boolean GameServerAsiaOnline = loginSettings.getBoolean(
				"GameServerAsiaOnline", false);
		boolean AuctionHouseGoldAsiaOnline = loginSettings.getBoolean(
				"AuctionHouseGoldAsiaOnline", false);
		boolean AuctionHouseHardcoreAsiaOnline = loginSettings.getBoolean(
				"AuctionHouseHardcoreAsiaOnline", false);

		sendNotification = loginSettings.getBoolean("send", false);
		playSound = loginSettings.getBoolean("play", false);

		// create intents
		Intent config = new Intent(context, LoginActivity.class);
		// The configure intent opens LoginActivity and is bound to the preferences button below.
		config.setAction(ACTION_WIDGET_CONFIGURE);

		// The "tempupdate" extra rides on the refresh broadcast. PendingIntent matching ignores
		// extras, and with flags 0 an existing PendingIntent for the same action and component is
		// reused as it is.
		Intent active = new Intent(context, ItemInfoProvider.class);
		active.putExtra("tempupdate", true);
		active.setAction(ACTION_WIDGET_RECEIVER);

		// create pending intent for button
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, active,
				0);
		PendingIntent pendingConfig = PendingIntent.getActivity(context, 0,
				config, 0);

		// get remote views
		if (loginSettings.getBoolean("compactview", false)) {
			// "compactview" picks the second layout; both layouts are addressed with the same view
			// ids in the rest of this method.
			views = new RemoteViews(context.getPackageName(), R.layout.main2);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.main);
		}
		// Buttons are wired on every redraw because each refresh starts from a new RemoteViews.
		views.setOnClickPendingIntent(R.id.btnPrefs, pendingConfig);
		views.setOnClickPendingIntent(R.id.btnRefresh, pending);

		// Sound and notifications are only considered when auto refresh is on; with it off, no
		// fetch ran, so there is nothing new to report.
		if (loginSettings.getBoolean("active", true)) {

			// The sound plays only if the fetch just brought the selected region's game server up.
			if (playSound && gameServerUp)
				playSound();

			// Notification abarbeiten
			if (sendNotification && changedServerID != null
					&& flagsStored) {

				// One notification per changed ID, in page order. Its text and icon follow the
				// flag just read, so an ID that went up shows the "online" text and the on icon.
				for (Integer i : changedServerID) {

					Notification noty = null;
					String CStatus = "";
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// IDs 1 to 18 match the parser's result values: 1 to 9 Americas, 10 to 15
					// Europe, 16 to 18 Asia.
					switch (i) {
					case 1:
						if (GameServeAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_game_server_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_game_server_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 2:
						if (AuctionHouseGoldAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_gold_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_gold_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 3:
						if (AuctionHouseHardcoreAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_hardcore_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_hardcore_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 4:
						if (AuctionHouseUSDAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_usd_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_usd_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 5:
						if (AuctionHouseAUDAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_aud_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_aud_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 6:
						if (AuctionHouseMXNAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_mxn_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_mxn_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 7:
						if (AuctionHouseBRLAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_brl_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_brl_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 8:
						if (AuctionHouseCLPAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_clp_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_clp_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 9:
						if (AuctionHouseARSAmericaOnline) {
							CStatus = context
									.getString(R.string.americas_auction_house_ars_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.americas_auction_house_ars_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 10:
						if (GameServerEuropeOnline) {
							CStatus = context
									.getString(R.string.europe_game_server_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_game_server_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 11:
						if (AuctionHouseGoldEuropeOnline) {
							CStatus = context
									.getString(R.string.europe_auction_house_gold_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_auction_house_gold_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 12:
						if (AuctionHouseHardcoreEuropeOnline) {
							CStatus = context
									.getString(R.string.europe_auction_house_hardcore_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_auction_house_hardcore_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 13:
						if (AuctionHouseEUREuropeOnline) {
							CStatus = context
									.getString(R.string.europe_auction_house_eur_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_auction_house_eur_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 14:
						if (AuctionHouseGBPEuropeOnline) {
							CStatus = context
									.getString(R.string.europe_auction_house_gbp_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_auction_house_gbp_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 15:
						if (AuctionHouseRUBEuropeOnline) {
							CStatus = context
									.getString(R.string.europe_auction_house_rub_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.europe_auction_house_rub_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 16:
						if (GameServerAsiaOnline) {
							CStatus = context
									.getString(R.string.asia_game_server_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.asia_game_server_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 17:
						if (AuctionHouseGoldAsiaOnline) {
							CStatus = context
									.getString(R.string.asia_auction_house_gold_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.asia_auction_house_gold_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					case 18:
						if (AuctionHouseHardcoreAsiaOnline) {
							CStatus = context
									.getString(R.string.asia_auction_house_hardcore_is_now_online_);
							noty = new Notification(R.drawable.on,
									"Server online", System.currentTimeMillis());
						} else {
							CStatus = context
									.getString(R.string.asia_auction_house_hardcore_is_now_offline_);
							noty = new Notification(R.drawable.down,
									"Server offline", System.currentTimeMillis());
						}
						break;
					}

					// noty stays null only for an ID outside 1 to 18. The notify id is the server
					// ID, so a later change of the same server replaces its earlier notification
					// instead of stacking, and tapping it sends the refresh broadcast through
					// pending.
					if (noty != null) {
						noty.setLatestEventInfo(context,
								context.getString(R.string.server_status_changed),
								CStatus, pending);
						notificationManager.notify(i, noty);
					}

				}

			}

		}

		// The label comes from the same "active" setting, defaulting to on.
		String autoRefresh = loginSettings.getBoolean("active", true) ? context
				.getString(R.string.on) : context.getString(R.string.off);
		views.setTextViewText(R.id.tvAutoRefresh, autoRefresh);

		// Shows the local date and time of this redraw in the default locale's medium style. When
		// auto refresh is off it is not set, and because the views are rebuilt each time, the
		// layout's own text shows instead.
		if (loginSettings.getBoolean("active", true)) {
			Calendar cal = Calendar.getInstance();
			DateFormat mediumDateFormat = DateFormat.getDateTimeInstance();
			views.setTextViewText(R.id.tvLastUpdated,
					mediumDateFormat.format(cal.getTime()));
		}

		// Each case sets the visibility of all six currency slots, so switching regions never
		// leaves slots from the previous region showing.
		switch (regionToShow) {
		case 0:
			// americas
			// americas game server, ah usd, aud, mxn, brl, clp, ars
			views.setTextViewText(R.id.tvActRegion, "Americas");
			// Americas fills all six currency slots, in order, from parser positions 4 to 9.
			views.setViewVisibility(R.id.tvCurrency1, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency2, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency3, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency4, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency5, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency6, View.VISIBLE);

			views.setViewVisibility(R.id.ivCurrency1, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency2, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency3, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency4, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency5, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency6, View.VISIBLE);

			views.setImageViewResource(R.id.ivGameServer,
					GameServeAmericaOnline ? R.drawable.on : R.drawable.down);
			views.setImageViewResource(R.id.ivAHGold,
					AuctionHouseGoldAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivAHHardcore,
					AuctionHouseHardcoreAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency1,
					AuctionHouseUSDAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency2,
					AuctionHouseAUDAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency3,
					AuctionHouseMXNAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency4,
					AuctionHouseBRLAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency5,
					AuctionHouseCLPAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency6,
					AuctionHouseARSAmericaOnline ? R.drawable.on
							: R.drawable.down);
			views.setTextViewText(R.id.tvCurrency1, "USD");
			views.setTextViewText(R.id.tvCurrency2, "AUD");
			views.setTextViewText(R.id.tvCurrency3, "MXN");
			views.setTextViewText(R.id.tvCurrency4, "BRL");
			views.setTextViewText(R.id.tvCurrency5, "CLP");
			views.setTextViewText(R.id.tvCurrency6, "ARS");

			break;
		case 1:
			// europe
			// europ game server, ah eur, gbp, rub
			views.setTextViewText(R.id.tvActRegion, "Europe");
			views.setViewVisibility(R.id.tvCurrency1, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency2, View.VISIBLE);
			views.setViewVisibility(R.id.tvCurrency3, View.VISIBLE);
			// INVISIBLE rather than GONE keeps the unused slots' space, so the layout does not
			// shift between regions.
			views.setViewVisibility(R.id.tvCurrency4, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency5, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency6, View.INVISIBLE);

			views.setViewVisibility(R.id.ivCurrency1, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency2, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency3, View.VISIBLE);
			views.setViewVisibility(R.id.ivCurrency4, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency5, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency6, View.INVISIBLE);

			views.setImageViewResource(R.id.ivGameServer,
					GameServerEuropeOnline ? R.drawable.on : R.drawable.down);
			views.setImageViewResource(R.id.ivAHGold,
					AuctionHouseGoldEuropeOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivAHHardcore,
					AuctionHouseHardcoreEuropeOnline ? R.drawable.on
							: R.drawable.down);
			// Europe's three currency slots take parser positions 13 to 15.
			views.setImageViewResource(R.id.ivCurrency1,
					AuctionHouseEUREuropeOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency2,
					AuctionHouseGBPEuropeOnline ? R.drawable.on
							: R.drawable.down);
			views.setImageViewResource(R.id.ivCurrency3,
					AuctionHouseRUBEuropeOnline ? R.drawable.on
							: R.drawable.down);
			views.setTextViewText(R.id.tvCurrency1, "EUR");
			views.setTextViewText(R.id.tvCurrency2, "GBP");
			views.setTextViewText(R.id.tvCurrency3, "RUB");

			break;
		case 2:
			// asia
			// asia game server, no currency auction houses
			views.setTextViewText(R.id.tvActRegion, "Asia");
			// Asia has no currency entries, so all twelve currency views are hidden and only the
			// game server and the two auction house icons are set.
			views.setViewVisibility(R.id.tvCurrency1, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency2, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency3, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency4, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency5, View.INVISIBLE);
			views.setViewVisibility(R.id.tvCurrency6, View.INVISIBLE);

			views.setViewVisibility(R.id.ivCurrency1, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency2, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency3, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency4, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency5, View.INVISIBLE);
			views.setViewVisibility(R.id.ivCurrency6, View.INVISIBLE);

			views.setImageViewResource(R.id.ivGameServer,
					GameServerAsiaOnline ? R.drawable.on : R.drawable.down);
			views.setImageViewResource(R.id.ivAHGold,
					AuctionHouseGoldAsiaOnline ? R.drawable.on : R.drawable.down);
			views.setImageViewResource(R.id.ivAHHardcore,
					AuctionHouseHardcoreAsiaOnline ? R.drawable.on
							: R.drawable.down);
			break;
		}

		SharedPreferences.Editor prefEditor = loginSettings.edit();
		prefEditor.putBoolean("tempupdate", false);
		prefEditor.commit();
		// Cleared before the push so the next refresh starts with no pending sound, even when its
		// fetch fails and the parser never runs.
		gameServerUp = false;

		// Pushes to every instance of this provider through the ComponentName, replacing whatever
		// onReceive's bare layout showed.
		appWidgetManager.updateAppWidget(thisWidget, views);
	}
}
