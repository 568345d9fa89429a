/*
 * Exercises Wi-Fi Direct through ShadowP2pManager and the Host helpers. It covers registering the
 * service and the service request, connecting to the first device that advertises the app's
 * service, starting the connection thread again, a failed connect, and discovery stopping with the
 * service. The last two tests use Peer over loopback sockets to check the MAC-to-address map
 * exchanged between a group owner and a client.
 */
package com.example.scopefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import host.Host;
import host.ShadowP2pManager;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** Connecting to peers and discovery, and forming a group. */
public class GroupTest extends AppTest {
	@Test
	public void connectButtonConnectsToDevicesOfOurService() throws Exception {
		Host.Started app = start();
		Host.announceDevice(Peer.APP_MAC);
		// Two disconnected events in a row must still leave exactly one local service and one
		// service request.
		Host.connectionChanged(null, false, null);
		Host.connectionChanged(null, false, null);
		assertEquals(1, ShadowP2pManager.localServices);
		assertEquals(1, ShadowP2pManager.serviceRequests);

		app.newsFeed.get().findViewById(R.id.connect_to_peers_button).performClick();
		Host.idle();
		// A device offering another service is announced first and must be skipped.
		ShadowP2pManager.serviceFound("_printer", device("02:00:00:00:00:09"));
		ShadowP2pManager.serviceFound("_scope_facebook_da_bombshell", device(Peer.MAC));

		assertTrue(Host.idleUntil(() -> ShadowP2pManager.lastConnect != null));
		assertEquals(Peer.MAC, ShadowP2pManager.lastConnect.deviceAddress);
		// 15 is the highest group-owner intent, so the app asks to become the owner of the group
		// it connects to.
		assertEquals(15, ShadowP2pManager.lastConnect.groupOwnerIntent);
	}

	@Test
	public void connectingAgainAfterTheThreadStoppedStillConnects() throws Exception {
		Host.Started app = start();
		Host.connectionChanged(null, false, null);
		View connect = app.newsFeed.get().findViewById(R.id.connect_to_peers_button);
		connect.performClick();
		Host.idle();
		// A SET_GROUP_OWNER broadcast carrying false ends the connection thread, so the second
		// click below must start a new one.
		LocalBroadcastManager.getInstance(app.service).sendBroadcast(
				new Intent(NewsFeed.SET_GROUP_OWNER).putExtra("message", false));
		assertTrue(Host.idleUntil(() -> !app.service.connectionThread.isAlive()));

		connect.performClick();
		Host.idle();
		ShadowP2pManager.serviceFound("_scope_facebook_da_bombshell", device(Peer.MAC));
		assertTrue(Host.idleUntil(() -> ShadowP2pManager.lastConnect != null));
	}

	@Test
	public void aFailedConnectAfterDiscoveryFreedTheSlotLeavesTheAppRunning() {
		Host.Started app = start();
		ShadowP2pManager p2p = Shadow.extract(app.service.getSystemService(WifiP2pManager.class));
		// The next p2p action fails with BUSY, so the failure path of the connect call runs.
		p2p.setNextActionFailure(WifiP2pManager.BUSY);
		app.service.connect(device(Peer.MAC));
		Host.idle();
		// After that failure, connectingPeer must be empty again.
		assertTrue(app.service.connectingPeer.isEmpty());
	}

	@Test
	public void discoveryStopsWithTheService() {
		start();
		close();
		// Discoveries are counted once the service is gone, and thirty seconds of main-looper time
		// must add none.
		int discoveries = ShadowP2pManager.discoveries;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(discoveries, ShadowP2pManager.discoveries);
	}

	@Test
	public void ownerKeepsTheAddressesAndSendsThemToItsClients() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			// The first list the app sends back after the peer joins carries the owner's map, with
			// entries for both phones.
			ConcurrentHashMap<String, String> addresses = peer.joinAppAsOwner().get(0).clientAddresses;
			assertEquals(Peer.APP_ADDRESS, addresses.get(Peer.APP_MAC));
			assertEquals(Peer.ADDRESS, addresses.get(Peer.MAC));
			assertEquals(addresses, ServerService.clientAddresses);
		}
		NewsFeed feed = app.newsFeed.get();
		// The group's formation shows in the green status indicator, the hidden connect button and
		// the mode selector fragment.
		assertEquals(Color.parseColor("#ff99cc00"),
				((ColorDrawable) feed.findViewById(R.id.status_indicator).getBackground()).getColor());
		assertEquals(View.GONE, feed.findViewById(R.id.connect_to_peers_button).getVisibility());
		assertNotNull(feed.getFragmentManager().findFragmentByTag("mode_selector"));
	}

	@Test
	public void clientSendsItsAddressAndTakesTheOwnersMap() throws Exception {
		Host.Started app = start();
		try (Peer peer = new Peer(app.service)) {
			Host.announceDevice(Peer.APP_MAC);
			// Here the app joins the peer's group as a client, and its first send to the owner
			// must carry its own MAC.
			Host.connectionChanged(Peer.MAC, false, Peer.ADDRESS, device(Peer.APP_MAC));
			assertEquals(Peer.APP_MAC, peer.receive().get(0).MACAddress);

			ConcurrentHashMap<String, String> addresses = new ConcurrentHashMap<String, String>();
			addresses.put(Peer.MAC, Peer.ADDRESS);
			addresses.put(Peer.APP_MAC, Peer.APP_ADDRESS);
			// A DataItem built from a map is the owner's address list, and the client must adopt
			// it as ServerService.clientAddresses.
			peer.send(Peer.items(new DataItem(addresses)));
			assertTrue(Host.idleUntil(() -> addresses.equals(ServerService.clientAddresses)));
		}
	}

	static WifiP2pDevice device(String address) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = address;
		device.status = WifiP2pDevice.AVAILABLE;
		return device;
	}
}
