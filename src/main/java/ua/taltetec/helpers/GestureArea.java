/*
 * A GestureOverlayView that hands each touch event dispatched to it to an optional outside
 * listener before the overlay sees it.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GestureArea extends GestureOverlayView
{
	public static interface OnTouchEventListener {
		boolean onTouch(GestureArea view, MotionEvent event);
	}
	
	private OnTouchEventListener mOnTouchEventListener = null;
	
	public GestureArea(Context iContext) {
		super(iContext);
	}
	
	public GestureArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GestureArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent iEvent) {
		// A true return from the listener consumes the event and skips the overlay's own handling.
		// With no listener, or a false return, the event goes to the overlay as usual.
		return ((mOnTouchEventListener != null) && 
				mOnTouchEventListener.onTouch(this, iEvent) ||
				super.dispatchTouchEvent(iEvent));
	}

	public OnTouchEventListener getOnTouchEventListener() { 
		return(mOnTouchEventListener); 
	}
	public void setOnTouchEventListener(OnTouchEventListener iValue) {
		mOnTouchEventListener = iValue;
	}
	
}
