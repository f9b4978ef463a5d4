/*
 * Vertical scroll view that reports its scroll position to an optional listener and keeps a face
 * color and a scrollable flag, each of which triggers a redraw when set. Each framework call to
 * computeScroll forwards to doScroll, which passes the offset, the remaining scroll range and the
 * visible inner height to the listener.
 */
package az.mecid.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ColoredScrollView
 */
@SuppressWarnings("ALL")
public class ColoredScrollView extends ScrollView {
    private OnScrollListener mOnScrollListener = null;
    private boolean mScrollable = false;
    private int mFaceColor = Color.argb(255, 255, 255, 255);
    // -------------------------------------------------------------------------
    public ColoredScrollView(Context iContext) {
        super(iContext);
    }
    public ColoredScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ColoredScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    // -------------------------------------------------------------------------
    @SuppressLint("WrongCall")
    protected void superOnDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    protected void drawControl(Canvas iCanvas) {
        iCanvas.drawColor(Color.TRANSPARENT);
        superOnDraw(iCanvas);
    }
    @Override
    protected void onDraw(Canvas iCanvas) {
        // The layout editor gets plain base drawing; at run time drawing goes through drawControl,
        // which subclasses can override.
        if(isInEditMode()) superOnDraw(iCanvas);
        else drawControl(iCanvas);
    }
    // -------------------------------------------------------------------------
    public int getFaceColor() { return mFaceColor; }
    public void setFaceColor(int iValue) {
        mFaceColor = iValue;
        this.invalidate();
    }
    // -------------------------------------------------------------------------
    public void doScroll() {
        // The field is copied to a local, so the null check and the call below use the same
        // listener.
        OnScrollListener Scrol = mOnScrollListener;
        if((Scrol!=null)&&(this.getVisibility()==VISIBLE)) {
            int min = this.getScrollY();
            int max = computeVerticalScrollRange() - min;
            int range = (getHeight() - getPaddingTop() - getPaddingBottom());
            Scrol.onScrolled(this, min, max, range);
        }
    }
    /**
     * The framework calls computeScroll while drawing and during scroll animations, so the
     * listener can be called on every draw pass, not only when the offset changes.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        doScroll();
    }
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    // -------------------------------------------------------------------------
    public boolean isScrollable() { return mScrollable; }
    public void setScrollable(boolean iValue) {
        mScrollable = iValue;
        this.invalidate();
    }
    public OnScrollListener getOnScrollListener() { return mOnScrollListener; }
    public void setOnScrollListener(OnScrollListener iValue) {
        mOnScrollListener = iValue;
    }
    // ======================================================================
    public static interface OnScrollListener {
        public void onScrolled(View iScrollView,
                               int iScrollY, int iDeltaY, int iMaxY);
    }
    // ======================================================================
}
