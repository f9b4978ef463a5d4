/*
 * Image button that, while held, reports repeated ticks to an ITicksEventListener from a
 * background thread and holds back its ordinary click and long-click callbacks once a tick or long
 * press has happened. ACTION_DOWN records the time and position, then starts a fresh single-thread
 * executor running TicksRunnable. That runnable polls the volatile pressed flag, waits out the
 * start delay, calls onStart, posts onTick through mHandler and ends with onStop. ACTION_UP or
 * ACTION_CANCEL clears the pressed flag, which ends the loop. Ticks only start while the button is
 * enabled and setActive(true) has been called.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.common.ExHelper;

public class TimerImageButton extends BasicImageButton
{
	public interface ITicksEventListener
	{
		void onStart(TimerImageButton iInstance);
		
		void onTick(TimerImageButton iInstance);
		
		void onStop(TimerImageButton iInstance);

		void onScroll(MotionEvent iEvent1, MotionEvent iEvent2, float distanceX, float iDistanceY);
	}
	
	// Waits out the start delay, then fires ticks every getDelay() ms while the button stays pressed
	public class TicksRunnable implements Runnable
	{
		/**
		 * Captured when the runnable is built, right after startTicksExecutor installs a new
		 * executor; comparing it with mTicksExecutor later tells whether a newer press has taken
		 * over.
		 */
		private final ExecutorService mExecutor = mTicksExecutor;

		private boolean isCurrentExecutor()
		{
			// False once another press has replaced the executor or this one is shut down, and
			// either case ends both loops.
			return ( mExecutor == mTicksExecutor ) && isValidTicksExecutor();
		}

		@Override
		public void run()
		{
			try
			{
				mTickedFlag = false;

				android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// Busy-waits with Thread.yield until getStartDelay() ms have passed since
				// ACTION_DOWN; with the default 500, ticks begin about half a second into the
				// press, and a start delay of zero or less skips the wait.
				while( ( isPressed() ) &&
					   ( isCurrentExecutor() ) &&
					   ( getStartDelay() > 0 ) &&
					   ( System.currentTimeMillis() - mStartTime < getStartDelay() ) )
				{
					Thread.yield();
				}

				// A release, cancel or newer press during the wait ends the run before onStart,
				// though the finally block still sends onStop.
				if( ( !isPressed() ) ||
					( !isCurrentExecutor() ) )
				{
					return;
				}

				long LastTime = System.currentTimeMillis();

				// Seeding the interval with the full delay makes the first pass tick at once
				// instead of waiting a further period.
				setInterval(getDelay());

				mBusyFlag = false;

				if( mTicksEventListener != null )
				{
					mTicksEventListener.onStart(getButtonInstance());
				}

				// Removing the listener also ends the loop.
				while( ( isPressed() ) &&
					   ( isCurrentExecutor() ) &&
					   ( mTicksEventListener != null ) )
				{
					try
					{
						// mInterval goes back to 0 at each tick and on every pass grows by the
						// time since LastTime; a tick fires once it reaches getDelay().
						if( getInterval() >= getDelay() )
						{
							// Ticks fire only while hitTest accepts the last raw touch position;
							// moving off the button pauses them without ending the press.
							if( hitTest((int)mTouchPosition.x, (int)mTouchPosition.y) )
							{
								if( isPressed() )
								{
									// Set before posting so the click and long-click wrappers and
									// performLongClick skip their callbacks for this press.
									mTickedFlag = true;
									doTick();
								}
							}

							LastTime = System.currentTimeMillis();

							setInterval(0);
						}

						addInterval( System.currentTimeMillis() - LastTime );

						Thread.yield();
					}
					catch(Throwable E)
					{
						// An interrupt ends the loop silently; anything else is reported first.
						if( !(E instanceof InterruptedException) )
						{
							ExHelper.processException(E);
						}

						break;
					}
				}
			}
			catch(Throwable E)
			{
				ExHelper.processException(E);
			}
			finally
			{
				// Runs on every exit path; flags, positions and the executor are cleared unless a
				// newer press owns them, and onStop always follows.
				if( mExecutor == mTicksExecutor )
				{
					resetTicks();
				}

				if( mTicksEventListener != null )
				{
					mTicksEventListener.onStop(getButtonInstance());
				}
			}
		}
	}
	
	private GestureDetector mDetector = null;

	/**
	 * Starts false, so no ticks run until setActive(true).
	 */
	private boolean mActiveFlag = false;
	/**
	 * Volatile because the tick thread polls it while the UI thread sets and clears it; isPressed
	 * returns this flag rather than the View's own pressed state.
	 */
	private volatile boolean mPressedFlag = false;
	private boolean mLongPressedFlag = false;
	private volatile boolean mTickedFlag = false;
	private boolean mDraggingFlag = false;

	
	private long mStartTime = 0;
	/**
	 * -100000 marks no current touch; resetTicks puts both points back to it.
	 */
	private PointF mStartPosition = new PointF(-100000f, -100000f);
	private PointF mTouchPosition = new PointF(-100000f, -100000f);

	private int mStartDelay = 500;
	private int mTicksDelay = 100;
	private volatile ExecutorService mTicksExecutor = null;
	private long mInterval = 0;
	private boolean mBusyFlag = false;
	
	private ITicksEventListener mTicksEventListener = null;
	
	private class GestureListener implements GestureDetector.OnGestureListener
	{
		private final boolean mDefaultResult = true;
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true from onDown keeps the detector receiving the rest of the gesture,
			// which onScroll and onLongPress rely on.
			return mDefaultResult;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY)
		{
			return mDefaultResult;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// Goes through the override below, so a long press after a tick has fired does
			// nothing.
			performLongClick();
		}

		@Override
		public boolean onScroll(MotionEvent e1,
				MotionEvent e2, float distanceX, float distanceY)
		{
			if( getButtonInstance().mTicksEventListener != null )
			{
				mTicksEventListener.onScroll(e1, e2, distanceX, distanceY);
			}

			return mDefaultResult;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return mDefaultResult;
		}
	}

	public TimerImageButton(Context iContext)
	{
		super(iContext);
		init();
	}

	public TimerImageButton(Context iContext, AttributeSet iAttrs)
	{
		super(iContext, iAttrs);
		init();
	}

	public TimerImageButton(Context iContext, AttributeSet iAttrs, int iDefStyle)
	{
		super(iContext, iAttrs, iDefStyle);
		init();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		stopExecutor();
		
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent iEvent)
	{
		boolean Result = false;

		if(iEvent != null)
		{
			int ActionCode = iEvent.getAction();
			int ActionMaskedCode = iEvent.getActionMasked();

			// getAction is unmasked here, so only a first-pointer down starts a press; the
			// isPressed check stops a repeated down from restarting a press already running.
			if( ActionCode == MotionEvent.ACTION_DOWN )
			{
				mTickedFlag = false;
				mLongPressedFlag = false;

				if( isEnabled() &&
					isActive() )
				{
					mTouchPosition.set( iEvent.getRawX(), iEvent.getRawY() );

					if( !isPressed() )
					{
						// Stops any earlier executor and clears state before the new start time
						// and position are recorded.
						resetTicks();

						mStartPosition.set( iEvent.getRawX(), iEvent.getRawY() );
						mTouchPosition.set( mStartPosition.x, mStartPosition.y );
						mPressedFlag = true;
						mStartTime = System.currentTimeMillis();

						startTicksExecutor();
					}
				}
			}

			if( (ActionMaskedCode & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE )
			{
				if( isEnabled() &&
					isActive() )
				{
					mTouchPosition.set( iEvent.getRawX(), iEvent.getRawY() );

					if( isPressed() )
					{
						if( iEvent.getPointerCount() > 0) {
							float DistanceX = iEvent.getRawX() - mStartPosition.x;
							float DistanceY = iEvent.getRawY() - mStartPosition.y;
							
							// Dragging means the raw position moved more than 16 px from the start
							// on either axis; a move of 20 px right and 3 px down counts.
							mDraggingFlag = (Math.abs(DistanceX) > 16.0f) || (Math.abs(DistanceY) > 16.0f);
						};
					}
				}
			}

			if( ( ActionMaskedCode == MotionEvent.ACTION_CANCEL ) ||
				( ActionMaskedCode == MotionEvent.ACTION_UP ) )
			{
				// Clearing the flag is what ends TicksRunnable's loops; resetTicks then clears the
				// rest.
				mPressedFlag = false;
				resetTicks();
			}

			Result = super.onTouchEvent(iEvent);

			if(mDetector != null)
			{
				// The result is true only if both the base class and the gesture detector handled
				// the event.
				Result &= mDetector.onTouchEvent(iEvent);
			};
		}

		return Result;
	}
	
	protected void init()
	{
		resetTicks();
		
		if(mDetector == null)
		{
			mDetector = new GestureDetector(getContext(), new GestureListener());
			mDetector.setIsLongpressEnabled(true);
		}
	}
	
	@Override
	public boolean performLongClick()
	{
		boolean Result = false;
		
		// Once a tick has fired in this press, the long click is swallowed and false is returned.
		if(!isTicked())
		{
			Result = super.performLongClick();
		}

		return Result;
	}

	private void stopExecutor()
	{
		try
		{
			Helpers.stopExecutor(mTicksExecutor, new Runnable(){public void run(){setTicksExecutor(null);}});
		}
		catch(Throwable E)
		{
			ExHelper.processException(E);
		}
	}

	protected void doTick()
	{
		if( (mHandler != null) &&
			(!isBusy()) )
		{
			// onTick runs on mHandler's thread rather than the tick thread; while isBusy() is
			// true, ticks are dropped, not queued.
			mHandler.post(new Runnable(){
				@Override
				public void run()
				{
					if(mTicksEventListener != null)
					{
						mTicksEventListener.onTick(getButtonInstance());
					}
				}
			});
		}
	}
	
	/**
	 * The tick and long-press flags are left to the next ACTION_DOWN, so the click posted on
	 * release still sees them.
	 */
	protected void resetTicks()
	{
		mPressedFlag = false;
		mDraggingFlag = false;

		mStartTime = 0;
		mInterval = 0;
		
		mBusyFlag = false;
		
		mStartPosition.set(-100000, -100000);
		mTouchPosition.set(-100000, -100000);

		stopExecutor();
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		if(l != null)
		{
			final OnClickListener oldListener = l;
			
			l = new BasicImageButton.OnClickListener()
			{
				@Override
				public void onClick(View iView) {
					// The user's click runs only if the press produced neither a long click nor a
					// tick; the long-press flag is cleared afterwards either way.
					if( ( !isLongPressed() ) &&
							( !isTicked() ) )
					{
						if( oldListener != null )
						{
							resetTicks();
							
							oldListener.onClick(iView);
						}
					}
					
					mLongPressedFlag = false;
				}
			};
		}
		
		super.setOnClickListener(l);
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l)
	{
		if(l != null)
		{
			final OnLongClickListener oldListener = l;
			
			l = new BasicImageButton.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View iView) {
					boolean Result = false;
					
					// Set even when the user listener is skipped, so the click that follows
					// release is suppressed.
					mLongPressedFlag = true;
					
					if( (!isTicked()) && 
						(oldListener != null))
					{
						resetTicks();
						
						Result = oldListener.onLongClick(iView);
					};
					
					return Result;
				}
			};
		}
		
		super.setOnLongClickListener(l);
	}
	
	protected void startTicksExecutor()
	{
		try
		{
			// The callback clears the field, creates a single-thread executor and submits a fresh
			// TicksRunnable, which captures that new executor as its own.
			Helpers.stopExecutor(mTicksExecutor, new Runnable()
			{
				public void run()
				{
					setTicksExecutor(null);
					
					if( !isValidTicksExecutor() )
					{
						if(mTicksExecutor == null)
						{
							setTicksExecutor( Executors.newSingleThreadExecutor() );
						}
	
						if(isValidTicksExecutor())
						{
							mTicksExecutor.execute(new TicksRunnable());
						}
					}
				}
			});
		}
		catch(Throwable E)
		{
			ExHelper.processException(E);
		}
	}

	public boolean isActive()
	{
		return mActiveFlag;
	}

	public void setActive(boolean iActive)
	{
		// Only a real change resets, so deactivating mid-press ends the running ticks.
		if(isActive() != iActive)
		{
			mActiveFlag = iActive;

			resetTicks();
		}
	}

	public int getStartDelay()
	{
		return mStartDelay;
	}

	/**
	 * A value of zero or less removes the wait before ticking.
	 */
	public void setStartDelay(int iValue)
	{
		mStartDelay = iValue;
	}

	public int getDelay()
	{
		return mTicksDelay;
	}

	public void setDelay(int iValue)
	{
		mTicksDelay = iValue;
	}
	
	public ITicksEventListener getTicksEventListener()
	{
		return mTicksEventListener;
	}

	public synchronized void setTicksEventListener(ITicksEventListener iListener)
	{
		mTicksEventListener = iListener;
	}

	@Override
	public boolean isPressed()
	{
		return mPressedFlag;
	}
	
	public boolean isLongPressed()
	{
		return mLongPressedFlag;
	}
	
	public boolean isTicked()
	{
		return mTickedFlag;
	}
	
	public boolean isDragging()
	{
		return mDraggingFlag;
	}
	
	/**
	 * True only for a non-null executor that is not shut down.
	 */
	public synchronized boolean isValidTicksExecutor()
	{
		boolean Result = false;
		
		try
		{
			if(mTicksExecutor != null)
			{
				if(mTicksExecutor.isShutdown())
				{
					Result = false;
				}
				else
				{
					Result = true;
				}
			};
		}
		catch(Throwable E)
		{
			ExHelper.processException(E);
			
			Result = false;
		};
		
		return Result;
	}
	
	protected void setTicksExecutor(ExecutorService value)
	{
		mTicksExecutor = value;
	}
	
	public long getInterval()
	{
		return mInterval;
	}
	
	public void setInterval(long value)
	{
		mInterval = value;
	}
	
	public long addInterval(long value)
	{
		mInterval += value;
		
		return mInterval;
	}
	
	public boolean isBusy()
	{
		return mBusyFlag;
	}
	
	public void setBusy(boolean value)
	{
		mBusyFlag = value;
	}

	public TimerImageButton getButtonInstance() {
		return this;
	}
}
