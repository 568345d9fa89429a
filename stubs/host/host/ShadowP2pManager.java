/*
 * Stand-in for the Wi-Fi Direct radio: Robolectric's ShadowWifiP2pManager, plus the calls that
 * ServerService makes and the built-in shadow leaves to the real class (which throws under Robolectric).
 * Each answers like the built-in ones, with the listener's onSuccess on the main looper. It keeps the
 * DNS-SD response listener, so that the host can make a peer's service be found, the last connect
 * request, and counts of what the app registers and discovers. Registered as shadows= in robolectric.properties.
 */
package host;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
	private static WifiP2pManager.DnsSdServiceResponseListener serviceListener;
	/** The app's channel, for setConnectionInfo. */
	public static WifiP2pManager.Channel channel;
	/** What the app last asked to connect to, or null. */
	public static WifiP2pConfig lastConnect;
	/** How many local services and service requests the app has registered. */
	public static int localServices;
	public static int serviceRequests;
	/** How many times the app has started service discovery. */
	public static int discoveries;

	/** A nearby device announces a DNS-SD service with this instance name. */
	public static void serviceFound(final String instanceName, final WifiP2pDevice device) {
		new Handler(Looper.getMainLooper()).post(() ->
				serviceListener.onDnsSdServiceAvailable(instanceName, "_presence._tcp.local.", device));
	}

	@Implementation
	protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		channel = super.initialize(context, looper, listener);
		return channel;
	}

	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		lastConnect = config;
		super.connect(channel, config, listener);
	}

	@Implementation
	protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info,
			WifiP2pManager.ActionListener listener) {
		localServices++;
		succeed(listener);
	}

	@Implementation
	protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
			WifiP2pManager.DnsSdServiceResponseListener servListener, WifiP2pManager.DnsSdTxtRecordListener txtListener) {
		serviceListener = servListener;
	}

	@Implementation
	protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
			WifiP2pManager.ActionListener listener) {
		serviceRequests++;
		succeed(listener);
	}

	@Implementation
	protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		discoveries++;
		succeed(listener);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	private static void succeed(final WifiP2pManager.ActionListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onSuccess);
		}
	}

	@Resetter
	public static void reset() {
		ShadowWifiP2pManager.reset();
		serviceListener = null;
		channel = null;
		lastConnect = null;
		localServices = 0;
		serviceRequests = 0;
		discoveries = 0;
	}
}
