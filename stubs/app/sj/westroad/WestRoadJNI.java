/*
 * Stand-in for the JNI bridge to the game's native code (the engine-built library is not part of
 * this tree): each call is only noted in the log.
 */
package sj.westroad;

import android.util.Log;

public class WestRoadJNI {
	public static void videoFinishedCallback() {
		Log.i("WestRoadJNI", "videoFinishedCallback");
	}
}
