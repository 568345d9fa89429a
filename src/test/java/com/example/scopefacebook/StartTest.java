/*
 * Robolectric tests that a signed-in start runs the service in the foreground with a STOP action,
 * loads the account's name and friend ids, stores the friend list, and logs a click and a mode
 * choice for analytics.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Start and sign-in. */
public class StartTest extends AppTest {
	@Test
	public void signedInStartRunsTheServiceWithTheAccount() {
		Host.Started app = start();

		Notification notification = shadowOf(app.service).getLastForegroundNotification();
		assertEquals("STOP", notification.actions[0].title);
		// Host.idleUntil keeps running the main looper for up to about 10 s until the condition
		// holds, so the name and friends may load after start returns.
		assertTrue(Host.idleUntil(() -> "Alex Morgan".equals(ReflectionHelpers.getField(app.service, "FBUsername"))));
		assertTrue(Host.idleUntil(() -> app.service.friendList.equals(Arrays.asList("100002", "100003", "100004"))));
		assertEquals("[100002, 100003, 100004]",
				app.service.getSharedPreferences("SCOPE_facebook", 0).getString("friendList", null));
	}

	/** Usage events reach the analytics stand-in. */
	@Test
	public void screensAndEventsAreTagged() {
		Host.Started app = start();
		app.newsFeed.get().findViewById(R.id.connect_to_peers_button).performClick();
		chooseMode(app, 3);

		List<String> tagged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics")) {
			tagged.add(item.msg);
		}
		// containsAll ignores the order and the other lines the session logs, such as open.
		assertTrue(tagged.containsAll(Arrays.asList("screen NEWSFEED", "event CONNECT_TO_PEERS_CLICKED", "event MODE_CHANGE_3")));
	}
}
