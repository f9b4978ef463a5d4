/*
 * A RelativeLayout that reports its layout and measure passes to optional listeners and can
 * suppress its own drawing. Both passes set a lock flag around the base call, so onDraw and
 * dispatchDraw draw nothing while the flag is set. The layout listener fires only on the first
 * layout or when the bounds differ from the last reported ones. When an ignored view is set,
 * drawing skips the base pass and draws every other visible child directly, leaving that view out.
 * The frames view reference is only stored and returned here.
 */
package ua.taltetec.movesexplorer.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ua.taltetec.viewutils.FramesView;

public class MainRelativeLayout extends RelativeLayout {

	private OnLayoutListener mOnLayoutListener = null;
	private OnMeasureListener mOnMeasureListener = null;
	private FramesView mFramesView = null;
	/**
	 * True while a measure or layout pass runs. Both draw methods and redraw skip drawing while it
	 * is set.
	 */
	private boolean mLockDrawFlag = false;
	private boolean mLayoutUpdatedFlag = false;
	/**
	 * These -1 bounds, together with mLayoutUpdatedFlag being false, mean that no layout has been
	 * reported yet.
	 */
	private int mL = -1;
	private int mT = -1;
	private int mR = -1;
	private int mB = -1;
	private View mIgnoredView = null;

	public MainRelativeLayout(Context context) {
		super(context);

		init();
	}

	public MainRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public MainRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Resets the cached bounds, so the next onLayout notifies the listener even if the bounds
	 * match the earlier ones. Because it is public, callers can force that notification.
	 */
	public void init() {
		mLayoutUpdatedFlag = false;
		mL = -1;
		mT = -1;
		mR = -1;
		mB = -1;
	}

	@SuppressLint("WrongCall")
	protected static void doOnLayout(MainRelativeLayout layout, boolean changed,
			int l, int t, int r, int b) {
		if ((layout != null) && (layout.getOnLayoutListener() != null)) {
			layout.getOnLayoutListener().onLayout(layout, changed, l, t, r, b);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		setLockDraw(true);

		super.onLayout(changed, l, t, r, b);

		// Example: two layouts at 0,0,480,800 notify the listener once, and a third at 0,0,800,480
		// notifies it again. The changed argument is passed on to the listener but plays no part
		// in this decision.
		if (!mLayoutUpdatedFlag || (mL != l) || (mT != t) || (mR != r)
				|| (mB != b)) {
			mLayoutUpdatedFlag = true;
			mL = l;
			mT = t;
			mR = r;
			mB = b;
			doOnLayout(this, changed, l, t, r, b);
		}

		setLockDraw(false);
	}

	@SuppressLint("WrongCall")
	protected static void doOnMeasure(MainRelativeLayout layout,
			int widthMeasureSpec, int heightMeasureSpec) {
		if ((layout != null) && (layout.getOnMeasureListener() != null)) {
			layout.getOnMeasureListener().onMeasure(layout, widthMeasureSpec,
					heightMeasureSpec);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setLockDraw(true);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		doOnMeasure(this, widthMeasureSpec, heightMeasureSpec);

		setLockDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Follows the same lock and ignored-view rule as dispatchDraw.
		if (!isLockDraw()) {
			if (getIgnoredView() != null) {
				redraw(canvas);
			} else {
				super.onDraw(canvas);
			}
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public synchronized void dispatchDraw(Canvas canvas) {
		if (!isLockDraw()) {
			if (getIgnoredView() != null) {
				redraw(canvas);
			} else {
				super.dispatchDraw(canvas);
			}
		}
	}

	protected void redraw(Canvas canvas) {
		if (!isLockDraw()) {
			drawChildren(canvas);
		}
	}

	@SuppressWarnings("deprecation")
	public void drawChildren(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		long drawingTime = getDrawingTime();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if ((child != null) && (child != getIgnoredView())
					&& (child.getVisibility() == VISIBLE)) {
				drawChild(canvas, child, drawingTime);
			}
		}
	}

	public OnLayoutListener getOnLayoutListener() {
		return mOnLayoutListener;
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		mOnLayoutListener = listener;
	}

	public OnMeasureListener getOnMeasureListener() {
		return mOnMeasureListener;
	}

	public void setOnMeasureListener(OnMeasureListener listener) {
		mOnMeasureListener = listener;
	}

	/**
	 * Lock draw/redraw loop on change.
	 */
	public boolean isLockDraw() {
		return mLockDrawFlag;
	}

	public void setLockDraw(boolean iValue) {
		mLockDrawFlag = iValue;
	}

	public View getIgnoredView() {
		return mIgnoredView;
	}

	public void setIgnoredView(View value) {
		mIgnoredView = value;
	}

	public FramesView getFramesView() {
		return mFramesView;
	}

	public void setFramesView(FramesView value) {
		mFramesView = value;
	}

	public static interface OnLayoutListener {
		void onLayout(MainRelativeLayout sender, boolean changed, int l, int t,
				int r, int b);
	}

	public static interface OnMeasureListener {
		void onMeasure(MainRelativeLayout sender, int widthMeasureSpec,
				int heightMeasureSpec);
	}
}
