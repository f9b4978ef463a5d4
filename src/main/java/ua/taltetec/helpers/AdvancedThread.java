/*
 * Daemon worker thread that repeatedly fires a tick callback with an optional pause until stopped,
 * reporting start, tick, finally, stop and exception events to one listener. Each event goes
 * through a private router that posts it to the given Handler's thread when one exists, or calls
 * it directly on the current thread otherwise, so with a Handler the listener runs asynchronously
 * and may lag the worker. The volatile running flag is shared by start, destroy, run and delay;
 * start sets it before super.start so run does not exit at once.
 */
package ua.taltetec.helpers;

import android.os.Handler;

public class AdvancedThread extends Thread {
	protected volatile boolean mRunning = false;
	protected Handler mHandler = null;
	protected ThreadListener mListener = null;
	protected int mDelay = 0;

	public AdvancedThread() {
		super();
		mHandler = null;
		setDaemon(true);
	}

	public AdvancedThread(Handler iHandler) {
		super();
		mHandler = iHandler;
		setDaemon(true);
	}

	public boolean isRunning() {
		return mRunning && isAlive() && !isInterrupted();
	}

	protected void setRunning(boolean iRunning) {
		mRunning = iRunning;
	}

	public int getDelay() {
		return mDelay;
	}

	public void setDelay(int iValue) {
		mDelay = iValue;
	}

	public ThreadListener getListener() {
		return mListener;
	}

	public void setListener(ThreadListener iListener) {
		mListener = iListener;
	}

	@Override
	public void start() {
		setRunning(true);
		processStart(mHandler);
		super.start();
	}

	/**
	 * Clears the running flag so run and delay leave their loops, reports stop, then blocks until
	 * the thread ends, repeating the join whenever the waiting thread is interrupted and reporting
	 * each interruption.
	 */
	public void destroy() {
		setRunning(false);
		processStop(mHandler);

		boolean Retry = true;
		while (Retry) {
			try {
				join();
				Retry = false;
			} catch (InterruptedException e) {
				processException(mHandler, e);
			}
		}
	}

	/**
	 * Returns whether the thread is still running after the wait; with a delay of 0 or less it
	 * returns false at once without waiting. The loop re-checks isRunning so destroy can cut a
	 * pause short.
	 */
	protected boolean delay() {
		boolean running = false;
		if (isRunning() && mDelay > 0) {
			long StartTime = System.currentTimeMillis();
			long DeltaTime = 0;

			// Busy-wait until the delay elapses or the thread stops
			while (isRunning() && DeltaTime < mDelay) {
				DeltaTime = System.currentTimeMillis() - StartTime;
			}
			running = isRunning();
		}

		return running;
	}

	@Override
	public void interrupt() {
		destroy();
		if (!isInterrupted()) {
			super.interrupt();
		}
	}

	@Override
	public void run() {
		// An exception from a tick is reported and the loop continues; the finally event fires
		// after every tick whether it failed or not.
		while (isRunning()) {
			try {
				processTick(mHandler);
				delay();
			} catch (Exception e) {
				processException(mHandler, e);
			} finally {
				processFinally(mHandler);
			}
		}
		if (isRunning()) {
			setRunning(false);
			processStop(mHandler);
		}
	}

	// ************************************** Operation Scheme
	protected void processStart() {
		if (mListener != null) {
			mListener.onStart(this);
		}
	}

	private void processStart(Handler iHandler) {
		if (iHandler != null) {
			iHandler.post(new Runnable() {
				@Override
				public void run() {
					processStart();
				}
			});
		} else {
			processStart();
		}
	}

	protected void processTick() {
		if (mListener != null) {
			mListener.onTick(this);
		}
	}

	private void processTick(Handler iHandler) {
		if (iHandler != null) {
			iHandler.post(new Runnable() {
				@Override
				public void run() {
					processTick();
				}
			});
		} else {
			processTick();
		}
	}

	protected void processFinally() {}

	private void processFinally(Handler iHandler) {
		if (iHandler != null) {
			iHandler.post(new Runnable() {
				@Override
				public void run() {
					processFinally();
				}
			});
		} else {
			processFinally();
		}
	}

	protected void processStop() {
		if (mListener != null) {
			mListener.onStop(this);
		}
	}

	private void processStop(Handler iHandler) {
		if (iHandler != null) {
			iHandler.post(new Runnable() {
				@Override
				public void run() {
					processStop();
				}
			});
		} else {
			processStop();
		}
	}

	protected void processException(final Exception e) {
		if (mListener != null) {
			mListener.onExceptionEvent(e, this);
		}
	}

	private void processException(Handler iHandler, final Exception e) {
		if (iHandler != null) {
			iHandler.post(new Runnable() {
				@Override
				public void run() {
					processException(e);
				}
			});
		} else {
			processException(e);
		}
	}

	// ************************************** ThreadListener
	public interface ThreadListener {
		public void onStart(AdvancedThread sender);

		public void onTick(AdvancedThread sender);

		public void onStop(AdvancedThread sender);

		public void onExceptionEvent(Exception exception, AdvancedThread sender);
	}
}
