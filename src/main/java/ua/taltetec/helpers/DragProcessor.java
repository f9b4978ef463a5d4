/*
 * Turns a stream of touch events into a small state machine (idle, down, dragging) and reports
 * each step to one listener. onTouchEvent is fed by the owner's touch dispatch. A down stores the
 * start point and moves to TM_DOWN. A move whose horizontal distance exceeds the touch slop
 * switches to TM_DRAGGING, as does a down when immediate drag is on. Up or cancel reports the end
 * and then resets to idle. Mode changes go through setTouchMode so the listener sees each
 * transition, and each protected do* method forwards to the listener and may be overridden. Static
 * helpers test event points against view bounds and build cancel events.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import ua.taltetec.common.ExHelper;

public class DragProcessor
{
	
	
	/**
	 * Turns on Log.i tracing of each event and callback, tagged with getLogClassName().
	 */
	protected boolean mLogFlag = false;
	/**
	 * Source of the Context used for the touch slop; when null, onTouchEvent ignores every event
	 * and returns false.
	 */
	private Object mOwner = null;
	/**
	 * Point of the last ACTION_DOWN; only its x is read, to measure the distance that starts a
	 * drag, and -1,-1 marks no touch.
	 */
	private PointF mStartPosition = new PointF(-1, -1);
	private PointF mStoredPosition = new PointF(-1, -1);
	
	/**
	 * Recomputed on each event from the owner's ViewConfiguration; stays 0 when no Context can be
	 * found, so any horizontal movement starts a drag.
	 */
	private int mTouchSlop = 0;
	/**
	 * When true and onDown returns true, dragging starts on the down event itself without waiting
	 * for the slop.
	 */
	private boolean mImmediatelyDragFlag = false;
	
	private boolean mEnabledFlag = true;
	
	private TouchMode mTouchMode = TouchMode.TM_IDLE;
	public static enum TouchMode {
		TM_IDLE,
		TM_DOWN,
		TM_DRAGGING
	}

	/**
	 * Receives every step of a gesture; onDown's result decides whether an immediate drag may
	 * start, and onDrag's result becomes onTouchEvent's return value for moves.
	 */
	public interface DragProcessorListener {
		boolean onDown(DragProcessor iInstance, MotionEvent iEvent);
		void onUp(DragProcessor iInstance, MotionEvent iEvent);
		void onStartDrag(DragProcessor iInstance, MotionEvent iEvent);
		boolean onDrag(DragProcessor iInstance, MotionEvent e1, MotionEvent e2);
		void onEndDrag(DragProcessor iInstance, MotionEvent iEvent);
		void onCancel(DragProcessor iInstance, MotionEvent iEvent);
		void onReset(DragProcessor iInstance);
		void onTouchModeChange(DragProcessor iInstance, TouchMode oldTouchMode, TouchMode newTouchMode);
	}
	private DragProcessorListener mDragProcessorListener = null;
	
	/**
	 * When set, is asked to stop intercepting touches once dragging starts, so that the parent
	 * does not take the gesture over.
	 */
	private ViewParent mParent = null;
	  

	//===============================================
	
	
	public DragProcessor(Object iOwner, boolean iLogFlag) {
		mOwner = iOwner;
		mLogFlag = iLogFlag;
		// Runs before any listener can be set, so no callback fires; it only clears the positions
		// and the previous event.
		reset();
	}
	
	public String getLogClassName() {
		return mOwner!=null ? mOwner.getClass().getSimpleName() : getClass().getSimpleName();
	}
	
	
	public ViewParent getParent() {
		return mParent;
	}
	public void setParent(ViewParent iValue) {
		mParent = iValue;
	}
	
	public boolean isIdle() {
		return mTouchMode==TouchMode.TM_IDLE;
	}
	
	public boolean isTouching() {
		return mTouchMode!=TouchMode.TM_IDLE;
	}
	
	public boolean isDragging() {
		return mTouchMode==TouchMode.TM_DRAGGING;
	}
	
	public TouchMode getTouchMode() {
		return mTouchMode;
	}
	/**
	 * Notifies the listener only on a real change, so setting the current mode again is silent.
	 */
	public void setTouchMode(TouchMode newTouchMode) {
		TouchMode oldTouchMode = mTouchMode;
		if (oldTouchMode != newTouchMode) {
			mTouchMode = newTouchMode;
			if (mDragProcessorListener != null)
				mDragProcessorListener.onTouchModeChange(this, oldTouchMode, newTouchMode);
		}
	}
	
	public DragProcessorListener getDragProcessorListener() {
		return mDragProcessorListener;
	}
	public void setDragProcessorListener(DragProcessorListener iValue) {
		mDragProcessorListener = iValue;
	}
	
	/**
	 * Copy of the event from the previous drag step, passed as e1 to the next doDrag; it stays
	 * null until a copy is made at drag start or after a move.
	 */
	private MotionEvent mPrevEvent = null;
	
	
	/**
	 * Ends any gesture: clears positions, returns to TM_IDLE (notifying the listener if the mode
	 * differed), drops the stored previous event, then fires onReset even when already idle.
	 */
	public void reset() {
		mStartPosition.set(-1, -1);
		mStoredPosition.set(-1, -1);
		setTouchMode(TouchMode.TM_IDLE);
		mPrevEvent = null;
		doReset();
	}
	
	/*
	 * TouchEvent processing
	 */
	
	public boolean onTouchEvent(final MotionEvent iEvent) {
		boolean Result = false;
		
		if (iEvent!=null) {
			int NativeAction = iEvent.getAction();
			int MaskedAction = iEvent.getActionMasked();
			
			if (mLogFlag)
				Log.i(getLogClassName(), "onTouchEvent. action= "+NativeAction+", actionMasked="+MaskedAction);

			// Events are handled while enabled, or while a gesture is in progress.
			boolean TouchingFlag = isEnabled() || isTouching();
			if (TouchingFlag) {

				if (mOwner!=null) {
					
					Context context = null;
					if (mOwner instanceof Context) 
						context = (Context) mOwner;
					else if (mOwner instanceof View) 
						context = ((View)mOwner).getContext();
					// A View owner contributes its own context; any other owner type leaves the
					// slop at 0.
					mTouchSlop = context != null ? ViewConfiguration.get(context).getScaledTouchSlop() : 0;
					
					switch (MaskedAction) {
					
						case MotionEvent.ACTION_DOWN:
							
							setTouchMode(TouchMode.TM_DOWN);
							mStartPosition.set(iEvent.getX(0), iEvent.getY(0));
							mStoredPosition.set(iEvent.getX(0), iEvent.getY(0));
							// The listener's answer is returned, so a false result tells the
							// caller the down was not consumed.
							Result = doDown(iEvent);
							if (Result && mImmediatelyDragFlag)
								startDragging(iEvent);
							break;
						
						case MotionEvent.ACTION_MOVE:
							float DistanceX = 0; 
							switch (mTouchMode) {
								case TM_DOWN:
									// Only horizontal movement counts: with a slop of 16 px and a
									// start at x=100, a move to x=117 starts dragging, while x=116
									// is passed on as an ordinary drag step whatever the vertical
									// change.
									DistanceX = iEvent.getX(0) - mStartPosition.x;
									if (Math.abs(DistanceX) > mTouchSlop) {
										// This move starts the drag but is not itself reported
										// through doDrag.
										startDragging(iEvent);
										Result = true;
										break;
									}
									// Below the touch slop the move is still passed on as a drag
								case TM_DRAGGING:
									Result = doDrag(mPrevEvent, iEvent);
									// A copy is kept because the system reuses the dispatched
									// event object after delivery.
									mPrevEvent = MotionEvent.obtain(iEvent);
									break;
							};
							break;
							
						case MotionEvent.ACTION_UP:
							// Callback failures are handed to ExHelper so that reset() below still
							// runs after a failing callback.
							try {
								// An up while dragging ends the drag, an up after a plain down is
								// reported as onUp, and an up in idle only resets.
								if (mTouchMode == TouchMode.TM_DRAGGING)
									doEndDrag(iEvent);
								else if (mTouchMode == TouchMode.TM_DOWN)
									doUp(iEvent);
							} catch (Throwable e) {
								ExHelper.processException(e);
							}
							reset();
							Result = true;
							break;
							
						case MotionEvent.ACTION_CANCEL:
							try {
								// Cancel is reported in any mode, including idle.
								doCancel(iEvent);
							} catch (Throwable e) {
								ExHelper.processException(e);
							}
							reset();
							Result = true;
							break;
							
					};
				}
			}
	    }
		return Result;
	}
	
	
	/**
	 * Has no effect while disabled.
	 */
	protected void startDragging(MotionEvent iEvent) {
		if (isEnabled()) {
			setTouchMode(TouchMode.TM_DRAGGING);
			// Stores this event as the first e1 for the following doDrag call.
			mPrevEvent = MotionEvent.obtain(iEvent);
			doStartDrag(iEvent);
			if (getParent()!=null) 
				getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
	
	
	/*
	 * Callbacks
	 */

	protected void doStartDrag(MotionEvent iEvent) {
		if (mDragProcessorListener!=null)
			mDragProcessorListener.onStartDrag(this, iEvent);
		if (mLogFlag)
			Log.i(getLogClassName(), "doStartDrag");
	}
	
	/**
	 * Returns false when no listener is set, so without a listener a down is not consumed and
	 * immediate drag never starts.
	 */
	protected boolean doDown(MotionEvent iEvent) {
		boolean Result = false;
		if (mDragProcessorListener!=null)
			Result = mDragProcessorListener.onDown(this, iEvent);
		if (mLogFlag)
			Log.i(getLogClassName(), "doDown");
		return Result;
	}
	
	protected void doUp(MotionEvent iEvent) {
		if (mDragProcessorListener!=null)
			mDragProcessorListener.onUp(this, iEvent);
		if (mLogFlag)
			Log.i(getLogClassName(), "doUp");
	}
	
	/**
	 * e1 is the stored previous event and may be null for a move seen before any copy was stored;
	 * e2 is the current event.
	 */
	protected boolean doDrag(MotionEvent e1, MotionEvent e2) {
		boolean Result = false;
		if (mDragProcessorListener!=null)
			Result = mDragProcessorListener.onDrag(this, e1, e2);
		if (mLogFlag)
			Log.i(getLogClassName(), "doDrag");
		return Result;
	}
	
	protected void doEndDrag(MotionEvent iEvent) {
		if (mDragProcessorListener!=null)
			mDragProcessorListener.onEndDrag(this, iEvent);
		if (mLogFlag)
			Log.i(getLogClassName(), "doEndDrag");
	}

	protected void doCancel(MotionEvent iEvent) {
		if (mDragProcessorListener!=null)
			mDragProcessorListener.onCancel(this, iEvent);
		if (mLogFlag)
			Log.i(getLogClassName(), "doCancel");
	}

	protected void doReset() {
		if (mDragProcessorListener!=null)
			mDragProcessorListener.onReset(this);
		if (mLogFlag)
			Log.i(getLogClassName(), "doReset");
	}
	
	/*
	 * Properties
	 */
	
	public boolean isImmediatelyDrag() {
		return mImmediatelyDragFlag;
	}
	public void setImmediatelyDrag(boolean iValue) {
		mImmediatelyDragFlag = iValue;
	}
	
	public boolean isEnabled() {
		return mEnabledFlag;
	}
	/**
	 * Disabling sends a synthetic cancel at (-1,-1) to the listener and resets, even when no touch
	 * is in progress; enabling only sets the flag.
	 */
	public void setEnabled(boolean iValue) {
		mEnabledFlag = iValue;
		if (!isEnabled()) {
			long CurrentTime = SystemClock.uptimeMillis();
			doCancel(MotionEvent.obtain(CurrentTime, CurrentTime, MotionEvent.ACTION_CANCEL, -1, -1, 0));
			reset();
		}
	}
	
	
	
	//------------------------------------------------------------------------------------------------------------------------------------
	// Helpers
	//------------------------------------------------------------------------------------------------------------------------------------

	public static boolean checkDragCoords(View v, MotionEvent e1, MotionEvent e2) {
		// True when either event's point lies inside the view's visible rectangle from
		// getGlobalVisibleRect; null events are skipped, and a null view gives false.
		boolean Result = false;
		if (v!=null) {
			Rect ViewRect = new Rect();
			v.getGlobalVisibleRect(ViewRect);	
			if ((e1!=null && ViewRect.contains((int) e1.getX(), (int) e1.getY())) ||
				(e2!=null && ViewRect.contains((int) e2.getX(), (int) e2.getY())))
			Result = true;
		}
		return Result;
	}	

	public static boolean checkDragCoords(ViewGroup vg, MotionEvent e1, MotionEvent e2) {
		// Starts true, so a null group or a null event allows dragging.
		boolean Result = true;
		
		if (vg!=null && e1!=null && e2!=null) {
			int X1 = (int) e1.getX();
			int Y1 = (int) e1.getY();
			int X2 = (int) e2.getX();
			int Y2 = (int) e2.getY();
			boolean ChildrenOk = true;
			Rect childRect = new Rect();  
			if (vg!=null && vg instanceof ViewGroup) {
				for (int i=0; i < vg.getChildCount(); i++) {  
					boolean CheckFlag = false;
					View Child = vg.getChildAt(i);
					// Only TimerImageButton and SlideButton children are tested against the
					// points; nested groups are searched recursively and other views are ignored.
					if (Child instanceof TimerImageButton) {
						Child.getGlobalVisibleRect(childRect);
						CheckFlag = true;
					} else if (Child instanceof SlideButton) {
						Child.getGlobalVisibleRect(childRect);
						CheckFlag = true;
					} else if (Child instanceof ViewGroup) {
						if (!checkDragCoords((ViewGroup) Child, e1, e2)) {
							ChildrenOk = false;
							break;
						}
					}
					// No dragging when an event lies on one of the buttons
					if (CheckFlag && (childRect.contains(X1, Y1) || childRect.contains(X2, Y2))) {
						ChildrenOk = false;
						break;
					}
				}
			}
			Result = ChildrenOk;			
		}
		
		return Result;
	}	
	
	public static MotionEvent getCancelTouchEvent() {
		// Builds a cancel event at (0,0) whose event time is 100 ms after its down time; returns
		// null if creation throws.
		MotionEvent Result = null;
		try {
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis() + 100;
			float x = 0.0f;
			float y = 0.0f;
			int metaState = 0;
			Result = MotionEvent.obtain(
			    downTime, 
			    eventTime, 
			    MotionEvent.ACTION_CANCEL, 
			    x, 
			    y, 
			    metaState
			);
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return Result;
	}
	
	public static void cancelTouch(View v) {
		// Sends the synthetic cancel through the view's normal dispatch, so a view driven by a
		// DragProcessor ends its gesture through the ACTION_CANCEL path.
		if (v!=null) {
			try {
				MotionEvent e = getCancelTouchEvent();
				if (e!=null) 
					v.dispatchTouchEvent(e);
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
	}
	
}
