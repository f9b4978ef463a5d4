/*
 * Wraps a Runnable so that it runs at most once, on whichever thread calls run, at a given thread
 * priority, and exposes started and finished flags through Startable. releaseExecutor shuts an
 * ExecutorService down and then runs a follow-up callback. With waiting, the callback runs on a
 * separate thread after the executor has terminated; without it, the callback runs at once.
 */
package ua.taltetec.openfiledialog.misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ua.taltetec.common.ExHelper;

public class RunnableWrapper implements Runnable, Startable {

	private Runnable mRunnable = null;
	private int mOwnerThreadId = 0;
	private int mId = 0;
	private int mTaskPriority = 0;
	private boolean mIsStartedFlag = false;
	/**
	 * Volatile so that a thread polling isFinished sees the write made by the thread that ran the
	 * task.
	 */
	private volatile boolean mIsFinishedFlag = false;
	/**
	 * Set only through setApplyed and never read inside this class.
	 */
	private boolean mIsApplyedFlag = false;

	public RunnableWrapper(int thread_id, int id, int taskPriority, Runnable runnable) {
		super();
		mOwnerThreadId = thread_id;
		mId = id;
		mTaskPriority = taskPriority;
		mRunnable = runnable;
		mIsStartedFlag = false;
		mIsFinishedFlag = false;
		mIsApplyedFlag = false;
	}

	public RunnableWrapper(int thread_id, int id, Runnable runnable) {
		this(thread_id, id, 0, runnable);
	}

	@Override
	public void run() {
		// Once the start flag is set, any later call does nothing, even if the first run did not
		// finish.
		if( !this.isStarted() && !this.isFinished() ) {
			this.mIsStartedFlag = true;
			if( this.mRunnable != null ) {
				// Changes the calling thread itself, and nothing here restores its earlier
				// priority after run returns.
				RunnableWrapper.setThreadPriority( android.os.Process.myTid(), this.mTaskPriority );
				this.mRunnable.run();
			}
			// Skipped if the wrapped Runnable throws, which leaves isStarted true and isFinished
			// false.
			this.mIsFinishedFlag = true;
		}

	}

    public static int setThreadPriority( int tid, int priority ) {
    	int result = -1;
		try {
			if( tid != 0 ) {
				android.os.Process.setThreadPriority( tid, priority );
				result = 0;
			}
		} catch (IllegalArgumentException iae ) {
			result = iae.hashCode();
		} catch ( SecurityException se ) {
	    	result = se.hashCode();
		}
		return result;
    }
    
    public static void releaseExecutor(ExecutorService executor, boolean isWait, final Runnable after_release_runnable ) {
		if( executor != null && !executor.isShutdown() ) {
			final ExecutorService executorFinal = executor;
			executor.shutdown();
			try {
				// Following shutdown with shutdownNow also drops queued tasks and interrupts
				// running ones.
				executor.shutdownNow();
				if(isWait) {
					Thread waitThread = new Thread( new Runnable(){
								@Override public void run() {
									try {
										// keep waiting for termination even when interrupted
										while( true ) {
											// Polls awaitTermination with a zero timeout until
											// every task has ended. An interrupt is swallowed and
											// polling starts again, while any other error ends the
											// wait.
											try {
												while( !executorFinal.awaitTermination( 0, TimeUnit.MILLISECONDS) );
												return;
											} catch (InterruptedException e) {
											} catch (Throwable e) {
												ExHelper.processException(e);
												return;
											}
										}
									} finally {
										// In this branch the callback runs on the waiting thread,
										// whereas the no-wait and already-shut-down branches run
										// it on the caller's thread.
										if( after_release_runnable != null ) {
											after_release_runnable.run();
										}
									}
								}
					});
					if( waitThread != null ) {
						waitThread.start();
					}
				} else if( after_release_runnable != null ) {
					after_release_runnable.run();
				}
			} catch (Throwable e) {
				ExHelper.processException( e );
			}
		} else if( after_release_runnable != null ) {
			after_release_runnable.run();
		}
    	
    }    
    
	public int getOwnerThreadId() {
		return mOwnerThreadId;
	}

	public int getId() {
		return mId;
	}

	public int getTaskPriority() {
		return mTaskPriority;
	}

	public Runnable getRunnable() {
		return mRunnable;
	}
	
	public boolean isStarted() {
		return mIsStartedFlag;
	}

	public boolean isFinished() {
		return mIsFinishedFlag;
	}

	public boolean isApplyed() {
		return mIsApplyedFlag;
	}

	public void setApplyed( boolean value ) {
		this.mIsApplyedFlag = value;
	}

}
