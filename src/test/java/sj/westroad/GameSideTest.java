/*
 * Robolectric tests of the game activity's Java side. They check that launching it shows the web
 * view layout and sends the push service its init command. They check that WRWebView sizes and
 * centres a web view from 320×480 design coordinates, follows links in place, closes, and opens an
 * external browser. They check that WRVideoView fills the screen, keeps its position across pause
 * and resume, and tears down on completion with a call to the native callback.
 */
package sj.westroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import sj.westroad.uc.R;
import sj.westroad.video.WRVideoView;
import sj.westroad.webview.WRWebView;

@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
	/**
	 * Field initializers run for each test instance, so every test gets a new activity that setup
	 * has taken through create, start and resume.
	 */
	ActivityController<WestRoad> controller = Robolectric.buildActivity(WestRoad.class).setup();
	WestRoad activity = controller.get();

	@Test
	public void launchShowsTheWebViewLayoutAndRegistersWithPush() {
		assertTrue(activity.findViewById(android.R.id.content).findViewById(R.id.webView1) != null);
		// Launch starts the push service with an explicit package, using the init command 0.
		Intent push = shadowOf(activity).getNextStartedService();
		assertEquals("cocos.push.service", push.getAction());
		assertEquals(activity.getPackageName(), push.getPackage());
		assertEquals(0, push.getIntExtra("command", -1));
		assertEquals(activity.getPackageName(), push.getStringExtra("apppackage"));
	}

	@Test
	public void webViewIsPlacedScaledShownAndClosed() {
		WebView web = activity.findViewById(R.id.webView1);
		// Arguments are url, x, y, width and height in 320×480 design units, plus a final 0.
		WRWebView.showWebView("http://127.0.0.1:9/page", 10, 20, 100, 50, 0);
		assertEquals("http://127.0.0.1:9/page", shadowOf(web).getLastLoadedUrl());
		assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Device-Platform"));
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The design area is scaled to fit the screen. On 720×1280 the scale is min(2.25, 2.67) =
		// 2.25, so the view becomes 225×112.
		float scale = Math.min(screen.widthPixels / 320f, screen.heightPixels / 480f);
		assertEquals((int) (100 * scale), web.getLayoutParams().width);
		assertEquals((int) (50 * scale), web.getLayoutParams().height);
		// The padding views place the view: scaled offset plus half the unused screen. On 720×1280
		// that gives x 22 + 0 and y 45 + 100 = 145.
		assertEquals((int) (10 * scale) + (int) ((screen.widthPixels - 320 * scale) / 2),
				activity.findViewById(R.id.headerPaddingX).getLayoutParams().width);
		assertEquals((int) (20 * scale) + (int) ((screen.heightPixels - 480 * scale) / 2),
				activity.findViewById(R.id.headerPadding).getLayoutParams().height);
		assertTrue(WRWebView.isWebViewVisible());

		// Returning true means the link is loaded in this same view rather than handed off.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/next"));
		assertEquals("http://127.0.0.1:9/next", shadowOf(web).getLastLoadedUrl());
		WRWebView.setWebViewVisible(false);
		assertFalse(WRWebView.isWebViewVisible());
		WRWebView.setWebViewVisible(true);
		WRWebView.closeWebView();
		assertEquals(View.INVISIBLE, web.getVisibility());
		// Closing both hides the view and shrinks its layout to 0×0.
		assertEquals(0, ((LinearLayout.LayoutParams) web.getLayoutParams()).width);
		assertEquals(0, web.getLayoutParams().height);

		// External links go to an ACTION_VIEW activity.
		WRWebView.launchNewBrowser("http://127.0.0.1:9/shop");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:9/shop", browser.getDataString());
	}

	@Test
	public void videoPlaysPausesResumesAndFinishes() {
		WRVideoView video = WRVideoView.getInstance(activity);
		video.playVideo("/sdcard/intro.mp4");
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Even unconstrained (0 specs), the video measures to the full screen.
		video.measure(0, 0);
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels, video.getMeasuredWidth());
		assertEquals(screen.heightPixels, video.getMeasuredHeight());

		video.seekTo(1500);
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		// Seeking to 0 before resume shows that resume restores the 1500 saved at pause.
		video.seekTo(0);
		controller.resume();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(1500, video.getCurrentPosition());

		// Completion, even with a null player, drops the singleton and its layout, then calls the
		// native bridge, which logs under "WestRoadJNI".
		shadow.getOnCompletionListener().onCompletion(null);
		assertFalse(WRVideoView.isInstance());
		assertNull(activity.findViewById(R.id.layout_videoscreen));
		assertEquals("videoFinishedCallback", ShadowLog.getLogsForTag("WestRoadJNI").get(0).msg);
	}
}
