/*
 * Drives the service's click and local-timer commands. Clicks cancel the notification and open the
 * app or a URL. Timers fire at their time and can be cancelled, and if marked they still fire
 * after the service was down when they came due.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

public class NotificationClickAndTimerTest extends PushServiceHarness {
	static final String SHOW = "com.cocos.push.service.action.notification.SHOW";

	/**
	 * Builds a click on notification 7 of this app that opens url, asking first when confirm is
	 * true.
	 */
	Intent click(String url, boolean confirm) {
		return command(3).putExtra("package", app.getPackageName()).putExtra("notificationId", 7)
				.putExtra("notifyOnClickOpenUrl", url).putExtra("notifyOnClickConfirm", confirm);
	}

	@Test
	public void clickOpensTheAppOrItsUrl() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(7, new Notification());
		// A click with isLocalTimer removes notification 7 and launches the game activity, passing
		// customParam through.
		CCPushService started = start(command(3).putExtra("package", app.getPackageName()).putExtra("notificationId", 7)
				.putExtra("isLocalTimer", true).putExtra("customParam", "gift=1"));
		assertNull(shadowOf(notifications).getNotification(7));
		Intent launched = shadowOf(started).getNextStartedActivity();
		assertEquals("sj.westroad.WestRoad", launched.getComponent().getClassName());
		assertEquals("gift=1", launched.getStringExtra("customParam"));

		start(click("example.com/news", false));
		Intent view = shadowOf(started).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
		start(click("https://example.com/news", false));
		assertEquals("https://example.com/news", shadowOf(started).getNextStartedActivity().getDataString());

		// A click carrying appId and msgId also logs a cc_push_notification_onclick analytics
		// event with both values.
		start(command(3).putExtra("package", app.getPackageName()).putExtra("appId", "1").putExtra("msgId", "7"));
		assertEquals("sj.westroad.WestRoad", shadowOf(started).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith(
				"event cc_push_notification_onclick") && log.msg.contains("appId=1") && log.msg.contains("msgId=7")));

		// With confirm set, a dialog asks first and no activity starts yet.
		start(click("http://example.com/news", true));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Open this link in the browser?", dialog.getMessage());
		assertNull(shadowOf(started).getNextStartedActivity());
	}

	Intent addTimer(String pkg, long millis, String param, boolean timeoutAvailable) {
		return command(4).putExtra("package", pkg).putExtra("time", System.currentTimeMillis() + millis)
				.putExtra("customParam", param).putExtra("notifyTitle", "Energy").putExtra("notifyText", "full")
				.putExtra("timeoutAvailable", timeoutAvailable);
	}

	@Test
	public void timersFireAreCancelledAndSurviveARestart() throws Exception {
		String pkg = app.getPackageName();
		start(command(-1));
		// Of three timers due in 2 s, both for com.other.game are removed. Cancel type 1 is sent
		// with all the extras of timer b, and type 2 with only the package.
		start(addTimer(pkg, 2000, "a", false));
		Intent other = addTimer("com.other.game", 2000, "b", false);
		start(other);
		start(addTimer("com.other.game", 2000, "c", false));
		start(new Intent(other).putExtra("command", 5).putExtra("localTimerCancelType", 1));
		start(command(5).putExtra("package", "com.other.game").putExtra("localTimerCancelType", 2));
		// Nothing shows at 1.5 s; by 2.1 s only timer a has shown, as a local-timer notification
		// with its title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(broadcasts(SHOW).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		List<Intent> shown = broadcasts(SHOW);
		assertEquals(1, shown.size());
		assertEquals(pkg, shown.get(0).getPackage());
		assertTrue(shown.get(0).getBooleanExtra("is_local_timer", false));
		assertEquals("a", shown.get(0).getStringExtra("customParam"));
		assertEquals("Energy", shown.get(0).getStringExtra("notify_title"));

		// Both 300 ms timers come due during the 400 ms sleep while the service is down. After the
		// restart only the one with timeoutAvailable shows at once, making two, and the 10 s timer
		// shows later, making three.
		start(addTimer(pkg, 300, "kept", true));
		start(addTimer(pkg, 300, "lost", false));
		start(addTimer(pkg, 10000, "later", false));
		newProcess();
		Thread.sleep(400); // the service is down while two timers come due
		start(command(-1));
		assertEquals(2, broadcasts(SHOW).size());
		assertEquals("kept", broadcasts(SHOW).get(1).getStringExtra("customParam"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("later", broadcasts(SHOW).get(2).getStringExtra("customParam"));
		assertEquals(3, broadcasts(SHOW).size());
	}
}
