package com.cocos.push.service.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network as the push service last saw it: "none", "wifi" or "mobile". Callers compare the
 * type with the literal "none".
 */
public final class NetworkState {
	private static final NetworkState instance = new NetworkState();
	private volatile String networkType = "none";

	public static NetworkState getInstance() {
		return instance;
	}

	/**
	 * Takes the active network (null when there is none) and says whether the type changed.
	 */
	public boolean update(NetworkInfo info) {
		String type = "none";
		if (info != null && info.isConnected()) {
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		}
		boolean changed = !type.equals(networkType);
		networkType = type;
		return changed;
	}

	public String getNetworkType() {
		return networkType;
	}
}
