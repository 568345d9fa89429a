/*
 * Tests the peer exchange at the level of ServerService calls and raw sockets: updateItem merging
 * by id, addPeer as owner and as client, the receiver ignoring a list of an unexpected class,
 * forgetting a peer that hangs up, and DataSenderAsyncTask retrying a dead address with pauses
 * until it is cancelled.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The rules the peer exchange rests on: merging items, the address map, what the receiver accepts, and sending. */
public class PeerRulesTest extends AppTest {
	/** A list of another class than ArrayList: the receiver must not read it. */
	static class OtherList extends ArrayList<DataItem> {
	}

	@Test
	public void updateItemReplacesByIdKeepsSourceOneAndAddsNewItems() {
		Host.Started app = start();
		// Two ids arrive twice each: 1_1 checks that source 1 survives a copy from Facebook, and
		// 1_2 that a placeholder at -1 is replaced by the answer as it comes.
		DataItem matched = item("1_1", 1), fromFacebook = item("1_1", 2), placeholder = item("1_2", -1), answer = item("1_2", 0);
		ServerService.newsfeedData.addAll(Arrays.asList(matched, placeholder));
		app.service.idList.addAll(Arrays.asList("1_1", "1_2"));

		app.service.updateItem(fromFacebook);
		app.service.updateItem(answer);
		// Id 1_3 was never in idList or in the feed.
		app.service.updateItem(item("1_3", 0));

		assertSame(fromFacebook, ServerService.newsfeedData.get(0));
		// The copy from Facebook takes the slot but is relabelled to source 1, the source of the
		// item it replaced.
		assertEquals(1, fromFacebook.source);
		assertSame(answer, ServerService.newsfeedData.get(1));
		assertEquals(0, answer.source);
		// An id that is not yet in the feed is appended at the end.
		assertEquals("1_3", ServerService.newsfeedData.get(2).id);
		// Each update removes its id from idList, which leaves the list empty.
		assertTrue(app.service.idList.isEmpty());
	}

	@Test
	public void ownerKeepsOneEntryPerAddressAndClientsKeepTheirs() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			peer.joinAppAsOwner();
			// The same address arrives under a new MAC, and the owner keeps one entry per address,
			// so the map stays at two.
			app.service.addPeer("02:00:00:00:00:03", Peer.ADDRESS);
			assertEquals(2, ServerService.clientAddresses.size());

			ServerService.isGroupOwner = false;
			// As a client, addPeer must not add the new MAC to the map.
			app.service.addPeer("02:00:00:00:00:03", "127.0.0.3");
			assertFalse(ServerService.clientAddresses.containsKey("02:00:00:00:00:03"));
		}
	}

	@Test
	public void receiverRefusesUnexpectedClasses() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			Host.announceDevice(Peer.APP_MAC);
			Host.connectionChanged(Peer.APP_MAC, true, Peer.APP_ADDRESS);
			OtherList other = new OtherList();
			other.add(new DataItem(Peer.MAC));
			try {
				// OtherList is still an ArrayList, so only a check of the exact class turns it
				// away.
				peer.send(other);
			} catch (IOException refused) {
				// the receiver may hang up before the whole list is written
			}

			// Only the app's own entry is present, because the peer's MAC in the refused list was
			// never added.
			assertEquals(1, ServerService.clientAddresses.size());
		}
	}

	@Test
	public void aPeerThatHangsUpUnheardIsNoLongerWaitedFor() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			// The peer's address is marked as awaited, and a connection closed without any data
			// must remove it.
			app.service.peersDownloadedFrom.add(Peer.ADDRESS);
			peer.hangUp();
			assertTrue(Host.idleUntil(() -> app.service.peersDownloadedFrom.isEmpty()));
		}
	}

	@Test
	public void aSendToAGonePeerWaitsBetweenTriesAndEndsWhenCancelled() throws Exception {
		Host.Started app = start();
		DataSenderAsyncTask gone = new DataSenderAsyncTask("127.0.0.3", Peer.PORT, Peer.items());
		gone.execute();
		try {
			assertTrue(Host.idleUntil(() -> failedSends() > 0));
			Thread.sleep(1500);
			// At most three failures may appear in 1.5 seconds, so the tries must be spaced apart
			// and not repeated at once.
			assertTrue(failedSends() <= 3);
		} finally {
			// The task is cancelled in finally so that its retry loop ends even if an assertion
			// fails.
			gone.cancel(true);
		}
		try (Peer peer = new Peer(app.service)) {
			new DataSenderAsyncTask(Peer.ADDRESS, Peer.PORT, Peer.items(new DataItem(Peer.APP_MAC))).execute();
			// A sender pointed at a listening peer delivers the list.
			assertEquals(Peer.APP_MAC, peer.receive().get(0).MACAddress);
		}
	}

	private static long failedSends() {
		return ShadowLog.getLogsForTag("SCOPE").stream().filter(log -> log.msg.equals("failed to send via socket")).count();
	}

	private static DataItem item(String id, int source) {
		DataItem item = new DataItem("");
		item.id = id;
		item.source = source;
		return item;
	}
}
