/*
 * Passes Wi-Fi Direct system broadcasts on to a ServerService. Connection changes hand the group
 * and network info to its connectionChanged, and this-device changes overwrite its myDevice field.
 * State-change broadcasts are read but trigger nothing.
 */
package com.example.scopefacebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiP2PReceiver extends BroadcastReceiver {
	private ServerService serverService;
	public WifiP2PReceiver(WifiP2pManager wp2pmanager, WifiP2pManager.Channel wp2pchannel, ServerService serverService) {
		this.serverService = serverService;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// The fallback of -1 is used when the extra is absent, so it never matches the enabled
			// state.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				//Wifip2p is enabled, can request
			}
			
		}else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// Either extra may be null if the broadcast lacks it, and it is passed on as read.
			serverService.connectionChanged(networkInfo, group);
		}
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// Overwritten on every this-device broadcast, so myDevice holds the latest details
			// reported.
			serverService.myDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE); 
		}
	}
	
}
