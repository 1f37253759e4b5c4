package com.cocos.push.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Each package's silent hours, kept with the app's data. Inside them the package's notifications
 * come without sound and vibration.
 */
public final class SilentTimeManager {
	private static SilentTimeManager instance;
	private final SharedPreferences prefs;

	private SilentTimeManager(Context context) {
		prefs = PushStore.getPrefs(context);
	}

	public static synchronized SilentTimeManager getInstance(Context context) {
		if (instance == null) {
			instance = new SilentTimeManager(context);
		}
		return instance;
	}

	public void setSilentTime(String pkg, int startHour, int startMinute, int endHour, int endMinute) {
		prefs.edit().putString("silent_" + pkg,
				(startHour * 60 + startMinute) + "-" + (endHour * 60 + endMinute)).commit();
	}

	public void clearSilentTime(String pkg) {
		prefs.edit().remove("silent_" + pkg).commit();
	}

	/**
	 * Whether the package is inside its silent hours now. A window whose end comes before its
	 * start crosses midnight: 22:00 to 07:00 holds 23:30 and 06:59.
	 */
	public boolean isForceSilent(String pkg) {
		String window = prefs.getString("silent_" + pkg, null);
		if (window == null) {
			return false;
		}
		String[] minutes = window.split("-");
		int start = Integer.parseInt(minutes[0]);
		int end = Integer.parseInt(minutes[1]);
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (start <= end) {
			return minute >= start && minute < end;
		}
		return minute >= start || minute < end;
	}
}
