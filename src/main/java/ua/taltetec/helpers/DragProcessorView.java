/*
 * Abstract View that hands touch handling to its own DragProcessor and acts as that processor's
 * listener. dispatchTouchEvent feeds each event to the processor first. The processor's callbacks
 * come back through the listener methods, which update the stored drag position and then call the
 * abstract do* hooks a subclass implements. Positions pass through evalDragPositionX/Y before
 * being stored, and the callbacks invalidate the view so drawControl can paint the new state.
 * Ending or cancelling a drag also sends a cancel to the base View's own touch handling.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ua.taltetec.helpers.DragProcessor.DragProcessorListener;
import ua.taltetec.helpers.DragProcessor.TouchMode;

abstract public class DragProcessorView extends View implements DragProcessorListener 
{
	
	protected final Handler mHandler = new Handler(); 

	private DragProcessor mDragProcessor = null;
	
	/**
	 * -1 marks no position yet; the last values start at 0 until the first change.
	 */
	protected float mDragPositionX = -1;
	protected float mLastDragPositionX = 0;
	protected float mDragPositionY = -1;
	protected float mLastDragPositionY = 0;
	
	/*
	 * Constructors
	 */
	
	public DragProcessorView(Context iContext) {
		super(iContext);
		createDragProcessor();
	}

	public DragProcessorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDragProcessor();
	}

	public DragProcessorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Guarded so the processor is created once even if a subclass calls this again.
	 */
	protected void createDragProcessor() {
		if (mDragProcessor==null) {
			mDragProcessor = new DragProcessor(this, false);
			mDragProcessor.setDragProcessorListener(this);
			mDragProcessor.setParent(this.getParent());
		}
	}

	/*
	 * Processing
	 */
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// A disabled view or a null event returns false without reaching the processor or the base
		// class.
		boolean Result = false;
		if (event!=null && isEnabled()) {
			// Only events the processor does not consume reach View's default dispatch; because
			// onDown and onDrag here return true, these are moves seen in idle mode and actions
			// the processor does not switch on.
			if (mDragProcessor.onTouchEvent(event))
				Result = true;
			else 
				Result = super.dispatchTouchEvent(event);
		}
		return Result;
	}
	
	
	/*
	 * Properties
	 */
	
	public boolean isIdle() {
		return mDragProcessor!=null ? mDragProcessor.isIdle() : true;
	}

	public boolean isTouching() {
		return mDragProcessor!=null ? mDragProcessor.isTouching() : false;
	}

	public boolean isDragging() {
		return mDragProcessor!=null ? mDragProcessor.isDragging() : false;
	}

	public TouchMode getTouchMode() {
		return mDragProcessor!=null ? mDragProcessor.getTouchMode() : TouchMode.TM_IDLE;
	}
	
	/**
	 * Redraws even when no processor exists.
	 */
	public void setTouchMode(TouchMode value) {
		if (mDragProcessor!=null) 
			mDragProcessor.setTouchMode(value);
		postInvalidate();
	}
	
	public boolean isImmediatelyDrag() {
		return mDragProcessor!=null ? mDragProcessor.isImmediatelyDrag() : false;
	}
	
	public void setImmediatelyDrag(boolean iValue) {
		if (mDragProcessor!=null) 
			mDragProcessor.setImmediatelyDrag(iValue);
	}
	

	/*
	 * Processing
	 */
	
	@Override
	public boolean onDown(DragProcessor iInstance, MotionEvent iEvent) {
		// Returning true claims every down, which also lets an immediate drag begin.
		down(iEvent);
		return true;
	}

	@Override
	public void onUp(DragProcessor iInstance, MotionEvent iEvent) {
		up(iEvent);
	}

	@Override
	public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent) {
		startDrag(iEvent);
	}

	@Override
	public boolean onDrag(DragProcessor iInstance, MotionEvent e1, MotionEvent e2) {
		dragChange(e1, e2);
		return true;
	}

	@Override
	public void onEndDrag(DragProcessor iInstance, MotionEvent iEvent) {
		stopDrag(iEvent);
	}

	@Override
	public void onCancel(DragProcessor iInstance, MotionEvent iEvent) {
		cancelDrag(iEvent);
	}

	@Override
	public void onReset(DragProcessor iInstance) {
		resetDrag();
	}

	@Override
	public void onTouchModeChange(DragProcessor iInstance, TouchMode oldTouchMode, TouchMode newTouchMode) {
		touchModeChange(oldTouchMode, newTouchMode);
	}

	/*
	 * Common callbacks
	 */
	
	protected void cancelSuperTouch(MotionEvent ev) {
		// Cancel touch for super
		MotionEvent cancel = MotionEvent.obtain(ev);
        // The copy goes to View's own onTouchEvent rather than this class's dispatch, so the base
        // view ends its handling of the gesture without the processor seeing a second cancel; the
        // copy was obtained here and is recycled here.
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
	}
	
	protected void down(MotionEvent ev) {
		postInvalidate();
		if (ev!=null) {
			// Seeds the position; if the point equals the stored one, the last position is left
			// unchanged.
			initDragValues(ev.getX(), ev.getY());
			doDown();
		}
	}
	
	protected void up(MotionEvent ev) {
		if (ev!=null) {
			initDragValues(ev.getX(), ev.getY()); 
			doUp();
		}
		invalidate();
	}
	
	protected void startDrag(MotionEvent ev) {
		invalidate();
		if (ev!=null) {
			initDragValues(ev.getX(), ev.getY());
			doStart();
		}
	}
	
	protected void dragChange(MotionEvent e1, MotionEvent e2) {
		invalidate();
		if (e1!=null && e2!=null) {
			// Only e2, the current event, sets the position; doChange fires only when the
			// evaluated point moved more than 0.00001 on either axis, and nothing is updated when
			// e1 is null.
			if (updateDragValues(e2.getX(), e2.getY())) {
				doChange();
			}
		}
	}
	
	protected void stopDrag(MotionEvent ev) {
		if (ev!=null) {
			updateDragValues(ev.getX(), ev.getY()); 
			doEnd();
			// Runs after doEnd so the subclass sees the final position before the base View is
			// told the gesture was cancelled.
			cancelSuperTouch(ev);
		}
		invalidate();
	}
	
	protected void cancelDrag(MotionEvent ev) {
		if (ev!=null) {
			updateDragValues(ev.getX(), ev.getY());
			doCancel();
			cancelSuperTouch(ev);
		}
		invalidate();
	}
	
	protected void resetDrag() {
		doReset();
		invalidate();
	}
	
	public void cancelTouch() {
		// Dispatches only during an active gesture; if the view is enabled the cancel reaches the
		// processor, which calls cancelDrag and then resetDrag.
		if (isTouching()) 
			DragProcessor.cancelTouch(this);
	}

	protected void touchModeChange(TouchMode oldTouchMode, TouchMode newTouchMode) {
		doTouchModeChange(oldTouchMode, newTouchMode);
	}
	
	/*
	 * Abstract methods
	 */

	abstract protected void doDown();
	abstract protected void doUp();
	abstract protected void doStart();
	abstract protected void doChange();
	abstract protected void doEnd();
	abstract protected void doCancel();
	abstract protected void doReset();
	abstract protected void doTouchModeChange(TouchMode oldTouchMode, TouchMode newTouchMode);
	
	
	/*
	 * Drawing
	 */
	
	@Override  
	protected void onDraw(Canvas iCanvas) {
		drawControl(iCanvas);
	}
	
	protected void drawControl(Canvas iCanvas) {
	}
	
	public void update() {
		invalidate();
	}
	
	/*
	 * Dragging
	 */
	
	protected void initDragValues(float iX, float iY) {
		updateDragValues(iX, iY);
	}

	/**
	 * Example: with the stored position at (-1,-1), a call with (10,20) returns true and leaves
	 * last=(-1,-1), current=(10,20); a second call with (10,20) returns false and changes nothing.
	 */
	protected boolean updateDragValues(float iX, float iY) {
		boolean PositionChangedFlag = false;
		float DragPositionX = evalDragPositionX(iX);
		float DragPositionY = evalDragPositionY(iY);
		if (Math.abs(DragPositionX-mDragPositionX) > 0.00001 || 
				Math.abs(DragPositionY-mDragPositionY) > 0.00001) {
			PositionChangedFlag = true;
			mLastDragPositionX = mDragPositionX;
			mDragPositionX = DragPositionX;
			mLastDragPositionY = mDragPositionY;
			mDragPositionY = DragPositionY;
		}
		return PositionChangedFlag;
	}
	
	/**
	 * Returns the raw coordinate; an override maps raw coordinates before they are compared and
	 * stored.
	 */
	protected float evalDragPositionX(float iX) {
		return iX;
	}

	protected float evalDragPositionY(float iY) {
		return iY;
	}
	
	/*
	 * Properties
	 */
	
	public float getDragPositionX() {
		return mDragPositionX;
	}
	
	public void setDragPositionX(float iValue) {
		// Shifts the old value into the last position even when the new value is the same, unlike
		// updateDragValues.
		mLastDragPositionX = mDragPositionX;
		mDragPositionX = iValue;
	}
	
	public float getDragPositionY() {
		return mDragPositionY;
	}
	
	public void setDragPositionY(float iValue) {
		mLastDragPositionY = mDragPositionY;
		mDragPositionY = iValue;
	}

}
