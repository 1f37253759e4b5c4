package com.cocos.push.service.util;

import android.util.Log;

/**
 * The push service's log, through android.util.Log. Debug lines are written only while debug is
 * on.
 */
public final class PushLog {
	private static final String TAG = "CCPush";
	private static volatile boolean debug = false;

	public static void setDebug(boolean value) {
		debug = value;
	}

	public static void debug(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
