/*
 * Creates and versions the SQLite database behind DatabaseHandler. It has one table with a unique
 * text url, an integer time, a text profile flag and a non-null image blob.
 */
package com.example.scopefacebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseModel extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "scopefacebook";
	public static final String CONTENT_URL = "url";
	public static final String CONTENT_IMAGE = "image";
	public static final String CONTENT_TIME = "time";
	public static final String CONTENT_PROFILE = "profile";
	private static final String DATABASE_NAME = "scopefacebook";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The UNIQUE url lets DatabaseHandler's conflict-ignoring inserts keep one row per url.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
		     + CONTENT_URL + " TEXT NOT NULL UNIQUE"
		     + ", " + CONTENT_TIME + " INTEGER NOT NULL"
		     + ", " + CONTENT_PROFILE + " TEXT NOT NULL"
		     + ", " + CONTENT_IMAGE + " BLOB NOT NULL );";
	
	public DatabaseModel(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseModel.class.getName(),
		     "Upgrading database from version " + oldVersion + " to "
		       + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME); 
	    onCreate(db);
	}

	
}
