/*
 * A horizontal slider view built on DragProcessorView. It keeps a value inside a selection [min
 * value, max value], which sits inside a wider range [min range, max range], and maps values
 * linearly to pixels between the left and right padding. The base class delivers touch phases as
 * doDown, doStart, doChange, doEnd, doUp, doCancel and doReset. Each phase that moves the value
 * converts mDragPositionX through positionToValue, clamps it with setValue and reports mValue to
 * the optional ValueChangeListener. drawControl paints every layer in a fixed order, and a
 * DrawTitleListener may add text between the end labels.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.ArrayList;

import ua.taltetec.common.ExHelper;

public class RangeScrollBar extends DragProcessorView {

	/**
	 * Receives the touch-phase notifications; while null, nothing is reported.
	 */
	protected ValueChangeListener mValueChangeListener = null;

	public interface ValueChangeListener { 

	    /**
	     * Notification that the user has initiated a touch gesture.
	     */
		void onDown(RangeScrollBar iSender, float iValue);

	    /**
	     * Notification that the user has finished a touch gesture.
	     */
		void onUp(RangeScrollBar iSender, float iValue);
	    
	    /**
	     * Notification that the user has started dragging the slider.
	     */
		void onStart(RangeScrollBar iSender, float iValue);
	    
	    /**
	     * Notification sent repeatedly as the user drags the slider.
	     */
		void onChange(RangeScrollBar iSender, float iValue);

	    /**
	     * Notification sent when the user finishes changing the slider.
	     */
		void onEnd(RangeScrollBar iSender, float iValue);
	    
	    /**
	     * Notification sent on the cancelling of the slider changing.
	     */	
		void onCancel(RangeScrollBar iSender, float iValue);

	    /**
	     * Notification sent when the touch handling is reset.
	     */	
		void onReset(RangeScrollBar iSender);	
	}

	public ValueChangeListener getValueChangeListener() {
		return mValueChangeListener;
	}

	public void setValueChangeListener(ValueChangeListener iListener) {
		mValueChangeListener = iListener;
	}

	/**
	 * Used only when set and when its onIsDrawNeeded returns true; doOnDrawTitle then hands it the
	 * rectangle between the min and max labels.
	 */
	protected DrawTitleListener mDrawTitleListener = null;

	public interface DrawTitleListener { 

	    /**
	     * For method switch on or off "onDrawTitle" method
	     * if returns "false", onDrawTitle is not called 
	     */
		public boolean onIsDrawNeeded(RangeScrollBar iSender);	
		
	    /**
	     * For override drawing of the slider's text
	     */	
		public void onDrawTitle(RangeScrollBar iSender, Canvas iCanvas, Rect iRect, int iColor, int iShadowColor);	
	}

	public DrawTitleListener getDrawTitleListener() {
		return mDrawTitleListener;
	}

	public void setDrawTitleListener(DrawTitleListener iListener) {
		mDrawTitleListener = iListener;
	}

	/**
	 * Reused by doOnDrawTitle on every draw; the listener receives this same instance, so its
	 * contents are overwritten on the next frame.
	 */
	protected Rect mTitleArea = new Rect(0, 0, 0, 0);
	
	protected Camera mCamera = new Camera();
	protected Matrix mMatrix = new Matrix();
	
	/**
	 * The setters below clamp so that mMinRange <= mMinValue <= mValue <= mMaxValue <= mMaxRange.
	 * The defaults give a 0..100 slider with the whole span selected and the value at 0.
	 */
	protected float mMinRange = 0;
	protected float mMaxRange = 100;
	protected float mMinValue = mMinRange;
	protected float mValue = mMinRange;
	protected float mMaxValue = mMaxRange;

	/**
	 * Set per gesture by initDragValues and zeroed by resetDrag; mMinOffset and mMaxOffset hold
	 * the value distances from the touch point to the min and max values.
	 */
	protected float mTouchOffset = 0;
	protected float mMinOffset = 0;
	protected float mMaxOffset = 0;
    
    /**
     * Bitmaps passed to the plume drawing, chosen by drag direction; they are decoded only in the
     * attribute constructor.
     */
    private Bitmap mLeftImage = null;
    private Bitmap mRightImage = null;

	/**
	 * When true, a plume bitmap is drawn at the finger instead of a gradient trail between the
	 * last and current drag positions.
	 */
	private boolean mPlumeFlag = false;

	protected Drawable mValueDrawable = null;
	protected Drawable mBookmarkDrawable = null;
	protected Drawable mBusyDrawable = null;

	protected boolean mDrawTextFlag = true;

	/**
	 * mFaceDisabledColor is derived at half intensity and setFaceColor refreshes both; the
	 * disabled face color also fills the background while a touch is active.
	 */
	protected int mFaceColor = Helpers.HarmanBlueColor; 
	protected int mFaceDisabledColor = Helpers.scaleColor(0.5f, mFaceColor);
	/**
	 * One-element arrays whose first entry is the color actually used; setTextColor keeps these
	 * and mSimplifieldColors in step.
	 */
	protected int[] mTextColors = new int[]{ Helpers.TextColor };
	protected int[] mTextDisabledColors = new int[]{ Helpers.scaleColor(0.5f, mTextColors[0]) };
	protected int mShadowColor = 0;
	protected ArrayList<Float> mBookmarks = new ArrayList<Float>();
	/**
	 * In simplified mode the scale, bookmarks, track, end and value labels and text shadow are
	 * skipped.
	 */
	private boolean mSimplyfiedDrawFlag = false; 
	private int[] mSimplifieldColors = new int[1];
	
	/**
	 * Busy markers show only when both flags are true; neither setter invalidates, so a change
	 * shows on the next redraw.
	 */
	private boolean mBusyFlag = false;
	private boolean mDrawBusyFlag = false;

	/**
	 * Reused by drawControl each frame; mBkgRt first holds the background rectangle and later the
	 * value bar.
	 */
	private Paint mPnt = new Paint();
	private Rect mBkgRt = new Rect();
	
	/**
	 * Loads no drawables, so the value, bookmark and busy drawables stay null until set; the null
	 * checks in drawing then skip bookmarks and busy markers.
	 */
	public RangeScrollBar(Context iContext) {
		super(iContext);
		
	}
	
    public RangeScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Each drawable attribute falls back to a built-in resource when absent; the TypedArray is
        // recycled in finally even if loading throws.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RangeScrollBar, defStyle, 0);

        try {
        
        	mValueDrawable = a.getDrawable(R.styleable.RangeScrollBar_value_src_image);
        	if (mValueDrawable == null) {
        		mValueDrawable = getResources().getDrawable(R.drawable.thumb_blue);
        	}

        	mBookmarkDrawable = a.getDrawable(R.styleable.RangeScrollBar_bookmark_src_image);
        	if (mBookmarkDrawable == null) {
        		mBookmarkDrawable = getResources().getDrawable(R.drawable.bookmark_light);
        	}
        	
        	if (mLeftImage == null) {
        		mLeftImage = BitmapFactory.decodeResource(getResources(), R.drawable.btn_shift_right);
        	}
        	if (mRightImage == null) {
        		mRightImage = BitmapFactory.decodeResource(getResources(), R.drawable.btn_shift_left);
        	}  
        	mBusyDrawable = getResources().getDrawable(R.drawable.dot_light);        
        	
        } finally {
            a.recycle();
        }
		
		setClickable(true);		
    } 
    
    public RangeScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	/**
	 * Pushes the view's current state, such as pressed or enabled, into every drawable so
	 * state-list drawables pick the matching image, then redraws.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] myDrawableState = getDrawableState();

		if (mValueDrawable != null) {
			mValueDrawable.setState(myDrawableState);
		}
		if (mBookmarkDrawable != null) {
			mBookmarkDrawable.setState(myDrawableState);
		}
		if(mBusyDrawable !=null){
			mBusyDrawable.setState(myDrawableState);
		}
		
		postInvalidate();
	}
	
	/**
	 * The min zone runs from the left edge to one pixel before the min-value position, the max
	 * zone starts one pixel after the max-value position, and the "both" zone lies strictly
	 * between them. The drawable and width arguments do not affect the result.
	 */
	protected Rect getMinHitRect(Drawable iDrawable, int iDefaultWidth) {
		return new Rect(0, 0, getMinPosition() - 1, getHeight());
	} 

	protected Rect getMaxHitRect(Drawable iDrawable, int iDefaultWidth) {
		return new Rect(getMaxPosition() + 1, 0, getWidth(), getHeight());
	}
	
	protected Rect getBothHitRect() {
		return new Rect(getMinPosition() + 1, 0, getMaxPosition() - 1, getHeight());
	}
	
	/**
	 * Only the x coordinate is tested, with both edges inclusive.
	 */
	protected boolean hitTest(float iX, Rect iHitRect) {
		return (iX >= iHitRect.left && iX <= iHitRect.right);
	}
	
	protected boolean hitMinTest(float iX) {
		return hitTest(iX, getMinHitRect(null, 20));
	}

	protected boolean hitMaxTest(float iX) {
		return hitTest(iX, getMaxHitRect(null, 20));
	}

	protected boolean hitBothTest(float iX) {
		Rect HitRect = getBothHitRect();
		return hitTest(iX, HitRect);
	}
	
	/**
	 * Returns 0 here, so mTouchOffset is 0 unless a subclass overrides this.
	 */
	protected int evalTouchOffset(float iX) {
		return 0;
	}

	/**
	 * The draggable track spans the content width: a width of 210 with 10 px padding on each side
	 * gives positions 10..200 and a drag range of 190.
	 */
	protected int getMinDragPosition() {
		return getPaddingLeft();
	}

	protected int getMaxDragPosition() {
		return (int)(getWidth() - getPaddingRight());
	}
	
	protected int getDragRange() {
		return getMaxDragPosition() - getMinDragPosition();
	}
	
	/**
	 * Before the base class starts tracking, records how far the touched value lies from each end
	 * of the selection: touching value 40 with min 20 and max 70 gives mMinOffset 20 and
	 * mMaxOffset 30.
	 */
	@Override
	protected void initDragValues(float iX, float iY) {
		mTouchOffset = evalTouchOffset(iX);
		float ValueX = positionToValue(iX);
		mMinOffset = ValueX - getMinValue();
		mMaxOffset = getMaxValue() - ValueX;
		
		super.initDragValues(iX, iY);
	}
	
	/**
	 * Raises the max first when needed, because setMinValue clamps to the current max. With min 10
	 * and max 30, applyMinValue(50) moves the max to 50, then the min to 50, and the value is
	 * pushed up to 50; without the first step the min would stop at 30.
	 */
	public void applyMinValue(float iMinValue) {
		if (mMaxValue <= iMinValue) {
			setMaxValue(iMinValue);
		}
		setMinValue(iMinValue);
	}

	/**
	 * Clamps into [mMinValue, mMaxValue] without scheduling a redraw, so the caller decides when
	 * to invalidate.
	 */
	public void applyValue(float iValue) {
		setValue(iValue, false);
	}

	/**
	 * Mirror of applyMinValue: lowers the min first so that setMaxValue is not clamped by it.
	 */
	public void applyMaxValue(float iMaxValue) {
		if (mMinValue >= iMaxValue) {
			setMinValue(iMaxValue);
		}
		setMaxValue(iMaxValue);
	}
	
	protected void applyDragToMinValue(float iDragPosition) {
		applyMinValue(positionToValue(iDragPosition));
	}

	protected void applyDragToValue(float iDragPosition) {
		applyValue(positionToValue(iDragPosition));
	}

	protected void applyDragToMaxValue(float iDragPosition) {
		applyMaxValue(positionToValue(iDragPosition));
	}

	/**
	 * Every touch phase that updates the value goes through here, using the current
	 * mDragPositionX.
	 */
	protected void applyDragValue() {
		applyDragToValue(mDragPositionX);
	}
	
	/**
	 * Exceptions thrown by the listener are routed to ExHelper instead of leaving the touch
	 * handling.
	 */
	@Override
	protected void doDown() {
		float newValue = positionToValue(mDragPositionX);
		applyValue(newValue);
		
		postInvalidate();
		if (mValueChangeListener != null) {
			try {
				mValueChangeListener.onDown(this, mValue);
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
	}
	
	/**
	 * Listener exceptions from onUp, onStart and onEnd are not caught and propagate out of the
	 * touch handling, unlike those from onDown and onChange.
	 */
	@Override
	protected void doUp() {
		applyDragValue();
		if (mValueChangeListener != null) {
			mValueChangeListener.onUp(this, mValue);
		}
		postInvalidate();
	}
	
	@Override
	protected void doStart() {
		applyDragValue();
		if (mValueChangeListener != null) {
			mValueChangeListener.onStart(this, mValue);				
		}
	}

	/**
	 * Moves the value only while the base class reports TM_DRAGGING; other modes ignore the
	 * change.
	 */
	@Override
	protected void doChange() {
		if (getTouchMode() == DragProcessor.TouchMode.TM_DRAGGING) {
			applyDragValue();
			if (mValueChangeListener != null) {
				try {
					mValueChangeListener.onChange(this, mValue);
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}
		}
	}

	@Override
	protected void doEnd() {
		applyDragValue();
		if (mValueChangeListener != null) {
			mValueChangeListener.onEnd(this, mValue);
		}
		postInvalidate();
	}
	
	/**
	 * Does not apply the drag position, so the listener receives the value last applied before the
	 * cancel.
	 */
	@Override
	protected void doCancel() {
		if (mValueChangeListener != null) {
			mValueChangeListener.onCancel(this, mValue);
		}
		postInvalidate();
	}
	
	@Override
	protected void doReset() {
		if (mValueChangeListener != null) {
			mValueChangeListener.onReset(this);
		}
	}

	@Override
	protected void doTouchModeChange(DragProcessor.TouchMode oldTouchMode, DragProcessor.TouchMode newTouchMode) {
	}
	
	/**
	 * Later layers paint over earlier ones, so the value bar and labels stay above the track and
	 * bookmarks, and the busy markers are drawn last.
	 */
	@Override
	protected void drawControl(Canvas iCanvas) {
		if (iCanvas != null) { 
	        // While any touch is active, the background uses the disabled face color as a vertical
	        // gradient; when idle, it is a flat fill in the drawing-cache background color.
	        int BkgColor = (getTouchMode() != DragProcessor.TouchMode.TM_IDLE) ? mFaceDisabledColor : getDrawingCacheBackgroundColor();

    		mPnt.setColor(BkgColor);
    		mPnt.setAntiAlias(true);
    		mPnt.setStyle(Paint.Style.FILL);
	        mBkgRt.set(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
	        if (getTouchMode() != DragProcessor.TouchMode.TM_IDLE) {
	        	Helpers.drawGradientRect(iCanvas, mBkgRt.left, mBkgRt.top, mBkgRt.right - mBkgRt.left, mBkgRt.bottom - mBkgRt.top, 0, new int[]{ 0, Helpers.scaleColor(0.4f, BkgColor), BkgColor });
	        } else {
	            iCanvas.drawRect(mBkgRt, mPnt);
	        }
	        
	        int Y = getHeight()/2;
            
	        // The trail is skipped when no touch is active or mDragPositionX is negative; equal
	        // current and last positions also draw nothing.
	        if ((getTouchMode() != DragProcessor.TouchMode.TM_IDLE) && (mDragPositionX >= 0)) {
	        	if (mPlumeFlag) {
	        		if (mDragPositionX > mLastDragPositionX) {
	        			Helpers.drawPlume(iCanvas, mLeftImage, 7, BkgColor, (int)mDragPositionX - 16, getHeight()/2, Paint.Align.LEFT, Helpers.VertAlign.CENTER, !isInEditMode()); 
	        		} else
	        			if (mDragPositionX < mLastDragPositionX) {
	        				Helpers.drawPlume(iCanvas, mRightImage, 7, BkgColor, (int)mDragPositionX + 16, getHeight()/2, Paint.Align.RIGHT, Helpers.VertAlign.CENTER, !isInEditMode()); 
	        			}
	        	} else {
	            	// The gradient trail spans from the previous to the current x, extended 72 px
	            	// on the side the finger came from; moving from 100 to 150 covers 28..150.
	            	Rect HitRect = null;
	        		if (mDragPositionX > mLastDragPositionX) {
	            		HitRect = new Rect((int)mLastDragPositionX - 72, getPaddingTop(), (int)(mDragPositionX), getHeight() - getPaddingBottom());
	        		} else
	        			if (mDragPositionX < mLastDragPositionX) {
		            		HitRect = new Rect((int)mDragPositionX, getPaddingTop(), (int)(mLastDragPositionX + 72), getHeight() - getPaddingBottom());
	        			}
	        		if (HitRect != null)
	        			Helpers.drawGradientRect(iCanvas, HitRect.left, HitRect.top, HitRect.right - HitRect.left, HitRect.bottom - HitRect.top, 0, new int[]{ Helpers.scaleColor(0.25f, BkgColor), Helpers.scaleColor(1.5f, BkgColor) });
	        	}
	        } 
	        
	        if (!isSimplyfiedDraw()) {
	        	
		        Helpers.drawMeasure(iCanvas, getPaddingLeft(), getPaddingLeft(), Y + 12, getPaddingLeft(), getWidth() - getPaddingRight(), Color.argb(255, 220, 220, 220), Color.argb(64, 0, 128, 255), Color.argb(255, 128, 128, 128));
	
		        drawBookmarks(iCanvas);
		        
		        int BaseColor = Helpers.alphaColor(128, mFaceDisabledColor);
		        Helpers.drawGradientRect(iCanvas, getPaddingLeft(), Y + 1, getWidth() - (getPaddingLeft() + getPaddingRight()), 6, 2, new int[]{ Helpers.scaleColor(0.1f, BaseColor), Helpers.scaleColor(0.5f, BaseColor) });
		        
	        }
	        
	        // The value bar runs from the left padding to getValuePosition(), 5 px high just below
	        // the center line.
	        mBkgRt.set(getPaddingLeft(), Y + 2, getValuePosition(), Y + 7);
	        if (!isSimplyfiedDraw()) {
		        int selectColor = Helpers.alphaColor(160, getFaceColor());
		        Helpers.drawGradientRect(iCanvas, mBkgRt.left, mBkgRt.top, mBkgRt.right - mBkgRt.left, mBkgRt.bottom - mBkgRt.top, 2, new int[]{ selectColor, Helpers.scaleColor(0.25f, selectColor) });

		        if (mDrawTextFlag) {
			        drawControlText(iCanvas, 0, 0, isEnabled() ? mTextColors : mTextDisabledColors, 0);
		        }				        
	        } else {
	        	if (mDrawTextFlag) {
			        drawControlText(iCanvas, 0, 0, isEnabled() ? mTextColors : mTextDisabledColors, 0);
		        }
	        	mPnt.setColor(Helpers.alphaColor(160, getFaceColor()));
		        iCanvas.drawRect(mBkgRt, mPnt);
	        }
	        
            doDrawBusy(iCanvas, Y + 6);
		}
	}
	
	/**
	 * The title box is centered and mirrors its left inset on the right: with width 300 and label
	 * widths 40 and 56, left is 60 and right is 240, spanning from y 2 to 4 px above the middle.
	 */
	protected void doOnDrawTitle(Canvas iCanvas, int iDX, int MinTextW, int MaxTextW, int[] colors) {
		if ((mDrawTitleListener != null) && mDrawTitleListener.onIsDrawNeeded(this)) {
			mTitleArea.left = Math.max(MinTextW, MaxTextW) + 4 + iDX; 
			mTitleArea.top = 2;
			mTitleArea.right = getWidth() - mTitleArea.left;
			mTitleArea.bottom = getHeight()/2 - 4;
			mDrawTitleListener.onDrawTitle(this, iCanvas, mTitleArea, colors[0], isSimplyfiedDraw() ? 0 : getShadowColor());
		}

	}
	
	/**
	 * In normal mode, colors is the shared mSimplifieldColors array overwritten with iColors[0],
	 * so all labels use one color. In simplified mode a non-empty iColors is passed through, only
	 * the title is drawn, and both label widths stay 0.
	 */
	protected void drawControlText(Canvas iCanvas, int iDX, int iDY, int[] iColors, int iBkgColor) {
		int MinTextW = 0;
		int MaxTextW = 0;
		
		int[] colors = ((isSimplyfiedDraw()) && (iColors != null) && (iColors.length > 0)) ? iColors : mSimplifieldColors;
		if (!isSimplyfiedDraw()) {
			String MinText;
			// In SilentMode the end labels show whole numbers and the value label is empty;
			// otherwise each end label pairs the range bound with the selection bound at two
			// decimals, such as "0.00: 20.00".
			if(Helpers.SilentMode){
				MinText = String.format("%.0f", mMinValue);
			}else{
				MinText = String.format("%.2f: %.2f", mMinRange, mMinValue);
			}String ValueText;
			if(Helpers.SilentMode){
				ValueText = "";
			}else{
				ValueText = String.format("%.2f", mValue);
			}String MaxText;
			if(Helpers.SilentMode){
				MaxText = String.format("%.0f", mMaxValue);
			}else{
				MaxText = String.format("%.2f: %.2f", mMaxValue, mMaxRange);
			}

			// The value label is centered between the min and max positions, then shifted so it
			// does not overlap the end labels. With MinTextW 40 and ValueTextW 30, a center of 50
			// fails the test 50-40-15 < 2 and moves to 57.
			int TextX = (getMinPosition() + getMaxPosition())/2 + iDX;
			int TextY = getPaddingTop() + 4 + iDY;
			
			int TextSize = Helpers.convertDpToPixels(12f, getContext());	
			Paint Pnt = new Paint();
			Pnt.setTextSize(TextSize);
			MinTextW = (int)Pnt.measureText(MinText);
			MaxTextW = (int)Pnt.measureText(MaxText);
	
			int ValueTextW = (int)Pnt.measureText(ValueText);
		
			if ((TextX - MinTextW - ValueTextW/2) < 2) {
				TextX = MinTextW + 2 + ValueTextW/2;
			}
			if ((TextX + MaxTextW + ValueTextW/2) > getWidth() - 2) {
				TextX = getWidth() - 2 - MaxTextW - ValueTextW/2;
			}
			if (colors != iColors) {
				colors[0] = iColors[0]; 
			}
			Helpers.drawText(iCanvas, iDX + 4, TextY + iDY, Paint.Align.LEFT, Helpers.VertAlign.TOP, colors, isSimplyfiedDraw() ? 0 : getShadowColor(), TextSize, false, MinText);            
			Helpers.drawText(iCanvas, TextX, TextY, Paint.Align.CENTER, Helpers.VertAlign.TOP, colors, isSimplyfiedDraw() ? 0 : getShadowColor(), TextSize, false, ValueText);
			Helpers.drawText(iCanvas, getWidth() - 4, TextY, Paint.Align.RIGHT, Helpers.VertAlign.TOP, colors, isSimplyfiedDraw() ? 0 : getShadowColor(), TextSize, false, MaxText);
	    	
		}
		    	
		doOnDrawTitle(iCanvas, iDX, MinTextW, MaxTextW, colors);
	}
	
	/**
	 * One marker is right-aligned 7 dp from the left edge and one left-aligned 7 dp from the right
	 * edge, tinted bright red when enabled and dark red when disabled. The busy drawable is cast,
	 * so it must be a BitmapDrawable.
	 */
	protected void doDrawBusy(Canvas canvas, int Y) {
		int X = 0;
		if(canvas != null && isBusy() && getBusyDrawable() != null && isDrawBusy()){ 
			Bitmap busyBitmap = ((BitmapDrawable)getBusyDrawable()).getBitmap();
			if(busyBitmap != null){
				X = Helpers.convertDpToPixels(7, getContext());
				Helpers.drawBlendBitmap(canvas, busyBitmap, isEnabled()?Color.rgb(255, 0, 0):Color.rgb(128, 0, 0), X, Y, Paint.Align.RIGHT, Helpers.VertAlign.CENTER, !isInEditMode());
				
				X = getWidth() - Helpers.convertDpToPixels(7, getContext());
				Helpers.drawBlendBitmap(canvas, busyBitmap, isEnabled()?Color.rgb(255, 0, 0):Color.rgb(128, 0, 0), X, Y, Paint.Align.LEFT, Helpers.VertAlign.CENTER, !isInEditMode());
			}
		}
	}
	        	            
	/**
	 * Each bookmark value is mapped with valueToPosition, and its bitmap is drawn left-aligned
	 * just below the center line in the text color or the disabled text color. The drawable is
	 * cast, so it must be a BitmapDrawable.
	 */
	protected void drawBookmarks(Canvas iCanvas) {
		if (iCanvas != null) {
			if ((mBookmarks.size() > 0) && (getBookmarkDrawable() != null))  {
				Bitmap BookmarkBmp = ((BitmapDrawable)getBookmarkDrawable()).getBitmap();
				for (float Bookmark: mBookmarks) {
					int X = (int)(valueToPosition(Bookmark));
					int Y = getHeight()/2 + 1;
					Helpers.drawBlendBitmap(iCanvas, BookmarkBmp, isEnabled() ? getTextColor() : mTextDisabledColors[0], X, Y, Paint.Align.LEFT, Helpers.VertAlign.TOP, !isInEditMode());
				}
			}
		}
	}
	  
	protected void drawButton(Canvas iCanvas, Drawable iDrawable, int x, int y, Paint.Align iHAlign, Helpers.VertAlign iVAlign) { 
		if ((iCanvas != null) && (iDrawable != null)) {
			Helpers.drawDrawable(iCanvas, iDrawable, x, y, null, iHAlign, iVAlign);
		}
	}
	
	/**
	 * Also clears the per-gesture offsets captured in initDragValues.
	 */
	@Override
	protected void resetDrag() {
		super.resetDrag();
		
		mTouchOffset = 0;
		mMinOffset = 0;
		mMaxOffset = 0;
	}
	
	/**
	 * Each drawable's bounds are set to its intrinsic size at the origin, and the drawing helpers
	 * position it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (mValueDrawable != null) {
			mValueDrawable.setBounds(0, 0, mValueDrawable.getIntrinsicWidth(), mValueDrawable.getIntrinsicHeight());  
		}
		
		if (mBookmarkDrawable != null) {
			mBookmarkDrawable.setBounds(0, 0, mBookmarkDrawable.getIntrinsicWidth(), mBookmarkDrawable.getIntrinsicHeight());  
		}

		if(mBusyDrawable != null){
			mBusyDrawable.setBounds(0, 0, mBusyDrawable.getIntrinsicWidth(), mBusyDrawable.getIntrinsicHeight());
		}
	}
	
	/**
	 * Linear map from value to pixel: with range 0..100, padding 10 and drag range 190, a value of
	 * 50 gives 10 + (int)(190*0.5) = 105. The int cast drops fractional pixels.
	 */
	public int getMinPosition() {
		float MinRatio = (mMinValue - mMinRange)/(getRange()); 
		return getMinDragPosition() + (int)(getDragRange()*MinRatio);
	}
	
	public int getValuePosition() {
		float Ratio = (mValue - mMinRange)/(getRange()); 
		return getMinDragPosition() + (int)(getDragRange()*Ratio);
	}
	
	public int getMaxPosition() {
		float MaxRatio = (mMaxValue - mMinRange)/(getRange());
		return getMinDragPosition() + (int)(getDragRange()*MaxRatio);
	}

	public float getValue() {
		return mValue;
	}

	/**
	 * Clamps into the current selection: with min 20 and max 80, 95 becomes 80 and 5 becomes 20.
	 */
	public void setValue(float iValue, boolean refreshFlag) {
		mValue = Math.max(mMinValue, Math.min(iValue, mMaxValue));
		if (refreshFlag) {
			postInvalidate();
		}
	}

	public float getMinValue() {
		return mMinValue;
	}

	/**
	 * Clamped to [mMinRange, mMaxValue], and the value is raised if it falls below the new min.
	 */
	public void setMinValue(float iValue) {
		mMinValue = Math.max(mMinRange, Math.min(iValue, mMaxValue));
		mValue = Math.max(mMinValue, mValue);
		postInvalidate();
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	/**
	 * Clamped to [mMinValue, mMaxRange], and the value is lowered if it exceeds the new max.
	 */
	public void setMaxValue(float iValue) {
		mMaxValue = Math.min(Math.max(mMinValue, iValue), mMaxRange);
		mValue = Math.min(mValue, mMaxValue);
		postInvalidate();
	}
	
	/**
	 * The selection spans the whole range.
	 */
	public void init(float iMinRange, float iValue, float iMaxRange) {
		init(iMinRange, iMinRange, iValue, iMaxRange, iMaxRange);
	}
	
	/**
	 * Cancels any touch first, so a gesture in progress does not keep applying positions against
	 * the old range; a reversed range is swapped, so init(100, ..., 0) gives 0..100.
	 */
	public void init(float iMinRange, float iMinValue, float iValue, float iMaxValue, float iMaxRange) {
		cancelTouch();
		mMinRange = iMinRange;
		mMaxRange = iMaxRange;
		if (mMaxRange < mMinRange) {
			float Aux = mMinRange;
			mMinRange = mMaxRange;
			mMaxRange = Aux;
		}
		setMinMax(iMinValue, iMaxValue);
		setValue(iValue, true);
	}

	/**
	 * Swaps reversed bounds, then clamps both into the range: with range 0..100, setMinMax(120,
	 * -10) becomes min 0 and max 100. The current value is then re-clamped and a redraw scheduled.
	 */
	public void setMinMax(float iMinValue, float iMaxValue) {
		mMinValue = iMinValue;
		mMaxValue = iMaxValue;
		if (mMaxValue < mMinValue) {
			float Aux = mMinValue;
			mMinValue = mMaxValue;
			mMaxValue = Aux;
		}
		mMinValue = Math.max(mMinRange, Math.min(mMinValue, mMaxValue));
		mMaxValue = Math.min(Math.max(mMinValue, mMaxValue), mMaxRange);
		setValue(getValue(), true);
	}
	
	public float getMinRange() {
		return mMinRange;
	}
	
	public float getMaxRange() {
		return mMaxRange;
	}
	
	public float getRange() {
		return mMaxRange - mMinRange;
	}
	
	/**
	 * Stores the previous drag position in mLastDragPositionX, then sets mDragPositionX to
	 * dragRange * value / range: a drag range of 190, range 100 and min 20 give 38. No padding or
	 * mMinRange offset is applied.
	 */
	protected void valueToPositionMin() {
		mLastDragPositionX = mDragPositionX;
		mDragPositionX = (int)(getDragRange()*(mMinValue/getRange()));
	}
	
	protected void valueToPositionMax() {
		mLastDragPositionX = mDragPositionX;
		mDragPositionX = (int)(getDragRange()*(mMaxValue/getRange()));
	}
	
	/**
	 * Same mapping as getValuePosition but for any value; the pixel is truncated to an int before
	 * being returned as a float.
	 */
	protected float valueToPosition(float iValue) {
		return getPaddingLeft() + (int)(getDragRange()*((iValue - mMinRange)/getRange()));		
	}
	
	/**
	 * Inverse of valueToPosition: x 105 with padding 10, drag range 190 and range 0..100 gives
	 * (95/190)*100 = 50. The result is truncated toward zero, so 37.8 becomes 37, and a zero drag
	 * range returns mMinRange, also truncated.
	 */
	protected float positionToValue(float iDragPosition) {
		float Range = getRange();
		float DragRange = getDragRange();
		
        float Result = mMinRange;
        if (Math.abs(DragRange) > 0) {
        	Result = (iDragPosition - getMinDragPosition())/DragRange*Range + getMinRange();
        }
        return (int)Result;
	}

	public Drawable getValueDrawable() {
		return mValueDrawable;
	}

	public void setValueDrawable(Drawable iDrawable) {
		mValueDrawable = iDrawable;
		postInvalidate();
	}
	
	public Drawable getBookmarkDrawable() {
		return mBookmarkDrawable;
	}

	public void setBookmarkDrawable(Drawable iDrawable) {
		mBookmarkDrawable = iDrawable;
		postInvalidate();
	}
	
	public Drawable getBusyDrawable(){
		return mBusyDrawable;
	}
	
	public void setBusyDrawable(Drawable iDrawable){
		mBusyDrawable = iDrawable;
        postInvalidate();
	}
	
	/**
	 * The step may be negative; the max is pushed along when the new min passes it.
	 */
	public void increaseMinValue(float iStep) {
		float NewMinValue = getMinValue() + iStep;
		applyMinValue(NewMinValue);
	}

	/**
	 * The step may be negative; the min is pushed along when the new max drops below it.
	 */
	public void increaseMaxValue(float iStep) {
		float NewMaxValue = getMaxValue() + iStep;
		applyMaxValue(NewMaxValue);
	}

	public int getFaceColor() {
		return mFaceColor;
	}

	public void setFaceColor(int iValue) {
		mFaceColor = iValue; 
		mFaceDisabledColor = Helpers.scaleColor(0.5f, mFaceColor);
		postInvalidate();
	}

	public int getTextColor() {
		return mTextColors[0];
	}

	/**
	 * Also updates the shared color array used by drawControlText and derives the disabled color
	 * at half intensity.
	 */
	public void setTextColor(int iValue) {
		mTextColors[0] = iValue;
		mSimplifieldColors[0] = iValue;
		mTextDisabledColors[0] = Helpers.scaleColor(0.5f, mTextColors[0]);
		postInvalidate();
	}

	/**
	 * Returns the live list, so changes made through it show on the next redraw.
	 */
	public ArrayList<Float> getBookmarks() {
		return mBookmarks;
	}

	/**
	 * Adds the current value only when it lies strictly inside the selection, so a value on either
	 * end is ignored; a repeated value is added again.
	 */
	public void addBookmark() {
		if ((getValue() > getMinValue()) && (getValue() < getMaxValue())) {
			mBookmarks.add(getValue());
			postInvalidate();
		}
	}

	public void removeBookmark() {
		postInvalidate();
	}

	public void clearBookmarks() {
		mBookmarks.clear();
		postInvalidate();
	}
	   
	/**
	 * Returns no filter paint in the layout editor, where Helpers.getFilterPaint is not called.
	 */
	protected Paint getFilterPaint(int iBlendColor) {
		return isInEditMode() ? null : Helpers.getFilterPaint(iBlendColor);
		
	}

	public boolean getDrawTextFlag() {
		return mDrawTextFlag;
	}

	public void setDrawTextFlag(boolean iValue) {
		mDrawTextFlag = iValue;
		postInvalidate();
	}

	public int getShadowColor() {
		return mShadowColor;
	}

	/**
	 * No redraw is scheduled; the new color applies from the next draw.
	 */
	public void setShadowColor(int iValue) {
		mShadowColor = iValue;
	}

	public boolean isSimplyfiedDraw() {
		return mSimplyfiedDrawFlag;
	}

	public void setSimplyfiedDraw(boolean iValue) {
		mSimplyfiedDrawFlag = iValue;
		postInvalidate();
	}

	public boolean isBusy() {
		return mBusyFlag;
	}

	public void setBusy(boolean value) {
		mBusyFlag = value;
	}
	
	public boolean isDrawBusy(){
		return mDrawBusyFlag;
	}
	
	public void setDrawBusy(boolean value) {
		mDrawBusyFlag = value;
	}

}
