/*
 * Stores and looks up downloaded images in a SQLite table keyed by url, through the DatabaseModel
 * helper. open must run before the query and write methods, since database is set only there.
 * killAll empties the table and reopens it. Old rows are pruned by age, with a separate window for
 * post pictures and for profile pictures.
 */
package com.example.scopefacebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DatabaseHandler {
	
	
	private SQLiteDatabase database;
	private DatabaseModel model;
	private String[] allColumns = {
			DatabaseModel.CONTENT_URL,
			DatabaseModel.CONTENT_IMAGE,
			DatabaseModel.CONTENT_TIME,
			DatabaseModel.CONTENT_PROFILE};

	/* constructor */
	public DatabaseHandler (Context context){
        model = new DatabaseModel(context);
	}
	
	public void addToDatabase(String url, byte[] content, long time,String profile){
		ContentValues values = new ContentValues();
	    values.put(DatabaseModel.CONTENT_URL, url);
	    values.put(DatabaseModel.CONTENT_IMAGE, content);
	    values.put(DatabaseModel.CONTENT_TIME, time);
	    values.put(DatabaseModel.CONTENT_PROFILE, profile);
		// CONFLICT_IGNORE keeps the first row stored for a url; later inserts for the same url
		// change nothing.
		database.insertWithOnConflict(DatabaseModel.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public byte[] getContentFromDatabase(String url){
		if(url.equals("")) return new byte[0];
		// LIKE with %url% matches any stored url that contains this one, and only the first
		// matching row's image is returned.
		Cursor cursor = database.query(DatabaseModel.TABLE_NAME, allColumns, 
				DatabaseModel.CONTENT_URL+" like ?", new String[]{"%"+ url +"%"}, null, null, null);
		ArrayList<byte[]> images = sweepCursor(cursor);
		return images.get(0);
	}
	
	public void deleteOldImages(long time){
		// Drops post pictures stored more than 86400000 ms (one day) before time.
		database.delete(DatabaseModel.TABLE_NAME, DatabaseModel.CONTENT_PROFILE+" like 'false'"+" AND "+DatabaseModel.CONTENT_TIME
				+" < "+String.valueOf(time-86400000), null);
	}
	
	public void deleteOldProfileImages(long time){
		// Profile pictures are kept for 604800000 ms (seven days).
		database.delete(DatabaseModel.TABLE_NAME, DatabaseModel.CONTENT_PROFILE+" like 'true'"+" AND "+DatabaseModel.CONTENT_TIME
				+" < "+String.valueOf(time-604800000), null);
	}
	
	public void killAll(){
		database.delete(DatabaseModel.TABLE_NAME, null, null);
		open();
	}
	
	/**
	 * Reads column 1, the image column in allColumns; an empty result yields one empty array, so
	 * getContentFromDatabase can take element 0.
	 */
	private ArrayList<byte[]> sweepCursor(Cursor cursor){
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	ret.add(cursor.getBlob(1));
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    if(ret.size()==0) ret.add(new byte[0]);
	    return ret;
	}
	
	public void open(){
		database = model.getWritableDatabase();
	}
	
	public void close(){
		model.close();
	}
	
}
