/*
 * Checks the two ways out of the app. Logout from the menu closes the Facebook session, wipes the
 * cached token, the feed and the image cache, finishes the feed and restarts MainActivity, which
 * then asks for login. The notification's stop action must finish the feed, stop the service and
 * call System.exit(0), which a SecurityManager catches here so that the test JVM keeps running.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import host.Host;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logout from the menu, and stop from the notification. */
public class SessionTest extends AppTest {
	@Test
	public void logoutClearsTheSessionFeedAndCacheAndAsksForLogin() {
		Host.Started app = start();
		loadFacebookFeed(app);

		shadowOf(app.newsFeed.get()).clickMenuItem(R.id.logout);
		assertFalse(Session.getActiveSession().isOpened());
		// The token cache in shared preferences must hold no token, or the restarted launcher
		// could open the session again without a login.
		assertFalse(TokenCachingStrategy.hasTokenInformation(
				new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).load()));
		assertTrue(ServerService.newsfeedData.isEmpty());
		assertEquals(0, ServerService.db.getContentFromDatabase(FacebookFeedTest.PHOTO).length);
		assertTrue(app.newsFeed.get().isFinishing());

		Intent main = shadowOf(app.newsFeed.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// With no token left, the restarted launcher must start the SDK's LoginActivity for a
		// result.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Host.idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void stopActionFinishesTheFeedStopsTheServiceAndEndsTheProcess() throws Exception {
		Host.Started app = start();
		// The stop action is the first action of the service's foreground notification.
		PendingIntent stop = shadowOf(app.service).getLastForegroundNotification().actions[0].actionIntent;
		int[] exitStatus = { -1 };
		// checkExit records the status and throws, so System.exit returns control to the test,
		// while checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("the test JVM stays");
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			// The exit may come during the send or during the idle, so the catch covers both.
			stop.send();
			Host.idle();
		} catch (SecurityException exit) {
			// System.exit was called
		} finally {
			// The manager is removed in finally so that no later code runs under it.
			System.setSecurityManager(null);
		}
		Host.idle();

		assertEquals(0, exitStatus[0]);
		assertTrue(shadowOf(app.service).isStoppedBySelf());
		assertTrue(app.newsFeed.get().isFinishing());
	}
}
