/*
 * Shows a full-screen settings screen for a home-screen widget, filling its checkboxes, toggle,
 * region spinner and refresh-rate field from the "LoginPreferences" store, with defaults where
 * nothing is stored yet. OK writes the controls back under the same keys, then broadcasts an
 * APPWIDGET_UPDATE carrying the widget id from the launching intent, and closes. Cancel closes
 * without saving. The keys read in onCreate must match those written in sendServerStatus, or saved
 * settings will not reappear. A banner ad is created in onCreate and destroyed in onDestroy.
 */
package com.valdevia.d3serverstatus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class LoginActivity extends Activity {
	private AdView adView;
	private String adUnitId = "YOUR_AD_UNIT_ID";

	ToggleButton tbActivate;
	Button btnOk;
	Button btnCancel;
	CheckBox cbPlay;
	CheckBox cbSend;
	CheckBox cbCompactView;
	Spinner spRegion;
	ProgressDialog pd;
	EditText etRefreshRate;
	TextView tvRegion;
	TextView tvRefreshrate;

	boolean GameServeAmericaOnline = false;
	boolean AuctionHouseGoldAmericaOnline = false;
	boolean AuctionHouseHardcoreAmericaOnline = false;

	boolean AuctionHouseUSDAmericaOnline = false;
	boolean AuctionHouseAUDAmericaOnline = false;
	boolean AuctionHouseMXNAmericaOnline = false;
	boolean AuctionHouseBRLAmericaOnline = false;
	boolean AuctionHouseCLPAmericaOnline = false;
	boolean AuctionHouseARSAmericaOnline = false;

	boolean GameServerEuropeOnline = false;
	boolean AuctionHouseGoldEuropeOnline = false;
	boolean AuctionHouseHardcoreEuropeOnline = false;

	boolean AuctionHouseEUREuropeOnline = false;
	boolean AuctionHouseGBPEuropeOnline = false;
	boolean AuctionHouseRUBEuropeOnline = false;

	boolean GameServerAsiaOnline = false;
	boolean AuctionHouseGoldAsiaOnline = false;
	boolean AuctionHouseHardcoreAsiaOnline = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; Android throws if they are
		// requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.searchitemlayout);

		// Get stored Preferences
		SharedPreferences dataLogin = getSharedPreferences("LoginPreferences",
				MODE_PRIVATE);

		tvRegion = (TextView) findViewById(R.id.tvRegion);
		tvRefreshrate = (TextView) findViewById(R.id.tvUpdateLbl);

		cbSend = (CheckBox) findViewById(R.id.cbSendNotification);
		cbSend.setChecked(dataLogin.getBoolean("send", false));

		cbPlay = (CheckBox) findViewById(R.id.cbPlaySoundWhenServerOn);
		cbPlay.setChecked(dataLogin.getBoolean("play", false));

		cbCompactView = (CheckBox) findViewById(R.id.cbCompactView);
		cbCompactView.setChecked(dataLogin.getBoolean("compactview", false));

		tbActivate = (ToggleButton) findViewById(R.id.tbActivate);
		
		btnOk = (Button) findViewById(R.id.BtnAddToList);
		// Saving runs before finish so the controls are read and the broadcast is sent while the
		// activity is still alive.
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendServerStatus();
				finish();
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancelConfig);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// check if a value was stored
		etRefreshRate = (EditText) findViewById(R.id.editText1);
		// Concatenating with an empty string turns the stored int into text for the field.
		etRefreshRate.setText("" + dataLogin.getInt("refreshrate", 60));

		spRegion = (Spinner) findViewById(R.id.spRegion);
		spRegion.setSelection(dataLogin.getInt("region", 0));

		// Only the active flag defaults to true; the send, play and compact view flags default to
		// false.
		tbActivate.setChecked(dataLogin.getBoolean("active", true));

		ArrayAdapter<CharSequence> adapterRegion = ArrayAdapter
				.createFromResource(this, R.array.region,
						R.layout.my_spinner_text);
		adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRegion.setAdapter(adapterRegion);
		// The stored position is set again here, after the adapter supplies the entries that
		// position indexes.
		spRegion.setSelection(dataLogin.getInt("region", 0));
		
		// Create an ad.
		adView = new AdView(this, AdSize.BANNER, adUnitId);
		
		// The banner is added to the llAdMob container in the layout rather than placed by the
		// layout file.
		LinearLayout layout = (LinearLayout)findViewById(R.id.llAdMob);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad.
		AdRequest request = new AdRequest();
		adView.loadAd(request);
        
	}

	/**
	 * Reads the widget id from the launching intent, saves every control under its preference key,
	 * and then broadcasts a widget update.
	 */
	private void sendServerStatus() {

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Without extras, or without the id among them, the broadcast carries
		// INVALID_APPWIDGET_ID.
		int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if (null != extras) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// The broadcast names only an action and the widget id; it does not set a target
		// component.
		Intent update_widget = new Intent();
		update_widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		SharedPreferences dataLogin = getSharedPreferences("LoginPreferences",
				MODE_PRIVATE);

		// Edit existing preferences
		SharedPreferences.Editor PrefEditor = dataLogin.edit();
		// The spinner's position is stored rather than its text, so the saved value depends on the
		// order of entries in R.array.region.
		PrefEditor.putInt("region", spRegion.getSelectedItemPosition());

		PrefEditor.putBoolean("send", cbSend.isChecked());
		PrefEditor.putBoolean("play", cbPlay.isChecked());

		PrefEditor.putBoolean("active", tbActivate.isChecked());
		PrefEditor.putBoolean("compactview", cbCompactView.isChecked());

		// A blank field stores 30, while a missing stored value is shown as 60 when the screen
		// opens; zero or negative input is raised to 1. Text that is not a number in int range is
		// stored like a blank field.
		if (etRefreshRate.getEditableText().length() > 0) {
			int ret;
			try {
				ret = Integer.parseInt(etRefreshRate.getEditableText()
						.toString());
			} catch (NumberFormatException e) {
				ret = 30;
			}
			// Worked values: "-5" and "0" become 1, "abc" becomes 30, and "99999999999" overflows
			// int and also becomes 30.
			if (ret <= 0) {
				ret = 1;
			}
			PrefEditor.putInt("refreshrate", ret);
		} else {
			PrefEditor.putInt("refreshrate", 30);
		}

		// commit writes synchronously, so the new values are already stored when the update
		// broadcast below is handled.
		PrefEditor.commit();

		update_widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The broadcast goes through the application context, which outlives this activity once
		// finish is called.
		getApplicationContext().sendBroadcast(update_widget);

	}

	@Override
	protected void onDestroy() {

		// The ad view is created unconditionally in onCreate, so it is present here and is
		// released before the superclass tears down the activity.
		adView.destroy();
		super.onDestroy();
	}

}
