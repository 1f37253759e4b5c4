package com.cocos.push.service.config;

import android.content.Context;

import com.cocos.push.service.CommMethod;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.util.PushStore;

/**
 * This app's registration with the push service: its info is kept with the action "register"
 * while the app is not registered yet or its info changed.
 */
public final class AppConfigManager {
	private static AppConfigManager instance;
	private final Context context;

	private AppConfigManager(Context context) {
		this.context = context;
	}

	public static synchronized AppConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfigManager(context);
		}
		return instance;
	}

	public void refresh() {
		AppInfo info = CommMethod.buildAppInfo(context);
		info.setAction("register");
		AppInfo kept = PushStore.getAppInfo(context, info.getPkg());
		if (kept == null || !CommMethod.packToJson(1003, kept).equals(CommMethod.packToJson(1003, info))) {
			PushStore.saveAppInfo(context, info);
		}
	}
}
