/*
 * Steps a frames view by a fixed count while a timer image button is held, or once per click,
 * optionally tilting the view as it goes. onStart clears the refresh flag and the tilt. Each tick
 * or click calls forward only when no scroll-bar touch, pending refresh or running step is in the
 * way, and onStop resets the state and posts a refresh. forward reports start and end through a
 * listener that sets and clears the lock flag and feeds the update time back to the button.
 */
package ua.taltetec.movesexplorer.misc;

import android.view.MotionEvent;
import android.view.View;

import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.Frame;

public class SimpleFrameTimerEventListener implements TimerImageButton.ITicksEventListener, View.OnClickListener {
	/**
	 * Static, so its value is shared by every instance: a step in progress on one listener also
	 * makes isForwardLocked true for the others.
	 */
	private static boolean mForwardLockFlag = false;
	private int mStep = 0;
	private BasicFramesView mFramesView = null;
	private RangeScrollBar mFramesProgress = null;
	/**
	 * The tilt moves by 0.25 per tick; because the bound is checked before stepping, the angle can
	 * end one step past it, e.g. 2.0 passes the check and becomes 2.25, after which ticks leave it
	 * unchanged.
	 */
	private float mRotationAngle = 0F;
	private float mRotationStep = 0.25F;
	private float mMinRotationAngle = -2.0F;
	private float mMaxRotationAngle = 2.0F;
	private boolean mRotateViewFlag = false;
	
	public SimpleFrameTimerEventListener(BasicFramesView iFramesView, RangeScrollBar iFramesProgress, int iStep) {
		mFramesView = iFramesView;
		mFramesProgress = iFramesProgress;
		mStep = iStep;
		// Init
		mForwardLockFlag = false;		
	}
	
	@Override
	public void onStart(final TimerImageButton iButton) {
		mForwardLockFlag = false;
		if (mFramesView != null) {
			mFramesView.setNeedToRefresh(false);
		}
		setRotationAngle(0F, mRotateViewFlag);
	}

	@Override
	public void onClick(android.view.View v) {
		// A click is ignored while the scroll bar is being touched or a refresh is still pending;
		// otherwise it calls needToRefresh on the view and advances by the step.
		if ((mFramesView != null) && ((mFramesProgress == null) || !mFramesProgress.isTouching()) && !mFramesView.isNeedToRefresh()) {
			mFramesView.needToRefresh();
			forward(v);
		}
	}

	@Override
	public void onTick(final TimerImageButton iButton) {
		// Besides the click conditions, a tick waits until the previous forward has ended, so
		// steps do not overlap when the timer fires faster than frames update.
		if ((mFramesView != null) && ((mFramesProgress == null) || !mFramesProgress.isTouching()) && !mFramesView.isNeedToRefresh() && !isForwardLocked()) {
			// Set before forward, so the guard above skips later ticks while it stays set; onStop
			// clears it.
			mFramesView.setNeedToRefresh(true);
			if (mRotateViewFlag) {
				// Negative steps tilt toward the minimum angle, other steps toward the maximum.
				if (getStep() < 0) {
					if (getRotationAngle() >= getMinRotationAngle()) {
						mRotationAngle -= getRotationStep();
						getFramesView().setRotationAngle(getRotationAngle());
					}					
				} else {
					if (getRotationAngle() <= getMaxRotationAngle()) {
						mRotationAngle += getRotationStep();
						getFramesView().setRotationAngle(getRotationAngle());
					}
				}
			}			
			forward(iButton);			
		}		
	}

	@Override
	public void onStop(final TimerImageButton iButton) {
		mForwardLockFlag = false;
		// The tilt is reset to zero with rotation turned off, whereas onStart passes
		// mRotateViewFlag.
		setRotationAngle(0F, false);		
		if ((mFramesView != null) && (mFramesView.getHandler() != null)) {
			mFramesView.setNeedToRefresh(false);
			// The refresh is posted to the view's handler, so it runs after the current event and
			// after the refresh flag has been cleared.
			mFramesView.getHandler().post(new BasicRunnable() {
				@Override
				public void run() {
					if (mFramesView != null) {
						mFramesView.refresh();
					}
				}
			});
		}
	}
	
	@Override
	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Nothing to do		
	}
	
	public BasicFramesView getFramesView() {
		return mFramesView;
	}
	
	public int getStep() {
		return mStep;
	}

	public float getRotationStep() {
		return mRotationStep;
	}
	
	public float getMinRotationAngle() {
		return mMinRotationAngle;
	}
	
	public float getMaxRotationAngle() {
		return mMaxRotationAngle;
	}
	
	public float getRotationAngle() {
		return mRotationAngle;
	}
	
	public void setRotationAngle(float iRotationAngle, boolean iRotation) {
		mRotationAngle = iRotationAngle;
		if (getFramesView() != null) {
			getFramesView().setRotation(iRotation);
			getFramesView().setRotationAngle(iRotationAngle);
		}
	}
	
	/**
	 * v gets the measured update time only when it is a TimerImageButton, so clicks from other
	 * views just advance the frames.
	 */
	public void forward(final View v) {
		if (mFramesView != null) {
			mFramesView.forward(mStep, new BasicFramesView.OnChangeListener() {
				@Override
				public void onStartChange(BasicFramesView bfv, int iValue) {
					mForwardLockFlag = true;
				};
		    	@Override
				public void onEndChange(BasicFramesView bfv, int iValue, Frame iFrame, long iUpdateTime) {
		    		mForwardLockFlag = false;
		    		if ((v != null) && (v instanceof TimerImageButton)) {
		    			((TimerImageButton)v).addInterval(iUpdateTime);
		    		}
		    	};
			});
		}
	}
	
	public boolean isForwardLocked() {
		return mForwardLockFlag;
	}
}
