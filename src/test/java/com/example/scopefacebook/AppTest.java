package com.example.scopefacebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.facebook.Session;

import host.Host;
import host.ShadowP2pManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Runs each test on a signed-in phone with the Graph API stand-in, and resets the app's statics after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private Host.Started app;

	/** Starts the app from its launcher; it is closed after the test. */
	Host.Started start() {
		app = Host.start();
		return app;
	}

	/** Closes the app within the test. */
	void close() {
		app.destroy();
		app = null;
	}

	@Before
	public void prepare() throws Exception {
		Host.prepare();
	}

	/** Opens the mode dialog from the menu and sets the bar; OK or Cancel is left to the caller. */
	static AlertDialog openModeDialog(Host.Started app, int progress) {
		shadowOf(app.newsFeed.get()).clickMenuItem(R.id.select_mode);
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(progress);
		return dialog;
	}

	static void chooseMode(Host.Started app, int mode) {
		openModeDialog(app, mode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Mode 3: the feed from Facebook, with its seven posts shown and their pictures downloaded. */
	static void loadFacebookFeed(Host.Started app) {
		chooseMode(app, 3);
		assertTrue(Host.idleUntil(() -> ServerService.newsfeedData.size() == 7 && ServerService.tasksList.isEmpty()));
	}

	@After
	public void reset() throws IOException {
		if (app != null) {
			app.destroy();
		}
		if (ServerService.serverService != null && ServerService.serverService.serverSocket != null) {
			ServerService.serverService.serverSocket.close();
		}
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
		// Robolectric runs no resetter of a shadow given in robolectric.properties
		ShadowP2pManager.reset();
		Session.setActiveSession(null);
		// the SDK keeps the first test's application as its context
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}
}
