package sj.westroad.video;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Plays a video file in a WRVideoView sized to the display, and finishes the view when the video
 * completes. Pause keeps the position; resume goes on from it.
 */
public class VideoEngine {
	private final Activity activity;
	private final WRVideoView view;
	private final String fileName;
	private final int displayWidth;
	private final int displayHeight;
	private int position = 0;

	public VideoEngine(Activity activity, WRVideoView view, String fileName, int displayWidth,
			int displayHeight) {
		this.activity = activity;
		this.view = view;
		this.fileName = fileName;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
	}

	public void start() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setDimensions(displayWidth, displayHeight);
				view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						view.finishVideo();
					}
				});
				view.setVideoPath(fileName);
				view.start();
			}
		});
	}

	public void onPause() {
		position = view.getCurrentPosition();
		view.pause();
	}

	public void onResume() {
		view.seekTo(position);
		view.start();
	}
}
