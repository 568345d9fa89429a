/*
 * Builds an adapter over six hand-made posts and checks which rows it shows, the background it
 * picks by source, and which views a photo row or a link row hides. Only five rows count, because
 * the video is left out, so each position after it moves down by one.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The feed's rows: which layout each post type gets, what a link row hides, and the background by source. */
public class NewsFeedArrayAdapterTest extends AppTest {
	@Test
	public void rowsFollowThePostTypeAndSource() {
		// The sources map to backgrounds: 0 is yellow, 1 green, 2 blue, and -1 gets the plain
		// background.
		DataItem placeholder = post("newsfeed_id", 2), video = post("video", 2), status = post("status", 0),
				photo = post("photo", 1), link = post("link", 2), unknownSource = post("status", -1);
		// The link row is expected to show this name.
		link.name = "Winter soup";
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		NewsFeedArrayAdapter adapter = new NewsFeedArrayAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<DataItem>(Arrays.asList(placeholder, video, status, photo, link, unknownSource)));
		// The count is read only after notifyDataSetChanged.
		adapter.notifyDataSetChanged();

		assertEquals(5, adapter.getCount());
		// The placeholder row uses a layout that has no deviceName view.
		assertNull(adapter.getView(0, null, list).findViewById(R.id.deviceName));
		assertEquals(R.drawable.background_with_shadow_yellow, background(adapter.getView(1, null, list)));
		View photoRow = adapter.getView(2, null, list);
		assertEquals(R.drawable.background_with_shadow_green, background(photoRow));
		// A photo row hides its message view.
		assertEquals(View.GONE, photoRow.findViewById(R.id.message).getVisibility());
		View linkRow = adapter.getView(3, null, list);
		assertEquals(R.drawable.background_with_shadow_blue, background(linkRow));
		// A link row hides its picture and caption but keeps its name visible.
		assertEquals(View.GONE, linkRow.findViewById(R.id.picture).getVisibility());
		assertEquals(View.GONE, linkRow.findViewById(R.id.caption).getVisibility());
		assertEquals(View.VISIBLE, linkRow.findViewById(R.id.name).getVisibility());
		assertEquals(R.drawable.background_with_shadow, background(adapter.getView(4, null, list)));
	}

	private static DataItem post(String type, int source) {
		// Every field the adapter reads here is set directly: the type, the source, the poster's
		// name and the sender.
		DataItem post = new DataItem("");
		post.post_type = type;
		post.source = source;
		post.from_name = "Jo Park";
		post.receivedFrom = "Facebook";
		return post;
	}

	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.newsFeedItem).getBackground()).getCreatedFromResId();
	}
}
