/*
 * Fetches one image for a DataItem over HTTP on a background thread, writes the bytes into the
 * item's picture or profile field and caches them in the image database. While running, the task
 * sits in ServerService.tasksList. When the last task finishes, waiters on that list are woken.
 * Each completion logs the bytes received and refreshes the news feed.
 */
package com.example.scopefacebook;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTask<String, Void, byte[]> {

    DataItem newsfeedDataItem;
    DatabaseHandler db;
    String imageUrl;
    boolean isProfileImage;
    Reporter reporter;
    
    public DownloadImageTask(DataItem newsfeedDataItem,boolean isProfileImage){
    	super();
    	this.reporter = ServerService.reporter;
		this.newsfeedDataItem = newsfeedDataItem;
		this.isProfileImage = isProfileImage;
		this.db = ServerService.db;
	}
	
	
    protected void onPreExecute(){
    	// Runs on the main thread before the background work starts, so a receiver checking
    	// tasksList already sees this task.
    	ServerService.tasksList.add(this);
    	
    }
    
    protected byte[] doInBackground(String... params){
		DefaultHttpClient client = new DefaultHttpClient();
	    // The url comes from the item, not from the execute parameters.
	    HttpGet request = new HttpGet(isProfileImage?newsfeedDataItem.profile_url:newsfeedDataItem.picture_url);
	    HttpResponse response;
	    byte[] bytes = new byte[0];
	    try {
	        response = client.execute(request);
	        final HttpEntity entity = response.getEntity();
	        int length = (int)entity.getContentLength();
	        InputStream instream = entity.getContent();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        // content length is unknown or zero for some responses
	        byte[] buff = new byte[length > 0 ? length : 4096];
	        int bytesReadFromStream;
	        // The buffer is only a read chunk; the loop reads until end of stream whatever the
	        // reported length.
	        while(( bytesReadFromStream = instream.read(buff, 0, buff.length)) != -1) {
	            bos.write(buff, 0, bytesReadFromStream);
	        }
	        bos.flush();
	        bytes = bos.toByteArray();
	    } catch (Exception e) {
	    	// Any failure leaves bytes empty, so the field is set to an empty array and nothing is
	    	// cached.
	    	e.printStackTrace();
	    }
	    client.getConnectionManager().shutdown();
	    
	    if (isProfileImage) {
	    	newsfeedDataItem.profile = bytes;
	    	if(bytes.length>0) db.addToDatabase(newsfeedDataItem.profile_url,bytes,System.currentTimeMillis(),"true");
	    } else {
	    	newsfeedDataItem.picture = bytes;
	    	if(bytes.length>0) db.addToDatabase(newsfeedDataItem.picture_url,bytes,System.currentTimeMillis(),"false");
	    }
	    return bytes;
	}
   
    protected void onPostExecute(byte[] bytes) {
    	// log the amount of data received
	    if(bytes.length>0){
	    	reporter.log(bytes.length,false);
    		Log.d("reporting","logged in : download image task byte:  "+String.valueOf(bytes.length));
	    }
    	
    	if(ServerService.tasksList.contains(this)){     	
    		ServerService.tasksList.remove(this);
    		// notifyAll needs the list's monitor, hence the synchronized block around it.
    		if(ServerService.tasksList.isEmpty()){
    			// All tasks are done. Release the receivers
    			synchronized(ServerService.tasksList){
    				ServerService.tasksList.notifyAll();
    			}
    		}
    	}
    	ServerService.updateNewsFeed();
    	

    }
    
}
