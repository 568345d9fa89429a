package com.example.scopefacebook;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.localytics.android.LocalyticsSession;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerService extends Service {

	// sentinel value that tells the connection thread to stop.
	public final WifiP2pDevice POISON_PILL = new WifiP2pDevice();

	// add new available peers, to be connected and get IPs.
	public ArrayBlockingQueue<WifiP2pDevice> availablePeers = new ArrayBlockingQueue<WifiP2pDevice>(20);

	// current connecting peer/device
	public ArrayBlockingQueue<WifiP2pDevice> connectingPeer = new ArrayBlockingQueue<WifiP2pDevice>(1);

	// this device
	public WifiP2pDevice myDevice;

	// the addresses of peers I downloaded data from
	public ArrayBlockingQueue<String> peersDownloadedFrom = new ArrayBlockingQueue<String>(20);

	// local broadcast receiver
	private BroadcastReceiver activityReceiver;

	// broadcast receiver for kill event in notification bar
	private BroadcastReceiver notificationReceiver;

	// receiver for different wifi p2p events.
	private WifiP2PReceiver receiver;

	// current client IP addresses, keyed by MAC address
	public static ConcurrentHashMap<String, String> clientAddresses = new ConcurrentHashMap<String, String>();

	// wifi p2p channel and manager
	private WifiP2pManager.Channel channel;
	private WifiP2pManager manager;

	private static WifiManager wifiManager;

	public ServerSocket serverSocket;

	// port to connect
	private int port = 8888;

	// the unique service name for our app
	private String serviceName = "_scope_facebook_da_bombshell";

	// flag to determine if current device is a group owner inside a group.
	public static Boolean isGroupOwner;

	// if two devices have this flag both true, then who becomes group owner is
	// not clear.
	public static Boolean wantsToBeGroupOwner = false;

	// current group owner
	private WifiP2pDevice groupOwner;

	// current group owner address
	private String groupOwnerAddress;

	// username for identifying received items
	private String FBUsername;

	// ArrayList of unfiltered newsfeed data (shared)
	public static ArrayList<DataItem> newsfeedData = new ArrayList<DataItem>();

	// ArrayList of friend IDs (private)
	public ArrayList<String> friendList = new ArrayList<String>();

	// ArrayList of filtered newsfeed ids
	public ArrayList<String> idList = new ArrayList<String>();

	// static instance of the SQLite DB
	public static DatabaseHandler db;

	// set if this is the initial dialog
	public static boolean initialDialog = false;

	public Thread connectionThread;

	// runs the discovery task on the main looper
	private Handler discoveryHandler;

	private String nextNewsfeedURL;

	public static ConcurrentLinkedQueue<DownloadImageTask> tasksList = new ConcurrentLinkedQueue<DownloadImageTask>();

	//dataReceiver keeps listening to p2p port
	public Thread dataReceiverThread = new Thread(new DataReceiver(this));

	// keeps track of data exchanged
	public static Reporter reporter = new Reporter();

	//static reference to serverService
	public static ServerService serverService;

	public static AtomicLong current_downloaded_bytes = new AtomicLong(0);

	public static AtomicLong saved_bytes = new AtomicLong(0);

	public static LocalyticsSession localyticsSession = NewsFeed.localyticsSession;

	// to determine whether we should make the initial Connection
	public boolean initialize = false;

	public final static String UPDATE_NEWSFEED = "com.example.scopefacebook.newsfeed.update";

	public final static String UPDATE_CONNECTION_STATUS = "com.example.scopefacebook.connectionStatus.update";

	public final static String UPDATE_LOADING_STATUS = "com.example.scopefacebook.loadingStatus.update";

	public final static String UPDATE_GROUP_OWNER = "com.example.scopefacebook.groupOwner.update";

	public final static String UPDATE_PEER_LIST = "com.example.scopefacebook.peerList.update";

	// notification to stop service
	public final static String STOP_SERVICE = "com.example.scopefacebook.stop.service";

	public final static String DOWNLOAD_FACEBOOK = "com.example.scopefacebook.download.facebook";

	public final static String UPDATE_CURRENT_DOWNLOADED = "com.example.scopefacebook.current.download.update";

	private Boolean loadedOnce = true;

	@Override
	public void onCreate() {
		serverService = this;

		if (localyticsSession == null) {
			// Create the LocalyticsSession
			localyticsSession = new LocalyticsSession(getApplicationContext());

		}

		Session session = Session.getActiveSession();
		
		// get the FB username
		getFBUsername(session);

		db = new DatabaseHandler(getApplicationContext());
		db.open();
		db.killAll();
		
		//get newsfeed ids and filter
		refreshNewsFeed();

		// check if we have the friend list cached:
		SharedPreferences mPrefs = getSharedPreferences("SCOPE_facebook", Context.MODE_PRIVATE);
		// "[,]" is the marker for no cached list. A cached value has the List.toString form
		// written by getFriendIDList.
		String friendListString = mPrefs.getString("friendList", "[,]");
		if (friendListString.equals("[,]")) {
			// Query Facebook for a friend list
			getFriendIDList(session);
		} else {
			// load from Shared Preferences
			this.friendList = new ArrayList<String>(
					Arrays.asList(friendListString.substring(1,
							friendListString.length() - 1).split(",")));
			// remove whitespace
			for (int i = 0; i < friendList.size(); i++) {
				// toString separates entries with ", ", so each id keeps a leading space until it
				// is stripped here.
				friendList.set(i, friendList.get(i).replaceAll("\\s+", ""));
			}
		}

		// Notification Bar Stuff
		// build the basics of the notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("P2P Service is running").setContentText("");

		// The stop action is a system-wide broadcast from the notification. It is received by
		// notificationReceiver, not by the local receiver.
		Intent intent = new Intent(STOP_SERVICE);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(STOP_SERVICE)) {
					// send STOP broadcast
					Intent kIntent = new Intent(STOP_SERVICE);
					// The stop is relayed locally before System.exit ends the process, so in-app
					// listeners can react first.
					LocalBroadcastManager.getInstance(getBaseContext())
							.sendBroadcast(kIntent);

					// stop the service
					stopSelf();

					// kill the app
					System.exit(0);
				}
			}
		};
		this.registerReceiver(notificationReceiver, new IntentFilter(
				STOP_SERVICE));

		// when clicking the notification go to the main Activity
		Intent mainIntent = new Intent(this, MainActivity.class);
		PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0,
				mainIntent, 0);

		// register intent listener
		mBuilder.setContentIntent(mainPendingIntent);
		// register stop Button
		mBuilder.addAction(android.R.drawable.ic_lock_power_off, "STOP",
				stopPendingIntent);

		// display notification
		startForeground(1, mBuilder.build());

		// obtain a P2P manager for the wifi
		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

		// The channel is created on the main looper, so its P2P callbacks arrive on the main
		// thread.
		channel = manager.initialize(this,
				getMainLooper(), new WifiP2pManager.ChannelListener() {
					@Override
					public void onChannelDisconnected() {
						// the channel is lost.
						Log.d("SCOPE", "CHANNEL DISCONNECTED !!!!");
					}
				});
		
		// This must follow initialize(), because removeGroup needs the channel.
		freshStart();

		receiver = new WifiP2PReceiver(manager, channel, this);

		activityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// get newsfeed from Facebook:
				if (action.equals(NewsFeed.GET_NEWSFEED_FROM_FACEBOOK)) {
					getNewsFeedFromFB();
				} else if (action.equals(NewsFeed.GET_NEWSFEED_FROM_PEERS)) {
					// get newsfeed from peers:

					getNewsFeedFromPeers();
				} else if (action.equals(NewsFeed.REFRESH_NEWSFEED)) {
					// Refresh the Newsfeed list.
					refreshNewsFeed();
				} // or request for updates.
				else if (action.equals(NewsFeed.REQUEST_LATEST_NEWSFEED)) {
					updateNewsFeed();
				} else if (action.equals(NewsFeed.REQUEST_LATEST_CONNECTION)) {
					updateConnectionStatusUI();
				} else if (action.equals(NewsFeed.SET_GROUP_OWNER)) {
					setWantsToBeGroupOwner(intent.getBooleanExtra(
							"message", false));
				} else if (action.equals(DOWNLOAD_FACEBOOK)) {
					// Download facebook items in list
					if (!idList.isEmpty()) {
						batchRequestFBFromIds(Session.getActiveSession(),
								idList);
					}
				}
			}
		};

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

		IntentFilter mActivityIntentFilter = new IntentFilter();
		mActivityIntentFilter.addAction(NewsFeed.GET_NEWSFEED_FROM_PEERS);
		mActivityIntentFilter.addAction(NewsFeed.GET_NEWSFEED_FROM_FACEBOOK);
 		mActivityIntentFilter.addAction(NewsFeed.REFRESH_NEWSFEED);
 		mActivityIntentFilter.addAction(NewsFeed.REQUEST_LATEST_CONNECTION);
 		mActivityIntentFilter.addAction(NewsFeed.REQUEST_LATEST_NEWSFEED);
 		mActivityIntentFilter.addAction(NewsFeed.SET_GROUP_OWNER);
 		mActivityIntentFilter.addAction(DOWNLOAD_FACEBOOK);

 		// start the data receiver thread
 		dataReceiverThread.start();

 		// register listeners
 		registerReceiver(receiver, mIntentFilter);
 		LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, mActivityIntentFilter);

 		// send discovery service requests every 10 seconds
        new Thread(new Runnable(){

            // Handler() binds to the looper of the thread that builds it. This field is set when
            // the Runnable is created in onCreate, on the main thread, so only the first run
            // happens on the new thread and every later run is posted to the main looper.
            Handler h = discoveryHandler = new Handler();

            @Override
            public void run() {
                if(isGroupOwner == null || isGroupOwner){
                    discoverServices();
                }
                // The task reposts itself each time, which gives one discovery attempt every
                // 10,000 ms. Discovery is skipped while this device is a group client
                // (isGroupOwner false).
                this.h.postDelayed(this,10000);
            }


        }).start();

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi P2P needs Wi-Fi enabled, so it is turned on if it is off.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	private void freshStart(){
		// on every start, leave any existing Wi-Fi P2P group.

		Log.d("SCOPE", "fresh start called");

		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {

				Log.d("SCOPE", "successfully tried to forget group");
			}

			@Override
			public void onFailure(int reason) {
				Log.e("SCOPE", "failed to forget group"+reason);
			}
		});


	}

	public void setUpServiceDiscovery() {
		// Register service
		registerP2pService();

		// Listen for service
		setServiceListeners();
	}

	public void updateConnectionStatusUI() {
		// Sends the client count as text, and sends "true", "false" or "" when ownership is
		// unknown.
		updateConnectionStatus(Integer.toString(clientAddresses.size()));
		if (isGroupOwner != null) {
			updateGroupOwner(isGroupOwner.toString());
		} else
			updateGroupOwner("");
	}

	// pass newsfeed data to the NewsFeed activity via
	// localbroadcasts.
	public static void updateNewsFeed() {
		Intent intent = new Intent(UPDATE_NEWSFEED);
		// The static shared list is attached as a Serializable extra.
		intent.putExtra("message", newsfeedData);
		// This is static and uses serverService as the context, so onCreate must have run first.
		LocalBroadcastManager.getInstance(serverService).sendBroadcast(intent);
	}

	// Update loading status bar
	public void updateLoadingStatus(String message, boolean isVisible) {
		Intent intent = new Intent(UPDATE_LOADING_STATUS);
		intent.putExtra("message", message);
		intent.putExtra("isVisible", isVisible);
		LocalBroadcastManager.getInstance(serverService).sendBroadcast(intent);
	}

	private void updateConnectionStatus(String message) {
		Intent intent = new Intent(UPDATE_CONNECTION_STATUS);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void updateGroupOwner(String message) {
		Intent intent = new Intent(UPDATE_GROUP_OWNER);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void updateReporterScreen() {
		Intent intent = new Intent(UPDATE_CURRENT_DOWNLOADED);
		intent.putExtra("message",
				String.valueOf(current_downloaded_bytes.get()) + ", "
						+ String.valueOf(saved_bytes.get()));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void refreshNewsFeed() {
		loadedOnce = true;

		db.killAll();
		reporter.log(0, false);

		// reset relevant values for Reporter:
		current_downloaded_bytes.set(0);
		saved_bytes.set(0);
		updateReporterScreen();

		// Modes: 0 asks peers only. 1 and 2 load Facebook ids first and then ask peers (see
		// getNewsFeedIds). 3 fetches from Facebook only, which means the full feed, since idList
		// has just been emptied.
		switch (ModeSelectorFragment.mode) {
		case 0:
			// restart the newsfeed ArrayLists
			newsfeedData.removeAll(newsfeedData);
			idList.removeAll(idList);
			updateNewsFeed();
			getNewsFeedFromPeers();
			break;

		case 1:
			loadIds(Session.getActiveSession());
			break;
		case 2:
			loadIds(Session.getActiveSession());
			break;

		case 3:
			// restart the newsfeed ArrayLists
			newsfeedData.removeAll(newsfeedData);
			idList.removeAll(idList);
			updateNewsFeed();
			getNewsFeedFromFB();
			break;
		}

		updateNewsFeed();
		// Pending image downloads from the previous feed are cancelled, with interruption allowed.
		while (!tasksList.isEmpty()) {
			DownloadImageTask task = tasksList.poll();
			if (task.cancel(true)) {
				Log.d("reporting", "cancelled task successfullly");
			} else {
				Log.d("reporting", "failed to cancel task");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the system does not recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		// The group is left before the receivers are unregistered.
		disconnectFromPeers();

		// de-register intents
		unregisterReceiver(receiver);
		unregisterReceiver(notificationReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				activityReceiver);

		// kill the DataReceiver
		DataReceiver.closed = true;

		// stop the discovery task
		discoveryHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	private void disconnectFromPeers() {
		if (manager != null && channel != null) {
			manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					Log.d("SCOPE", "removeGroup onSuccess");
				}

				@Override
				public void onFailure(int reason) {
					Log.d("SCOPE", "removeGroup onFailure " + reason);
				}
			});
		}
	}

	// get current newsfeed from FB
	private void loadNewsFeed(Session session) {
		newsfeedData.removeAll(newsfeedData);
		updateNewsFeed();

		String path = "/me/home";
		Bundle params = new Bundle();
		params.putString("fields",
				"application,caption,from,id,link,message,name,picture,status_type,story,to,type");

		getNewsFeedData(path, params, session);
	}

	// get current newsfeed IDs from FB
	private void loadIds(Session session) {
		newsfeedData.removeAll(newsfeedData);
		idList.removeAll(idList);
		updateNewsFeed();

		String path = "/me/home";
		Bundle params = new Bundle();
		params.putString("fields", "id,type");

		getNewsFeedIds(path, params, session);
	}

	// request newsfeed items => newsfeedData
	private void getNewsFeedData(String path, Bundle params, Session session) {
		updateLoadingStatus(getResources().getString(R.string.dlfb), true);
		new NewsFeedRequest(path, params, session, "getting news feed data") {
			@Override
			public void onResponse(GraphObject graphObject) {
				if (graphObject.getProperty("data") != null) {
					JSONObject jsonObject = graphObject.getInnerJSONObject();
					try {
						JSONArray data = jsonObject.getJSONArray("data");

						if (jsonObject.has("paging")) {
							nextNewsfeedURL = jsonObject.getJSONObject("paging")
									.getString("next");
						}

						// The size is counted as the byte length of the "data" array's JSON text
						// in the default charset, and it is added to the running total.
						int count = data.toString().getBytes().length;

						current_downloaded_bytes.getAndAdd(count);

						for (int i = 0; i < data.length(); i++) {
							JSONObject feedItem = (JSONObject) data.get(i);
							String type = feedItem.getString("type");

							if (type.equals("status") || type.equals("photo")
									|| type.equals("link")) {
								DataItem item = new DataItem(feedItem);

								item.receivedFrom = "Facebook";
								// Source values used here: 2 means fetched from Facebook by this
								// device, 1 means a peer matched one of our ids, and 0 means a
								// peer's friend or public item.
								item.source = 2;

								newsfeedData.add(item);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("SCOPE", e.toString());
					}
					updateLoadingStatus("", false);
				}
			}
		};
	}

	private void getFBUsername(Session session) {

		String path = "/me";
		Bundle params = new Bundle();
		params.putString("fields", "name");

		new NewsFeedRequest(path, params, session, "facebook username") {
			@Override
			public void onResponse(GraphObject graphObject) {
				if (graphObject != null) {
					try {
						setFBUsername(graphObject.getInnerJSONObject()
								.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	// Query FB for friend IDs and cache the list in the shared
	// preferences.
	private void getFriendIDList(Session session) {

		String path = "/me/friends";

		new NewsFeedRequest(path, null, session, "friends list") {
			@Override
			public void onResponse(GraphObject graphObject) {
				// The list is cleared before the response is checked. Without "data", it stays
				// empty and nothing is cached.
				friendList.clear();
				if (graphObject.getProperty("data") != null) {
					try {
						JSONArray data = graphObject.getInnerJSONObject()
								.getJSONArray("data");

						for (int i = 0; i < data.length(); i++) {
							String friend_id = data.getJSONObject(i)
									.getString("id");
							friendList.add(friend_id.replaceAll("\\s+", ""));
						}

						// we also take this opportunity to cache this data.
						SharedPreferences mPrefs = getSharedPreferences(
								"SCOPE_facebook", Context.MODE_PRIVATE);

						// The list is stored in toString form, such as "[12, 34]", which is the
						// format onCreate parses back.
						mPrefs.edit()
								.putString("friendList", friendList.toString())
								.commit();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	// request newsfeed ids => idList
	private void getNewsFeedIds(String path, Bundle params, Session session) {
		updateLoadingStatus(getResources().getString(R.string.dlid), true);
		new NewsFeedRequest(path, params, session, "newsfeed ids") {
			@Override
			public void onResponse(GraphObject graphObject) {
				if (graphObject.getProperty("data") != null) {
					try {
						JSONArray data = graphObject.getInnerJSONObject()
								.getJSONArray("data");

						if (graphObject.getInnerJSONObject().has("paging")) {
							nextNewsfeedURL = graphObject.getInnerJSONObject()
									.getJSONObject("paging").getString("next");
						}

						for (int i = 0; i < data.length(); i++) {
							JSONObject feedItem = data.getJSONObject(i);
							String type = feedItem.getString("type");

							// we only care about status, photo, or links
							if (type.equals("status") || type.equals("photo")
									|| type.equals("link")) {
								String id = feedItem.getString("id");
								idList.add(id);
								// The id is put into message so the placeholder item has text.
								// post_type "newsfeed_id" marks it until the full item replaces it
								// through updateItem.
								feedItem.put("message", id);

								DataItem newItem = new DataItem(feedItem);
								newItem.post_type = "newsfeed_id";
								newItem.receivedFrom = "Facebook";
								newsfeedData.add(newItem);
							}
						}

						// Modes 1 and 2 continue by sending the new id list to peers. Other modes
						// only refresh the UI.
						if (ModeSelectorFragment.mode == 1
								|| ModeSelectorFragment.mode == 2) {
							getNewsFeedFromPeers();
						} else {
							updateNewsFeed();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					updateLoadingStatus("", false);
				}
			}
		};
	}

	/*
	 * Initiate a Wi-Fi P2P connection to the given peer.
	 */
	public void connect(final WifiP2pDevice peer) {
		Log.d("SCOPE", "Trying to connect to " + peer.deviceName);

		// are we already connected?
		if (peer.status == WifiP2pDevice.CONNECTED) {
			Log.d("SCOPE", "already connected!");
			checkConnectionStatus();
		} else {
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = peer.deviceAddress;

			// groupOwnerIntent ranges from 0 to 15: 15 asks hardest to be owner and 0 asks to be a
			// client.
			if(wantsToBeGroupOwner)
				config.groupOwnerIntent = 15;
			else
				config.groupOwnerIntent= 0;

				manager.connect(channel, config, new WifiP2pManager.ActionListener() {

					@Override
					public void onSuccess() {

						Log.d("SCOPE", "Successfully initiated a connection");
						localyticsSession.tagEvent("INITIATED_A_CONNECTION");
						localyticsSession.upload();
					}

					@Override
					public void onFailure(int errorCode) {
						Log.i("SCOPE", "Failed to initiate a connection." + errorCode);
						localyticsSession.tagEvent("FAILED_INITIATED_A_CONNECTION");
						localyticsSession.upload();
						// Frees the one-slot connectingPeer queue so another peer can be tried.
						connectingPeer.poll();
					}
				});
		}
	}

	/*
	 * Upon this event, we discover services available on the network. Every
	 * time we discover services we register some listeners
	 */
	public void discoverServices() {
		manager.discoverServices(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Log.d("SCOPE", "Service discovery was initiated...");

			}

			@Override
			public void onFailure(int errorCode) {
				// Any discovery failure drops the peer being connected.
				connectingPeer.clear();
				Log.d("SCOPE", "Service discovery failed. Code "+ errorCode);
				if (errorCode == WifiP2pManager.P2P_UNSUPPORTED) {
					Log.d("SCOPE", "P2P isn't supported on this device.");

				}

				// When busy, peer discovery is stopped and service discovery is retried. If
				// stopping fails, Wi-Fi is switched off and on and pending connects are cancelled.
				if (errorCode == WifiP2pManager.BUSY) {
					Log.d("SCOPE", "P2P is busy right now, restarting...");

					manager.stopPeerDiscovery(channel,
							new WifiP2pManager.ActionListener() {

								@Override
								public void onSuccess() {

									discoverServices();
								}

								@Override
								public void onFailure(int reasonCode) {
									Log.d("SCOPE", "Stopping discovery failed");
									// restart Wi-Fi
									wifiManager.setWifiEnabled(false);
									wifiManager.setWifiEnabled(true);

                                    cancelConnections();
								}
							});
				}

				// The service request is missing, so requests are cleared and set up again through
				// setServiceListeners.
				if (errorCode == WifiP2pManager.NO_SERVICE_REQUESTS) {
					manager.stopPeerDiscovery(channel,
							new WifiP2pManager.ActionListener() {

								@Override
								public void onSuccess() {
									Log.d("SCOPE", "SUCCESS to stop peer discovery");

									manager.clearServiceRequests(channel,
											new WifiP2pManager.ActionListener() {

												@Override
												public void onSuccess() {
													setServiceListeners();
												}

												@Override
												public void onFailure(
														int reasonCode) {
													Log.d("SCOPE", "FAILED to clear service requests ");
												}
											});
								}

								@Override
								public void onFailure(int reasonCode) {
									Log.d("SCOPE", "FAILED to stop discovery");
								}
							});
				}

			}

		});
	}

	/*
	 * Cancel any ongoing connection attempt.
	 */
	public void cancelConnections() {

		manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				connectingPeer.clear();
				Log.d("SCOPE", "cancel connections succeeded");
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.d("SCOPE", "cancel connections failed: "+reasonCode);
				connectingPeer.clear();
			}
		});
	}

	public void connectionChanged(NetworkInfo networkInfo, WifiP2pGroup group) {

		Log.d("SCOPE", "connection changed!");

		// process this
		if (networkInfo.isConnected()) {

			Collection<WifiP2pDevice> clients = group.getClientList();

			localyticsSession.tagEvent("CONNECTED");
			localyticsSession.upload();

			groupOwner = group.getOwner();

			setIsGroupOwner(group.isGroupOwner());

			if (isGroupOwner) {
				Log.d("SCOPE", "We are the GROUP OWNER");
				Log.d("SCOPE", "We are connected to: "+ clients);

			} else {
				Log.d("SCOPE", "We are a CLIENT");

			}

			// remove disconnected clients from the list
			for (Map.Entry<String, String> cl : clientAddresses.entrySet()) {
				// Matching is by exact device (MAC) address. The group owner's own entry is not in
				// getClientList, so it is dropped here and added back by checkConnectionStatus
				// below.
				Boolean check_match = false;
				for (WifiP2pDevice p : clients) {
					if (p.deviceAddress.equals(cl.getKey())) {
						check_match = true;
					}
				}
				if (!check_match) {
					// we didn't find an exact MAC match.
					clientAddresses.remove(cl.getKey());
				}
			}

			// check to see if we're still connecting. The client may not even
			// be added to the client list yet.
			for (WifiP2pDevice p : clients) {
				// remove() takes the head, not p. With a capacity of one, the head is the only
				// element, so the peer is cleared from the slot.
				if (connectingPeer.contains(p)) {
					connectingPeer.remove();
				}
			}

			checkConnectionStatus();

		} else if (!networkInfo.isConnected()) {
			Log.d("SCOPE", "We are disconnected.");
			clientAddresses.clear();

			// garbage collect addresses
			groupOwner = null;
			groupOwnerAddress = null;
			isGroupOwner = null;

			updateConnectionStatusUI();

			// The first disconnected event, such as the one after freshStart leaves a group,
			// registers the local service and request listeners. It does this only once.
			if (!initialize) {
				initialize = true;
				this.setUpServiceDiscovery();
			}
		}

	}

	public void sendIPs() {
		ArrayList<DataItem> sendClientAddresses = new ArrayList<DataItem>();
		// One DataItem wraps the whole address map, and every client receives that same list.
		sendClientAddresses.add(new DataItem(clientAddresses));

		// loop through every client IP and send IP list
		for (Map.Entry<String, String> cl : clientAddresses.entrySet()) {

			sendNewsFeed(cl.getValue(), this.port, sendClientAddresses);

		}
	}

	// look up the group owner address; the group owner registers itself,
	// clients send their device address to the group owner.
	public void checkConnectionStatus() {
		manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {

			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {

				if (p2pInfo != null && p2pInfo.groupOwnerAddress != null) {
					groupOwnerAddress = p2pInfo.groupOwnerAddress
							.getHostAddress();

					// The owner records itself under its own MAC with the group owner IP. A client
					// instead sends its MAC to the owner on the shared port.
					if (isGroupOwner) {

						addPeer(groupOwner.deviceAddress, groupOwnerAddress);

					} else {

						// send group owner our device address
						ArrayList<DataItem> sendDeviceAddress = new ArrayList<DataItem>();
						sendDeviceAddress.add(new DataItem(
								myDevice.deviceAddress));
						sendNewsFeed(groupOwnerAddress, port,
								sendDeviceAddress);
					}

				} else {
					// Without a group owner address, there is no group, so the group state is
					// reset.
					isGroupOwner = null;
					groupOwner = null;
					groupOwnerAddress = null;
				}

			}
		});
	}

	public void sendMatches(ArrayList<String> newsFeedIds,
			ArrayList<String> friendIds, String senderAddress, int newsfeed_mode) {
		ArrayList<DataItem> processedData = new ArrayList<DataItem>();

		// get filtered newsfeed first and friend_ids second
		for (DataItem object : newsfeedData) {
			// Checks run in a fixed order: an id match wins with source 1. Friend items and then
			// public items are added with source 0, but only when the requester's mode is below 2.
			if (newsFeedIds.contains(object.id)) {
				// we've found an matched ID!
				DataItem matched = new DataItem(object);
				matched.receivedFrom = this.FBUsername;
				matched.source = 1;
				processedData.add(matched);

			} else if (newsfeed_mode < 2 && friendIds.contains(object.from_id)) {
				DataItem matched = new DataItem(object);
				matched.receivedFrom = this.FBUsername;
				// indicate this came from FB (for UI)
				matched.source = 0;
				processedData.add(matched);
			} else if (newsfeed_mode < 2 && object.from_category) {
				// public things
				DataItem matched = new DataItem(object);
				matched.receivedFrom = "Public Item from " + this.FBUsername;
				matched.source = 0;
				processedData.add(matched);
			}
		}

		sendNewsFeed(senderAddress.replace("/", ""), this.port, processedData);
	}

	public void sendNewsFeed(String target_address, int port,
			ArrayList<DataItem> processedData) {
		// skip sending to our own address
		if (!clientAddresses.containsKey(this.myDevice.deviceAddress)
				|| !clientAddresses.get(this.myDevice.deviceAddress).equals(
						target_address)) {
			new DataSenderAsyncTask(target_address, port, processedData)
					.execute();
		}
	}

	public void updateItems(ArrayList<DataItem> newsFeedItems) {

		for (DataItem object : newsFeedItems) {
			updateItem(object);
		}

		updateNewsFeed();

		updateLoadingStatus("", false);
	}

	public void updateItem(DataItem newsFeedItem) {
		// Check all the items with the same ID, replace the old one
		// with the new one. The DataItem Adapter, since its a local
		// receiver, will take care of updating the vies.

		// Check for duplicates
		for (int i = 0; i < newsfeedData.size(); i++) {
			// Items are matched by id. The new item replaces the old one in place, but a source of
			// 1 is kept. For example, a peer-matched item later fetched from Facebook with source
			// 2 stays at 1.
			if (newsfeedData.get(i).id.equals(newsFeedItem.id)) {

				int temp_source = 0;
				if (newsfeedData.get(i).source == 1)
					temp_source = 1;

				newsfeedData.set(i, newsFeedItem);

				if (temp_source == 1)
					newsfeedData.get(i).source = 1;

				// leaves only unique IDs to be
				// downloaded from Facebook
				idList.remove(newsFeedItem.id);

				// we are done with updating
				return;
			}
		}

		// New items are stored as a copy, and idList is left unchanged for them.
		DataItem item = new DataItem(newsFeedItem);

		// add all data to newsfeedData, this is the shared data
		newsfeedData.add(item);
	}

	/*
	 * We attempt to register this P2p service. This (should) make our P2P
	 * service discoverable by other nearby peer devices.
	 */
	private void registerP2pService() {
		// The TXT record is empty. Peers recognise this app only by the instance name.
		Map<String, String> record = new HashMap<String, String>();

		WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo
				.newInstance(serviceName, "_presence._tcp", record);

		manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.d("SCOPE", "Registered p2p service.");
			}

			@Override
			public void onFailure(int reason) {
				Log.e("SCOPE", "FAILED to register service");
			}
		});
	}

	/*
	 * We attempt to listen of discover events. In particular, we listen for
	 * different instances of service names.
	 */
	private void setServiceListeners() {
		// Add necessary service request listeners.
		WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			/* Callback includes:
			 * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
			 * record: TXT record dta as a map of key/value pairs.
			 * device: The device running the advertised service.
			 */
			public void onDnsSdTxtRecordAvailable(String fullDomain,
					Map record, WifiP2pDevice device) {
			}
		};
		WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
			@Override
			/* Callback includes:
			 * instanceName: instance name of the service.
			 * serviceType: service type of the service.
			 */
			public void onDnsSdServiceAvailable(String instanceName,
					String serviceType, WifiP2pDevice newDevice) {
				// We want to add the service only if we have found one running
				// our unique scopefacebook service.
				if (instanceName.equals(serviceName)) {

					Log.d("SCOPE", "Found scopefacebook service , DEVICE NAME : "
							+ newDevice.deviceName+", status : "+String.valueOf(newDevice.status));

					//if the device is invited, cancel, so that we can join other peers in peace
					if(newDevice.status == WifiP2pDevice.INVITED)
					{
						cancelConnections();
					}

					//we will add if an available device is found, meaning it can form a group with us
					if(newDevice.status == WifiP2pDevice.AVAILABLE && wantsToBeGroupOwner &&
							!availablePeers.contains(newDevice)) {

						availablePeers.add(newDevice);

						Log.d("SCOPE", "added "+newDevice.deviceName+"to available peers");
					}
				}
			}
		};

		// Response listeners are set before the request is added, so no answers are missed.
		manager.setDnsSdResponseListeners(channel, servListener, txtListener);
		// Discover service requests
		WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest
				.newInstance();
		manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				Log.e("SCOPE", "Error adding service request.");
			}
		});
	}

	public void getNewsFeedFromPeers() {
		Log.d("SCOPE", "getting newsfeed from peers");

		peersDownloadedFrom.clear();

		updateLoadingStatus(getResources().getString(R.string.dlp), true);

		// loop through every client IP and request data
		for (Map.Entry<String, String> cl : clientAddresses.entrySet()) {

			// remember every peer other than ourselves
			if (!myDevice.deviceAddress.equals(cl.getKey())) {
				peersDownloadedFrom.add(cl.getValue());
			}
			// send our ID list, friend list and mode
			ArrayList<DataItem> sentItems = new ArrayList<DataItem>();
			// Each peer gets our id list, friend list and mode, which it needs to pick matches for
			// us.
			sentItems.add(new DataItem(idList, friendList,
					ModeSelectorFragment.mode));

			sendNewsFeed(cl.getValue(), this.port, sentItems);

		}
	}

	public void getNewsFeedFromFB() {
		Session session = Session.getActiveSession();
		// If ids are known, each one is fetched separately. Otherwise the whole feed is loaded.
		if (!idList.isEmpty()) {
			batchRequestFBFromIds(session, idList);
		} else {
			loadNewsFeed(session);
		}

	}

	public void batchRequestFBFromIds(Session session, ArrayList<String> idList) {
		// With no active session, nothing is requested.
		if (session != null) {
			RequestBatch requestBatch = new RequestBatch();

			for (String id : idList) {

				Bundle params = new Bundle();
				params.putString("fields", "application.fields(name),caption,"
						+ "from.fields(name,picture),id,link,message,name,picture,"
						+ "status_type,story,to.fields(id,name),type");

				Request request = new Request(session, id, params, null,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								if (null != response) {
									GraphObject go = response.getGraphObject();
									if (null != go) {
										JSONObject jsonObject = go
												.getInnerJSONObject();
										if (null != jsonObject) {
											try {

												String type = jsonObject
														.getString("type");

												if (type.equals("status")
														|| type.equals("photo")
														|| type.equals("link")) {
													DataItem item = new DataItem(
															jsonObject);
													item.receivedFrom = "Facebook";
													item.source = 2;

													updateItem(item);
													updateNewsFeed();
												}

											} catch (Exception e) {
												e.printStackTrace();
												Log.e("SCOPE", e.toString());
											}
										}
									}
								}
								// The loading bar is hidden after whichever response in the batch
								// completes first.
								updateLoadingStatus("", false);
							}
						});

				requestBatch.add(request);
			}

			// An empty idList gives an empty batch, and nothing is sent.
			if (!requestBatch.isEmpty()) {
				updateLoadingStatus(getResources().getString(R.string.dlfb), true);
				new ReportingRequest(requestBatch, "Batch request for facebook newsfeed").execute();
			}
		}
	}

	public void addPeer(String key, String value) {
		// make sure if we are group owner
		if (isGroupOwner == null || isGroupOwner) {

			// Entries are unique by IP: a second MAC with a known IP is ignored. Each new entry
			// resends the whole map to every client.
			if (value != null && !clientAddresses.containsValue(value)) {
				clientAddresses.put(key, value);
				updateConnectionStatusUI();
				// rebroadcast the list of IP addresses to all the nodes
				sendIPs();
			}

		} else {
			Log.e("SCOPE", "You're not the group owner, but you're trying to add a peer! " +
					"You are not supposed to modify clientAddresses.");
		}
	}

	private void setIsGroupOwner(Boolean isGO) {
		// This is a reference comparison of Boolean objects. It still compares values here because
		// autoboxed booleans are the cached Boolean.TRUE and Boolean.FALSE. A null isGroupOwner
		// always counts as a change.
		if (isGroupOwner != isGO) {
			isGroupOwner = isGO;
			// Becoming group owner turns on wanting to be one. Becoming a client turns it off, and
			// that stops the connection thread.
			setWantsToBeGroupOwner(isGO);
		}
	}

	/*
	 * When we want to execute an asynchronous requests, there is a common
	 * pattern of creating one, registering callback functions, and
	 * setting up a reporter task.
	 */
	abstract public class NewsFeedRequest {
		private String path;
		private Bundle params;
		private Session session;
		private String title;

		// constructor method
		public NewsFeedRequest(String path, Bundle params, Session session, String title) {
			this.path = path;
			this.params = params;
			this.session = session;
			this.title = title;
			execute();
		}

		private void execute() {
			Request request = new Request(session, path, params,
					HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject graphObject = response.getGraphObject();
					// check if any error happened

					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e("SCOPE", error.getErrorMessage());
					}

					// onResponse is only reached with a non-null graph object. updateNewsFeed runs
					// after every completion, even on error.
					if (graphObject != null) {
						onResponse(graphObject);
					}

					updateNewsFeed();
				}
			});

			new ReportingRequest(request, this.title).execute();
		}

		abstract public void onResponse(GraphObject graphObject);
	}

	// When we set this as wantsToBeOwner
	// If we haven't initiated the Thread or we're not looking for peers
	private void setWantsToBeGroupOwner(Boolean value) {
		// As in setIsGroupOwner, != relies on autoboxed Boolean instances. Only a real change of
		// value starts or stops the connection thread.
		if (wantsToBeGroupOwner != value) {
			wantsToBeGroupOwner = value;
			if (wantsToBeGroupOwner) {
				// if we already have a thread, kill it.
				if (connectionThread != null) {
					try {

						// Empty the queue, feed it the poison pill to stop
						// the running thread.
						availablePeers.clear();
						connectingPeer.clear();
						availablePeers.add(POISON_PILL);
						connectionThread.join();
						// a thread that had already stopped leaves the pill behind
						availablePeers.remove(POISON_PILL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				connectionThread = new Thread(new ConnectionThread());
				connectionThread.start();
			} else {
				// Kill the thread when we don't want to be a group owner.
				availablePeers.clear();
				connectingPeer.clear();
				availablePeers.add(POISON_PILL);
			}
		}
	}

	public void setFBUsername(String FBUsername) {
		this.FBUsername = FBUsername;
	}

}
