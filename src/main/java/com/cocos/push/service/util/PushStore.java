package com.cocos.push.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cocos.push.service.CommMethod;
import com.cocos.push.service.PushPacket;
import com.cocos.push.service.model.AppEntry;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.ServerAddress;
import com.cocos.push.service.model.Strategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * What the push service keeps with the app's data: the server list, the strategy, the cached
 * requests and the apps that registered with it. The preferred host is a setting, read from
 * CommMethod's config preferences.
 */
public final class PushStore {
	/**
	 * The message ids received since the service started.
	 */
	public static volatile Set<String> receivedMsgIds = null;

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("CCPushStore", Context.MODE_PRIVATE);
	}

	/**
	 * The setting "host" ("host:port"), or null when it is not set.
	 */
	public static String getPreferredHost(Context context) {
		return CommMethod.getConfigPrefs(context).getString("host", null);
	}

	public static void saveServerList(Context context, String list) {
		getPrefs(context).edit().putString("server_list", list).commit();
	}

	/**
	 * The saved server list holds one "host:port" a line; other lines are passed over.
	 */
	public static List<ServerAddress> getServerList(Context context) {
		List<ServerAddress> servers = new ArrayList<ServerAddress>();
		for (String line : getPrefs(context).getString("server_list", "").split("\n")) {
			String[] address = line.trim().split(":");
			if (address.length == 2 && address[1].matches("\\d+")) {
				servers.add(new ServerAddress(address[0], Integer.parseInt(address[1])));
			}
		}
		return servers;
	}

	public static void saveStrategy(Context context, Strategy strategy) {
		if (strategy != null) {
			getPrefs(context).edit().putInt("interval", strategy.getInterval()).commit();
		}
	}

	/**
	 * The heartbeat interval in seconds that the server gave last, 0 while none is saved.
	 */
	public static int getInterval(Context context) {
		return getPrefs(context).getInt("interval", 0);
	}

	public static void saveCachePackages(Context context, List<PushPacket> packs) {
		JSONArray array = new JSONArray();
		try {
			for (PushPacket pack : packs) {
				array.put(new JSONObject().put("msgid", pack.getMsgId()).put("seq", pack.getSeq())
						.put("data", pack.getData()));
			}
		} catch (JSONException e) {
			PushLog.error("cache not saved: " + e);
		}
		getPrefs(context).edit().putString("cache_packages", array.toString()).commit();
	}

	public static ArrayList<PushPacket> loadCachePackages(Context context) {
		ArrayList<PushPacket> packs = new ArrayList<PushPacket>();
		try {
			JSONArray array = new JSONArray(getPrefs(context).getString("cache_packages", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				PushPacket pack = new PushPacket(item.getInt("msgid"), item.getString("data"));
				pack.setSeq(item.getInt("seq"));
				packs.add(pack);
			}
		} catch (JSONException e) {
			PushLog.error("cache not loaded: " + e);
		}
		return packs;
	}

	/**
	 * The first app that waits to be registered, or null when every app is registered.
	 */
	public static AppInfo getAppInfo(Context context) {
		Set<String> registered = getRegistered(context);
		for (AppInfo info : getApps(context)) {
			if (!registered.contains(info.getPkg())) {
				return info;
			}
		}
		return null;
	}

	public static AppInfo getAppInfo(Context context, String pkg) {
		for (AppInfo info : getApps(context)) {
			if (info.getPkg().equals(pkg)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * An app saved with the action "register" waits to be registered until savePackageName.
	 */
	public static void saveAppInfo(Context context, AppInfo info) {
		if (info == null) {
			return;
		}
		try {
			SharedPreferences prefs = getPrefs(context);
			JSONObject apps = new JSONObject(prefs.getString("apps", "{}"));
			apps.put(info.getPkg(), new JSONObject(CommMethod.packToJson(1003, info)));
			Set<String> registered = getRegistered(context);
			if ("register".equals(info.getAction())) {
				registered.remove(info.getPkg());
			}
			prefs.edit().putString("apps", apps.toString()).putStringSet("registered", registered).commit();
		} catch (JSONException e) {
			PushLog.error("app info not saved: " + e);
		}
	}

	/**
	 * The app of this package is registered with the service.
	 */
	public static void savePackageName(Context context, String pkg) {
		Set<String> registered = getRegistered(context);
		registered.add(pkg);
		getPrefs(context).edit().putStringSet("registered", registered).commit();
	}

	/**
	 * The registered apps, as the 2002 report lists them.
	 */
	public static List<AppEntry> getAppList(Context context) {
		List<AppEntry> list = new ArrayList<AppEntry>();
		Set<String> registered = getRegistered(context);
		for (AppInfo info : getApps(context)) {
			if (registered.contains(info.getPkg())) {
				AppEntry entry = new AppEntry();
				entry.setAppId(info.getAppId());
				entry.setGameVer(info.getGameVer());
				entry.setChannel(info.getChannel());
				entry.setPkg(info.getPkg());
				list.add(entry);
			}
		}
		return list;
	}

	private static Set<String> getRegistered(Context context) {
		return new HashSet<String>(getPrefs(context).getStringSet("registered", new HashSet<String>()));
	}

	private static List<AppInfo> getApps(Context context) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		try {
			JSONObject apps = new JSONObject(getPrefs(context).getString("apps", "{}"));
			for (Iterator<String> it = apps.keys(); it.hasNext();) {
				JSONObject app = apps.getJSONObject(it.next());
				AppInfo info = new AppInfo();
				info.setAppId(app.optString("appid"));
				info.setPkg(app.optString("pkg"));
				info.setGameVer(app.optString("gamever"));
				info.setChannel(app.optString("channel"));
				info.setAction(app.optString("action"));
				list.add(info);
			}
		} catch (JSONException e) {
			PushLog.error("app info not loaded: " + e);
		}
		return list;
	}
}
