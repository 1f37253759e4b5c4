/*
 * Stand-in for the analytics SDK's context holder (see AnalyticsAgent): the context that init was
 * given.
 */
package com.analytics.sdk.core;

import android.content.Context;

public class ContextHolder {
	static Context context;

	public static Context getContext() {
		return context;
	}
}
