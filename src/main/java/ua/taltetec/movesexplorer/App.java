/*
 * Keeps process-wide static handles for the application: onCreate stores the calling thread's id
 * and this instance, as both the Application and a Context, and hands that context to the FFmpeg
 * utilities, while onTerminate clears both references. The active flag changes only through
 * activated and deactivated.
 */
package ua.taltetec.movesexplorer;

import android.app.Application;
import android.content.Context;

import ua.taltetec.ffmpegutils.FFMpegApplicationContext;

public class App extends Application {

	public static Context ApplicationContext = null;
	private static boolean mActive = false;
	private static int mThreadId = 0;

	private static Application mInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Taken in onCreate, so getTid reports the thread the framework created the application
		// on, normally the main thread.
		mThreadId = android.os.Process.myTid();
		mInstance = this;
		ApplicationContext = this;
		FFMpegApplicationContext.setContext(ApplicationContext);
	}

	@Override
	public void onTerminate() {

		super.onTerminate();

		mInstance = null;
		ApplicationContext = null;
	}

	public static Application getInstance() {
		return mInstance;
	}

	public static boolean isActive() {
		return mActive;
	}

	public static void activated() {
		mActive = true;
	}

	public static void deactivated() {
		mActive = false;
	}

	public static int getTid() {
		return mThreadId;
	}

}
