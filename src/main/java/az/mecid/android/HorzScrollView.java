/*
 * Horizontal scroll view that reports its position to an optional listener on every computeScroll.
 * It passes the X offset, the remaining range and the inner width. When both static side drawables
 * are set and the view is scrollable, onMeasure widens it by their two widths.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorzScrollView
 */
public class HorzScrollView extends HorizontalScrollView {
    public HorzScrollView(Context iContext) {
        super(iContext);
    }
    public HorzScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HorzScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    // -------------------------------------------------------------------------
    private OnScrollListener mOnScrollListener = null;
    private boolean mScrollable = false;
    // -------------------------------------------------------------------------
    public void doScroll() {
        OnScrollListener Scrol = mOnScrollListener;
        if((Scrol!=null)&&(this.getVisibility()==VISIBLE)) {
            int min = this.getScrollX();
            int max = computeHorizontalScrollRange() - min;
            // Example: range 900, scrollX 200, width 300 with 10 padding on left and right gives
            // onScrolled(view, 200, 700, 280).
            int range = (getWidth() - getPaddingLeft() - getPaddingRight());
            Scrol.onScrolled(this, min, max, range);
        }
    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        doScroll();
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
    // -------------------------------------------------------------------------
    private static Drawable mLeftDrawable = null;
    private static Drawable mRightDrawable = null;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!isInEditMode()) {
            if((mLeftDrawable!=null)&&(mRightDrawable!=null)) {
                int width = getMeasuredWidth();
                // Example: measured 300 wide with side drawables 16 and 16 becomes 332 while
                // scrollable, and stays 300 otherwise.
                width += (this.isScrollable()) ?
                        mLeftDrawable.getIntrinsicWidth() + mRightDrawable.getIntrinsicWidth() :
                        0;
                int height = getMeasuredHeight();
                setMeasuredDimension(width, height);
            }
        }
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
    // =========================================================================
    public static interface OnScrollListener {
        public void onScrolled(View iScrollView,
                               int iScrollX, int iDeltaX, int iMaxX);
    }
    // =========================================================================
}
