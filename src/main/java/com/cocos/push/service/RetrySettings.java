package com.cocos.push.service;

import android.content.Context;

/**
 * State 4, after a failed init: sends the init again, or connects again.
 */
public class RetrySettings extends BaseSettings {
	public RetrySettings(CommMethod commMethod, Context context, int type) {
		super(4, type, false, 5000);
	}
}
