package com.cocos.push.service;

import android.content.Context;

/**
 * State 0: sends the init packet.
 */
public class InitSettings extends BaseSettings {
	public InitSettings(CommMethod commMethod, Context context, int type) {
		super(0, type, false, 1000);
	}
}
