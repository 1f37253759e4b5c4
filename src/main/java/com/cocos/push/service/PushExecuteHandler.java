package com.cocos.push.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The handler on the push worker's looper: each message is a step of PushStateHandler.
 */
public class PushExecuteHandler extends Handler {
	public PushExecuteHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		PushStateHandler.executeMessage(msg);
	}
}
