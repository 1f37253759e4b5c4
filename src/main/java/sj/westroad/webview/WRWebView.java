/*
 * Manages one in-game WebView, kept in static fields and shared by every method. initialize must
 * come first: it inflates the layout, collapses the padding frames and the WebView to 0x0, enables
 * JavaScript, installs the link client and touch listener, and attaches everything to the content
 * frame. showWebView maps a rectangle given in 320-wide design units to screen pixels, then loads
 * the page and resizes it on the UI thread. setWebViewVisible and closeWebView hide and reset the
 * view, and launchNewBrowser passes a URL to an external app instead.
 */
package sj.westroad.webview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

import sj.westroad.WestRoad;
import sj.westroad.uc.R;

public abstract class WRWebView 
{
	private static Cocos2dxActivity mActivity = null;
	private static WebView sWebView = null;
	private static FrameLayout sWebViewHeaderPaddingFrameLayoutX = null;
	private static FrameLayout sWebViewHeaderPaddingFrameLayoutY = null;
	private static int sPhoneWidth = 0;
	private static int sPhoneHeight = 0;

	public static void initialize(Cocos2dxActivity activity) 
	{
		mActivity = activity;
		
		// Screen size is read only here; showWebView scales against these stored values.
		DisplayMetrics metrics = WestRoad.getAppContext().getResources().getDisplayMetrics();
		sPhoneWidth = metrics.widthPixels;
		sPhoneHeight = metrics.heightPixels;
		
		final View webviewView = LayoutInflater.from(activity).inflate(R.layout.webview, null);
		
		// Both padding frames share one zero-size params object until showWebView gives each its
		// own.
		final LinearLayout.LayoutParams header_padding_layout_params = new LinearLayout.LayoutParams(0, 0);
		final LinearLayout.LayoutParams webview_layout_params = new LinearLayout.LayoutParams(0, 0);
				
	    sWebViewHeaderPaddingFrameLayoutX = (FrameLayout) webviewView.findViewById(R.id.headerPaddingX);
	    sWebViewHeaderPaddingFrameLayoutX.setLayoutParams(header_padding_layout_params);
	    
	    sWebViewHeaderPaddingFrameLayoutY = (FrameLayout) webviewView.findViewById(R.id.headerPadding);
	    sWebViewHeaderPaddingFrameLayoutY.setLayoutParams(header_padding_layout_params);
	                
	    sWebView = (WebView) webviewView.findViewById(R.id.webView1);
	    sWebView.setLayoutParams(webview_layout_params);
		sWebView.getSettings().setJavaScriptEnabled(true);	
		sWebView.requestFocus(View.FOCUS_DOWN);
		sWebView.getSettings().setNeedInitialFocus(false);
		sWebView.clearCache(true);
		
		// show links in webview instead of launching 3rd party browser
		sWebView.setWebViewClient(new WRWebViewClient());
		
	    
	    // Takes focus on touch down or up, and returns false so the WebView still handles the
	    // touch itself.
	    sWebView.setOnTouchListener(new View.OnTouchListener() 
	    {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	          switch (event.getAction()) 
	          {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	              if (!v.hasFocus())
	            	  v.requestFocus();
	              break;
	          }
	          return false;
	        }
	      });
	    FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);
	    rootView.addView(webviewView);
	}

	
	public static void showWebView(String url, float x, float y, float w, float h, float offset)
	{
		// The extra header is sent with the page load in loadUrl.
		final Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-Device-Platform", "Android");

		Log.d("WRWebView","Showing webview: " + url);

		// fit a 320-wide layout of the given height into the screen, letterboxed
		float layoutHeight = (480.0f - (offset*2.0f));
		// Example on a 720x1280 screen with offset 0: layoutHeight is 480, so scale =
		// min(2.25, 2.67) = 2.25. letterbox_sizeX is 0 and letterbox_sizeY is (1280 - 1080) / 2 =
		// 100. An offset of 240 or more makes layoutHeight zero or negative.
		float scale = Math.min((float) (sPhoneWidth / 320.0), (float) (sPhoneHeight / layoutHeight));
		int letterbox_sizeX = (int) ((sPhoneWidth - (320.0f * scale)) / 2.0f);
		int letterbox_sizeY = (int) ((sPhoneHeight - (layoutHeight * scale)) / 2.0f);
		
		// apply scaling to x, y, w, h
		
	    final int _x = (int) (x * scale) + letterbox_sizeX;
	    // Continuing the 720x1280 example: y = 20 gives (int) 45 + 100 = 145, and x = 10 gives 22
	    // + 0 = 22.
	    final int _y = (int) (y * scale) + letterbox_sizeY;
	    final int _w = (int) (w * scale);
	    final int _h = (int) (h * scale);

		// WebView calls must run on the UI thread, so the computed pixel values are captured as
		// final locals for the posted task.
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				sWebView.loadUrl(url, extraHeaders);
				sWebView.setBackgroundColor(Color.BLACK);
				
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(_w, _h);
				sWebView.setLayoutParams(p);
				
				// Initial scale is a percentage based on width only, e.g. 720 / 320 * 100 = 225,
				// even when scale above was limited by height.
				sWebView.setInitialScale((int) (sPhoneWidth / 320.0f * 100.0f));
				
				// The X frame is given a width of _x and the Y frame a height of _y, which offsets
				// the WebView inside the inflated layout.
				LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(_x, 0);
				sWebViewHeaderPaddingFrameLayoutX.setLayoutParams(p1);
				
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, _y);
				sWebViewHeaderPaddingFrameLayoutY.setLayoutParams(p2);
				
				sWebView.setVisibility(View.VISIBLE); 
			}
		});
	}

	public static void setWebViewVisible(boolean value) 
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				sWebView.setVisibility(value ? View.VISIBLE : View.INVISIBLE); 
			}
		});
	}
	
	/**
	 * Three tasks are posted in order: hide, clear page state and history, then shrink to 0x0.
	 */
	public static void closeWebView() 
	{
		setWebViewVisible(false);
		
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				sWebView.clearMatches();
				sWebView.clearFormData();
				sWebView.clearAnimation();
				sWebView.clearDisappearingChildren();						
				sWebView.clearFocus();
				sWebView.clearHistory();
				sWebView.clearView();						
			}
		});

	    mActivity.runOnUiThread(new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 0);
				sWebView.setLayoutParams(p);
	        }
	    });    


	}

	public static boolean isWebViewVisible() 
	{
		// Read on the caller's thread, so visibility changes still queued on the UI thread are not
		// reflected yet.
		return sWebView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; the WebView is left untouched.
	 */
	public static void launchNewBrowser(final String url) 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		mActivity.startActivity(intent);
	}

}
