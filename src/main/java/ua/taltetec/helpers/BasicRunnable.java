/*
 * Runnable whose run clears a volatile running flag, letting postAndWait spin on the calling
 * thread until the Handler has executed it. Subclasses overriding run must call super.run or the
 * wait never ends; the result is whatever status the subclass set.
 */
package ua.taltetec.helpers;

import android.os.Handler;

public class BasicRunnable implements Runnable {
	private volatile boolean mRunning = true;
	private boolean mStatus = false;

	// ************************************************ Runnable
	public BasicRunnable() {
		mRunning = true;
		mStatus = false;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean getStatus() {
		return mStatus;
	}

	protected void setStatus(boolean iValue) {
		this.mStatus = iValue;
	}

	@Override
	public void run() {
		mRunning = false;
	}

	public static boolean postAndWait(Handler iHandler, BasicRunnable iRunnable) {
		boolean status = false;
		if (iHandler != null && iRunnable != null) {
			iHandler.post(iRunnable);
			while (iRunnable.isRunning()) {}
			status = iRunnable.getStatus();
		}
		return status;
	}
}
