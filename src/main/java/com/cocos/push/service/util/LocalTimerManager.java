package com.cocos.push.service.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cocos.push.service.model.LocalTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The local timers, kept with the app's data and armed on the main looper. At its time a timer
 * is shown as a notification broadcast to its package, and forgotten.
 */
public final class LocalTimerManager {
	private static LocalTimerManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LocalTimer> timers = new ArrayList<LocalTimer>();

	private LocalTimerManager(Context context) {
		this.context = context;
		try {
			JSONArray array = new JSONArray(PushStore.getPrefs(context).getString("local_timers", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				LocalTimer timer = new LocalTimer();
				timer.setPackage(item.getString("package"));
				timer.setTimeoutAvailable(item.getBoolean("timeoutAvailable"));
				timer.setTime(item.getLong("time"));
				timer.setCustomParam(item.optString("customParam", null));
				timer.setNotifyTitle(item.optString("notifyTitle", null));
				timer.setNotifyText(item.optString("notifyText", null));
				timers.add(timer);
			}
		} catch (JSONException e) {
			PushLog.error("local timers not loaded: " + e);
		}
	}

	public static synchronized LocalTimerManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalTimerManager(context);
		}
		return instance;
	}

	/**
	 * Arms the kept timers. One whose time passed while the service was down is shown now if it
	 * is timeoutAvailable, and dropped either way.
	 */
	public synchronized void start() {
		handler.removeCallbacksAndMessages(null);
		for (LocalTimer timer : new ArrayList<LocalTimer>(timers)) {
			if (timer.getTime() > System.currentTimeMillis()) {
				arm(timer);
			} else {
				timers.remove(timer);
				if (timer.isTimeoutAvailable()) {
					show(timer);
				}
			}
		}
		save();
	}

	public synchronized void addTimer(LocalTimer timer) {
		timers.add(timer);
		save();
		arm(timer);
	}

	/**
	 * Cancels the timers of the same package, time, custom parameter, title and text.
	 */
	public synchronized void cancelTimer(LocalTimer timer) {
		for (LocalTimer kept : new ArrayList<LocalTimer>(timers)) {
			if (key(kept).equals(key(timer))) {
				cancel(kept);
			}
		}
		save();
	}

	public synchronized void cancelTimers(String pkg) {
		for (LocalTimer kept : new ArrayList<LocalTimer>(timers)) {
			if (kept.getPackage().equals(pkg)) {
				cancel(kept);
			}
		}
		save();
	}

	private void cancel(LocalTimer timer) {
		timers.remove(timer);
		handler.removeCallbacksAndMessages(timer);
	}

	private void arm(final LocalTimer timer) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				synchronized (LocalTimerManager.this) {
					timers.remove(timer);
					save();
				}
				show(timer);
			}
		}, timer, SystemClock.uptimeMillis() + timer.getTime() - System.currentTimeMillis());
	}

	/**
	 * Silent hours are kept as for pushed notifications.
	 */
	private void show(LocalTimer timer) {
		boolean silent = SilentTimeManager.getInstance(context).isForceSilent(timer.getPackage());
		Intent intent = new Intent("com.cocos.push.service.action.notification.SHOW");
		intent.setPackage(timer.getPackage());
		intent.putExtra("is_local_timer", true);
		intent.putExtra("package", timer.getPackage());
		intent.putExtra("notify_title", timer.getNotifyTitle());
		intent.putExtra("notify_text", timer.getNotifyText());
		intent.putExtra("customParam", timer.getCustomParam());
		intent.putExtra("notify_custom_alert", silent);
		intent.putExtra("notify_alert_sound", !silent);
		intent.putExtra("notify_alert_vibrate", !silent);
		context.sendBroadcast(intent);
	}

	private static String key(LocalTimer timer) {
		return timer.getPackage() + "|" + timer.getTime() + "|" + timer.getCustomParam() + "|"
				+ timer.getNotifyTitle() + "|" + timer.getNotifyText();
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (LocalTimer timer : timers) {
				array.put(new JSONObject().put("package", timer.getPackage())
						.put("timeoutAvailable", timer.isTimeoutAvailable()).put("time", timer.getTime())
						.put("customParam", timer.getCustomParam()).put("notifyTitle", timer.getNotifyTitle())
						.put("notifyText", timer.getNotifyText()));
			}
		} catch (JSONException e) {
			PushLog.error("local timers not saved: " + e);
		}
		PushStore.getPrefs(context).edit().putString("local_timers", array.toString()).commit();
	}
}
