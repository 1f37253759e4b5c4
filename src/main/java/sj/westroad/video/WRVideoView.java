/*
 * Shows a full-screen video view as a single shared instance that sits on top of the activity's
 * content frame. The first getInstance call inflates the video layout, adds it to the content
 * frame and binds the activity. playVideo then starts a VideoEngine sized to the display. Pause
 * and resume are passed to that engine only while one exists. finishVideo notifies the native
 * side, drops the engine and detaches the layout, so the next getInstance builds a fresh view.
 */
package sj.westroad.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.cocos2dx.lib.Cocos2dxActivity;

import sj.westroad.WestRoadJNI;
import sj.westroad.uc.R;

public class WRVideoView extends VideoView
{
	/**
	 * Null means no video layout is attached; clearInstance resets it so a later getInstance
	 * inflates again.
	 */
	private static WRVideoView instance = null;
	private Cocos2dxActivity mActivity = null;

	private int mForceHeight = 0;
	private int mForceWidth = 0;

	private VideoEngine mVideoEngine=null;
	
	public WRVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	/**
	 * Only the first call uses the activity argument; later calls return the existing view
	 * unchanged.
	 */
	public static WRVideoView getInstance(Cocos2dxActivity activity)
	{
		if (instance == null)
		{ 
			final View videoLayout = LayoutInflater.from(activity).inflate(R.layout.video_activity, null);
			FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);
			rootView.addView(videoLayout);

			instance = (WRVideoView) videoLayout.findViewById(R.id.video_view);
			// Must run before playVideo, which reads mActivity to get the display size.
			instance.Initialize(activity);
		}

		return instance;
	}	
	
	public static void clearInstance()
	{
		if(instance != null) 
		{
			FrameLayout rootView = (FrameLayout) instance.mActivity.findViewById(android.R.id.content);
			// The layout is found by the layout_videoscreen id rather than through the instance,
			// so that id has to belong to the inflated layout for removal to work.
			View videoLayout = instance.mActivity.findViewById(R.id.layout_videoscreen);
			rootView.removeView(videoLayout);
			
			instance = null;
		}
	}

	public static boolean isInstance()
	{
		return (instance != null);
	}

	
	public void Initialize(Cocos2dxActivity activity) 
	{
		mActivity = activity;
		
		this.setZOrderOnTop(true);
	}
	
	public void playVideo(final String fileName) 
	{
		Log.d("Video Activity File Name", fileName );
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		final int displayWidth = display.getWidth();
		final int displayHeight = display.getHeight();
		
		mVideoEngine = new VideoEngine(mActivity, this, fileName, displayWidth, displayHeight);
		mVideoEngine.start();
	}
	
	public void finishVideo()
	{
		// The native callback runs before the instance is cleared, while the view is still
		// attached.
		WestRoadJNI.videoFinishedCallback();
		mVideoEngine=null;
		clearInstance();
	}
	
	public void onPause()
	{
		if(mVideoEngine != null)
		{
			mVideoEngine.onPause();
		}
	}
	
	public void onResume()
	{
        if(mVideoEngine != null)
        {
            mVideoEngine.onResume();
        }
	}
	
	public void setDimensions(int w, int h)
	{
		mForceHeight = h;
		mForceWidth = w;
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Measure specs are ignored, so the view measures 0x0 until setDimensions is called.
	    this.setMeasuredDimension(mForceWidth, mForceHeight);
	}
}
