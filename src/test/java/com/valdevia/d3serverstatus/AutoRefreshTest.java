/*
 * Checks the auto refresh schedule in real time, with refresh on at one minute. The widget must
 * draw the served page within seconds of being added. It must keep that drawing through the first
 * minute while the page changes, then redraw soon after. After repeated refreshes it must still
 * run a single Timer thread. The test samples drawings by sleeping until a set time and reading
 * the static views field, so it runs for over a minute.
 */
package com.valdevia.d3serverstatus;

import static com.valdevia.d3serverstatus.WidgetHost.icons;
import static com.valdevia.d3serverstatus.WidgetHost.page;
import static com.valdevia.d3serverstatus.WidgetHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statuspage.StatusPageServer;

/** In a JVM of its own (surefire's reuseForks), as its Timer runs on after the test. */
@RunWith(RobolectricTestRunner.class)
public class AutoRefreshTest {

	@Test
	public void timerRedrawsAtOnceThenEveryRefreshrateMinutes() throws Exception {
		StatusPageServer server = new StatusPageServer(page("AAAAAAAAAAAAAAAAAAAAA"));
		try {
			prefs().edit().putBoolean("active", true).putInt("refreshrate", 1)
					.putBoolean("firststart", false).commit();
			long start = System.currentTimeMillis();
			shadowOf(AppWidgetManager.getInstance(WidgetHost.app())).createWidget(ItemInfoProvider.class,
					R.layout.main);
			RemoteViews first = drawnAfter(start + 5_000);
			assertNotNull(first);
			assertEquals("AAAAAAAAA", icons(first.apply(WidgetHost.app(), null)));

			server.serve(page("UUUUUUUUUUUUUUUUUUUUU"));
			RemoteViews next = drawnAfter(start + 55_000);
			// At 55 seconds the page has changed but the one-minute interval has not passed, so
			// the widget must still hold the very same RemoteViews object; a redraw would have
			// built a new one.
			assertSame(first, next);
			// Polls every half second for a new RemoteViews and gives up at 70 seconds, so a
			// missed tick fails on the icons below instead of hanging.
			while (next == first && System.currentTimeMillis() < start + 70_000) {
				next = drawnAfter(System.currentTimeMillis() + 500);
			}
			next = drawnAfter(System.currentTimeMillis() + 1_000); // the tick's drawing done
			View widget = next.apply(WidgetHost.app(), null);
			assertEquals("UUUUUUUUU", icons(widget));

			// A refresh restarts the one Timer rather than starting one more.
			widget.findViewById(R.id.btnRefresh).performClick();
			widget.findViewById(R.id.btnRefresh).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1_000);
			// java.util.Timer names its threads "Timer-" plus a number, so a count above one means
			// the clicks started a second Timer.
			assertEquals(1, Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> thread.getName().startsWith("Timer-")).count());
		} finally {
			server.stop();
		}
	}

	/** What the Timer has drawn by the given time. */
	static RemoteViews drawnAfter(long time) throws InterruptedException {
		// A time already past gives a zero sleep, so the views are read at once.
		Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
		return ItemInfoProvider.Widget.views;
	}
}
