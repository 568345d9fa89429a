/*
 * Stand-in for the Localytics analytics library (com.localytics.android), which no registry serves.
 * It keeps no data and uploads nothing: it logs, under the tag "Localytics", what the app tells it.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "Localytics";

	public LocalyticsSession(Context context) {
		Log.i(TAG, "session for " + context.getPackageName());
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void tagScreen(String screen) {
		Log.i(TAG, "screen " + screen);
	}

	public void tagEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public void upload() {
		Log.i(TAG, "upload");
	}
}
