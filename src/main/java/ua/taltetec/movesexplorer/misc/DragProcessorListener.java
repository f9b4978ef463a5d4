/*
 * Turns touch drags into pan and pinch-zoom actions on a frames view. One-finger drags pan through
 * AppHelper.doPanView, using a listener that sends its coordinate check and refresh back to this
 * object's overridable checkDragCoords and abstract refreshView. Multi-finger drags compare the
 * current pinch length with a stored one and step the zoom by 0.2, or pan when the change is too
 * small. No drag has any effect until setFramesView has supplied an enabled view.
 */
package ua.taltetec.movesexplorer.misc;

import android.graphics.PointF;
import android.view.MotionEvent;

import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.SimpleDragProcessorListener;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.viewutils.BasicFramesView;

/*
* general implementation of drag processor listener - only pitch client data are supplemented 
*/
public abstract class DragProcessorListener extends SimpleDragProcessorListener {
	private PointF mStartPosition = new PointF(-1, -1);     
	private PointF mStoredPosition = new PointF(-1, -1);
	private AppHelper.PanViewListener mPanViewListener = null;
    private BasicFramesView mFramesView = null;
  	/**
  	 * Pinch hysteresis: the finger distance must shrink or grow by more than 10% from the stored
  	 * length before a zoom step fires.
  	 */
  	final protected double mPitchScale = 1.1f; //increase ratio
   	/**
   	 * Pinch length at the last zoom step, or at the first multi-touch event of the drag;
   	 * onStartDrag resets it to 0.
   	 */
   	protected double mStoredLength = 0;
   	/**
   	 * Stays true until the first multi-touch event of a drag has recorded a baseline length, so
   	 * that event never zooms.
   	 */
   	protected boolean mFirstFlag = true;

	public DragProcessorListener() {
		mPanViewListener = createPanViewListener();
		setStartPosition(-1, -1);     
		setStoredPosition(-1, -1);
	}
		
	/**
	 * Called from the constructor, so an override runs before the subclass's own field
	 * initialisers have run.
	 */
	protected AppHelper.PanViewListener createPanViewListener() {
		return new AppHelper.PanViewListener() {

			@Override
			public boolean onCheckDragCoords(MotionEvent iPrevEvent, MotionEvent iEvent) {
				return DragProcessorListener.this.checkDragCoords(iPrevEvent, iEvent);
			}

			@Override
			public void onRefresh(BasicFramesView iTarget) {
				DragProcessorListener.this.refreshView();
			}
		};
	} 

	//noinspection UnusedParameters
	@Override
	public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent) {
		// Resets the pinch state so that each drag takes its zoom baseline from its own first
		// multi-touch event.
		mStoredLength = 0;	
		mFirstFlag = true;
		setStartPosition(iEvent.getX(0), iEvent.getY(0));
		setStoredPosition(iEvent.getX(0), iEvent.getY(0));		
	}

	@Override
	public boolean onDrag(DragProcessor iInstance, MotionEvent iPrevEvent, MotionEvent iEvent) {
		boolean aResult = false;
		if (iPrevEvent != null && iEvent != null) {
			final boolean aFlag = mFramesView != null && mFramesView.isEnabled(); 
			if (aFlag) {
				if (iPrevEvent.getPointerCount() == 1 && iEvent.getPointerCount() == 1) { //pan view case
					if (isPanMode() && isPanArea(iPrevEvent, iEvent)) //pan lock
						aResult = AppHelper.doPanView(mFramesView, iPrevEvent, iEvent, getPanViewListener());
					setStoredPosition(iEvent.getX(0), iEvent.getY(0));
				}
				else if (!isZoomMode() && isZoomArea(iPrevEvent, iEvent) && (iPrevEvent.getPointerCount() > 1 && iEvent.getPointerCount() > 1)) { //scale view case
					double newLength = Helpers.getPitchLength(iEvent, 0);			
					if (!isLockZoomChange()) { //zoom lock  
						// Example: with a stored length of 200 and a new length of 180,
						// 180*1.1=198 < 200, so the zoom drops one 0.2 step. With a new length of
						// 190, 209 is not below 200 and 172.7 is not above it, so the view pans
						// instead.
						if (!mFirstFlag && newLength * mPitchScale < mStoredLength - 1e-5f) { //pitch in
							final double aZoomScale = mFramesView.getZoomScale() - 0.2;			
							applyZoom(aZoomScale);
							mStoredLength = newLength;					
							aResult = true;
						}
						else if (!mFirstFlag && newLength / mPitchScale > mStoredLength + 1e-5f) { //pitch out
							final double aZoomScale = mFramesView.getZoomScale() + 0.2;			
							applyZoom(aZoomScale);
							mStoredLength = newLength;					
							aResult = true;
						}
						else { //otherwise make pan
							aResult = AppHelper.doPanView(mFramesView, iPrevEvent, iEvent, getPanViewListener());
						}
					}
					// Only zoom steps and this first event update the stored length. Pans leave it
					// unchanged, so a slow pinch builds up against the last step until it crosses
					// the 10% margin.
					if (mFirstFlag)
						mStoredLength = newLength;
					mFirstFlag = false;
				}
			}
		}
		//store only first point
		if (iEvent != null && iEvent.getPointerCount() > 0)
			setStoredPosition(iEvent.getX(0), iEvent.getY(0));
		return aResult;		
	}

	@Override
	public void onEndDrag(DragProcessor iInstance, MotionEvent iEvent) {
		setStartPosition(iEvent.getX(0), iEvent.getY(0));
		setStoredPosition(iEvent.getX(0), iEvent.getY(0));		
	}

	@Override
	public void onCancel(DragProcessor iInstance, MotionEvent iEvent) {
		setStartPosition(iEvent.getX(0), iEvent.getY(0));
		setStoredPosition(iEvent.getX(0), iEvent.getY(0));		
	}

	public AppHelper.PanViewListener getPanViewListener() {
		return mPanViewListener;
	}
	
	public BasicFramesView getFramesView() {
		return mFramesView;
	}

	public void setFramesView(BasicFramesView iFramesView) {
		mFramesView = iFramesView;
	}

	public PointF getStartPosition() {
		return mStartPosition;
	}
	
	public void setStartPosition(float iX, float iY) {
		mStartPosition.set(iX, iY);
	}

	public void setStartPosition(PointF iPosition) {
		mStartPosition.set(iPosition);
	}

	public PointF getStoredPosition() {
		return mStoredPosition;
	}
	
	public void setStoredPosition(float iX, float iY) {
		mStoredPosition.set(iX, iY);
	}

	public void setStoredPosition(PointF iPosition) {
		mStoredPosition.set(iPosition);
	}

	public boolean isZoomMode() {
		return false;
	}		
	
	public boolean isLockZoomChange() {
		return getFramesView() != null && getFramesView().isLockZoomChange();
	}		

	public boolean isPanMode() {
		return false;
	}
	
	/**
	 * Checks the lock again because applyZoom is public and can be called from outside onDrag. The
	 * zoom applies only when a non-empty view is set.
	 */
	public void applyZoom(double iZoomScale) {
		//scale view only in FramesView mode
		if (getFramesView() != null && !getFramesView().isEmpty() && !isLockZoomChange())
			getFramesView().setZoomScale(iZoomScale, true);
	}
	//noinspection UnusedParameters
	public boolean checkDragCoords(MotionEvent iPrevEvent, MotionEvent iEvent) {
		return true;
	}
	
	/**
	 * The pan area, and through it the zoom area, both defer to checkDragCoords. By default that
	 * method accepts every move, and the pan listener's onCheckDragCoords also calls it, so one
	 * override restricts all three.
	 */
	public boolean isPanArea(MotionEvent iPrevEvent, MotionEvent iEvent) {
		return checkDragCoords(iPrevEvent, iEvent);
	}
	
	public boolean isZoomArea(MotionEvent iPrevEvent, MotionEvent iEvent) {
		return isPanArea(iPrevEvent, iEvent);
	}	
	
	/**
	 * Called from the pan listener's onRefresh callback; subclasses redraw the view here.
	 */
	public abstract void refreshView();
}
