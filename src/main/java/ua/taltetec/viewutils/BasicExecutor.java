/*
 * Runs a subclass's repeated work on a single-thread pool. startExecutor moves the state from IDLE
 * to STARTED and submits one runnable, which calls execute in a loop while the state stays
 * STARTED, the pool is live and execute keeps returning true. It then marks the state FINISHED and
 * calls finished on the worker thread. stopExecutor marks the state CANCELLED and shuts the pool
 * down, running an optional callback once the pool is released. The state is never set back to
 * IDLE, so an instance starts at most once.
 */
package ua.taltetec.viewutils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ua.taltetec.common.ExHelper;

public abstract class BasicExecutor
{
    public BasicExecutor()
	{
		super();

		this.mExecutorState = EExecutorState.ES_IDLE;
		
		// A fixed pool of one thread, so only the single submitted runnable ever runs.
		this.mInnerExecutor = Executors.newFixedThreadPool(1);
	}

    private ExecutorService mInnerExecutor	= null;
    
    /**
     * Volatile because the worker thread reads it on each loop pass, while other threads write it
     * to cancel.
     */
    private volatile EExecutorState mExecutorState	= EExecutorState.ES_IDLE;
    
    /**
     * Passed to android.os.Process.setThreadPriority as the worker thread's priority.
     */
    protected int mExecutorPriority			= 0;
    
    protected boolean mYieldThreadFlag		= true;
    
    public enum EExecutorState
    {
    	ES_IDLE,
    	ES_STARTED,
    	ES_CANCELLED,
    	ES_FINISHED
    }
    
    protected abstract boolean execute();
    
    protected abstract void finished();
    
    /**
     * Ignored unless the state is IDLE and the pool is still live and the calling thread is not
     * interrupted.
     */
    public void startExecutor(int priority)
    {
    	if (isValid(isIdle()))
    	{
    		this.mExecutorPriority = priority;
    		
    		this.mExecutorState = EExecutorState.ES_STARTED;
    		
    		this.mInnerExecutor.execute(mRunnable);
    	}
    }
    
    /**
     * Cancelling lets the worker loop end after the current execute call returns. If the pool is
     * already released, or the calling thread is interrupted, the callback runs at once on the
     * caller.
     */
    protected void stopExecutor(final Runnable stop_runnable)
    {
    	if (this.isValidExecutor())
    	{
    		this.mExecutorState = EExecutorState.ES_CANCELLED;

        	releaseThreadExecutor(stop_runnable);
    	}
    	else if (stop_runnable != null)
    	{
    		stop_runnable.run();
    	}
    }
    
    /**
     * On release the pool reference is set to null before stop_runnable runs, so isValidExecutor
     * reports false from then on.
     */
    protected void releaseThreadExecutor(final Runnable stop_runnable)
    {
    	if (this.isValidExecutor())
    	{
    		ExecutorService executor = this.mInnerExecutor;

    		if (executor != null)
    		{
    			BasicViewExecutor.releaseExecutor(executor, true, false,
    												new Runnable()
													{
														@Override
														public void run()
														{
															BasicExecutor.this.mInnerExecutor = null;
															
															if (stop_runnable != null)
															{
																stop_runnable.run();
															}
														}
													});
    		}
    	}
    	else if (stop_runnable != null)
    	{
    		stop_runnable.run();
    	}
    }
    
    private Runnable mRunnable = new Runnable()
    {
    	@Override
        public void run()
        {
    		// The thread priority is set on the pool's worker thread itself, so it applies to
    		// every execute call.
    		android.os.Process.setThreadPriority(android.os.Process.myTid(), BasicExecutor.this.mExecutorPriority);

    		try
			{
				// isValid also checks that the pool is not shut down, so the shutdown started by
				// stopExecutor ends the loop even if execute keeps returning true.
				while (isValid(isStarted() && execute()))
				{
					if (BasicExecutor.this.isYieldThread())
					{
						Thread.yield();
					}
				}
			}
            catch (final Throwable e)
            {
            	// Stop Thread InterruptedException occur so we ignore this exception
            	if ( !(e instanceof InterruptedException) )
            	{
            		ExHelper.processException(e);
            	}
            }
            
            // Runs after a normal end, a cancel or an exception, so finished is always called on
            // the worker thread.
            BasicExecutor.this.mExecutorState = EExecutorState.ES_FINISHED;
            
            BasicExecutor.this.finished();
        }
    };
    
    /**
     * Blocks the caller for up to 60 seconds. If the pool is still running after that, it
     * optionally cancels the running tasks and then waits in 60-second rounds with no upper limit.
     * An interrupt while waiting forces shutdownNow and restores the thread's interrupt flag.
     */
    public static void shutdownAndAwaitTermination(final ExecutorService pool, final boolean shutdownNowFlag)
	{
		if ( (pool != null) && !pool.isShutdown() )
		{
			pool.shutdown(); // Disable new tasks from being submitted
     
    		try
    		{
				if (!pool.awaitTermination(60, TimeUnit.SECONDS))
				{
					if (shutdownNowFlag)
					{
						pool.shutdownNow(); // Cancel currently executing tasks
					}
        
					while (true)
					{
						if (pool.awaitTermination(60, TimeUnit.SECONDS))
						{
							break;
						}
					}
				}
			}
    		catch (final InterruptedException iex)
    		{
			    pool.shutdownNow(); // (Re-)Cancel if current thread also interrupted
			    Thread.currentThread().interrupt(); // Preserve interrupt status
    		}
		}
	}
    
    /**
     * Shuts the executor down and waits up to 60 seconds on the caller's thread. If the executor
     * is still running, it optionally forces shutdownNow and, with waitFlag, starts a helper
     * thread that polls every 60 ms until termination. The callback runs on that helper thread
     * once it has started, and on the caller otherwise. If called from the pool's own worker
     * thread, the first wait cannot succeed and times out after 60 seconds.
     */
    public static void releaseExecutor(final ExecutorService executor, final boolean waitFlag, final boolean shutdownNowFlag, final Runnable after_release_runnable)
    {
    	boolean call_after_release_runnable_flag = true;
            	
    	if ( (executor != null) && !executor.isShutdown() )
    	{
    		executor.shutdown();
            	
    		try
    		{
				if (!awaitTerminationKeepingInterrupt(executor))
				{
					if (shutdownNowFlag)
					{
						executor.shutdownNow();
					}
                			
					//Additional code if need wait while executor thread finished or terminated
					if (waitFlag)
					{
						Thread waitThread = new Thread(new Runnable()
						{
							public void run()
							{
								try
								{
									while (true)
									{
										try
										{
											if (executor.awaitTermination(60, TimeUnit.MILLISECONDS))
											{
    											break;
											}
										}
										// Stop Thread InterruptedException occur so we ignore this exception
        								catch (final InterruptedException ie)
        								{
        								}
        								catch (final Throwable e)
        	                            {
        	                            	ExHelper.processException(e);
        	                            	
        	                            	break;
        	                            }
									}
								}
								finally
								{
									// Placed in finally so the callback still runs when polling
									// stops on an unexpected Throwable.
									if (after_release_runnable != null)
									{
										after_release_runnable.run();
									}										
								}
							}
                		});
                		
                		if (waitThread != null)
                		{
                			// Handing the callback to the helper thread keeps it from also running
                			// on the caller.
                			call_after_release_runnable_flag = false;
                			waitThread.start();
                		}
                	}
				}
    		}
    		catch (Throwable e)
    		{
    			ExHelper.processException(e);
    		}
    	}
            	
    	if (call_after_release_runnable_flag && (after_release_runnable != null))
    	{
    		after_release_runnable.run();
    	}
    }

    /**
     * Reports false on a timeout or an interrupt, restoring the interrupt flag in the second case.
     */
    private static boolean awaitTerminationKeepingInterrupt(final ExecutorService executor)
    {
    	try
    	{
    		return executor.awaitTermination(60, TimeUnit.SECONDS);
    	}
    	catch (final InterruptedException iex)
    	{
    		Thread.currentThread().interrupt();
    		return false;
    	}
    }

    /**
     * Threads that are not in the STARTED state are left alone, and their callback runs at once on
     * the caller.
     */
    public static void stopThread(final BasicViewExecutor thread, final Runnable after_stop_runnable)
    {
    	if ( (thread != null) && thread.isStarted() )
    	{
    		thread.stopExecutor(after_stop_runnable);
    	}
    	else if (after_stop_runnable != null)
    	{
    		after_stop_runnable.run();
    	}
    }
    
    /**
     * Also reports false when the calling thread is interrupted, which makes stop and release skip
     * the shutdown and run their callbacks directly.
     */
    public boolean isValidExecutor()
    {
        return (this.mInnerExecutor != null) &&
                !Thread.currentThread().isInterrupted() &&
                !this.mInnerExecutor.isShutdown();
    }

    public boolean isValid(boolean value)
    {
    	return isValidExecutor() && value;
    }
    
    public boolean isIdle()
    {
    	return (this.mExecutorState == EExecutorState.ES_IDLE);
    }
    
    public boolean isStarted()
    {
    	return (mExecutorState == EExecutorState.ES_STARTED);
    }

    public boolean isCancelled()
    {
    	return (mExecutorState == EExecutorState.ES_CANCELLED);
    }

    public boolean isFinished()
    {
    	return (mExecutorState == EExecutorState.ES_FINISHED);
    }
    
    public boolean isYieldThread()
    {
    	return this.mYieldThreadFlag;
    }
}
