package com.cocos.push.service.config;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.push.service.CommMethod;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.util.PushLog;
import com.cocos.push.service.util.PushStore;

/**
 * Fetches the push server list from the URL of the setting "server_list_url" and keeps it where
 * PushStore.getServerList reads it.
 */
public final class ServerConfigManager {
	private static ServerConfigManager instance;
	private final Context context;

	private ServerConfigManager(Context context) {
		this.context = context;
	}

	public static synchronized ServerConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ServerConfigManager(context);
		}
		return instance;
	}

	public void refresh() {
		String url = CommMethod.getConfigPrefs(context).getString("server_list_url", null);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		HttpResult result = CommMethod.httpGet(url);
		if (result.isSuccess()) {
			PushStore.saveServerList(context, result.getContent());
		} else {
			PushLog.error("server list not fetched from " + url);
		}
	}
}
