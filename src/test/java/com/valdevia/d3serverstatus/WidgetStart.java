package com.valdevia.d3serverstatus;

import static com.valdevia.d3serverstatus.WidgetHost.ROWS;
import static com.valdevia.d3serverstatus.WidgetHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statuspage.StatusPageServer;

/**
 * The widget's start, kept out of the test suite by its name: it serves the page file that -Dpage
 * names (default: the sample in stubs/), adds one widget through AppWidgetManager as a home screen
 * does, prints what the widget shows, then clicks its prefs button and prints which screen opens.
 * Run with: mvn -B test -Dtest=WidgetStart [-Dpage=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

	@Test
	public void start() throws Exception {
		StatusPageServer server = new StatusPageServer(
				Paths.get(System.getProperty("page", "stubs/statuspage/status.html")));
		try {
			View widget = WidgetHost.add();
			System.out.println("Region: " + text(widget, R.id.tvActRegion));
			for (int[] row : ROWS) {
				ImageView icon = widget.findViewById(row[1]);
				// Rows the chosen region doesn't use are hidden and are not printed.
				if (icon.getVisibility() == View.VISIBLE) {
					System.out.println("  " + text(widget, row[0]) + ": " + (WidgetHost.isOn(icon) ? "on" : "down"));
				}
			}
			System.out.println(text(widget, R.id.tvAutoRefreshLbl) + " " + text(widget, R.id.tvAutoRefresh));
			System.out.println(text(widget, R.id.tvLastUpdatedLbl) + " " + text(widget, R.id.tvLastUpdated));
			widget.findViewById(R.id.btnPrefs).performClick();
			System.out.println("Prefs button opens: "
					+ shadowOf(WidgetHost.app()).getNextStartedActivity().getComponent().getShortClassName());
		} finally {
			server.stop();
		}
	}
}
