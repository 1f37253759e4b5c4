/*
 * Base for tests that run the push service under Robolectric against the stub push server on
 * 127.0.0.1. Before and after each test, newProcess wipes the statics of the service's classes, so
 * every test starts as a freshly launched process. setUp then points the service's "host" setting
 * at the stub, whose strategies give a one-second heartbeat. Tests drive the service through start
 * or startInitialized, then check what the server received (packets) and what the app broadcast
 * (broadcasts). They poll with waitFor and move the shadow clock with advance.
 */
package com.cocos.push.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.cocos.push.service.config.AppConfigManager;
import com.cocos.push.service.config.ServerConfigManager;
import com.cocos.push.service.util.LocalTimerManager;
import com.cocos.push.service.util.PushStore;
import com.cocos.push.service.util.SilentTimeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.PushServer;

/**
 * The push service as Android runs it (Robolectric), against the stub push server on 127.0.0.1
 * that the preferred host setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushServiceHarness {
	/**
	 * The stub also serves its server list over HTTP on PORT + 1, so both 19300 and 19301 must be
	 * free.
	 */
	static final int PORT = 19300;
	Application app;
	PushServer server;
	ServiceController<CCPushService> service;

	@Before
	public void setUp() throws Exception {
		// Runs before the application is read, so statics left by an earlier test cannot leak into
		// this one.
		newProcess();
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the host is stored before any test starts the service.
		CommMethod.getConfigPrefs(app).edit().putString("host", "127.0.0.1:" + PORT).commit();
		// Interval 1 makes every strategy answer say a 1 s heartbeat and a 3 s timeout.
		server = new PushServer(PORT, 1);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		newProcess();
	}

	/** The process that the service ran in is gone, as when Android kills it: its statics start anew. */
	void newProcess() throws Exception {
		// The transport and the executor are stopped before the statics are nulled, so no running
		// task sees half-reset state.
		PushConnection.stopTransport();
		CommMethod.getExecutor().shutdown();
		CommMethod.getExecutor().awaitTermination(1, TimeUnit.SECONDS);
		// The worker thread is fetched by reflection so it can be joined for up to one second
		// after it is asked to quit.
		Thread worker = (Thread) field(PushHandlerHolder.class, "workerThread").get(null);
		PushHandlerHolder.quitWorkerThread();
		worker.join(1000);
		// The timer manager may never have been created; when it exists, its pending callbacks are
		// dropped so they cannot fire in the next test.
		Object timers = field(LocalTimerManager.class, "instance").get(null);
		if (timers != null) {
			((Handler) field(LocalTimerManager.class, "handler").get(timers)).removeCallbacksAndMessages(null);
		}
		// Cleared so the next start builds and creates a new service.
		service = null;
		// Every non-final static of these classes is reset: boolean to false, int to 0, a
		// HandlerThread to a new unstarted "PushExecuteThread", and anything else to null. Boolean
		// and int are the only primitive types handled.
		for (Class<?> c : new Class<?>[] {CCPushService.class, PushStateHandler.class, PushConnection.class,
				PushHandlerHolder.class, CommMethod.class, PushStore.class, LocalTimerManager.class,
				SilentTimeManager.class, AppConfigManager.class, ServerConfigManager.class}) {
			for (Field declared : c.getDeclaredFields()) {
				if (Modifier.isStatic(declared.getModifiers()) && !Modifier.isFinal(declared.getModifiers())) {
					Field field = field(c, declared.getName());
					Class<?> type = field.getType();
					field.set(null, type == boolean.class ? false : type == int.class ? (Object) 0
							: type == HandlerThread.class ? new HandlerThread("PushExecuteThread") : null);
				}
			}
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Starts the service with the command, as Android does for startService. */
	CCPushService start(Intent command) {
		// Only the first start creates the service. Later starts deliver another command to the
		// same instance, as Android does for a running service.
		if (service == null) {
			service = Robolectric.buildService(CCPushService.class).create();
		}
		// Flags 0 and start id 1 on every call.
		service.withIntent(command).startCommand(0, 1);
		return service.get();
	}

	static Intent command(int command) {
		return new Intent("cocos.push.service").putExtra("command", command);
	}

	/** Starts the service and waits until the init and register handshake has ended. */
	CCPushService startInitialized() throws Exception {
		// Command 0 with the package and push version is the init request.
		CCPushService started = start(command(0).putExtra("apppackage", app.getPackageName()).putExtra("pushversion", 17003));
		// Polls until the service is initialized and no stored app info is left.
		waitFor(() -> PushStateHandler.initialized && PushStore.getAppInfo(app) == null);
		return started;
	}

	/** The bodies of the packets of msgId that the server received, in order. */
	List<String> packets(int msgId) {
		List<String> bodies = new ArrayList<String>();
		// Server threads append while this runs, and iterating a synchronized list needs the
		// list's own lock.
		synchronized (server.received) {
			for (String packet : server.received) {
				if (packet.startsWith(msgId + " ")) {
					// Records read "msgId seq body". With a four-digit msgId, the search from
					// index 5 finds the space after seq. For example, "1001 3 {..}" has that space
					// at 6, leaving "{..}".
					bodies.add(packet.substring(packet.indexOf(' ', 5) + 1));
				}
			}
		}
		return bodies;
	}

	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// Iterates over a copy, so broadcasts sent meanwhile don't disturb the loop.
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 s. The assert then fails if the condition still
		// does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Time passes for the service's delayed states, once the state is scheduled. */
	static void advance(int state, int seconds) throws InterruptedException {
		// A delayed state is expected to be queued on the handler with what = state + 100. The
		// clock is moved only once it is queued, so the delay is counted from its posting.
		waitFor(() -> PushHandlerHolder.getHandler().hasMessages(state + 100));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
	}
}
