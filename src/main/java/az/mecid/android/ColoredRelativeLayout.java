/*
 * Serves as popup content that paints a translucent face color behind its children and closes the
 * linked CustomPopupWindow. A tracked back key release, or a touch outside its bounds when outside
 * touches are enabled, calls dismiss, which marks the layout as dismissed and dismisses the
 * window. Once the dismissed flag is set, the key, touch, move and accessibility overrides stop
 * passing anything to the base class. setCustomPopupWindow must be called first for dismiss to do
 * anything.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ColoredRelativeLayout extends RelativeLayout
{
    private RectF mShapeRect = new RectF();
    private Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFaceColor = Color.argb(128 + 32, 0, 0, 0); // Цвет заливки фигуры
    private boolean mIsWindowDismissed = false;
    private boolean mOutsideTouchable = false;

    private CustomPopupWindow mCustomPopupWindow = null;

    public ColoredRelativeLayout(Context iContext)
    {
        super(iContext);
    }

    public ColoredRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (attrs != null)
        {
            mFaceColor = attrs.getAttributeIntValue(null, "face_color", mFaceColor);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mShapeRect.set(0, 0, w, h);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        mFacePaint.setColor(mFaceColor);
        // The face color fills the whole bounds before the children are drawn, so the children
        // appear on top of the tint.
        canvas.drawRect(mShapeRect, mFacePaint);

        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean Result = true;

        if (isWindowDismissed() == false)
        {
            // Uses the platform's back key tracking: the first down starts tracking, and the
            // tracked, uncanceled up dismisses; both are reported as handled, and repeated downs
            // go to the base class. Keys arriving after dismissal are also reported as handled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
                {
                    getKeyDispatcherState().startTracking(event, this);
                }
                else if ((event.getAction() == KeyEvent.ACTION_UP) && getKeyDispatcherState().isTracking(event) && !event.isCanceled())
                {
                    dismiss();
                }
                else
                {
                    Result = super.dispatchKeyEvent(event);
                }
            }
            else
            {
                Result = super.dispatchKeyEvent(event);
            }
        }

        return Result;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean Result = true;

        if (isWindowDismissed() == false)
        {
            Result = super.dispatchKeyEventPreIme(event);
        }

        return Result;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction)
    {
        boolean Result = false;

        if (isWindowDismissed() == false)
        {
            Result = super.dispatchUnhandledMove(focused, direction);
        }

        return Result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean Result = false;

        if (isWindowDismissed() == false)
        {
            Result = super.dispatchTouchEvent(ev);
        }

        return Result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean Result = false;

        if (isWindowDismissed() == false)
        {
            // With outside touches enabled, this branch alone decides interception. A down outside
            // the 0..width by 0..height box, or an ACTION_OUTSIDE event, dismisses and is
            // consumed; every other event returns false and reaches the children. With width 200,
            // a down at x = 200 is outside and one at x = 199 is inside.
            if (mOutsideTouchable == true)
            {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight())))
                {
                    dismiss();
                    Result = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    dismiss();
                    Result = true;
                }
            }
            else
            {
                Result = super.onInterceptTouchEvent(event);
            }
        }

        return Result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean Result = false;

        if (isWindowDismissed() == false)
        {
            Result = super.onTouchEvent(event);
        }

        return Result;
    }

    @Override
    public void sendAccessibilityEvent(int eventType)
    {
        if (isWindowDismissed() == false)
        {
            super.sendAccessibilityEvent(eventType);
        }
    }

    public int getFaceColor()
    {
        return mFaceColor;
    }

    public void setFaceColor(int iValue)
    {
        mFaceColor = iValue;

        invalidate();
    }

    public boolean isWindowDismissed()
    {
        return mIsWindowDismissed;
    }

    public void setIsWindowDismissed(boolean state)
    {
        mIsWindowDismissed = state;

        // Setting true also turns off clicking, long clicking, focus, haptics and keep-screen-on,
        // removes the touch listener and clears focus; setting false clears only the flag and
        // leaves those settings as they are.
        if (isWindowDismissed() == true)
        {
            setLongClickable(false);
            setClickable(false);
            setFocusable(false);
            setHapticFeedbackEnabled(false);
            setOnTouchListener(null);
            setKeepScreenOn(false);

            clearFocus();
        }
    }

    public void dismiss()
    {
        // Does nothing until a window is linked; the flag is set before the window closes, so
        // events arriving during the close are already blocked.
        if (mCustomPopupWindow != null)
        {
            mIsWindowDismissed = true;

            mCustomPopupWindow.dismiss();
        }
    }

    public boolean isOutsideTouchable()
    {
        return mOutsideTouchable;
    }

    public void setOutsideTouchable(boolean state)
    {
        this.mOutsideTouchable = state;
    }

    public CustomPopupWindow getCustomPopupWindow()
    {
        return mCustomPopupWindow;
    }

    public void setCustomPopupWindow(CustomPopupWindow cpw)
    {
        mCustomPopupWindow = cpw;
    }
}
