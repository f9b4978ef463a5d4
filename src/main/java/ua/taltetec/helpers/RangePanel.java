/*
 * A horizontal gauge view that extends RangeScrollBar and lets the user drag a current value or,
 * outside PROGRESS mode, a minimum marker, a maximum marker or the span between them. A press goes
 * through onDown, which picks a DragMode from the touch x, sets TM_DOWN and calls initDragValues.
 * Later doChange and doEnd calls send the drag position through applyDragValue to the setter for
 * that mode. In RANGE mode they then report the new minimum and maximum to the
 * RangeChangeListener; otherwise a value drag is passed on to the superclass. mDragMode is the
 * shared state that ties hit testing, touch offsets, value updates and drawing together, and
 * resetDrag returns it to DM_UNKNOWN.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ua.taltetec.common.ExHelper;

/***
 * View showing guage allowing dragging it horizontally. Uses one horizontal
 * stirp for cuirent value and two verticial stripes for minimal and maximal
 * value.<br />
 * XML:<br />
 * &lt;ua.taltetec.helpers.RangePanel<br />
 * ..... android:id="@+id/panel"<br />
 * &gt;&lt;/ua.taltetec.helpers.RangePanel&gt;<br />
 * Java:<br />
 * private RangePanel mPanel;<br />
 * mPanel = (RangePanel) findViewById(R.id.panel);<br />
 */
public class RangePanel extends RangeScrollBar {

    /**
     * Represents behaviour of the RangePanel
     */
    public enum Mode {
        /**
         * Has no branch of its own here: evalDragMode hit-tests the markers as in RANGE, but
         * doChange and doEnd send no range callbacks and drawControl draws no marker bitmaps.
         */
        INACTIVE,
        /**
         * Dragging dragging, only one current value, minimal and maximal values
         * are fixed
         */
        PROGRESS,
        /**
         * Dragging dragging, current value and allows to drag minimal and
         * maximal
         */
        RANGE
    }

    /**
     * Represents dragkind of the RangePanel
     */
    public enum DragMode {
        /**
         * No region is being dragged; doChange and doEnd then apply nothing, and drawControl shows
         * no highlight.
         */
        DM_UNKNOWN,
        /**
         * Drag of the current value, the only mode used in PROGRESS.
         */
        DM_VALUE,
        /**
         * Drag of the minimum marker from the region to its left.
         */
        DM_MIN,
        /**
         * Drag of the maximum marker from the region to its right.
         */
        DM_MAX,
        /**
         * Drag of the span between the markers, moving minimum and maximum together through
         * applyDragToBothValues.
         */
        DM_BOTH
    }

    /**
     * Interface for tracking the changes of the RangePanel
     */
    public interface RangeChangeListener {

        /**
         * Notification about new minimal and maximal values.
         *
         * @param iPanel Calling panel
         * @param iNewMin New minima
         * @param iNewMax New maxima
         */
        void onChange(RangePanel iPanel, float iNewMin, float iNewMax);

        /**
         * Notification when dragging is completed.
         *
         * @param iPanel Calling panel
         * @param iMin Resulting minima
         * @param iMax Resulting maxima
         */
        void onEnd(RangePanel iPanel, float iMin, float iMax);

        /**
         * Notification when dragmode change happened.
         *
         * @param iPanel Calling panel
         * @param iOldMode Old mode
         * @param iNewMode New mode
         */
        void onDragModeChange(RangePanel iPanel, DragMode iOldMode,
                              DragMode iNewMode);
    }

    /**
     * Null means no range or drag-mode notifications; every call site checks for null first.
     */
    RangeChangeListener mRangeChangeListener = null;

    /**
     * With the PROGRESS default, every press drags the value until setMode is called.
     */
    private Mode mMode = Mode.PROGRESS;

    /**
     * Stays DM_UNKNOWN between drags; onDown and initDragValues set it and resetDrag clears it.
     */
    private DragMode mDragMode = DragMode.DM_UNKNOWN;

    /** Image for minimum value */
    private Drawable mMinEnabledDrawable = null;
    /** Disabled image for minimum value */
    private Drawable mMinDisabledDrawable = null;

    /** Image for maximum value */
    private Drawable mMaxEnabledDrawable = null;
    /** Disabled image for maximum value */
    private Drawable mMaxDisabledDrawable = null;

    /**
     * Creating new ReangePanel
     *
     * @param iContext Context
     */
    public RangePanel(Context iContext) {
        this(iContext, null);

    }

    /**
     * Creating new ReangePanel, used in XML
     *
     * @param iContext Context
     * @param iAttrs Attributes
     */
    public RangePanel(Context iContext, AttributeSet iAttrs) {
        this(iContext, iAttrs, 0);
    }

    /**
     * Creating new ReangePanel, used in XML
     *
     * @param iContext Context
     * @param iAttrs Attributes
     * @param iDefStyle Style
     */
    public RangePanel(Context iContext, AttributeSet iAttrs, int iDefStyle) {
        super(iContext, iAttrs, iDefStyle);
        // Also reached with null attributes from the one-argument constructor, in which case each
        // lookup below falls back to the built-in drawable.
        TypedArray RangePanelAttr = iContext.obtainStyledAttributes(iAttrs,
                R.styleable.RangePanel, iDefStyle, 0);
        try {
            // Each of the four images comes from its XML attribute when given, else from a
            // built-in resource.
            mMaxDisabledDrawable = RangePanelAttr
                    .getDrawable(R.styleable.RangePanel_max_disabled_src);
            if (mMaxDisabledDrawable == null) {
                mMaxDisabledDrawable = getResources().getDrawable(
                        R.drawable.btn_max_top_4h);
            }
            mMaxEnabledDrawable = RangePanelAttr
                    .getDrawable(R.styleable.RangePanel_max_enabled_src);
            if (mMaxEnabledDrawable == null) {
                mMaxEnabledDrawable = getResources().getDrawable(
                        R.drawable.btn_max_top_4);
            }
            mMinDisabledDrawable = RangePanelAttr
                    .getDrawable(R.styleable.RangePanel_min_disabled_src);
            if (mMinDisabledDrawable == null) {
                mMinDisabledDrawable = getResources().getDrawable(
                        R.drawable.btn_min_top_4h);
            }
            mMinEnabledDrawable = RangePanelAttr
                    .getDrawable(R.styleable.RangePanel_min_enabled_src);
            if (mMinEnabledDrawable == null) {
                mMinEnabledDrawable = getResources().getDrawable(
                        R.drawable.btn_min_top_4);
            }
        } catch (Throwable e) {
            // If reading fails, the drawables not yet assigned stay null.
            ExHelper.processException(e);
        } finally {
            // The TypedArray is recycled whether or not reading succeeded.
            RangePanelAttr.recycle();
        }
        setClickable(true);
        // The drag starts on the press, so the region hit there is the one dragged.
        setImmediatelyDrag(true);
    }

    /**
     * Passes the view's pressed and enabled state to all four marker drawables so state-dependent
     * images match, then redraws.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] myDrawableState = getDrawableState();

        if (mMinEnabledDrawable != null) {
            mMinEnabledDrawable.setState(myDrawableState);
        }
        if (mMinDisabledDrawable != null) {
            mMinDisabledDrawable.setState(myDrawableState);
        }
        if (mMaxDisabledDrawable != null) {
            mMaxDisabledDrawable.setState(myDrawableState);
        }
        if (mMaxEnabledDrawable != null) {
            mMaxEnabledDrawable.setState(myDrawableState);
        }
        invalidate();
    }

    /**
     * Both arguments are ignored; the region is everything left of the minimum marker, offset one
     * pixel. With the minimum at 100 this is Rect(0, 0, 99, height).
     */
    @Override
    protected Rect getMinHitRect(Drawable iDrawable, int iDefaultWidth) {
        return new Rect(0, 0, getMinPosition() - 1, getHeight());
    }

    /**
     * Everything right of the maximum marker, offset one pixel; with the maximum at 300 and width
     * 400 this is Rect(301, 0, 400, height).
     */
    @Override
    protected Rect getMaxHitRect(Drawable iDrawable, int iDefaultWidth) {
        return new Rect(getMaxPosition() + 1, 0, getWidth(), getHeight());
    }

    /**
     * The span strictly between the markers; with markers at 100 and 300 this is Rect(101, 0, 299,
     * height).
     */
    @Override
    protected Rect getBothHitRect() {
        return new Rect(getMinPosition() + 1, 0, getMaxPosition() - 1,
                getHeight());
    }

    @Override
    protected boolean hitMinTest(float iX) {
        // The width 20 is passed but getMinHitRect here does not use it.
        return hitTest(iX, getMinHitRect(mMinEnabledDrawable, 20));
    }

    @Override
    protected boolean hitMaxTest(float iX) {
        return hitTest(iX, getMaxHitRect(mMaxEnabledDrawable, 20));
    }

    /**
     * PROGRESS always drags the value. In other modes the span test runs before the minimum and
     * maximum tests, and a press matching none returns DM_UNKNOWN.
     */
    protected DragMode evalDragMode(float iX) {
        DragMode Result = DragMode.DM_UNKNOWN;
        if (mMode == Mode.PROGRESS) {
            Result = DragMode.DM_VALUE;
        } else if (hitBothTest(iX)) {
            Result = DragMode.DM_BOTH;
        } else if (hitMinTest(iX)) {
            Result = DragMode.DM_MIN;
        } else if (hitMaxTest(iX)) {
            Result = DragMode.DM_MAX;
        }
        return Result;
    }

    /**
     * Records how far the press is from the marker being dragged so the marker does not jump under
     * the finger. A press at 90 with the minimum at 100 gives -10; a press at 320 with the maximum
     * at 300 gives -20.
     */
    @Override
    protected int evalTouchOffset(float iX) {
        int Result;
        switch (mDragMode) {
            case DM_MIN:
                Result = (int) (iX - getMinPosition());
                break;
            case DM_MAX:
                Result = (int) (getMaxPosition() - iX);
                break;
            default:
                // The superclass is still called for other modes, but its result is dropped and
                // the offset is zero.
                super.evalTouchOffset(iX);
                Result = 0;
        }
        return Result;
    }

    /**
     * Reverses evalTouchOffset: 90 minus -10 gives 100 and 320 plus -20 gives 300, the markers'
     * own positions at the press. Each later finger move shifts the marker by the same amount.
     */
    @Override
    protected float evalDragPositionX(float iX) {
        float Result;
        switch (mDragMode) {
            case DM_MIN:
                Result = iX - mTouchOffset;
                break;
            case DM_MAX:
                Result = iX + mTouchOffset;
                break;
            default:
                Result = super.evalDragPositionX(iX);
                break;
        }
        return Result;
    }

    /**
     * The mode is set before the superclass runs because evalTouchOffset and evalDragPositionX
     * branch on mDragMode. When called from onDown it recomputes the mode already set there, and
     * setDragMode ignores an unchanged mode.
     */
    protected void initDragValues(float iX, float iY) {
        DragMode newDragMode = evalDragMode(iX);
        setDragMode(newDragMode);
        super.initDragValues(iX, iY);
    }

    /**
     * @return the RangeChangeListener
     */
    public RangeChangeListener getRangeChangeListener() {
        return mRangeChangeListener;
    }

    /**
     * @param iListener the RangeChangeListener to set
     */
    public void setRangeChangeListener(RangeChangeListener iListener) {
        mRangeChangeListener = iListener;
    }

    /**
     * Routes the current drag position to the matching update; DM_UNKNOWN changes nothing.
     */
    protected void applyDragValue() {
        switch (mDragMode) {
            case DM_VALUE:
                super.applyDragValue();
                break;
            case DM_MIN:
                applyDragToMinValue(mDragPositionX);
                break;
            case DM_MAX:
                applyDragToMaxValue(mDragPositionX);
                break;
            case DM_BOTH:
                applyDragToBothValues(mDragPositionX);
                break;
            default:
                break;
        }
    }

    /**
     * A press is handled as a change, so it is applied only if the touch mode is already
     * TM_DRAGGING.
     */
    @Override
    protected void doDown() {
        doChange();
    }

    @Override
    protected void doUp() {
        doEnd();
    }

    /**
     * Applies the drag only while dragging with a known region. In RANGE the listener receives
     * minimum and maximum even for a value drag; only non-RANGE value drags reach the superclass
     * change handling. The view is redrawn in every case.
     */
    @Override
    protected void doChange() {
        if (getTouchMode() == DragProcessor.TouchMode.TM_DRAGGING
                && mDragMode != DragMode.DM_UNKNOWN) {
            applyDragValue();
            if (mMode == Mode.RANGE) {
                if (mRangeChangeListener != null) {
                    mRangeChangeListener.onChange(this, mMinValue, mMaxValue);
                }
            } else if (mDragMode == DragMode.DM_VALUE) {
                super.doChange();
            }
        }
        invalidate();
    }

    /**
     * Unlike doChange there is no touch-mode check, so a release with a known region always
     * applies the final position once more before reporting the end.
     */
    @Override
    protected void doEnd() {
        if (mDragMode != DragMode.DM_UNKNOWN) {
            applyDragValue();
            if (mMode == Mode.RANGE) {
                if (mRangeChangeListener != null) {
                    mRangeChangeListener.onEnd(this, mMinValue, mMaxValue);
                }
            } else if (mDragMode == DragMode.DM_VALUE) {
                super.doEnd();
            }
        }
        invalidate();
    }

    @Override
    protected void doTouchModeChange(DragProcessor.TouchMode oldTouchMode,
                                     DragProcessor.TouchMode newTouchMode) {
        super.doTouchModeChange(oldTouchMode, newTouchMode);
    }

    @Override
    protected void drawControl(Canvas iCanvas) {
        if (iCanvas != null) {
            // Label text size is 14 dp converted to pixels for the current display.
            int TextSize = Helpers.convertDpToPixels(14, getContext());
            boolean enabledFlag = isEnabled();
            int PanelBkColor = Color.TRANSPARENT;
            iCanvas.drawColor(PanelBkColor);

            Paint Pnt = new Paint();
            // The band is painted in the disabled face color during a drag and in the
            // drawing-cache background color otherwise.
            Pnt.setColor(mDragMode != DragMode.DM_UNKNOWN ? mFaceDisabledColor
                    : getDrawingCacheBackgroundColor());
            Pnt.setTextSize(TextSize);

            // In SilentMode the label has no decimals, e.g. "10:25:40", otherwise two, e.g.
            // "10.00:25.00:40.00". String.format uses the default locale, so the decimal separator
            // may differ.
            String Text = String.format(Helpers.SilentMode ? "%.0f:%.0f:%.0f"
                    : "%.2f:%.2f:%.2f", mMinValue, mValue, mMaxValue);

            // Vertical centre line for markers and text; with height 100 and paddings of 10 it is
            // 10 + 90 / 2 = 55.
            int Y = getPaddingTop() + (getHeight() - getPaddingBottom()) / 2;
            // The label is centred between the two markers.
            int TextX = (getMinPosition() + getMaxPosition()) / 2;
            int TextY = Y;

            int TextW = (int) Pnt.measureText(Text);

            if (TextX + TextW < getPaddingLeft()) TextX = getPaddingLeft() + TextW / 2;
            // Keeps a centred label near the right edge; with width 400, left padding 0, text
            // width 80 and TextX 380, the sum 460 exceeds 400, so TextX becomes 400 - 40 = 360.
            if (TextX + TextW > getWidth() + getPaddingLeft()) TextX = getWidth() + getPaddingLeft() - TextW / 2;

            // Background band spans the full width between the vertical paddings.
            Rect Rt = new Rect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
            iCanvas.drawRect(Rt, Pnt);
            // The active region is highlighted only during a drag with a non-negative drag
            // position.
            if (mDragMode != DragMode.DM_UNKNOWN && mDragPositionX >= 0) {
                Rect HitRect = null;
                switch (mDragMode) {
                    case DM_VALUE: {
                        // Highlight the stretch covered since the last drag position
                        if (mDragPositionX > mLastDragPositionX) {
                            // Covers the stretch from 72 px behind the previous position to the
                            // current one; last 100 and now 150 gives Rect(28, 0, 150, height). No
                            // move leaves HitRect null and nothing is highlighted.
                            HitRect = new Rect((int) mLastDragPositionX - 72, 0, (int) mDragPositionX,
                                    getHeight());
                        } else if (mDragPositionX < mLastDragPositionX) {
                            HitRect = new Rect((int) mDragPositionX, 0, (int) mLastDragPositionX
                                    + 72, getHeight());
                        }
                        break;
                    }
                    case DM_MIN:
                        HitRect = getMinHitRect(
                                mMinEnabledDrawable,
                                20);
                        break;
                    case DM_MAX:
                        HitRect = getMaxHitRect(
                                mMinEnabledDrawable,
                                20);
                        break;
                    case DM_BOTH:
                        HitRect = getBothHitRect();
                        break;
                    default: {
                        HitRect = null;
                        break;
                    }
                }
                if (HitRect != null) {
                    // The highlight is trimmed to the padded band whatever rectangle was chosen.
                    HitRect.top = getPaddingTop();
                    HitRect.bottom = getHeight() - getPaddingBottom();

                    // Highlight color is the face color passed through Helpers.scaleColor with
                    // factor 1.25.
                    Pnt.setColor(Helpers.scaleColor(1.25f, getFaceColor()));
                    iCanvas.drawRect(HitRect, Pnt);

                }
            }

            // Given the padded horizontal extent, both marker positions, the centre line and three
            // colors.
            Helpers.drawMeasure(iCanvas,
                    getPaddingLeft(),
                    getMinPosition(),
                    Y,
                    getMaxPosition(),
                    getWidth() - getPaddingRight(),
                    Color.argb(255, 220, 220, 220), mFaceDisabledColor,
                    Color.argb(255, 128, 128, 128));

            // Marker and value bitmaps are drawn only when the view is enabled.
            if (enabledFlag) {

                if (mMode == Mode.RANGE) {
                    // The cast requires the marker images to be BitmapDrawables, including any
                    // supplied through XML or the setters.
                    Bitmap MinBmp = ((BitmapDrawable) (enabledFlag ? mMinEnabledDrawable
                            : mMinDisabledDrawable)).getBitmap();
                    Helpers.drawBlendBitmap(iCanvas,
                            MinBmp,
                            (enabledFlag ? getFaceColor() : mFaceDisabledColor),
                            getMinPosition(), Y, Paint.Align.LEFT,
                            Helpers.VertAlign.CENTER, !isInEditMode());

                    Bitmap MaxBmp = ((BitmapDrawable) (enabledFlag ? mMaxEnabledDrawable
                            : mMaxDisabledDrawable)).getBitmap();
                    Helpers.drawBlendBitmap(iCanvas,
                            MaxBmp,
                            (enabledFlag ? getFaceColor() : mFaceDisabledColor),
                            getMaxPosition(), Y, Paint.Align.RIGHT,
                            Helpers.VertAlign.CENTER, !isInEditMode());
                }
                // The value image comes from the superclass and is centred on the value position.
                if (mValueDrawable != null) {
                    Bitmap Bmp = ((BitmapDrawable) mValueDrawable).getBitmap();
                    Helpers.drawBlendBitmap(iCanvas,
                            Bmp,
                            (enabledFlag ? getFaceColor() : mFaceDisabledColor),
                            getValuePosition(), Y, Paint.Align.CENTER,
                            Helpers.VertAlign.CENTER, !isInEditMode());

                }
            }

            // Text is bottom-aligned to the centre line, so it sits just above the markers.
            if (mDrawTextFlag) {
                Helpers.drawText(iCanvas, TextX, TextY, Paint.Align.CENTER,
                        Helpers.VertAlign.BOTTOM,
                        (enabledFlag ? mTextColors : mTextDisabledColors),
                        getShadowColor(), TextSize, false, Text);
            }
        }
    }

    /**
     * The mode is cleared first, notifying the listener, before the superclass resets its drag
     * state.
     */
    protected void resetDrag() {
        setDragMode(DragMode.DM_UNKNOWN);
        super.resetDrag();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Each marker drawable gets bounds at its intrinsic size anchored at the origin.
        super.onLayout(changed, left, top, right, bottom);
        if (mMinEnabledDrawable != null) {
            mMinEnabledDrawable.setBounds(0, 0,
                    mMinEnabledDrawable.getIntrinsicWidth(),
                    mMinEnabledDrawable.getIntrinsicHeight());
        }
        if (mMinDisabledDrawable != null) {
            mMinDisabledDrawable.setBounds(0, 0,
                    mMinDisabledDrawable.getIntrinsicWidth(),
                    mMinDisabledDrawable.getIntrinsicHeight());
        }
        if (mMaxEnabledDrawable != null) {
            mMaxEnabledDrawable.setBounds(0, 0,
                    mMaxEnabledDrawable.getIntrinsicWidth(),
                    mMaxEnabledDrawable.getIntrinsicHeight());
        }
        if (mMaxDisabledDrawable != null) {
            mMaxDisabledDrawable.setBounds(0, 0,
                    mMaxDisabledDrawable.getIntrinsicWidth(),
                    mMaxDisabledDrawable.getIntrinsicHeight());
        }
    }

    /**
     * Resets value by dragging
     *
     * @param iDragPosition Position for drag operation
     */
    protected void applyDragToBothValues(float iDragPosition) {
        // Keeps the gap on both sides of the dragged value. With value 50 and offsets 10 and 20
        // the new range is 40 to 70. If either end would leave the allowed range, the whole move
        // is skipped, so the span stops at the edge instead of shrinking.
        float Value = positionToValue(iDragPosition);
        float MinValue = Value - mMinOffset;
        float MaxValue = Value + mMaxOffset;
        if (MinValue >= getMinRange() && MaxValue <= getMaxRange())
            setMinMax(MinValue, MaxValue);
    }

    public Drawable getMinDisabledDrawable() {
        return mMinDisabledDrawable;
    }

    /**
     * Each setter only redraws; the new drawable's bounds are set at the next layout.
     */
    public void setMinDisabledDrawable(Drawable iDrawable) {
        this.mMinDisabledDrawable = iDrawable;
        invalidate();
    }

    public Drawable getMinEnabledDrawable() {
        return mMinEnabledDrawable;
    }

    public void setMinEnabledDrawable(Drawable iDrawable) {
        this.mMinEnabledDrawable = iDrawable;
        invalidate();
    }

    public Drawable getMaxDisabledDrawable() {
        return mMaxDisabledDrawable;
    }

    public void setMaxDisabledDrawable(Drawable iDrawable) {
        this.mMaxDisabledDrawable = iDrawable;
        invalidate();
    }

    public Drawable getMaxEnabledDrawable() {
        return mMaxEnabledDrawable;
    }

    public void setMaxEnabledDrawable(Drawable iDrawable) {
        this.mMaxEnabledDrawable = iDrawable;
        invalidate();
    }

    /**
     * Always returns true, so the press is consumed even when it hits no region.
     */
    public boolean onDown(DragProcessor iInstance, MotionEvent iEvent) {
        float x = iEvent.getX();
        float y = iEvent.getY();

        if (mMode == Mode.PROGRESS) {
            setDragMode(DragMode.DM_VALUE);
        } else {
            // Outside PROGRESS the region under the press decides the drag; a miss gives
            // DM_UNKNOWN and nothing below runs.
            setDragMode(evalDragMode(x));
        }

        if (mDragMode != DragMode.DM_UNKNOWN) {
            setTouchMode(DragProcessor.TouchMode.TM_DOWN);
            initDragValues(x, y);
            invalidate();

            // A value drag jumps to the pressed point at once and reports it to the value
            // listener, without waiting for movement.
            if (mDragMode == DragMode.DM_VALUE) {
                float NewValue = positionToValue(mDragPositionX);
                applyValue(NewValue);
                if (mValueChangeListener != null) {
                    mValueChangeListener.onChange(this, mValue);
                }
            }
        }
        return true;
    }

    /**
     * No filter paint in the layout editor; a real device gets one tinted with the blend color.
     */
    @Override
    protected Paint getFilterPaint(int iBlendColor) {
        return isInEditMode() ? null : Helpers.getFilterPaint(iBlendColor);
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Changing the mode sends no notification and does not redraw; it takes effect at the next
     * press or draw.
     */
    public void setMode(Mode newMode) {
        Mode oldMode = mMode;
        if (oldMode != newMode) {
            mMode = newMode;
        }
    }

    public DragMode getDragMode() {
        return mDragMode;
    }

    /**
     * The listener hears only real changes, with both the old and the new mode.
     */
    public void setDragMode(DragMode newDragMode) {
        DragMode oldDragMode = mDragMode;
        if (oldDragMode != newDragMode) {
            mDragMode = newDragMode;
            if (mRangeChangeListener != null) {
                mRangeChangeListener.onDragModeChange(this, oldDragMode,
                        newDragMode);
            }
        }
    }
}
