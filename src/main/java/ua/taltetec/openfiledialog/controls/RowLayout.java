package ua.taltetec.openfiledialog.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root of a list row. The updated flag turns true whenever the row is laid out or drawn again,
 * or one of its children asks for that (as a re-bind does), so a caller that cleared it can tell
 * that a refresh of the row really happened.
 */
public class RowLayout extends LinearLayout {

	private volatile boolean mUpdated = false;

	public RowLayout(Context iContext) {
		super(iContext);
	}

	public RowLayout(Context iContext, AttributeSet iAttrs) {
		super(iContext, iAttrs);
	}

	public boolean isUpdated() { return mUpdated; }
	public void setUpdated(boolean iValue) { mUpdated = iValue; }

	@Override
	public void requestLayout() {
		super.requestLayout();
		mUpdated = true;
	}

	/**
	 * With hardware drawing a child that only invalidates itself is redrawn without this row's
	 * dispatchDraw, so it is caught here.
	 */
	@Override
	public void onDescendantInvalidated(View child, View target) {
		super.onDescendantInvalidated(child, target);
		mUpdated = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mUpdated = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mUpdated = true;
	}
}
