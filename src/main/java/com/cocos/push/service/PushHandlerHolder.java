/*
 * Lazily creates one HandlerThread and a PushExecuteHandler on its looper, so all PushTask
 * messages run one after another on that thread. quitWorkerThread stops the thread and clears both
 * fields, so a later getHandler builds them anew.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class PushHandlerHolder {

	private static HandlerThread workerThread = new HandlerThread("PushExecuteThread");
    private static Handler handler = null;

    public static Handler getHandler() {
    	if (handler == null) {
            if (workerThread == null) {
            	workerThread = new HandlerThread("PushExecuteThread");
            }

            if (!workerThread.isAlive()) {
            	workerThread.start();
            }
            
            Looper looper = workerThread.getLooper();
            handler = new PushExecuteHandler(looper);
        }
        
        return handler;
	}
    
    public static void quitWorkerThread() {
    	workerThread.quit();
    	workerThread = null;
    	handler = null;
    }
}
