/*
 * Checks that a DataItem built from a Graph post's JSON picks up cached image bytes for its
 * picture and its poster, points its picture URL at the _n image instead of the _s one, cuts the
 * poster's name from the front of the story, and splits the recipients into parallel name and id
 * lists.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** DataItem.convertJSON: the larger picture, the story without the poster's name, recipients, images from the cache. */
public class DataItemTest extends AppTest {
	@Test
	public void convertsAGraphPost() throws Exception {
		// The item reads its images from the static ServerService.db while it is being built, so
		// the cache must be open before the JSON is converted.
		ServerService.db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		ServerService.db.open();
		byte[] photo = { 1, 2, 3 }, profile = { 4, 5 };
		// The post picture is cached under the _n URL with the profile flag "false", and the
		// poster's image under the id's picture URL with "true"; the stored time 0 does not matter
		// here.
		ServerService.db.addToDatabase("http://graph.facebook.com/photos/301_n.png", photo, 0, "false");
		ServerService.db.addToDatabase("http://graph.facebook.com/100003/picture", profile, 0, "true");

		DataItem item = new DataItem(new JSONObject("{id: '100003_502', type: 'photo', story: 'Jo Park tagged Kim Lee.',"
				+ " picture: 'http://graph.facebook.com/photos/301_s.png', application: {name: 'Instagram'},"
				+ " from: {id: '100003', name: 'Jo Park', category: 'Musician'},"
				+ " to: {data: [{id: '100004', name: 'Kim Lee'}, {id: '100001', name: 'Alex Morgan'}]}}"));

		assertEquals("http://graph.facebook.com/photos/301_n.png", item.picture_url);
		assertArrayEquals(photo, item.picture);
		assertArrayEquals(profile, item.profile);
		// The leading space is kept, because only "Jo Park" is removed from the front of the
		// story.
		assertEquals(" tagged Kim Lee.", item.story);
		assertEquals(Arrays.asList("Kim Lee", "Alex Morgan"), item.to_names);
		assertEquals(Arrays.asList("100004", "100001"), item.to_ids);
		assertEquals("Instagram", item.application_name);
		assertTrue(item.from_category);
		// A JSON object with nothing but an id gets post_type "newsfeed_id", the type the adapter
		// draws as a placeholder row.
		assertEquals("newsfeed_id", new DataItem(new JSONObject("{id: '1_2'}")).post_type);
	}
}
