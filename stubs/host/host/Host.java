/*
 * The host's part under Robolectric, in place of a phone: the Graph API stand-in, Android's URL stack
 * (OkHttp, as on a device), a Facebook sign-in stand-in, starting what the launcher starts as Android
 * would, and the device's own Wi-Fi Direct broadcasts. Used by the Launcher and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Looper;

import com.example.scopefacebook.MainActivity;
import com.example.scopefacebook.NewsFeed;
import com.example.scopefacebook.ServerService;
import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** What the launcher started: the NewsFeed that MainActivity opened, and the ServerService that started. */
	public static final class Started {
		public ActivityController<NewsFeed> newsFeed;
		public ServerService service;
		ServiceController<ServerService> serviceController;

		/** Closes the app as Android does when it ends: the activities and the service are destroyed. */
		public void destroy() {
			newsFeed.pause().stop().destroy();
			serviceController.destroy();
		}
	}

	/** The Graph API stand-in, Android's URL stack and a signed-in user. */
	public static void prepare() throws Exception {
		GraphStandIn.start();
		synchronized (Host.class) {
			if (System.getProperty("host.urlstack") == null) {
				URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
				System.setProperty("host.urlstack", "okhttp");
			}
		}
		signIn();
	}

	/** Sign-in stand-in: the SDK's token cache as an earlier login leaves it. */
	public static void signIn() {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "stand-in-token");
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 60 * DAY));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile", "user_friends", "read_stream"));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}

	/** Starts the launcher activity and, as Android would, the activity and the service that follow. */
	public static Started start() {
		Started started = new Started();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent feed = shadowOf(main).getNextStartedActivity();
		if (feed == null || !feed.getComponent().getClassName().equals(NewsFeed.class.getName())) {
			throw new IllegalStateException("MainActivity did not open NewsFeed: " + feed);
		}
		started.newsFeed = Robolectric.buildActivity(NewsFeed.class, feed);
		started.newsFeed.setup();
		Intent service = shadowOf(started.newsFeed.get()).getNextStartedService();
		started.serviceController = Robolectric.buildService(ServerService.class, service).create().startCommand(0, 1);
		started.service = started.serviceController.get();
		idle();
		return started;
	}

	/** WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: this device's own Wi-Fi Direct identity. */
	public static void announceDevice(String address) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = address;
		device.deviceName = "Phone " + address;
		send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
	}

	/**
	 * WIFI_P2P_CONNECTION_CHANGED_ACTION. Connected: a group owned by ownerAddress (this device when owner
	 * is true) whose owner has the IP ownerIp, with the given clients. Disconnected: ownerAddress is null.
	 */
	public static void connectionChanged(String ownerAddress, boolean owner, String ownerIp, WifiP2pDevice... clients)
			throws Exception {
		boolean connected = ownerAddress != null;
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
		WifiP2pGroup group = new WifiP2pGroup();
		if (connected) {
			WifiP2pDevice groupOwner = new WifiP2pDevice();
			groupOwner.deviceAddress = ownerAddress;
			group.setOwner(groupOwner);
			group.setIsGroupOwner(owner);
			for (WifiP2pDevice client : clients) {
				group.addClient(client);
			}
			WifiP2pInfo info = new WifiP2pInfo();
			info.groupFormed = true;
			info.isGroupOwner = owner;
			info.groupOwnerAddress = InetAddress.getByName(ownerIp);
			ShadowP2pManager p2p = Shadow.extract(application().getSystemService(WifiP2pManager.class));
			p2p.setConnectionInfo(ShadowP2pManager.channel, info);
		}
		send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
	}

	private static void send(Intent intent) {
		application().sendBroadcast(intent);
		idle();
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 10 s at the most; tells whether it holds. */
	public static boolean idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}
}
