/*
 * Checks how the push service treats requests from apps. One test covers the version check before
 * registering. The other covers requests made before the first init: they are kept, survive a new
 * process and are sent in their original order once a connection exists.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cocos.push.service.model.AccountInfo;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.SetTagsRequest;
import com.cocos.push.service.util.PushStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AppRequestsTest extends PushServiceHarness {
	/**
	 * An app with a push version above 17003 gets only an UPDATE broadcast aimed at its package,
	 * and no register packet is sent. An equal version registers, and the register packet names
	 * this app's package, not the one that asked.
	 */
	@Test
	public void newerSdkIsToldToUpdateElseTheAppRegisters() throws Exception {
		start(command(0).putExtra("apppackage", "com.other.game").putExtra("pushversion", 17004));
		waitFor(() -> PushStateHandler.initialized);
		List<Intent> updates = broadcasts("com.cocos.push.service.action.UPDATE");
		assertEquals(1, updates.size());
		assertEquals("com.other.game", updates.get(0).getPackage());
		assertTrue(updates.get(0).getBooleanExtra("is_push_version_new", false));
		assertTrue(packets(1003).isEmpty());

		start(command(0).putExtra("apppackage", "com.other.game").putExtra("pushversion", 17003));
		waitFor(() -> packets(1003).size() == 1);
		JSONObject register = new JSONObject(packets(1003).get(0));
		assertEquals(app.getPackageName(), register.getString("pkg"));
		assertEquals("register", register.getString("action"));
	}

	@Test
	public void requestsCachedBeforeInitAreSentInOrderAfterRestart() throws Exception {
		// Nothing listens on PORT + 2, so the service stays unconnected and the three requests
		// below must be cached rather than sent.
		CommMethod.getConfigPrefs(app).edit().putString("host", "127.0.0.1:" + (PORT + 2)).commit();
		start(command(-1));
		SetTagsRequest tags = CommMethod.buildTagsRequest(app);
		tags.setCmd("set");
		tags.setTags(Arrays.asList("tag1", "tag2"));
		start(command(1).putExtra("package", new PushPacket(1004, CommMethod.packToJson(1004, tags))));
		AccountInfo alias = CommMethod.buildAccountInfo(app);
		alias.setAlias("hero");
		start(command(1).putExtra("package", new PushPacket(1005, CommMethod.packToJson(1005, alias))));
		AppInfo state = CommMethod.buildAppInfo(app);
		state.setAction("launch");
		start(command(1).putExtra("package", new PushPacket(1003, CommMethod.packToJson(1003, state))));
		assertFalse(PushStateHandler.connected);

		newProcess();
		// After the restart the host points at the stub server. Each cached request is answered by
		// one RECEIVE broadcast, in the order 1004, 1005, 1003, and the cache ends empty.
		CommMethod.getConfigPrefs(app).edit().putString("host", "127.0.0.1:" + PORT).commit();
		start(command(-1));
		waitFor(() -> broadcasts("com.cocos.push.service.action.RECEIVE").size() == 3);
		assertEquals("[\"tag1\",\"tag2\"]", new JSONObject(packets(1004).get(0)).getJSONArray("tags").toString());
		List<Intent> answers = broadcasts("com.cocos.push.service.action.RECEIVE");
		assertEquals(1004, answers.get(0).getIntExtra("msg_id", 0));
		assertEquals(1005, answers.get(1).getIntExtra("msg_id", 0));
		assertEquals(app.getPackageName(), answers.get(1).getPackage());
		assertEquals("hero", new JSONObject(answers.get(1).getStringExtra("package_body")).getString("alias"));
		assertEquals(1003, answers.get(2).getIntExtra("msg_id", 0));
		assertEquals(app.getPackageName(), answers.get(2).getPackage());
		assertEquals("launch", new JSONObject(answers.get(2).getStringExtra("package_body")).getString("action"));
		assertTrue(PushStore.loadCachePackages(app).isEmpty());

		// Answers whose body is not JSON add no RECEIVE broadcast.
		CommMethod.handlePackage(new PushPacket(1004, "not json"));
		CommMethod.handlePackage(new PushPacket(1005, "not json"));
		assertEquals(3, broadcasts("com.cocos.push.service.action.RECEIVE").size());
	}
}
