package com.cocos.push.service.util;

import android.content.Context;

/**
 * Notes when the push server last answered (the init and heartbeat answers).
 */
public final class SessionTracker {
	public static void refresh(Context context) {
		PushStore.getPrefs(context).edit().putLong("session_time", System.currentTimeMillis()).commit();
	}
}
