/*
 * Text field that passes each scroll change, with the new and previous offsets, to an optional
 * listener after the base class has handled it. updateText forwards straight to the base setText.
 */
package ua.taltetec.openfiledialog.controls;

import android.content.Context;
import android.util.AttributeSet;

public class PathEditText extends OfdEditText {
	public interface OnScrollChangeListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
	public PathEditText(Context context) {
		super(context);
		mOnScrollChangeListener = null;
	}
	public PathEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOnScrollChangeListener = null;
	}
	public PathEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOnScrollChangeListener = null;
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangeListener != null)
			mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
	}
	/**
	 * Calls super.setText directly, so any setText override in this class hierarchy is bypassed.
	 */
	public void updateText(String text) {
		super.setText(text);
	}
	
	private OnScrollChangeListener mOnScrollChangeListener = null;
	
	public OnScrollChangeListener getOnScrollChangeListener() {
		return mOnScrollChangeListener;
	}
	public void setOnScrollChangeListener(OnScrollChangeListener value) {
		mOnScrollChangeListener = value;
	}
}
