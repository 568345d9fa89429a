/*
 * Checks the image cache's deletion by age, using explicit timestamps: ordinary images more than a
 * day old go, profile images more than a week old go, each pass leaves the other kind alone, and
 * killAll empties the cache.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The image cache's upkeep. */
public class DatabaseHandlerTest extends AppTest {
	/**
	 * NOW is thirty days in milliseconds, so NOW minus up to seven days is still a positive stored
	 * time.
	 */
	private static final long DAY = 86400000, NOW = 30 * DAY;

	@Test
	public void oldImagesGoAfterADayAndProfileImagesAfterAWeek() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.open();
		byte[] image = { 1 };
		// Each time sits one millisecond to either side of a limit: NOW - DAY - 1 is just over a
		// day old, and NOW - DAY + 1 is just under.
		db.addToDatabase("http://a/old-post", image, NOW - DAY - 1, "false");
		db.addToDatabase("http://a/new-post", image, NOW - DAY + 1, "false");
		db.addToDatabase("http://a/old-profile", image, NOW - 2 * DAY, "true");
		db.addToDatabase("http://a/older-profile", image, NOW - 7 * DAY - 1, "true");

		db.deleteOldImages(NOW);
		// A URL that is not cached gives an empty array rather than null, so the length serves as
		// the presence check.
		assertEquals(0, db.getContentFromDatabase("http://a/old-post").length);
		assertEquals(1, db.getContentFromDatabase("http://a/new-post").length);
		// This profile image is more than a week old, yet it survives deleteOldImages, which only
		// covers rows not flagged as profile images.
		assertEquals(1, db.getContentFromDatabase("http://a/older-profile").length);

		db.deleteOldProfileImages(NOW);
		assertEquals(0, db.getContentFromDatabase("http://a/older-profile").length);
		assertEquals(1, db.getContentFromDatabase("http://a/old-profile").length);
		assertEquals(1, db.getContentFromDatabase("http://a/new-post").length);

		db.killAll();
		assertEquals(0, db.getContentFromDatabase("http://a/new-post").length);
		assertEquals(0, db.getContentFromDatabase("http://a/old-profile").length);
		db.close();
	}
}
