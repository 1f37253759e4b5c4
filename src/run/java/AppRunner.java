/*
 * The app's start: it runs the app in its host, Android as Robolectric gives it (README).
 *
 *   mvn -q test -Dtest=AppRunner -Dsetting.host=127.0.0.1:9000 -Drun.seconds=60
 *
 * Robolectric launches the manifest's launcher activity. The runner then does what Android would
 * do with what the app asks for: it starts each service that the app starts, with the intent that
 * the app sent, and lets time pass by advancing Robolectric's clock with the real one. Each
 * -Dsetting.NAME=VALUE is put in the app's settings (CCPushConfig) before the start. The app's
 * log and each broadcast that it sends go to standard output, for run.seconds seconds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = app.getSharedPreferences("CCPushConfig", Context.MODE_PRIVATE).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("setting.")) {
				settings.putString(name.substring(8), System.getProperty(name));
			}
		}
		settings.commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

		Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		int startId = 0;
		int shown = 0;
		long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
		long last = System.nanoTime();
		while (System.currentTimeMillis() < end) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
				services.get(name).withIntent(intent).startCommand(0, ++startId);
			}
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			for (; shown < broadcasts.size(); shown++) {
				System.out.println("broadcast " + broadcasts.get(shown).toUri(0));
			}
			Thread.sleep(100);
			long now = System.nanoTime();
			ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
			last = now;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
