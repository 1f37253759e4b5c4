package com.cocos.push.service;

import android.content.Context;

/**
 * State 3: sends the register again.
 */
public class RegisterSettings extends BaseSettings {
	public RegisterSettings(CommMethod commMethod, Context context, int type) {
		super(3, type, false, 5000);
	}
}
