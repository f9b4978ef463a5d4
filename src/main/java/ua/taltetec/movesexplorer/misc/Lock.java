/*
 * Blocking, non-reentrant flag lock: lock() waits on the monitor until the flag clears and then
 * sets it, while unlock() clears it and wakes one waiter.
 */
package ua.taltetec.movesexplorer.misc;

public class Lock
{
	private boolean mIsLockedFlag	= false;
	

	public synchronized void lock() throws InterruptedException
	{
		while( isLocked() )
			wait();

		mIsLockedFlag					= true;
	}

	
	public synchronized void unlock()
	{
		mIsLockedFlag					= false;

		notify();
	}
    
    public synchronized boolean isLocked()
	{
		return mIsLockedFlag;
	}
}
