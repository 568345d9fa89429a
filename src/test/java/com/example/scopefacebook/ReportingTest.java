/*
 * Checks the reporting panel: the downloaded and saved kilobytes shown with one decimal, the
 * doughnut chart with its centre percentage, and how the panel handles UPDATE_CURRENT_DOWNLOADED
 * broadcasts, including one without numbers and one of zeros.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import host.Host;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The reporting panel. */
public class ReportingTest extends AppTest {
	@Test
	public void panelShowsTheDownloadedAndSavedBytes() {
		Host.Started app = start();
		loadFacebookFeed(app);
		Host.idle();
		NewsFeed feed = app.newsFeed.get();
		double downloaded = ServerService.current_downloaded_bytes.get() / 1000.0;
		assertTrue(downloaded > 0);
		// The panel shows kilobytes to one decimal, so the tolerance allows for rounding by up to
		// 0.05.
		assertEquals(downloaded, Double.parseDouble(text(feed, R.id.currentDownloaded)), 0.051);
		assertEquals("0.0", text(feed, R.id.savedBytesView));

		// Logging 20000 saved bytes should show 20.0 and make the chart and its centre visible.
		ServerService.reporter.log(20000, true);
		Host.idle();
		assertEquals("20.0", text(feed, R.id.savedBytesView));
		assertEquals(View.VISIBLE, chart(feed).getVisibility());
		assertEquals(View.VISIBLE, NewsFeed.centerView.getVisibility());
	}

	@Test
	public void panelRoundsToTenthsOfKilobytesAndHidesTheChartAtZero() {
		Host.Started app = start();
		// the reports of the start's own Graph requests come first
		assertTrue(Host.idleUntil(() -> app.service.friendList.size() == 3
				&& ReflectionHelpers.getField(app.service, "FBUsername") != null));
		Host.idle();
		NewsFeed feed = app.newsFeed.get();
		// 12345 and 6789 bytes show as 12.3 and 6.8, and the expected 35.6% matches 6.8 / (12.3 +
		// 6.8) computed from the rounded values.
		report(feed, "12345, 6789");
		assertEquals("12.3", text(feed, R.id.currentDownloaded));
		assertEquals("6.8", text(feed, R.id.savedBytesView));
		assertEquals("35.6%", NewsFeed.centerView.getText().toString());

		// A message without two numbers leaves the earlier figures in place.
		report(feed, "no numbers");
		assertEquals("12.3", text(feed, R.id.currentDownloaded));

		report(feed, "0, 0");
		// Zero spent and zero saved hide the chart and its centre, while the number views stay
		// visible.
		assertEquals(View.INVISIBLE, chart(feed).getVisibility());
		assertEquals(View.INVISIBLE, NewsFeed.centerView.getVisibility());
		assertEquals(View.VISIBLE, feed.findViewById(R.id.currentDownloaded).getVisibility());
	}

	private static void report(NewsFeed feed, String message) {
		LocalBroadcastManager.getInstance(feed).sendBroadcast(
				new Intent(ServerService.UPDATE_CURRENT_DOWNLOADED).putExtra("message", message));
		Host.idle();
	}

	private static View chart(NewsFeed feed) {
		// The chart is the first child of the centred layout.
		return ((RelativeLayout) feed.findViewById(R.id.centeredLayout)).getChildAt(0);
	}

	private static String text(NewsFeed feed, int id) {
		return ((TextView) feed.findViewById(id)).getText().toString();
	}
}
