/*
 * Sends one list of DataItem objects as a single Java-serialized object over a new TCP socket on a
 * background thread. A failed connect or write closes the socket, waits a second and tries again,
 * until a send succeeds or the task is cancelled. Cancelling also closes the socket.
 */
package com.example.scopefacebook;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class DataSenderAsyncTask extends AsyncTask<Object, Object, Void> {

	private String address;
	private int port;
	private Socket socket;
	private ArrayList<DataItem> items;
	
   
    protected DataSenderAsyncTask(String address, int port, ArrayList<DataItem> items) {
		this.address = address;
		this.port = port;
		this.items = items;
    }
    
    
    // retries, a second apart, until the items have been sent or the task is cancelled
	@Override
    protected Void doInBackground(Object... params) {
    	boolean connected = false;
    	while (!connected && !isCancelled()){
    		Log.d("SCOPE","trying to send stuff");
	        try{
	        	socket = new Socket();
	            // Binding to null picks an ephemeral local port and address.
	            socket.bind(null);
	            Log.d("SCOPE","Sending data to " + address);
	            // Each attempt waits at most 5000 ms to connect.
	            socket.connect((new InetSocketAddress(address, port)), 5000);
	            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
	        	out.writeObject(items);
	        	
	            out.flush();
	            Log.d("SCOPE","sent data " + items);
	            
				socket.close();
				connected = true;
	        } catch (IOException e){
        		connected = false;
	        	Log.d("SCOPE","failed to send via socket");
	        	closeSocket();
	        	try {
	        		Thread.sleep(1000);
	        	} catch (InterruptedException cancelled) {
	        		// cancel(true) ends the wait; the loop then stops
	        	}
	        }
    	}
		return null;
    }
    
    @Override
    protected void onCancelled(){
    	closeSocket();
    }
    
    /**
     * Closes the socket from the most recent attempt; an IOException from close is only printed.
     */
    public void closeSocket(){
    	try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
