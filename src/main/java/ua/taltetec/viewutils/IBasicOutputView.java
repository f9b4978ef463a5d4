package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import ua.taltetec.gl.IGlObject;

/**
 * Declares what a host needs from an output view. This covers layout, measure and detach hooks,
 * refresh and clear requests, and the wrapped View through getOutputView. It also covers accessors
 * named like those of android.view.View, plus lock-clear, playing state and the view rectangle. It
 * extends IGlObject, so implementations also take part in the GL object contract.
 */
public interface IBasicOutputView extends IGlObject {
	void layout(boolean changed, int l, int t, int r, int b);

	void detachedFromWindow();

	View getOutputView();

	void setOutputView(View iValue);

	int getMeasuredWidth();

	int getMeasuredHeight();

	void measure(int widthMeasureSpec, int heightMeasureSpec);

	void refresh();

	void postRefresh();

	void clear();

	int getId();
	
	void setId(int id);

	Handler getHandler();

	void bringToFront();
	
	void setWillNotDraw(boolean willNotDraw);

	int getVisibility();
	
	void setVisibility(int visibility);

	boolean isInEditMode();
	
	void draw(Canvas canvas);

	ViewGroup.LayoutParams getLayoutParams();
	void setLayoutParams(ViewGroup.LayoutParams params);

	boolean isEnabled();
	void setEnabled(boolean enabled);
	
	int getWidth();
	int getHeight();
	Context getContext();

	void setBackgroundColor(int color);
	int getBackgroundColor();
	
	boolean isLockClear();
	void setLockClear(boolean lockClear);

	boolean isPlaying();
	boolean isShown();

	boolean getLocalVisibleRect(Rect r);
	void getLocationOnScreen(int[] loc);

	RectF getViewRect();
}
