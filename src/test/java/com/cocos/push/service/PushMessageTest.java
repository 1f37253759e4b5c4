/*
 * Pushes messages from the stub server and checks which become notifications and which go out as
 * MESSAGE broadcasts. It also checks that each is answered, that an icon is fetched before its
 * notification, and that silent hours mute sound and vibration.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;

public class PushMessageTest extends PushServiceHarness {
	static final String SHOW = "com.cocos.push.service.action.notification.SHOW";

	/**
	 * Builds a pushed message body for pkg with the given msgid and content JSON, adding options
	 * only when not null.
	 */
	String message(String msgId, String pkg, String content, String options) throws Exception {
		JSONObject body = new JSONObject().put("appid", "a1").put("context", "ctx").put("pkg", pkg)
				.put("msg", new JSONObject().put("msgid", msgId).put("content", new JSONObject(content)));
		return (options == null ? body : body.put("options", options)).toString();
	}

	String notice(String msgId, String options) throws Exception {
		return message(msgId, app.getPackageName(), "{\"title\":\"Hi\",\"msg\":\"Come back\"}", options);
	}

	@Test
	public void pushedMessageIsAnsweredAndShownOnce() throws Exception {
		startInitialized();
		// A notice becomes one SHOW broadcast with its title and text, not marked as a local
		// timer. The service answers with a 1006 packet carrying the msgid.
		server.push(notice("m1", null));
		waitFor(() -> broadcasts(SHOW).size() == 1);
		Intent shown = broadcasts(SHOW).get(0);
		assertEquals(app.getPackageName(), shown.getPackage());
		assertEquals("Hi", shown.getStringExtra("notify_title"));
		assertEquals("Come back", shown.getStringExtra("notify_text"));
		assertFalse(shown.getBooleanExtra("is_local_timer", true));
		waitFor(() -> packets(1006).size() == 1);
		assertTrue(server.received.stream().anyMatch(p -> p.startsWith("1006 1 {") && p.contains("\"msgid\":\"m1\"")));

		// A repeated msgid, an appmsg content, a silent debug message and a message for another
		// package are all answered, but none shows. The appmsg goes out as the only MESSAGE
		// broadcast.
		server.push(notice("m1", null));
		server.push(message("m2", app.getPackageName(), "{\"appmsg\":\"level=3\"}", null));
		server.push(notice("m3", "{\"debug\":{\"flag\":\"silent\"}}"));
		server.push(message("m4", "com.not.installed", "{\"msg\":\"x\"}", null));
		waitFor(() -> packets(1006).size() == 5);
		Thread.sleep(300);
		assertEquals(1, broadcasts(SHOW).size());
		List<Intent> messages = broadcasts("com.cocos.push.service.action.MESSAGE");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).getStringExtra("package_body").contains("level=3"));
	}

	@Test
	public void iconIsLoadedBeforeTheNotification() throws Exception {
		HttpServer icons = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + 3), 0);
		icons.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
			exchange.close();
		});
		icons.start();
		startInitialized();
		String icon = "http://127.0.0.1:" + (PORT + 3) + "/icon.png";
		// No server runs on the first icon's port, so that notice never shows. The second shows,
		// and its icon is saved under cocospush/icons, named by the MD5 of its URL.
		server.push(notice("m1", "{\"icon\":\"http://127.0.0.1:" + (PORT + 4) + "/gone.png\"}"));
		server.push(notice("m2", "{\"icon\":\"" + icon + "\"}"));
		waitFor(() -> broadcasts(SHOW).size() == 1);
		icons.stop(0);
		assertEquals(icon, broadcasts(SHOW).get(0).getStringExtra("notifyCustomIconUrl"));
		assertEquals(4, CommMethod.readFileBytes(CommMethod.getStoragePath() + "cocospush/icons/" + CommMethod.md5(icon)).length);
		Thread.sleep(300);
		assertEquals(1, broadcasts(SHOW).size());
	}

	@Test
	public void silentHoursMuteTheNotificationsOfTheirPackage() throws Exception {
		startInitialized();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String sound = "{\"alert\":{\"sound\":\"yes\",\"vibrate\":\"yes\"}}";
		// For hour h, the window h+2 to h+1 crosses midnight and holds now, so sound and vibration
		// are off; h+1 to h+2 does not hold now. At 10:30, 720 > 660 and 630 < 660 give silent,
		// while 660 to 720 misses 630.
		int[][] windows = {{(hour + 2) % 24, 0, (hour + 1) % 24, 0}, {(hour + 1) % 24, 0, (hour + 2) % 24, 0}};
		for (int i = 0; i < 2; i++) {
			start(command(6).putExtra("package", app.getPackageName()).putExtra("silentTimeOperateType", 1)
					.putExtra("silentTime", windows[i]));
			server.push(notice("m" + i, sound));
			final int count = i + 1;
			waitFor(() -> broadcasts(SHOW).size() == count);
			assertEquals(i == 1, broadcasts(SHOW).get(i).getBooleanExtra("notify_alert_sound", false));
			assertEquals(i == 1, broadcasts(SHOW).get(i).getBooleanExtra("notify_alert_vibrate", false));
		}
		// Type 2 clears the window, so sound comes back.
		start(command(6).putExtra("package", app.getPackageName()).putExtra("silentTimeOperateType", 2));
		server.push(notice("m3", sound));
		waitFor(() -> broadcasts(SHOW).size() == 3);
		assertTrue(broadcasts(SHOW).get(2).getBooleanExtra("notify_alert_sound", false));
		assertEquals(3, broadcasts("com.cocos.push.service.action.RECEIVE").size());
	}
}
