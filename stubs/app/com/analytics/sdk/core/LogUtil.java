/*
 * Stand-in for the analytics SDK's logger (see AnalyticsAgent).
 */
package com.analytics.sdk.core;

import android.util.Log;

public class LogUtil {
	public static void warn(String msg) {
		Log.w("Analytics", msg);
	}

	public static void error(String msg) {
		Log.e("Analytics", msg);
	}
}
