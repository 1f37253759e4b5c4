/*
 * Launches the game's activity and keeps the application context in a static field for
 * getAppContext. It asks the push service to register this package, and passes pause and resume to
 * the video view only when one exists.
 */
package sj.westroad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.push.service.CommMethod;

import org.cocos2dx.lib.Cocos2dxActivity;

import sj.westroad.video.WRVideoView;
import sj.westroad.webview.WRWebView;

/**
 * The game's launcher activity: it starts the game's Java side and registers the app with the
 * push service.
 */
public class WestRoad extends Cocos2dxActivity {
	private static Context appContext = null;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		WRWebView.initialize(this);

		// The start intent carries command 0, this package and push version 17003; AppRequestsTest
		// shows that a higher version gets an update broadcast instead.
		Intent intent = CommMethod.createServiceIntent(this);
		intent.putExtra("command", 0);
		intent.putExtra("apppackage", getPackageName());
		intent.putExtra("pushversion", 17003);
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (WRVideoView.isInstance()) {
			WRVideoView.getInstance(this).onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (WRVideoView.isInstance()) {
			WRVideoView.getInstance(this).onResume();
		}
	}
}
