/*
 * Stand-in for the analytics SDK's event tracker (see AnalyticsAgent): it logs each event.
 */
package com.analytics.sdk.core;

import android.util.Log;

import java.util.Map;

public class EventTracker {
	private static final EventTracker instance = new EventTracker();

	public static EventTracker getInstance() {
		return instance;
	}

	public void onEvent(String eventName, String label, Map<String, Object> values, boolean realtime) {
		Log.i("Analytics", "event " + eventName + " " + values);
	}
}
