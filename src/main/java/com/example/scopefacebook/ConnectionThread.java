/*
 * Takes discovered peers off the service's queue one at a time and asks the service to connect to
 * each, until the poison pill arrives or the group-owner flag clears.
 */
package com.example.scopefacebook;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

public class ConnectionThread implements Runnable{
	
	public ServerService serverService = ServerService.serverService;
    
    @Override
	public void run() {
		while(ServerService.wantsToBeGroupOwner){
			try {
				WifiP2pDevice peer = serverService.availablePeers.take();
				if(peer == serverService.POISON_PILL){
					break;
				}

				if(ServerService.wantsToBeGroupOwner){
					serverService.connectingPeer.put(peer);
					// The flag is checked again after the blocking put; if it cleared meanwhile,
					// the queued peer is discarded instead of connected.
					if(ServerService.wantsToBeGroupOwner){
						Log.d("SCOPE", "Connecting to peer: " + serverService.connectingPeer);
						serverService.connect(peer);
					}
					else{
						serverService.connectingPeer.clear();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
