/*
 * Stand-in for the analytics SDK's log switch (see AnalyticsAgent): the stand-in logs every event
 * either way.
 */
package com.analytics.sdk.core;

public class AnalyticsLog {
	public static void setDebug(boolean value) {
	}
}
