/*
 * Linear layout that reports every layout pass to an optional listener, handing on the same
 * changed flag and bounds the framework gives to onLayout.
 */
package ua.taltetec.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdvancedLinearLayout extends LinearLayout {
	private OnLayoutChangedListener mOnLayoutChangedListener = null;

	public AdvancedLinearLayout(Context context) {
		super(context);
	}

	// This allows us to use the view in XML layouts:
	public AdvancedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("WrongCall")
	protected static void doOnLayout(AdvancedLinearLayout iLayout, boolean changed, int l, int t, int r, int b) {
		if (iLayout != null && iLayout.mOnLayoutChangedListener != null) {
			iLayout.mOnLayoutChangedListener.onLayout(iLayout, changed, l, t, r, b);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The listener runs before super.onLayout places the children for this pass, so it sees
		// this view's new bounds but not the children's new positions.
		doOnLayout(this, changed, l, t, r, b);
		super.onLayout(changed, l, t, r, b);
	}

	public interface OnLayoutChangedListener {
		public void onLayout(AdvancedLinearLayout sender, boolean changed, int l, int t, int r, int b);
	}

	public OnLayoutChangedListener getOnLayoutChangedListener() {
		return mOnLayoutChangedListener;
	}

	public void setOnLayoutChangedListener(OnLayoutChangedListener iListener) {
		mOnLayoutChangedListener = iListener;
	}
}
