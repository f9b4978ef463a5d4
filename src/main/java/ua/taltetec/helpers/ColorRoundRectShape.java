/*
 * Draws the same bordered, inset layout as ColorRectShape, with corners rounded by mRadius in both
 * directions. A bitmap background is clipped to the rounded inset rectangle when clipPath can be
 * used, and the clip is undone before the border is stroked. If clipPath throws once, a flag turns
 * clipping off for every later draw, and the bitmap is then drawn unclipped.
 */
package ua.taltetec.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import ua.taltetec.common.ExHelper;

public class ColorRoundRectShape extends ColorRectShape
{
  /**
   * Starts true and, once cleared by a clipPath failure, is never set back.
   */
  private boolean mClipPathSupportFlag = true;
  private float mRadius = 1;

  ///////////////////////////////////////////////////
  public ColorRoundRectShape(int backgroundColor,int iBorderColor,int iOffset,int iStrokeWidth,float iRadius)
  {
    super(backgroundColor,iBorderColor,iOffset,iStrokeWidth);
    mRadius = iRadius;
  }


  /////////////////////////////////////
  public ColorRoundRectShape(int iBorderColor,int iOffset,int iStrokeWidth,float iRadius,IGetBackgroundListener getBackgroundListener)
  {
    super(iBorderColor,iOffset,iStrokeWidth,getBackgroundListener);
    mRadius = iRadius;
  }


  //////////////////////////
  @Override
  public void draw(Canvas canvas, Paint paint)
  {
    try
    {
      canvas.drawColor(Color.TRANSPARENT);
      RectF Rt = rect();
      // Only this copy is inset; the shape's own rect is read but not changed.
      final RectF fillRt = new RectF(Rt);
      fillRt.left += getStrokeWidth() + getOffset();
      fillRt.top += getStrokeWidth();
      fillRt.right -= getStrokeWidth() + getOffset();
      fillRt.bottom -= getStrokeWidth();
      if (getBackground()!=null && !getBackground().isRecycled())
      {
        // Keeping the save count lets restoreToCount drop the clip whether or not it was applied.
        int saveCount = canvas.save();
        if (isClipPathSupported())
        {
          // clipPath is not supported on hardware accelerated canvases before API 18
          boolean clipPathFlag = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                                  !Helpers.callBooleanResultVoidMethod(canvas,"isHardwareAccelerated"));
          if (clipPathFlag)
          {
            try
            {
              Path newpath = new Path();
              newpath.addRoundRect(fillRt, mRadius, mRadius, Path.Direction.CW);
              // The clip is undone once the bitmap is drawn, so the border drawn below is not
              // limited to it.
              canvas.clipPath(newpath, Region.Op.INTERSECT);
            }
            catch (Throwable pExp)
            {
              // The bitmap is still drawn this time, without the rounded clip.
              mClipPathSupportFlag = false;
            }
          }
        }
        canvas.drawBitmap(getBackground(),0,0,null);
        canvas.restoreToCount(saveCount);
      }
      else
      if (getBackgroundColor()!=Color.TRANSPARENT)
      {
        paint.setStrokeWidth(getStrokeWidth());
        paint.setColor(getBackgroundColor());
        paint.setAlpha(Color.alpha(getBackgroundColor()));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The fill uses the same inset rectangle and radius as the border, so the two line up.
        canvas.drawRoundRect(fillRt,mRadius,mRadius,paint);
      }
      if (getColor() != Color.TRANSPARENT)
      {
        paint.setColor(getColor());
        paint.setAlpha(Color.alpha(getColor()));
        paint.setStrokeWidth(getStrokeWidth());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(fillRt,mRadius,mRadius,paint);
      }
    }
    catch (Throwable iExp)
    {
      ExHelper.processException(iExp);
    }
  }


	////////////////////////////////////////////////////////////////////////////////
	public float getRadius()
  {
    return mRadius;
  }


  ///////////////////////////////////////
  public boolean isClipPathSupported()
  {
    return mClipPathSupportFlag;
  }
}
