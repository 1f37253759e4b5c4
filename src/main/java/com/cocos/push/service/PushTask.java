/*
 * Runnable that, when run, sends a message to the shared push handler, so
 * PushStateHandler.executeMessage handles it on the worker thread. The one-argument form sends a
 * bare what code; the four-argument form sends a prebuilt message that carries a packet.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.Message;

public final class PushTask implements Runnable {

	private int what = 0;
	private Message message = null;
	
	PushTask(int what) {
		this.what = what;
	}
	
	PushTask(int what, int arg1, int arg2, Object obj) {
		message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
	}
	
	@Override
	public final void run() {
		Handler handler = PushHandlerHolder.getHandler();
		if (message != null) {
			handler.sendMessage(message);
		} else {
			Message firstMsg = new Message();        	
			firstMsg.what =what;
			handler.sendMessage(firstMsg);
		}
	}
}
