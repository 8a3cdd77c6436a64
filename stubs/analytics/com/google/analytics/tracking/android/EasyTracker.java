/*
 * Stand-in for Google Analytics' EasyTracker (the analytics service can't be had here). It only
 * logs every hit it is sent, under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public void send(Map<String, String> params) {
		// Logs only; the real tracker sends hits to Analytics.
		Log.i("EasyTracker", "send " + params);
	}
}
