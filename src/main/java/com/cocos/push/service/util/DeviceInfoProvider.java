package com.cocos.push.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id that the push server knows this device by (dvid): made once, then kept with the app's
 * data.
 */
public final class DeviceInfoProvider {
	private static final DeviceInfoProvider instance = new DeviceInfoProvider();

	public static DeviceInfoProvider getInstance() {
		return instance;
	}

	public synchronized String getInfo(Context context) {
		SharedPreferences prefs = PushStore.getPrefs(context);
		String dvid = prefs.getString("dvid", null);
		if (dvid == null) {
			dvid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("dvid", dvid).commit();
		}
		return dvid;
	}
}
