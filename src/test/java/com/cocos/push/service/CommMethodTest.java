/*
 * Unit checks of the static helpers in CommMethod: input limits for tags, aliases and messages,
 * packing and parsing by packet id, compression, MD5, file handling, and HTTP against a local
 * server.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cocos.push.service.model.AccountInfo;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.InitResponse;
import com.cocos.push.service.model.PushMessage;
import com.cocos.push.service.model.SetTagsRequest;
import com.cocos.push.service.model.SetTagsResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommMethodTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Turns a string of n NUL characters into n copies of s; n = 0 gives an empty string.
	 */
	static String repeat(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	@Test
	public void tagAliasAndMessageChecks() {
		// The limits fit a UTF-8 byte count. A tag holds 40 ASCII letters or 13 three-byte
		// characters (39 bytes) but not 14 (42). An alias holds 10 such characters (30 bytes) but
		// not 11 (33). A hyphen or an empty tag fails.
		assertTrue(CommMethod.isValidTag("vip_2"));
		assertTrue(CommMethod.isValidTag(repeat("a", 40)));
		assertFalse(CommMethod.isValidTag(repeat("a", 41)));
		assertTrue(CommMethod.isValidTag(repeat("\u4E2D", 13)));
		assertFalse(CommMethod.isValidTag(repeat("\u4E2D", 14)));
		assertFalse(CommMethod.isValidTag("vip-2"));
		assertFalse(CommMethod.isValidTag(""));
		assertTrue(CommMethod.isValidAlias(repeat("a", 32)));
		assertFalse(CommMethod.isValidAlias(repeat("a", 33)));
		assertTrue(CommMethod.isValidAlias(repeat("\u4E2D", 10)));
		assertFalse(CommMethod.isValidAlias(repeat("\u4E2D", 11)));

		// A message needs an expiry after now, a non-null title, and content that is not empty and
		// at most 100 ASCII characters; a title of 34 three-byte characters is refused.
		long future = System.currentTimeMillis() + 60000;
		assertTrue(CommMethod.isValidMessage(future, "t", repeat("a", 100)));
		assertFalse(CommMethod.isValidMessage(future, "t", repeat("a", 101)));
		assertFalse(CommMethod.isValidMessage(future, repeat("\u4E2D", 34), "c"));
		assertFalse(CommMethod.isValidMessage(future, null, "c"));
		assertFalse(CommMethod.isValidMessage(future, "t", ""));
		assertFalse(CommMethod.isValidMessage(System.currentTimeMillis() - 1, "t", "c"));
	}

	@Test
	public void requestsArePackedAndAnswersParsed() {
		SetTagsRequest tags = new SetTagsRequest();
		tags.setCmd("set");
		// Only fields that were set appear in the JSON. A mismatched model for 1001 packs to null,
		// and an unknown id packs to an empty object.
		assertEquals("{\"cmd\":\"set\"}", CommMethod.packToJson(1004, tags));
		assertEquals("{\"alias\":\"\"}", CommMethod.packToJson(1005, new AccountInfo()));
		assertNull(CommMethod.packToJson(1001, new AccountInfo()));
		assertEquals("{}", CommMethod.packToJson(9999, tags));

		// An init answer without ret_code reads as -1, takes its interval from strategy and has
		// zero retries; malformed JSON and unknown ids parse to null.
		InitResponse init = (InitResponse) CommMethod.parsePackage(1001, "{\"strategy\":{\"interval\":30}}");
		assertEquals(-1, init.getRetCode());
		assertEquals(30, init.getInterval());
		assertEquals(0, init.getRetrys());
		assertNull(CommMethod.parsePackage(1001, "not json"));
		assertNull(CommMethod.parsePackage(9999, "{}"));
		SetTagsResponse answer = (SetTagsResponse) CommMethod.parsePackage(1004, "{\"pkg\":\"p\",\"succeed_tags\":[]}");
		assertEquals("p", answer.getPkg());

		// A silent debug flag marks the message as debug and drops its icon. In an alert block a
		// missing sound reads true, while "no" turns vibrate and delete off. With no options there
		// is no custom alert, and delete stays on.
		PushMessage debug = (PushMessage) CommMethod.parsePackage(1006,
				"{\"msg\":{\"msgid\":\"1\"},\"options\":{\"debug\":{\"flag\":\"silent\"},\"icon\":\"http://i\"}}");
		assertTrue(debug.getDebug());
		assertNull(debug.getIconUrl());
		PushMessage alert = (PushMessage) CommMethod.parsePackage(1006, "{\"msg\":{\"msgid\":\"1\"},\"options\":"
				+ "{\"alert\":{\"vibrate\":\"no\",\"delete\":\"no\"},\"on_click\":{\"open_url\":{\"url\":\"u\",\"confirm\":\"no\"}}}}");
		assertTrue(alert.getCustomAlert());
		assertTrue(alert.getAlertSound());
		assertFalse(alert.getAlertVibrate());
		assertFalse(alert.getAlertDelete());
		assertEquals("u", alert.getOpenUrl());
		assertFalse(alert.getOnClickConfirm());
		PushMessage plain = (PushMessage) CommMethod.parsePackage(1006, "{\"msg\":{\"msgid\":\"1\"}}");
		assertFalse(plain.getCustomAlert());
		assertTrue(plain.getAlertDelete());
	}

	@Test
	public void compressMd5AndFileHelpers() throws Exception {
		String text = "push \u63A8\u9001 " + repeat("x", 3000);
		assertEquals(text, CommMethod.decompress(CommMethod.compress(text)));
		byte[] bytes = "headBODYtail".getBytes("UTF-8");
		// Only the four bytes from index 4 are compressed, so the round trip gives BODY.
		assertEquals("BODY", CommMethod.decompress(CommMethod.compress(bytes, 4, 4, 9)));
		assertEquals("", CommMethod.decompress(new byte[0]));
		byte[] packed = CommMethod.compress(text);
		// Cutting the last four bytes still returns the whole text. The call runs on a daemon
		// thread with a five-second limit, so a hang fails the test instead of blocking it.
		FutureTask<String> truncated = new FutureTask<String>(() -> CommMethod.decompress(Arrays.copyOf(packed, packed.length - 4)));
		Thread inflating = new Thread(truncated);
		inflating.setDaemon(true);
		inflating.start();
		assertEquals(text, truncated.get(5, TimeUnit.SECONDS));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommMethod.md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", CommMethod.md5("a"));

		String root = folder.getRoot().getAbsolutePath();
		String file = root + "/a/b/c.txt";
		// writeFile creates the missing directories a and b. A shorter second write replaces the
		// file rather than leaving the tail of the first.
		assertTrue(CommMethod.writeFile(file, "long content".getBytes()));
		assertTrue(CommMethod.writeFile(file, "short".getBytes()));
		assertEquals("short", new String(CommMethod.readFileBytes(file)));
		// A trailing double slash is accepted. checkPath with true holds for a directory but not
		// for a file, and a relative path is not created.
		assertTrue(CommMethod.makeDirs(root + "/a/d//"));
		assertTrue(CommMethod.checkPath(root + "/a/d", true));
		assertFalse(CommMethod.checkPath(file, true));
		assertFalse(CommMethod.makeDirs("nowhere"));
		List<String> files = new ArrayList<String>();
		// Only c.txt is collected, so directories are not counted. A directory still holding a
		// file cannot be deleted, but it can be once the file is gone.
		CommMethod.collectFiles(new File(root), files);
		assertEquals(1, files.size());
		assertFalse(CommMethod.deleteFile(root + "/a/b"));
		assertTrue(CommMethod.deleteFile(file));
		assertTrue(CommMethod.deleteFile(root + "/a/b"));
	}

	@Test
	public void httpGetAndPost() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the method and body, and answers 404 whenever the URL has a query.
		http.createContext("/echo", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
		HttpResult get = CommMethod.httpGet(url);
		assertTrue(get.isSuccess());
		assertEquals("GET ", get.getContent());
		assertEquals("POST <a/>", CommMethod.httpPost(url, "<a/>").getContent());
		// A non-200 status fails with null content, and a POST to the stopped server fails too.
		HttpResult missing = CommMethod.httpGet(url + "?missing");
		assertFalse(missing.isSuccess());
		assertNull(missing.getContent());
		http.stop(0);
		assertFalse(CommMethod.httpPost(url, "x").isSuccess());
	}
}
