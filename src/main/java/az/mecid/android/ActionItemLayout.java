/*
 * Turns a held touch into repeated clicks for the attached ActionItem when its repeat period is
 * positive. ACTION_DOWN records the start point and starts a Timer whose task fires the item's
 * listener once per period while the press lasts and no drag is flagged. ACTION_MOVE flags a drag
 * beyond 16 pixels, and ACTION_UP fires one ordinary click only if neither a timer click nor a
 * drag happened. Timer clicks reach the UI thread through the parent Handler, so setParentHandler
 * must be called for repeats to reach the listener. reset clears the flags and cancels the timer.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ActionItemLayout extends RelativeLayout
{
    private ActionItem mActionItem = null;
    private OnTouchListener mOnTouchListener = null;
    private Handler mParentHandler = null;

    private Timer mTimer = null;
    private PointF mStartPosition = new PointF(-1, -1);
    /**
     * Written on the UI thread and read on the timer thread; volatile makes each write visible
     * across threads, and the blocks synchronized on this instance keep the timer's check-and-fire
     * apart from reset.
     */
    private volatile boolean mDraggingFlag = false;
    private volatile boolean mTimerClickedFlag = false;
    private volatile boolean mPressed = false;

    public ActionItemLayout(Context iContext)
    {
        super(iContext);
    }

    public ActionItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // to draw children
        super.dispatchDraw(canvas);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener)
    {
        mOnTouchListener = listener;

        super.setOnTouchListener(mOnTouchListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent iEvent)
    {
        boolean Result = false;

        if (iEvent != null)
        {
            // The base handling runs first and its result is returned unchanged, so the click
            // emulation below never changes whether the event is consumed.
            Result = super.onTouchEvent(iEvent);

            // эмуляция Click/ItemClick
            if (getActionItem().getIterantPeriod() > 0)
            {
                switch (iEvent.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        if (iEvent.getPointerCount() > 0)
                        {
                            mStartPosition.set(iEvent.getX(0), iEvent.getY(0));

                            mDraggingFlag = false;
                            mTimerClickedFlag = false;
                            mPressed = true;

                            // A timer is only created when none is running, so a second
                            // ACTION_DOWN before reset starts no second task. With a period of 300
                            // the task runs at 300, 600, 900 ms and so on after the press.
                            if ((mTimer == null) && (getActionItem().getIterantPeriod() > 0))
                            {
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        synchronized (ActionItemLayout.this)
                                        {
                                            if ((mPressed == true) && (mDraggingFlag == false))
                                            {
                                                mTimerClickedFlag = true;
                                                executeTimerClick(ActionItemLayout.this);
                                            }
                                        }
                                    }
                                }, getActionItem().getIterantPeriod(), getActionItem().getIterantPeriod());
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        synchronized (this)
                        {
                            if (mPressed == true)
                            {
                                // A press shorter than one period yields exactly one click here;
                                // once the timer has fired, releasing adds no extra click, and a
                                // flagged drag suppresses this click.
                                if ((mTimerClickedFlag == false) && (mDraggingFlag == false))
                                {
                                    executeClick(this);
                                }

                                reset();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mPressed == true)
                        {
                            if (iEvent.getPointerCount() > 0)
                            {
                                float DistanceX = (iEvent.getX(0) - mStartPosition.x);
                                float DistanceY = (iEvent.getY(0) - mStartPosition.y);

                                // Recomputed on every move, so moving back within 16 pixels clears
                                // the flag. A start at (10, 10) and a move to (30, 12) gives |20|
                                // > 16, which is a drag.
                                mDraggingFlag = ((Math.abs(DistanceX) > 16) || (Math.abs(DistanceY) > 16));
                            }
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        if (mPressed == true)
                        {
                            reset();
                        }
                        break;
                }
            }
        }

        return Result;
    }

    private void reset()
    {
        synchronized (this)
        {
            mStartPosition.set(-1, -1);

            mDraggingFlag = false;
            mTimerClickedFlag = false;
            mPressed = false;

            if (mTimer != null)
            {
                // The field is cleared before cancelling, so the next ACTION_DOWN sees null and
                // starts a fresh timer; purge drops the cancelled task from the timer's queue.
                final Timer dummyTimer = mTimer;

                mTimer = null;
                dummyTimer.cancel();
                dummyTimer.purge();
            }
        }
    }

    private void executeClick(final View v)
    {
        invalidate();

        if ((getActionItem() != null) && (getActionItem().getListener() != null))
        {
            getActionItem().getListener().onClick(v);
        }
    }

    /**
     * Runs on the timer thread, so the click is posted to the parent handler and runs on that
     * handler's thread; with no handler set, timer clicks are dropped.
     */
    private void executeTimerClick(final View v)
    {
        if (getParentHandler() != null)
        {
            getParentHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    executeClick(v);
                }
            });
        }
    }

    public ActionItem getActionItem()
    {
        return mActionItem;
    }

    public void setActionItem(ActionItem item)
    {
        mActionItem = item;

        invalidate();
    }

    public Handler getParentHandler()
    {
        return mParentHandler;
    }

    public void setParentHandler(Handler handler)
    {
        mParentHandler = handler;
    }
}
