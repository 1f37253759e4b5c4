package com.cocos.push.service;

/**
 * What the scheduled states share (see CommMethod.createTask): the state, the type that
 * startTask carries over, whether the state repeats and the delay before its command runs.
 */
abstract class BaseSettings implements PushSettings {
	private final int state;
	private final int type;
	private final boolean enabled;
	private final long timeMillis;

	BaseSettings(int state, int type, boolean enabled, long timeMillis) {
		this.state = state;
		this.type = type;
		this.enabled = enabled;
		this.timeMillis = timeMillis;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public long getTimeMillis() {
		return timeMillis;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public int getType() {
		return type;
	}
}
