/*
 * Stand-in for the analytics SDK's log switch (see AnalyticsAgent).
 */
package com.analytics.sdk.core;

public class AnalyticsLog {
	static boolean debug = false;

	public static void setDebug(boolean value) {
		debug = value;
	}
}
