/*
 * Drives the app into mode 3 and checks the list it renders from the Graph responses: the row
 * texts, the blue background of Facebook items, and the pictures downloaded into the cache. The
 * second test refreshes from the menu and waits until a new list of the same seven posts replaces
 * the old one.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;

import org.junit.Test;

/** Mode 3, the feed from Facebook, and refreshing it. */
public class FacebookFeedTest extends AppTest {
	/**
	 * This is the full-size photo URL that the feed's photo post must end up cached under.
	 */
	static final String PHOTO = "http://graph.facebook.com/photos/301_n.png";

	@Test
	public void modeThreeShowsTheFeedWithItsPictures() {
		Host.Started app = start();
		chooseMode(app, 3);
		ListView list = app.newsFeed.get().findViewById(R.id.newsfeed);
		// The test waits for both seven rows and an empty task list, because the pictures are
		// fetched by queued tasks after the rows appear.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 7 && ServerService.tasksList.isEmpty()));
		Host.idle();

		View wallPost = row(list, 3);
		assertEquals("via Facebook", text(wallPost, R.id.deviceName));
		// A post from one friend to another shows the sender, a right-pointing triangle, and then
		// the recipient.
		assertEquals("Kim Lee \u25ba Alex Morgan", text(wallPost, R.id.poster_and_story));
		assertEquals(R.drawable.background_with_shadow_blue,
				shadowOf(wallPost.findViewById(R.id.newsFeedItem).getBackground()).getCreatedFromResId());
		assertEquals("Jo Park added a new photo.", text(row(list, 1), R.id.poster_and_story));
		// Row 4 expects a sentence built from the poster and the application name.
		assertEquals("Sam Rivera interacted on Instagram.", text(row(list, 4), R.id.poster_and_story));
		assertEquals("Rain expected all week", text(row(list, 2), R.id.name));
		View photo = row(list, 1);
		assertNotNull(((ImageView) photo.findViewById(R.id.picture)).getDrawable());
		assertNotNull(((ImageView) photo.findViewById(R.id.poster_pic)).getDrawable());
		// The picture must now be in the image cache and not only on screen.
		assertTrue(ServerService.db.getContentFromDatabase(PHOTO).length > 0);
	}

	@Test
	public void refreshLoadsTheFeedAgainInPlaceOfTheOld() {
		Host.Started app = start();
		chooseMode(app, 3);
		assertTrue(Host.idleUntil(() -> ServerService.newsfeedData.size() == 7));
		// The first item is kept so that the wait below can tell a reloaded list from the old one
		// by identity.
		DataItem first = ServerService.newsfeedData.get(0);

		shadowOf(app.newsFeed.get()).clickMenuItem(R.id.action_refresh_news_feed);
		assertTrue(Host.idleUntil(() -> ServerService.newsfeedData.size() == 7 && ServerService.newsfeedData.get(0) != first));
		assertTrue(Host.idleUntil(() -> ServerService.tasksList.isEmpty()));
		// The count is checked again after the tasks finish, so a refresh must replace the items
		// rather than append to them.
		assertEquals(7, ServerService.newsfeedData.size());
	}

	static View row(ListView list, int position) {
		// With no view to recycle, each call inflates and binds a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
