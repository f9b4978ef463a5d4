/*
 * Runs a Runnable once on an AsyncTask background thread at a chosen priority, then gives the
 * owner thread back the priority it had when the task was built. The mStarted and mExecuted flags
 * guard a single start. execute sets both before handing off to AsyncTask, and onPreExecute sets
 * them if they are still clear. doInBackground runs the Runnable only while mExecuted is set and
 * the task is not cancelled, and clears mExecuted afterwards. Errors from the Runnable go to
 * ExHelper and are not rethrown.
 */
package ua.taltetec.openfiledialog.misc;

import android.os.AsyncTask;

import ua.taltetec.common.ExHelper;

public class RunnableTask  extends AsyncTask<Void, Void, Void> implements Startable {

	public static final boolean IsLogging = false;

	private int mOwnerThreadId = 0;
	private int mOwnerThreadPriority = 0;
	private int mId = 0;
	private int mTaskPriority = 0;
	private boolean mStarted = false;	
	private boolean mExecuted = false;
	private Runnable mRunnable = null;
	
	public RunnableTask(int thread_id, int id, int taskPriority, Runnable runnable) {
		super();
		this.mId = id;
		this.mTaskPriority = taskPriority;
		this.mExecuted = false;
		this.mStarted = false;
        this.mRunnable = runnable;

        this.mOwnerThreadId = thread_id;
        // Read once here, so onPostExecute and onCancelled restore the owner's priority as it was
        // at construction, not at completion.
        this.mOwnerThreadPriority = android.os.Process.getThreadPriority( this.mOwnerThreadId );
	}
	
    public RunnableTask(int thread_id, int id, Runnable runnable) {
        this( thread_id, id, 0, runnable);
    }

    protected void startTask() {
    	this.mExecuted = true;
		this.mStarted = true;
    }

    public void stopTask() {
    	this.mExecuted = false;
    }
    
	@Override
	protected void onProgressUpdate(Void... progress) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        if( !this.mStarted || !this.mExecuted ) {
        	this.startTask();
        }
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// restore the owner thread's priority
		setThreadPriority(this.mOwnerThreadId, this.mOwnerThreadPriority );
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		setThreadPriority(this.mOwnerThreadId, this.mOwnerThreadPriority );
	}
	
    @Override
	protected Void doInBackground(Void... params) {
		// This changes the worker thread that runs doInBackground, not the owner thread whose
		// priority is restored later.
		setThreadPriority( android.os.Process.myTid(), this.mTaskPriority );
    	try {
    		if( this.mRunnable != null ) {
    			if( this.isExecuted() && !this.isCancelled() ) {
    				this.mRunnable.run();
    			}
    		}
		} catch (Throwable e) {
			ExHelper.processException(e);
		} finally {
	    	// Runs even when the Runnable throws, so isExecuted reads false after every background
	    	// pass.
	    	this.stopTask();			
		}
		return null;
    }
	
    // returns 0 on success, -1 for a zero tid, otherwise the hash code of the caught exception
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

    /**
     * Keeps only the text after the last dot: class a.b.Outer$Inner gives Outer$Inner, and a null
     * object gives the text "null".
     */
    public static String getClassName(Object o) {
    	String result = "null";
    	if( o != null ) {
        	result = o.getClass().getName();
        	int lastIndexOf = result != null ? result.lastIndexOf('.') : -1;
        	if( lastIndexOf >= 0 ) {
        		result = result.substring( lastIndexOf+1 );
        	}    		
    	}
    	return result;
    }

    /**
     * Returns true only when AsyncTask accepted this task. A call after the start flag is set
     * returns false without touching AsyncTask. Errors thrown by AsyncTask are passed to ExHelper
     * and also give false.
     */
    public boolean execute() {
    	boolean result = false;
	    try {
			if( !this.isStarted() ) {	
	        	this.startTask();
	        	result = super.execute() == this;
			}
		} catch (Throwable e) {
			ExHelper.processException( e );
		}
	    return result;
    }
    
	/**
	 * The result only says that execute was called on a non-null, unstarted task; execute's own
	 * return value is not passed on.
	 */
	public static boolean executeTask( RunnableTask task ) {
        boolean result = false;
    	if( task != null && !task.isStarted() ) {
    		task.execute();
    		result = true;
    	}
        return result;
	}
	
    public int getId() {
        return this.mId;
    }

	public synchronized boolean isPending() {
		return this.getStatus() == Status.PENDING;
	}

	/**
	 * Reads the AsyncTask status rather than the local flags, which is how this class answers
	 * Startable.isFinished.
	 */
	public synchronized boolean isFinished() {
		return this.getStatus() == Status.FINISHED;
	}
	
	public synchronized boolean isRunning() {
		return this.getStatus() == Status.RUNNING;
	}
	
	public synchronized boolean isExecuted() {
		return this.mExecuted;
	}
	
	public synchronized boolean isStarted() {
		return mStarted;
	}

}
