/*
 * Plays a second phone with Peer. The first test loads the Facebook feed and sends three requests,
 * checking what the app answers for mode 1, for mode 2 and for an id it does not hold. The second
 * makes the app the group owner, checks the mode 2 request it sends, answers with one item, and
 * expects the rest to come from Facebook with saved bytes recorded.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Answering a peer, and the feed from peers. */
public class PeerFeedTest extends AppTest {
	@Test
	public void answersAPeersRequestWithTheMatchingItems() throws Exception {
		Host.Started app = start();
		loadFacebookFeed(app);
		try (Peer peer = new Peer(app.service)) {
			Host.announceDevice(Peer.APP_MAC);
			ArrayList<String> ids = new ArrayList<String>(Arrays.asList("100003_502"));
			ArrayList<String> friends = new ArrayList<String>(Arrays.asList("100002"));

			// This is a mode 1 request with one post id and one friend id; the answer holds four
			// items, with the asked post at source 1 and the other three at source 0.
			peer.send(Peer.items(new DataItem(ids, friends, 1)));
			Map<String, String> answer = sources(peer.receive());
			assertEquals("{100002_501=0 Alex Morgan, 100003_502=1 Alex Morgan, 200001_503=0 Public Item from Alex Morgan,"
					+ " 100002_505=0 Alex Morgan}", answer.toString());

			peer.send(Peer.items(new DataItem(ids, friends, 2)));
			// In mode 2 only the asked post comes back.
			assertEquals("{100003_502=1 Alex Morgan}", sources(peer.receive()).toString());

			// An id the app does not hold still gets a reply, and that reply is empty.
			peer.send(Peer.items(new DataItem(new ArrayList<String>(Arrays.asList("1_1")), new ArrayList<String>(), 2)));
			assertTrue(peer.receive().isEmpty());
		}
	}

	@Test
	public void modeTwoTakesThePeersItemsAndTheRestFromFacebook() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			peer.joinAppAsOwner();
			chooseMode(app, 2);

			DataItem request = peer.receive().get(0);
			assertEquals(2, request.mode);
			assertEquals(7, request.newsfeed_ids.size());
			// The friend ids in the request come from the app's friend list, in this order.
			assertEquals(Arrays.asList("100002", "100003", "100004"), request.friend_ids);
			DataItem shared = new DataItem("");
			shared.id = "100002_501";
			shared.post_type = "status";
			shared.message = "Back from the mountains!";
			shared.receivedFrom = "Sam Rivera";
			// Source 1 marks an item the peer matched, and the app must keep it under the peer's
			// name.
			shared.source = 1;
			peer.send(Peer.items(shared));

			// The wait lasts until seven items are present and none of them is still a placeholder
			// at source -1 from Facebook.
			assertTrue(Host.idleUntil(() -> sources(ServerService.newsfeedData).size() == 7
					&& !sources(ServerService.newsfeedData).containsValue("-1 Facebook")));
			assertEquals("1 Sam Rivera", sources(ServerService.newsfeedData).get("100002_501"));
			assertEquals("2 Facebook", sources(ServerService.newsfeedData).get("100001_504"));
			// Saved bytes must rise above zero.
			assertTrue(ServerService.saved_bytes.get() > 0);
		}
	}

	/** id -> "source receivedFrom" of each item, in order. */
	static Map<String, String> sources(ArrayList<DataItem> items) {
		Map<String, String> sources = new LinkedHashMap<String, String>();
		// The loop runs over a copy, so a change to the live list while the test waits cannot
		// break the iteration.
		for (DataItem item : new ArrayList<DataItem>(items)) {
			sources.put(item.id, item.source + " " + item.receivedFrom);
		}
		return sources;
	}
}
