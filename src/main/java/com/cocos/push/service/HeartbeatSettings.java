package com.cocos.push.service;

import android.content.Context;

import com.cocos.push.service.util.PushStore;

/**
 * State 1: a heartbeat every strategy interval while connected; after a failed connect or a
 * reset, the connect again.
 */
public class HeartbeatSettings extends BaseSettings {
	private final Context context;

	public HeartbeatSettings(CommMethod commMethod, Context context, int type) {
		super(1, type, true, 0);
		this.context = context;
	}

	/**
	 * The interval that the server gave last, 60 seconds while none is saved.
	 */
	@Override
	public long getTimeMillis() {
		int interval = PushStore.getInterval(context);
		return (interval > 0 ? interval : 60) * 1000L;
	}
}
