/*
 * Draws analog clock hands over the base button and keeps them current with a background ticker. A
 * single-thread executor loop reads the time, turns it into hand angles and posts an invalidate,
 * and onDraw rotates the canvas about getCX/getCY to draw each hand. The ticker is started from
 * init, onAttachedToWindow and setShowSeconds, and stopped on detach. Outside edit mode, init and
 * attach each call start. Each hand color has a dimmed twin that is used while the view is
 * disabled.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.common.ExHelper;

public class ClockButton extends BasicImageButton
{
  /**
   * Shared with the ticker thread, which sets it to now before the angles are derived from it.
   */
  private final Time mTime = new Time();
  protected int mHoursColor             = Color.BLUE;
  /**
   * Each disabled color is the base color passed through Helpers.scaleColor with 0.5, so the
   * setters must recompute it whenever the base changes.
   */
  protected int mHoursDisabledColor     = Helpers.scaleColor(0.5f,mHoursColor);
  private final Paint mHoursPaint         = new Paint();
  protected int mMinutesColor           = Color.GREEN;
  protected int mMinutesDisabledColor   = Helpers.scaleColor(0.5f,mMinutesColor);
  private final Paint mMinutesPaint       = new Paint();
  protected int mSecondsColor           = Color.RED;
  protected int mSecondsDisabledColor   = Helpers.scaleColor(0.5f,mSecondsColor);
  private final Paint mSecondsPaint       = new Paint();

  /**
   * Angles in degrees clockwise from twelve o'clock, because each hand is drawn straight up from
   * the centre before rotating; written on the ticker thread and read in onDraw.
   */
  private float mHourAngle = 0.0f,mMinuteAngle = 0.0f,mSecondAngle = 0.0f;
  private     boolean mIsShowSecondsFlag = true;
  /**
   * Null whenever the clock is stopped; the ticker loop checks this field on every pass.
   */
  private ExecutorService mClockExecutor = null;

  //////////////////////////////
  public ClockButton(Context iContext)
  {
    super(iContext);
    init();
  }


  //////////////////////////////
  public ClockButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }


  //////////////////////////////
  public ClockButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }


  //////////////////////////////
  protected void init()
  {
    // Hour and minute hands use a stroke width of 2 and the seconds hand a width of 1.
    mHoursPaint.setStyle(Paint.Style.STROKE);
    mHoursPaint.setStrokeWidth(2);
    mMinutesPaint.setStyle(Paint.Style.STROKE);
    mMinutesPaint.setStrokeWidth(2);
    mSecondsPaint.setStyle(Paint.Style.STROKE);
    mSecondsPaint.setStrokeWidth(1);
    // Skipped in the layout editor so no thread is started there.
    if (!isInEditMode())
    {
      start();
    }
  }


  /////////////////////////////
  protected void stop()
  {
    // The field is cleared before release so the running loop's condition sees null on its next
    // pass.
    ExecutorService executor = mClockExecutor;
    mClockExecutor = null;
    Helpers.releaseExecutor(executor,false,null);
  }


  /////////////////////////////
  protected void start()
  {
    try
    {
      // Stopping first means repeated calls, such as from init and then onAttachedToWindow,
      // replace the ticker instead of adding a second one.
      stop();
      
      if (mClockExecutor == null)
      {
        mClockExecutor = Executors.newSingleThreadExecutor();
      }

      if (mClockExecutor!=null)
      {
        // Background ticker: refreshes the clock every second, or every 5 seconds without a seconds hand
        final Runnable Rnbl = new Runnable()
        {
          public void run()
          {
            Helpers.setThreadPriority(android.os.Process.myTid(),android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try
            {
              // An interrupt during the sleep also ends the loop through the catch below.
              while (mClockExecutor!=null && !mClockExecutor.isShutdown() && !mClockExecutor.isTerminated())
              {
                refresh();
                // The period is read on every pass, so toggling seconds changes the rate without a
                // new executor.
                Thread.sleep(isShowSeconds()?1000:5000);
              }
            }
            catch (InterruptedException pException) {}
          }
        };
        mClockExecutor.submit(Rnbl);
      }
    }
    catch (Throwable iExp)
    {
      ExHelper.processException(iExp);
    }
  }


  /////////////////////
  protected void refresh()
  {
    // No work is done while the base class returns no face paint.
    if (getFacePaint() != null)
    {
      mTime.setToNow();
      initClockAngles(true);
      // postInvalidate is used because this runs on the ticker thread, not the UI thread.
      postInvalidate();
    }
  }


  /////////////////////////
  protected void initClockAngles(boolean isQuarz)
  {
    int h = mTime.hour;
    final int m = mTime.minute;
    final int s = mTime.second;
    // With ms fixed at 0 the second term is zero, so 45 s gives 270 degrees whatever isQuarz is.
    final int ms = 0 ;
    // Hours run 0-23, so 15:30 gives 15*30 + 0.5*30 = 465 degrees, which the rotation shows the
    // same as 105. Minutes: 30 min 30 s gives 180 + 3 = 183.
    mHourAngle = ((h*30.0f)+(((float)m)/60.0f)*30.0f);
    mMinuteAngle = (m*6.0f)+((((float)s)/60.0f)*6.0f);
    mSecondAngle = (s*6.0f)+((((float)ms)/1000.0f)*5.0f*(isQuarz?0.0f:1.0f)); 
  }


  /////////
  protected void drawHands(Canvas iCanvas)
  {
    if (iCanvas!=null)
    {
      // A quarter of the smaller measured side: a 200x120 view gives 30, making the minute hand
      // 27, the hour hand 24 and the seconds hand the full 30.
      int Size = (Math.min(getMeasuredWidth(),getMeasuredHeight()) / 4);
      final int MinuteSize = (int)(Size * 0.9f);
      final int HourSize = (int)(Size * 0.8f);
      final int CX = getCX();
      final int CY = getCY();

      // Each hand gets its own save/restore so one rotation does not add to the next.
      iCanvas.save();
      iCanvas.rotate(getHourAngle(), CX, CY);
      mHoursPaint.setColor(getHoursColor());
      iCanvas.drawLine(CX, CY, CX, CY-HourSize, mHoursPaint);
      iCanvas.restore();

      iCanvas.save();
      iCanvas.rotate(getMinuteAngle(), CX, CY);
      mMinutesPaint.setColor(getMinutesColor());
      iCanvas.drawLine(CX, CY, CX, CY-MinuteSize, mMinutesPaint);
      iCanvas.restore();

      if (isShowSeconds())
      {
        iCanvas.save();
        iCanvas.rotate(getSecondAngle(), CX, CY);
        mSecondsPaint.setColor(getSecondsColor());
        iCanvas.drawLine(CX, CY, CX, CY-Size, mSecondsPaint);
        iCanvas.restore();
      }
    }
  }


  //////////////////////////////
  @Override
  protected void onDraw(Canvas iCanvas)
  {
    // The hands are drawn after the base class so they appear on top of it.
    super.onDraw(iCanvas);
    drawHands(iCanvas);
  }


  //////////////////////////////
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (!isInEditMode())
    {
      start();
    }
  }


  //////////////////////////////
  @Override
  protected void onDetachedFromWindow()
  {
    // Stopping before super ends the ticker before the view is detached.
    stop();
    super.onDetachedFromWindow();
  }


  ////////////////////////////////
  public boolean isShowSeconds()
  {
    return mIsShowSecondsFlag;
  }


  //////////////////////////////////////
  public void setShowSeconds(boolean state)
  {
    mIsShowSecondsFlag = state;
    // Restarting starts a fresh ticker that refreshes at once, instead of waiting out the current
    // sleep of up to 5 s.
    start();
    postInvalidate();
  }


  //////////////////////////////////////
  public float getHourAngle()
  {
    return mHourAngle;
  }


  //////////////////////////////////////
  public float getMinuteAngle()
  {
    return mMinuteAngle;
  }


  //////////////////////////////////////
  public float getSecondAngle()
  {
    return mSecondAngle;
  }


  //////////////////////////////////////
  public int getHoursColor()
  {
    // The enabled state picks between the full and the half-scaled color on every draw.
    return isEnabled()?mHoursColor:mHoursDisabledColor;
  }


  //////////////////////////////////////
  public void setHoursColor(int iValue)
  {
    mHoursColor = iValue;
    mHoursDisabledColor = Helpers.scaleColor(0.5f,mHoursColor);
    postInvalidate();
  }


  //////////////////////////////////////
  public int getMinutesColor()
  {
    return isEnabled()?mMinutesColor:mMinutesDisabledColor;
  }


  //////////////////////////////////////
  public void setMinutesColor(int iValue)
  {
    mMinutesColor = iValue;
    mMinutesDisabledColor = Helpers.scaleColor(0.5f,mMinutesColor);
    postInvalidate();
  }


  //////////////////////////////////////
  public int getSecondsColor()
  {
    return isEnabled()?mSecondsColor:mSecondsDisabledColor;
  }


  //////////////////////////////////////
  public void setSecondsColor(int iValue)
  {
    mSecondsColor = iValue;
    mSecondsDisabledColor = Helpers.scaleColor(0.5f,mSecondsColor);
    postInvalidate();
  }
}
