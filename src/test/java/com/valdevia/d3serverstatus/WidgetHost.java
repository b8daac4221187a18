package com.valdevia.d3serverstatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's part, for the tests and the start: status pages for the page stand-in, a widget
 * added through AppWidgetManager, and what the widget shows.
 */
class WidgetHost {
	/** Each row of the widget: its label and its icon. */
	static final int[][] ROWS = { { R.id.tvGameServer, R.id.ivGameServer },
			{ R.id.tvAHGold, R.id.ivAHGold }, { R.id.tvAHHardcore, R.id.ivAHHardcore },
			{ R.id.tvCurrency1, R.id.ivCurrency1 }, { R.id.tvCurrency2, R.id.ivCurrency2 },
			{ R.id.tvCurrency3, R.id.ivCurrency3 }, { R.id.tvCurrency4, R.id.ivCurrency4 },
			{ R.id.tvCurrency5, R.id.ivCurrency5 }, { R.id.tvCurrency6, R.id.ivCurrency6 } };

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The tests read and write the widget's settings through this prefs file.
		return app().getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
	}

	/** A status page with one status line for each character: 'A' available, 'U' unavailable. */
	static Path page(String states) throws IOException {
		// One status line per character; any character other than 'A' gives "Unavailable".
		StringBuilder page = new StringBuilder("<html><body><ul>\n");
		for (char state : states.toCharArray()) {
			page.append("<li><span data-tooltip=\"").append(state == 'A' ? "Available" : "Unavailable")
					.append("\"></span></li>\n");
		}
		Path file = Files.createTempFile("status", ".html");
		Files.writeString(file, page.append("</ul></body></html>\n"));
		return file;
	}

	/** Adds one widget as a home screen does, and returns what it shows. */
	static View add() {
		shadowOf(AppWidgetManager.getInstance(app())).createWidget(ItemInfoProvider.class, R.layout.main);
		return shown();
	}

	/** What the widget shows once the pending broadcasts are delivered. */
	static View shown() {
		// Idling the main looper delivers the pending broadcasts, so Widget.views holds the latest
		// drawing.
		shadowOf(Looper.getMainLooper()).idle();
		// apply inflates a new View on each call, so a View taken earlier does not show later
		// redraws.
		return ItemInfoProvider.Widget.views.apply(app(), null);
	}

	static View click(View widget, int button) {
		widget.findViewById(button).performClick();
		return shown();
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static boolean isOn(ImageView icon) {
		// Compares the drawable's resource id, so any drawable other than R.drawable.on counts as
		// down.
		return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.on;
	}

	/** The icons of the visible rows, 'A' for on and 'U' for down. */
	static String icons(View widget) {
		StringBuilder icons = new StringBuilder();
		// Reads the rows in ROWS order, so the result follows the region's status lines in page
		// order.
		for (int[] row : ROWS) {
			ImageView icon = widget.findViewById(row[1]);
			if (icon.getVisibility() == View.VISIBLE) {
				icons.append(isOn(icon) ? 'A' : 'U');
			}
		}
		return icons.toString();
	}
}
