/*
 * Adds byte counts to one of two shared counters on `ServerService`, downloaded or saved, and then
 * asks the service to update its reporter screen. Every overload skips a zero count and funnels
 * into the three-argument `log`, which does not read the table. `getSizeofObjects` measures an
 * object by its Java-serialized length.
 */
package com.example.scopefacebook;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class Reporter {
	public long diff = 0;
	private String title = "v1";
	private String request = "";
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setRequest(String request){
		Log.i("tasks",request);
		this.request = request;
	}
	
	public void log(Hashtable<String,Object> hash,int count, Boolean isSavings) {
		if (count == 0){
			return;
		}
		
		// Keeps the last non-zero count that was logged.
		diff = count;
		if (!isSavings){
			ServerService.current_downloaded_bytes.getAndAdd(diff);
		}
		else{
			ServerService.saved_bytes.getAndAdd(diff);
		}
		ServerService.serverService.updateReporterScreen();
	}
	
	public void log(Hashtable<String,Object> hash,int count) {
		if (count == 0){
			return;
		}
		log(hash,count,false);
	}

	public void log(int count,Boolean isSavings) {
		if (count == 0){
			return;
		}
		log(new Hashtable<String,Object>(),count,isSavings);
	}
	
	/**
	 * Returns the length of the Java-serialized form. If writing fails, for example on a
	 * non-serializable object, it returns the bytes written before the failure.
	 */
	public static int getSizeofObjects(Object item){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(item);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return baos.size();
	}
	
}
