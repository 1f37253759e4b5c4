/*
 * Follows the service's link to the stub push server. It covers init, register, report and
 * repeated 1002 packets after start, and reconnection after a restart, a dropped server or a lost
 * network. It also covers a server found through a fetched list, and init sent again after a
 * refusal.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import stubserver.PushServer;

public class PushConnectionTest extends PushServiceHarness {
	/**
	 * The init carries version 1.0.2, the device id as ckid and a 32-character dvid. The service
	 * runs in the foreground with one alarm scheduled.
	 */
	@Test
	public void startConnectsInitsRegistersThenReportsAndBeats() throws Exception {
		CCPushService started = startInitialized();
		JSONObject init = new JSONObject(packets(1001).get(0));
		assertEquals("1.0.2", init.getString("ver"));
		assertEquals(init.getString("ckid"), CommMethod.getDeviceId(app));
		assertEquals(32, init.getString("dvid").length());
		assertTrue(packets(1003).get(0).contains("\"action\":\"register\""));
		assertNotNull(shadowOf(started).getLastForegroundNotification());
		assertNotEquals(0, shadowOf(started).getLastForegroundNotificationId());
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// The report reuses the init's dvid, names the network as mobile and lists this app; each
		// later advance brings one more 1002 packet.
		advance(2, 3);
		waitFor(() -> packets(2002).size() == 1);
		JSONObject report = new JSONObject(packets(2002).get(0));
		assertEquals(init.getString("dvid"), report.getString("dvid"));
		assertEquals("mobile", report.getString("net"));
		assertEquals(app.getPackageName(), report.getJSONArray("applist").getJSONObject(0).getString("pkg"));
		advance(1, 1);
		waitFor(() -> packets(1002).size() == 1);
		advance(1, 1);
		waitFor(() -> packets(1002).size() == 2);
	}

	/**
	 * Destroying and starting the service again in the same process sends a second init.
	 */
	@Test
	public void serviceStartedAgainInTheSameProcessConnects() throws Exception {
		startInitialized();
		service.destroy();
		service = null;
		start(command(-1));
		waitFor(() -> packets(1001).size() == 2);
	}

	@Test
	public void withoutPreferredHostTheFetchedServerListIsUsed() throws Exception {
		// Without a host setting, the server comes from the list served on PORT + 1.
		CommMethod.getConfigPrefs(app).edit().remove("host")
				.putString("server_list_url", "http://127.0.0.1:" + (PORT + 1) + "/servers").commit();
		start(command(-1));
		waitFor(() -> packets(1001).size() == 1);
	}

	@Test
	public void droppedConnectionAndNetworkChangeReconnect() throws Exception {
		startInitialized();
		// With the server closed the connect fails and is retried on the next advance, so a new
		// server on the same port gets an init.
		server.close();
		advance(1, 1);
		Thread.sleep(300);
		assertFalse(PushStateHandler.connected); // nothing listens: the connect fails and is tried again
		server = new PushServer(PORT, 1);
		advance(1, 1);
		waitFor(() -> packets(1001).size() == 1);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the service disconnects and sends no init even after 5 s; once
		// the network returns, the next advance reconnects.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PushStateHandler.connected);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		Thread.sleep(300);
		assertEquals(1, packets(1001).size()); // no network: torn down, no reconnect
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		advance(1, 1);
		waitFor(() -> packets(1001).size() == 2);
	}

	@Test
	public void refusedInitIsSentAgain() throws Exception {
		// A raw socket plays the server. Each frame is six ints: the second gives the body length
		// and the third the packet id. The reply copies the fourth from the request.
		try (ServerSocket refusing = new ServerSocket(PORT + 2)) {
			CommMethod.getConfigPrefs(app).edit().putString("host", "127.0.0.1:" + (PORT + 2)).commit();
			start(command(-1));
			Socket device = refusing.accept();
			DataInputStream in = new DataInputStream(device.getInputStream());
			DataOutputStream out = new DataOutputStream(device.getOutputStream());
			for (int init = 0; init < 2; init++) {
				int[] head = new int[6];
				for (int i = 0; i < 6; i++) {
					head[i] = in.readInt();
				}
				in.readFully(new byte[head[1]]);
				assertEquals(1001, head[2]);
				// A ret_code of 1 refuses the init: registering stays off, and the loop then reads
				// a second init from the same socket.
				byte[] refusal = "{\"ret_code\":1}".getBytes("UTF-8");
				for (int value : new int[] {1, refusal.length, 1001, head[3], 0, 0}) {
					out.writeInt(value);
				}
				out.write(refusal);
				out.flush();
				advance(4, 5);
				assertFalse(PushStateHandler.registerAllowed);
			}
		}
	}
}
