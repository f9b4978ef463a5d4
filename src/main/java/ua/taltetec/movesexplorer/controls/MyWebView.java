/*
 * A WebView that remembers its first non-zero zoom scale, reports its current URL to a listener
 * after every draw and empties itself when detached. The scale is read after each two-argument
 * load or size change until a non-zero value is captured. Zoom support is judged from the settings
 * and from calls to the zoom-capability methods made by name. On detachment it pauses through a
 * call by name, then stops loading, loads a blank page and frees memory. Errors from clearing or
 * from the listener go to the shared exception handler.
 */
package ua.taltetec.movesexplorer.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Map;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;

public class MyWebView extends WebView {

	private float mInitialScale = 0;
	private OnCheckUrlListener mOnCheckUrlListener = null;

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	public void clear() {
		try {
			stopLoading();
			loadUrl("about:blank");
			freeMemory();
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}

	@Override
	public void loadUrl(String url, Map<String, String> extraHeaders) {
		super.loadUrl(url, extraHeaders);

		// A value of zero means the scale has not been captured yet, and the small tolerance also
		// treats float noise as zero. Once the scale is set, later loads leave it unchanged.
		if (Math.abs(mInitialScale) <= 0.00001) {
			mInitialScale = getScale();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		if (Math.abs(mInitialScale) <= 0.00001) {
			mInitialScale = getScale();
		}
	}

	public boolean isSupportZoom() {
		boolean result = false;

		if (getSettings() != null) {
			result = getSettings().supportZoom();
		}

		if (result) { // Else - no zoom for sure!
			// The zoom methods are called by name through a helper, so true requires zoom to be
			// enabled in the settings and the view to be able to zoom in at least one direction
			// right now.
			result &= (callGetBooleanVoidMethod("canZoomOut")
					|| callGetBooleanVoidMethod("canZoomIn"));
		}

		return result;
	}

	public Object callVoidMethod(String method_name) {
		return Helpers.callVoidMethod(this, method_name);
	};

	public boolean callGetBooleanVoidMethod(String method_name) {
		return AppHelper.callGetBooleanVoidMethod(this, method_name);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// This runs on every draw, so the listener is called often and can receive the same URL
		// many times.
		doCheckUrl();
	}

	public void doCheckUrl() {
		try {
			if (getOnCheckUrlListener() != null) {
				getOnCheckUrlListener().onCheckUrl(this, getUrl());
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			Helpers.callVoidMethod(this, "onPause");

			clear();
		} finally {
			// The finally block keeps the required base call even if pausing or clearing throws.
			super.onDetachedFromWindow();
		}
	}

	public float getInitialScale() {
		return mInitialScale;
	}

	public OnCheckUrlListener getOnCheckUrlListener() {
		return mOnCheckUrlListener;
	}

	public void setOnCheckUrlListener(OnCheckUrlListener value) {
		mOnCheckUrlListener = value;
	}

	public static interface OnCheckUrlListener {
		void onCheckUrl(MyWebView sender, String url);
	}
}
