package com.example.scopefacebook;

import host.Host;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on a signed-in phone with the Graph API stand-in, and resets the app's statics after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void prepare() throws Exception {
		Host.prepare();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@After
	public void reset() throws IOException {
		if (ServerService.serverService != null && ServerService.serverService.serverSocket != null) {
			ServerService.serverService.serverSocket.close();
		}
		ServerService.serverService = null;
		ServerService.newsfeedData.clear();
		ServerService.clientAddresses.clear();
		ServerService.isGroupOwner = null;
		ServerService.wantsToBeGroupOwner = false;
		ServerService.initialDialog = false;
		ServerService.current_downloaded_bytes.set(0);
		ServerService.saved_bytes.set(0);
		ServerService.tasksList.clear();
		ModeSelectorFragment.mode = -1;
		DataReceiver.closed = false;
		com.facebook.Session.setActiveSession(null);
	}
}
