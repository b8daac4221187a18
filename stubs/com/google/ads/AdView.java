// Stand-in for the ad SDK's AdView: no ad service is reached here. loadAd shows a plain banner
// placeholder of the given size, and destroy clears it.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// The ad unit ID goes unused here, unlike the SDK.
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.width * density));
		setHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	public void destroy() {
		setBackgroundColor(Color.TRANSPARENT);
		setText(null);
	}
}
