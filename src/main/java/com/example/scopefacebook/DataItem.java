/*
 * Holds one unit of data exchanged between devices. It is either a news-feed post parsed from a
 * JSON object, or a control message carrying a MAC address, a map of client addresses, or id lists
 * with a mode. A post gets its image bytes through updateImage, which looks first in the image
 * database held by ServerService and otherwise starts a DownloadImageTask that fills picture or
 * profile later. The copy constructor writes the copied images back into that database. Instances
 * are serialized whole, image bytes included, when sent over sockets.
 */
package com.example.scopefacebook;

import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataItem implements Serializable{
	
	public int mode = 0;
	
	public String id = ""; 
	public String name = "";
	public String caption = "";
	public String message = "";
	public String link = "";
	public String post_type = "";
	public String posted_time = "";
	public String from_name = "";
	public String from_id = "";
	public String receivedFrom = "";
	public boolean from_category = false;
	public String profile_url = "";
	public String picture_url = "";
	public int source = -1;
	public String story = "";
	public String application_name = "";
	public String status_type = "";
	
	public String MACAddress = "";
	// image contents, serialized along with the item
	public byte[] picture = new byte[0];
	public byte[] profile = new byte[0];

	public ArrayList<String> to_ids = new ArrayList<String>();
	public ArrayList<String> to_names = new ArrayList<String>();
	public ArrayList<String> friend_ids = new ArrayList<String>();
	public ArrayList<String> newsfeed_ids = new ArrayList<String>();
	public ConcurrentHashMap<String,String> clientAddresses = new ConcurrentHashMap<String,String>();
	
	// data item to send ip addresses
	public DataItem(ConcurrentHashMap<String,String> clientAddresses) { 
		this.clientAddresses = clientAddresses;
	}
	
	// data item to send MAC address
	public DataItem(String MACAddress) { 
		this.MACAddress = MACAddress;
	}
	
	// data item to contain ids
	public DataItem(ArrayList<String> newsfeed_ids, ArrayList<String> friend_ids, int mode) { 
		this.newsfeed_ids = newsfeed_ids;
		this.friend_ids = friend_ids;
		this.mode = mode;
	}
	
	/**
	 * Copies the post fields one by one; the lists and byte arrays are shared with the source
	 * rather than duplicated, and MACAddress and clientAddresses keep their defaults.
	 */
	public DataItem(DataItem dataItem) {
		this.mode = dataItem.mode;
		this.id = dataItem.id;
		this.name = dataItem.name;
		this.caption = dataItem.caption;
		this.message = dataItem.message;
		this.link = dataItem.link;
		this.post_type = dataItem.post_type;
		this.posted_time = dataItem.posted_time;
		this.from_name = dataItem.from_name;
		this.from_id = dataItem.from_id;
		this.receivedFrom = dataItem.receivedFrom;
		this.from_category = dataItem.from_category;
		this.picture = dataItem.picture;
		this.profile = dataItem.profile;
		this.profile_url = dataItem.profile_url;
		this.picture_url = dataItem.picture_url;
		this.source = dataItem.source;
		this.story = dataItem.story;
		this.application_name = dataItem.application_name;
		this.status_type = dataItem.status_type;
		this.newsfeed_ids = dataItem.newsfeed_ids;
		this.friend_ids = dataItem.friend_ids;
		this.to_ids = dataItem.to_ids;
		this.to_names = dataItem.to_names;
		// add the image to the database
		if(picture != null){
			// picture is the field just copied; if its url is already stored, the
			// conflict-ignoring insert leaves that row as it is.
			ServerService.db.addToDatabase(picture_url, picture, System.currentTimeMillis(), "false");
		}
		
		// add profile picture to database
		if(profile != null){
			ServerService.db.addToDatabase(profile_url, profile, System.currentTimeMillis(), "true");
		}
		
	}
	
	public DataItem(JSONObject data_object) {
		convertJSON(data_object);
	}
	
	/**
	 * Only id is required; a JSONException from it or from a malformed to list is printed, and the
	 * fields set before the failure keep their new values.
	 */
	public void convertJSON(JSONObject data_object){
			try {
				id = data_object.getString("id");
				caption = data_object.has("caption")?data_object.getString("caption"):"";
				link = data_object.has("link")?data_object.getString("link"):"";
				message = data_object.has("message")?data_object.getString("message"):"";
				name = data_object.has("name")?data_object.getString("name"):"";
				post_type = data_object.has("type")?data_object.getString("type"):"newsfeed_id";		
				posted_time = data_object.has("created_time")?data_object.getString("created_time"):"";
				// Each underscore followed by t, a, s or q and then any character becomes _n., so
				// abc_s.jpg becomes abc_n.jpg.
				picture_url = data_object.has("picture")?data_object.getString("picture").replaceAll("_[tasq].", "_n."):"";
				status_type = data_object.has("status_type")?data_object.getString("status_type"):"";
				application_name = data_object.has("application")?data_object.getJSONObject("application").getString("name"):"";
				
				// New lists replace any earlier ones, so copies that share the old lists are left
				// unchanged.
				newsfeed_ids = new ArrayList<String>();
				friend_ids = new ArrayList<String>();
				to_ids = new ArrayList<String>();
				to_names = new ArrayList<String>();

				if (!picture_url.equals("")) {
					updateImage(false,picture_url);
				}

				if (data_object.has("from")) {
					JSONObject from = data_object.getJSONObject("from");
					from_id = from.has("id")?from.getString("id"):"";
					// The url is built from from_id alone, so it is set even when from has no id.
					profile_url = "http://graph.facebook.com/"+from_id+"/picture";
	
					if (!profile_url.equals("")) {
						updateImage(true,profile_url);
					}
	
					from_category = from.has("category");
					from_name = from.has("name")?from.getString("name"):"";
					String temp_story = data_object.has("story")?data_object.getString("story"):"";
					// The sender's name is cut out of the story, e.g. story "Ann likes a photo"
					// with from_name "Ann" gives " likes a photo".
					story = temp_story.equals("")?"":temp_story.replace(from_name, "");
				}
				
				if (data_object.has("to")) {
					// Entries are read in order, so to_ids and to_names stay parallel by index.
					for (int j = 0; j < data_object.getJSONObject("to").getJSONArray("data").length(); j++) {
						String to_id = data_object.getJSONObject("to").getJSONArray("data").getJSONObject(j).getString("id");
						String to_name = data_object.getJSONObject("to").getJSONArray("data").getJSONObject(j).getString("name");
						to_ids.add(to_id);
						to_names.add(to_name);
					}
				} 
	
			} catch (JSONException e) {
				e.printStackTrace();
			}

	}
	
	/**
	 * Does nothing if the chosen array already holds bytes or url is empty; a database hit is
	 * assigned at once, while a miss starts an asynchronous download that fills the field later.
	 */
	public void updateImage(Boolean profile_image,String url) {
		Boolean exists = (profile_image&&profile.length>0)||(!profile_image&&picture.length>0);
		if (!(exists||url.equals(""))) {
			byte[] image = ServerService.db.getContentFromDatabase(url);
			// An empty array from the database means no stored row matched.
			if (image.length == 0) {
				new DownloadImageTask(this,profile_image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
			} else {
				if (profile_image) {
					profile = image;
				} else {
					picture = image;
				}
			}
		}
	}


}
