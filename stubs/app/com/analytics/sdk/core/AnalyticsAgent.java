/*
 * Stand-in for the analytics SDK (outside code that no registry serves): it keeps the context it
 * is given and logs each event; it sends nothing anywhere.
 */
package com.analytics.sdk.core;

import android.content.Context;
import android.util.Log;

public class AnalyticsAgent {
	private static final AnalyticsAgent instance = new AnalyticsAgent();

	public static void init(Context context, String appId, String channel) {
		ContextHolder.context = context;
		Log.i("Analytics", "init appId=" + appId + " channel=" + channel);
	}

	public static AnalyticsAgent getInstance() {
		return instance;
	}

	public void onEvent(String eventName, boolean realtime) {
		Log.i("Analytics", "event " + eventName);
	}
}
