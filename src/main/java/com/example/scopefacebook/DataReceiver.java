/*
 * Listens on TCP port 8888 and hands each accepted connection to its own DataProcessor thread.
 * That thread reads one serialized list of DataItem objects and dispatches on the first item. Id
 * lists trigger sendMatches once pending image downloads in ServerService.tasksList finish. A MAC
 * address registers a peer on the group owner, and a client address map is stored on a client.
 * Anything else is merged as news-feed items. Deserialization accepts only a fixed set of class
 * names.
 */
package com.example.scopefacebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class DataReceiver implements Runnable {

    public ServerService serverService;
    /**
     * Checked only at the top of the accept loop, so setting it takes effect after accept returns
     * for the next connection.
     */
    public static boolean closed = false;
	public NewsFeed activity;
    
    protected DataReceiver(ServerService serverService){
    	this.serverService = serverService;
    }
    
    public class DataProcessor implements Runnable {

        private Socket client;
        
        public DataProcessor(Socket client) {
            this.client = client;
        }

        public void run() {
        	
        	InetAddress inetAddress = client.getInetAddress();
        	
        	ArrayList<DataItem> receivedItems = new ArrayList<DataItem>();
        	ObjectInputStream in = null;
            try{
            	in = new ObjectInputStream(client.getInputStream()) {
            		@Override
            		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            			// A class outside the allowed names throws InvalidClassException, an
            			// IOException, so readObject fails and receivedItems stays empty.
            			if (!isAcceptedClass(desc.getName())) {
            				throw new InvalidClassException(desc.getName(), "Unexpected class in received data");
            			}
            			return super.resolveClass(desc);
            		}
            	};
            } catch (IOException e){
            	e.printStackTrace();
            }
        	
            try {
				// in is null when the stream header could not be read; the list is then handled as
				// empty below.
				if (in != null) receivedItems.addAll((ArrayList<DataItem>) in.readObject());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        	
        	if(receivedItems.size() > 0){
        		DataItem firstItem = receivedItems.get(0);
            	if(firstItem.newsfeed_ids.size() > 0 || firstItem.friend_ids.size() > 0){
            		Log.d("SCOPE","waiting for task list to finish");
            		// Blocks this connection's thread until DownloadImageTask.onPostExecute
            		// empties tasksList and calls notifyAll on the same list, so matches are
            		// computed after the images arrive.
            		synchronized(ServerService.tasksList){
            			if(!ServerService.tasksList.isEmpty()){
            				try {
            					ServerService.tasksList.wait();
            				} catch (InterruptedException e) {
            					e.printStackTrace();
            				}
            			}
            		}
            		Log.d("SCOPE","ENDED for task list to finish");
            		serverService.sendMatches(firstItem.newsfeed_ids,firstItem.friend_ids,String.valueOf(client.getInetAddress()),firstItem.mode);
            		Log.d("DATARECEIVER","Received Newsfeed Ids and Friend Ids " + firstItem.newsfeed_ids.toString());     
            	} else if(!firstItem.MACAddress.equals("") && ServerService.isGroupOwner != null && ServerService.isGroupOwner) {
            		serverService.addPeer(firstItem.MACAddress, inetAddress.getHostAddress());
            		Log.d("DATARECEIVER","Received MACADDRESS " + firstItem.MACAddress);   
            	} else if ( firstItem.clientAddresses.size() > 0 && ServerService.isGroupOwner != null && !ServerService.isGroupOwner){
            		ServerService.clientAddresses = firstItem.clientAddresses;
            		serverService.updateConnectionStatusUI();
            		Log.d("DATARECEIVER","Received CLIENT ADDRESSES " + firstItem.clientAddresses.toString());     
            	} else { 
                	// Any other non-empty list counts as news-feed items.
                	serverService.updateItems(receivedItems);
                	// log the amount of data received
                	ServerService.reporter.log(Reporter.getSizeofObjects(receivedItems),true);
            		Log.d("DATARECEIVER","Received Newsfeed Items " + receivedItems.toString());     
                    
    				// Only this branch and the empty case release the sender's address from
    				// peersDownloadedFrom.
    				removeAndNotifyPeerQueue(inetAddress);
            	}
        	} else {
        		Log.d("SCOPE","Received items were empty");	
				removeAndNotifyPeerQueue(inetAddress);
				
        	}

			// Runs after every message, whichever branch handled it, before the socket is closed.
			serverService.updateConnectionStatusUI();
			
			
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
            
        }
        
    }

    @Override
    public void run() {
        try { 
        	serverService.serverSocket = new ServerSocket(8888);
            while(!serverService.serverSocket.isClosed()){
            	if(closed){
            		serverService.serverSocket.close();
            		break;
            	}
            	
                Socket client = serverService.serverSocket.accept();
                // A separate thread per connection lets a processor blocked on tasksList wait
                // without stopping new accepts.
                new Thread(new DataProcessor(client)).start();
            } 
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Accepts DataItem, its list, string and byte-array field types, and ConcurrentHashMap
	 * together with the nested and lock classes named in its serialized form.
	 */
	private static boolean isAcceptedClass(String name){
		return name.equals(DataItem.class.getName())
				|| name.equals("java.util.ArrayList")
				|| name.equals("java.lang.String")
				|| name.equals("[B")
				|| name.equals("java.util.concurrent.ConcurrentHashMap")
				|| name.startsWith("java.util.concurrent.ConcurrentHashMap$")
				|| name.startsWith("[Ljava.util.concurrent.ConcurrentHashMap$")
				|| name.equals("java.util.concurrent.locks.ReentrantLock")
				|| name.startsWith("java.util.concurrent.locks.ReentrantLock$")
				|| name.equals("java.util.concurrent.locks.AbstractQueuedSynchronizer")
				|| name.equals("java.util.concurrent.locks.AbstractOwnableSynchronizer");
	}

	/**
	 * When the set of awaited peers becomes empty in mode 2, the loading status is cleared and
	 * DOWNLOAD_FACEBOOK is broadcast locally.
	 */
	private void removeAndNotifyPeerQueue(InetAddress inetAddress){
		// remove the device from being waited on 
		if(serverService.peersDownloadedFrom.contains(inetAddress.getHostAddress())){
			serverService.peersDownloadedFrom.remove(inetAddress.getHostAddress());
			if(serverService.peersDownloadedFrom.isEmpty() && ModeSelectorFragment.mode == 2){
				serverService.updateLoadingStatus("",false);
				Intent updateComplete = new Intent(ServerService.DOWNLOAD_FACEBOOK);
	        	LocalBroadcastManager.getInstance(serverService.getBaseContext()).sendBroadcast(updateComplete);
			}
		}
	}

}
