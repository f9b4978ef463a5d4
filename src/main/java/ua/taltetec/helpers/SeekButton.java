/*
 * Horizontal slider thumb drawn as the button's image: a touch near the thumb starts a drag,
 * finger movement slides the drawable between the padded edges, and lifting the finger commits the
 * position as a value. The value is kept in mValue as a share of mRange, which is always 100, and
 * is clamped to [mMinValue, mMaxValue]. valueToPosition and positionToValue convert it to and from
 * mDragPosition, measured in pixels from the left padding. While dragging, the position leads and
 * onDraw stops syncing it from the value. A Timer started on touch-down posts periodic doDrag
 * calls through mHandler, so listeners get onStart, a stream of onDrag and a final onStop on the
 * handler's thread.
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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewParent;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class SeekButton extends ImageButton {
    //Event Listener Interface
    public interface SeekEventListener {
        void onStart(SeekButton view, float value);
        void onDrag(SeekButton view, float value);
        void onStop(SeekButton view, float value);
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view; timer ticks and onStart are delivered there.
     */
    final Handler mHandler = new Handler();
    SeekEventListener mSeekEventListener = null;

    private boolean mDragableFlag = true;

    private final static int TOUCH_MODE_IDLE = 0;
    private final static int TOUCH_MODE_DOWN = 1;
    private final static int TOUCH_MODE_DRAGGING = 2;
    
    /**
     * Goes from IDLE to DOWN on a touch that hits the thumb, from DOWN to DRAGGING once the finger
     * moves horizontally, and back to IDLE through reset.
     */
    private int mTouchMode = TOUCH_MODE_IDLE;
    /**
     * Never changed here, so the threshold mTouchSlop / 2 is integer 0 and any nonzero horizontal
     * move starts a drag.
     */
    private int mTouchSlop = 0;
    /**
     * Last accepted touch x; each drag step is measured from it.
     */
    private float mTouchX = 0;
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    protected Camera mCamera = new Camera();
    protected Matrix mMatrix = new Matrix();

    /**
     * Non-null only between doStart and reset, and only when a listener was set at touch-down.
     */
    private Timer mDragTimer = null;
    /**
     * Delay before the first doDrag tick and the period between ticks, in milliseconds.
     */
    private long mStartDelay = 0;
    private long mInterval = 100;

    private int mImageResourceId = 0;
    /**
     * Thumb centre in pixels from the left padding, from 0 to getDragRange().
     */
    private float mDragPosition = 0;
    /**
     * Width of the current image, refreshed when the image changes, on layout and on each hit
     * test.
     */
    private int mMinThumbWidth = 48;
    private float mMinValue = 0;
    private float mValue = 0;
    private float mMaxValue = 100;
    /**
     * Scale used by every value conversion; nothing here changes it from 100.
     */
    private float mRange = 100;
    private Drawable mInactiveDrawable = null;
    private String mSeekText = null;

    public SeekButton(Context iContext) {
        super(iContext);
    }

    public SeekButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the attribute constructors read seekText and inactiveSrc and make the view
        // clickable; the one-argument constructor does neither.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekButton, defStyle, 0);
        CharSequence s = a.getString(R.styleable.SeekButton_seekText);
        if(s != null) {
            mSeekText = s.toString();
        }
        mInactiveDrawable = a.getDrawable(R.styleable.SeekButton_inactiveSrc);
        a.recycle();
        //Make the button clickable
        setClickable(true);
    }

    public SeekButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] myDrawableState = getDrawableState();
        // The inactive drawable is not the ImageView's own drawable, so it gets the pressed and
        // enabled state copied here by hand.
        if (this.mInactiveDrawable != null) {
            this.mInactiveDrawable.setState(myDrawableState);
        }
        if (getDrawable() != null) {
            getDrawable().setState(myDrawableState);
        }
        invalidate();
    }

    protected RectF getHitRect(float x) {
        calculateSize(getDrawable());
        // The half-width is at least 49 px: a 60 px thumb gives max(30, 48) + 1 = 49, so a touch
        // at x = 100 spans 51..149.
        float fTrackSemiWidth = Math.max(mMinThumbWidth / 2.0f, 48.0f) + 1.0f;
        return new RectF(x - fTrackSemiWidth, 0, x + fTrackSemiWidth, getHeight());
    }

    private boolean hitMinTest(float x, float y) {
        RectF tempRect = getHitRect(x);
        int iX = (int)getDragPosition();
        int iY = getHeight() / 2;

        // A hit means the stored thumb position, taken at mid-height, lies inside the rectangle
        // centred on the touch.
        return tempRect.contains(iX, iY);
    }

    private void cancelSuperTouch(MotionEvent ev) {
        // A cancel copy of the event clears ImageButton's pressed state and keeps the finger lift
        // from counting as a click after a drag; only the copy is recycled.
        MotionEvent oldEvent = MotionEvent.obtain(ev);
        oldEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(oldEvent);
        oldEvent.recycle();
    }

    private void stopDrag(MotionEvent ev) {
        // The position is read before reset, and reset leaves DRAGGING, so setValue inside doStop
        // rebuilds mDragPosition from the committed value instead of keeping the raw finger
        // position.
        float fStoredDragPosition = getDragPosition();
        reset();
        cancelSuperTouch(ev);
        invalidate();
        doStop(fStoredDragPosition);
    }

    protected void calculateSize(int iResourceId) {
        if(iResourceId != 0) {
            // Decodes the whole bitmap only to read its width, then recycles it.
            Bitmap Bitmap1 = BitmapFactory.decodeResource(getResources(), iResourceId);
            calculateSize(Bitmap1);
            if(Bitmap1 != null) {
                Bitmap1.recycle();
            }
        }
    }

    protected void calculateSize(Bitmap iBitmap) {
        if(iBitmap != null) {
            mMinThumbWidth = iBitmap.getWidth();
        }
    }

    protected void calculateSize(Drawable iDrawable) {
        if(iDrawable != null) {
            mMinThumbWidth = iDrawable.getIntrinsicWidth();
        }
    }

    private int getMinDragPosition() {
        return 0;
    }

    private int getMaxDragPosition(){
        // The drag range is the content width: a 220 px view with 10 px padding on each side gives
        // positions 0..200.
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getDragRange() {
        return getMaxDragPosition() - getMinDragPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent iEvent) {
        mVelocityTracker.addMovement(iEvent);
        if(iEvent != null) {
            int iAction = iEvent.getActionMasked();
            switch (iAction) {
                case MotionEvent.ACTION_DOWN:
                    if (isEnabled() && isDragable()) {
                        float fX1 = iEvent.getX();
                        float fY1 = iEvent.getY();
                        // A touch that misses the thumb leaves the mode IDLE, so later moves in
                        // that gesture only reach ImageButton.
                        if (hitMinTest(fX1, fY1)) {
                            mTouchMode = TOUCH_MODE_DOWN;
                            mTouchX = fX1;
                            // The onStart callback is posted and runs after this event returns,
                            // not inside doStart.
                            doStart();

                            // A translucent grey backdrop marks the active touch; up or cancel
                            // resets it to transparent.
                            setBackgroundColor(Color.argb(96, 48, 48, 48));
                            
                            invalidate();
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackgroundColor(Color.TRANSPARENT);
                    // After a drag the event is consumed, so ImageButton sees only the cancel from
                    // stopDrag; any other gesture falls through to ImageButton and can still
                    // click.
                    if (mTouchMode == TOUCH_MODE_DRAGGING) {
                        stopDrag(iEvent);
                        return true;
                    }
                    else {
                        reset();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    switch (mTouchMode){
                        case TOUCH_MODE_DOWN: {
                            float fX2 = iEvent.getX();
                            // Only horizontal movement counts; vertical movement never starts a
                            // drag.
                            if (Math.abs(fX2 - mTouchX) > mTouchSlop / 2) {
                                mTouchMode = TOUCH_MODE_DRAGGING;

                                ViewParent parent = getParent();
                                if (parent != null) {
                                    // Stops scrolling parents from taking the rest of the gesture
                                    // once the drag has begun.
                                    parent.requestDisallowInterceptTouchEvent(true);
                                }
                                mTouchX = fX2;
                                // Returning skips ImageButton for this move, and mTouchX restarts
                                // here so the movement past the slop is not applied to the thumb.
                                return true;
                            }
                            break;
                        }

                        case TOUCH_MODE_DRAGGING: {
                            float fX2 = iEvent.getX();
                            float DragPosition = mDragPosition + (fX2 - mTouchX);

                            // Clamps the thumb to the pixel span of [mMinValue, mMaxValue]: with a
                            // 200 px range, min 20 and max 50, positions stay within 40..100.
                            DragPosition = Math.max(getMinDragPosition() + getDragRange() * (mMinValue / mRange), DragPosition);
                            DragPosition = Math.min(DragPosition, getDragRange() * (mMaxValue / mRange));

                            // mTouchX advances only when the thumb moves, so while the thumb is
                            // held at a limit the finger must come back past the last accepted
                            // point before the thumb moves again.
                            if (DragPosition != mDragPosition) {
                                mDragPosition = DragPosition;
                                mTouchX = fX2;
                                invalidate();
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(iEvent);
    }

    public void setLeftPos(int iLeft) {
        // Moves the view horizontally without changing its width; setRightPos does the same,
        // anchored at the right edge.
        setFrame(iLeft, getTop(), getWidth() + iLeft, getBottom());
    }

    public void setRightPos(int iRight) {
        setFrame(iRight - getWidth(), getTop(), iRight, getBottom());
    }

    public SeekEventListener getSeekEventListener() {
        return mSeekEventListener;
    }

    public void setSeekEventListener(SeekEventListener iListener) {
        mSeekEventListener = iListener;
    }

    private void doStart() {
        // cancel previously scheduled tasks
        releaseTimer();

        if(mSeekEventListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    // mValue is read when the runnable runs, not when it was posted.
                    mSeekEventListener.onStart(SeekButton.this, mValue / mRange);
                }
            });
        }

        // Schedule timer
        initTimer();
    }

    private void doDrag() {
        // Ticks do nothing until the first move turns DOWN into DRAGGING, and nothing when the
        // view has no drag width, which would divide by zero in positionToValue.
        if (mTouchMode == TOUCH_MODE_DRAGGING && getDragRange() > 0) {
            positionToValue();
            if (mSeekEventListener != null) {
                mSeekEventListener.onDrag(this, mValue / mRange);
            }
        }
    }

    private void doStop(float iDragPosition) {
        if (getDragRange() > 0) {
            // Converts pixels to the 0..100 scale: position 100 of a 200 px range gives
            // setValue(50), which is then clamped to [mMinValue, mMaxValue].
            setValue(100 * (iDragPosition - getMinDragPosition()) / getDragRange());
            if (mSeekEventListener != null) {
                mSeekEventListener.onStop(this, mValue / mRange);
            }
        }
    }

    protected void applyTranslationMatrix(Canvas iCanvas) {
        if(iCanvas != null) {
            int cx = getWidth() / 2;
            mCamera.save();
            mCamera.translate(0.0f, 0.0f, 0.0f);
            mCamera.getMatrix(mMatrix);
            // Moves content centred on the view onto the thumb: with width 200, left padding 10
            // and position 50, the shift is 10 + 50 - 100 = -40 px; the camera save and restore
            // leave mCamera as it was.
            mMatrix.postTranslate(getPaddingLeft() + mDragPosition - cx, 0);
            iCanvas.concat(mMatrix);
            mCamera.restore();
        }
    }

    protected void drawDragged(Canvas iCanvas) {
        if(iCanvas != null) {
            Paint Pnt = new Paint();
            Pnt.setColor(getDrawingCacheBackgroundColor());
            // Fills the padded content area with the drawing-cache background colour before the
            // thumb is drawn.
            Rect Rt = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            iCanvas.drawRect(Rt, Pnt);
            // The thumb is centred on the left padding plus mDragPosition; a disabled view uses
            // mInactiveDrawable instead, which may be null.
            Helpers.drawDrawable(iCanvas, isEnabled() ? getDrawable() : mInactiveDrawable, (int)(getPaddingLeft() + mDragPosition), 0, null, Paint.Align.CENTER, Helpers.VertAlign.TOP);
        }
    }

    @Override
    protected void onDraw(Canvas iCanvas) {
        // While dragging, the finger owns mDragPosition; otherwise the position is recomputed from
        // mValue on every draw, so it also follows size changes.
        if (!isDragging()) {
            valueToPosition();
        }

        drawDragged(iCanvas);
    }

    private void reset() {
        // Cancels the tick timer and clears the touch state but leaves mDragPosition and mValue
        // alone; a tick already posted still runs but does nothing, because the mode is no longer
        // DRAGGING.
        releaseTimer();
        mTouchMode = TOUCH_MODE_IDLE;
        mTouchX = 0;
        mVelocityTracker.clear();
    }

    private void releaseTimer() {
        // cancel previously scheduled tasks
        if(mDragTimer != null) {
            mDragTimer.cancel();
            mDragTimer = null;
        }
    }

    private void initTimer(){
        if(mSeekEventListener != null) {
            mDragTimer = new Timer();
            mDragTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so each tick only posts doDrag
                    // to mHandler and never touches the view directly.
                    mHandler.post(new Runnable() {
                        public void run() {
                            doDrag();
                        }
                    });
                }
            }, mStartDelay, mInterval);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshes the thumb width and gives the inactive drawable bounds at its intrinsic size,
        // since nothing else here sets them.
        calculateSize(getDrawable());
        if(this.mInactiveDrawable != null) {
            this.mInactiveDrawable.setBounds(0, 0, mInactiveDrawable.getIntrinsicWidth(), mInactiveDrawable.getIntrinsicHeight());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setImageResource(int iResId) {
        // Setting the same resource id again skips the reload and the bitmap decode in
        // calculateSize.
        if (iResId != this.mImageResourceId) {
            this.mImageResourceId = iResId;
            super.setImageResource(iResId);
            calculateSize(iResId);
        }
    }

    @Override
    public void setImageDrawable(Drawable iDrawable) {
        super.setImageDrawable(iDrawable);
        calculateSize(iDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap iBitmap) {
        super.setImageBitmap(iBitmap);
        calculateSize(iBitmap);
    }

    public void init(float iMinValue, float iValue, float iMaxValue) {
        // mValue is set first so that setMinMax clamps it into the new bounds and syncs the
        // position.
        mValue = iValue;
        setMinMax(iMinValue, iMaxValue);
    }

    public float getDragPosition() {
        return mDragPosition;
    }

    public void setDragPosition(float iValue) {
        // Writes the position without touching mValue; the next draw outside a drag overwrites it
        // from mValue.
        mDragPosition = iValue;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public void setMinValue(float iValue) {
        // The minimum is capped at the current maximum and the value is pulled into range: with
        // min 0, max 50 and value 30, setMinValue(70) gives min 50 and value 50.
        this.mMinValue = Math.min(iValue, mMaxValue);
        this.mValue = Math.min(Math.max(mMinValue, mValue), mMaxValue);
        if (!isDragging()) {
            valueToPosition();
        }
        invalidate();
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float iValue) {
        mValue = Math.min(Math.max(mMinValue, iValue), mMaxValue);
        if (!isDragging()) {
            valueToPosition();
        }
        invalidate();
    }

    public float getMaxValue() {
        return this.mMaxValue;
    }

    public void setMaxValue(float iValue) {
        // The maximum cannot drop below the current minimum.
        this.mMaxValue = Math.max(mMinValue, iValue);
        this.mValue = Math.min(Math.max(mMinValue, mValue), mMaxValue);
        if (!isDragging()) {
            valueToPosition();
        }
        invalidate();
    }

    public void setMinMax(float iMinValue, float iMaxValue) {
        // Accepts the bounds in either order: setMinMax(80, 20) gives min 20 and max 80.
        mMinValue = Math.min(iMinValue, iMaxValue);
        mMaxValue = Math.max(iMinValue, iMaxValue);
        this.mValue = Math.min(Math.max(mMinValue, mValue), mMaxValue);
        if (!isDragging()) {
            valueToPosition();
        }
        invalidate();
    }

    public float getRange() {
        return mRange;
    }

    public long getStartDelay() {
        return mStartDelay;
    }

    public void setStartDelay(int iValue) {
        // Takes effect when the next drag starts, because doStart builds the timer.
        mStartDelay = iValue;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(int iValue) {
        mInterval = iValue;
    }

    public boolean isDragging() {
        return mTouchMode == TOUCH_MODE_DRAGGING;
    }

    public boolean isDragable() {
        return mDragableFlag;
    }

    public void setDragable(boolean iValue) {
        mDragableFlag = iValue;
    }

    protected void valueToPosition() {
        // Truncates to whole pixels: a value of 33 on a 200 px range gives 66.
        mDragPosition = (int)(getDragRange() * (mValue / mRange));
    }

    protected void positionToValue() {
        // Inverse of valueToPosition; a zero drag range gives Infinity or NaN, which doDrag avoids
        // by checking the range first.
        mValue = mRange * (getDragPosition() - getMinDragPosition()) / getDragRange();
    }

    public Drawable getInactiveDrawable() {
        return mInactiveDrawable;
    }

    public void setInactiveDrawable(Drawable iDrawable) {
        mInactiveDrawable = iDrawable;
        invalidate();
    }

    public String getSeekText() {
        return mSeekText;
    }

    public void setSeekText(String iValue) {
        this.mSeekText = iValue;
        // Requests layout only if one is not already pending.
        if (!isLayoutRequested()) {
            requestLayout();
        }
    }
}
