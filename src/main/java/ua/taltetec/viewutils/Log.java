package ua.taltetec.viewutils;

/**
 * Forwards messages to android.util.Log under the shared, reassignable TAG; silent mode suppresses
 * only info messages, while debug, error and warning messages always go through.
 */
public class Log {
	private static boolean mSilentModeFlag = false;

	public static String TAG = "Log";

	public static void i(String iMsg) {
		if(!isSilentMode()) android.util.Log.i(TAG, iMsg);
	}

	public static void d(String iMsg) {
		android.util.Log.d(TAG, iMsg);
	}

	public static void e(String iMsg) {
		android.util.Log.e(TAG, iMsg);
	}

	public static void w(String iMsg) {
		android.util.Log.w(TAG, iMsg);
	}

	public static boolean isSilentMode() {
		return mSilentModeFlag;
	}

	public static void setSilentMode(boolean value) {
		mSilentModeFlag = value;
	}
}
