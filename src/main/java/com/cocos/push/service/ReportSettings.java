package com.cocos.push.service;

import android.content.Context;

/**
 * State 2, after the init answer: sends the device report, then starts the heartbeats.
 */
public class ReportSettings extends BaseSettings {
	public ReportSettings(CommMethod commMethod, Context context, int type) {
		super(2, type, false, 3000);
	}
}
