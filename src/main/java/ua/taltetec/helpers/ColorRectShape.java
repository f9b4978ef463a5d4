/*
 * Extends the line shape into a bordered rectangle with a background taken from an
 * IGetBackgroundListener. A bitmap is drawn if the listener supplies one that is not recycled.
 * Otherwise a non-transparent background color is filled. A border in the line color is stroked
 * unless that color is transparent. The color-only constructor wraps its color in a listener that
 * supplies no bitmap.
 */
package ua.taltetec.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import ua.taltetec.common.ExHelper;

public class ColorRectShape extends ColorLineShape
{
	private IGetBackgroundListener mGetBackgroundListener = null;
	
	public interface IGetBackgroundListener
	{
		int onGetBackgroundColor();
		Bitmap onGetBackgroundImage();
	}
	

	////////////////////////////////////
	public ColorRectShape(int backgroundColor,int iBorderColor,int iOffset,int iStrokeWidth)
  {
    super(iBorderColor,iStrokeWidth,iOffset);
		mGetBackgroundListener = new IGetBackgroundListener()
    {
			public int onGetBackgroundColor()
			{
				return backgroundColor;
			}


			public Bitmap onGetBackgroundImage()
			{
				return null;
      }
		};
	}


	////////////////////////////////////
	public ColorRectShape(int iBorderColor,int iOffset,int iStrokeWidth,IGetBackgroundListener getBackgroundListener)
  {
    super(iBorderColor,iStrokeWidth,iOffset);
		mGetBackgroundListener = getBackgroundListener;
	}


	//////////////////////////
  @Override
	public void draw(Canvas iCanvas, Paint iPaint)
	{
    try
    {
      iCanvas.drawColor(Color.TRANSPARENT);
      // Copied so the insets below leave the shape's own rect untouched; stroke 2, offset 3 and
      // bounds 0,0,100,50 give 5,2,95,48.
      RectF Rt = new RectF(rect());
      Rt.left += getStrokeWidth() + getOffset();
      Rt.top += getStrokeWidth();
      Rt.right -= getStrokeWidth() + getOffset();
      Rt.bottom -= getStrokeWidth();
      if (getBackground()!=null && !getBackground().isRecycled())
      {
        // The bitmap is placed at the canvas origin with no scaling or clipping, not inside Rt.
        iCanvas.drawBitmap(getBackground(),0,0,null);
      }
      else
      if (getBackgroundColor()!=Color.TRANSPARENT)
      {
        iPaint.setStrokeWidth(getStrokeWidth());
        iPaint.setColor(getBackgroundColor());
        iPaint.setAlpha(Color.alpha(getBackgroundColor()));
        iPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // FILL_AND_STROKE with the stroke width set lets the fill spread half a stroke beyond Rt.
        iCanvas.drawRect(Rt, iPaint);
      }
      if (getColor() != Color.TRANSPARENT)
      {
        iPaint.setColor(getColor());
        iPaint.setAlpha(Color.alpha(getColor()));
        iPaint.setStrokeWidth(getStrokeWidth());
        iPaint.setStyle(Paint.Style.STROKE);
        iCanvas.drawRect(Rt, iPaint);
      }
    }
    catch (Throwable iExp)
    {
      // Drawing errors go to ExHelper instead of propagating out of draw.
      ExHelper.processException(iExp);
    }
  }


	//////////////////////////////////////////////////////////////////////
	public IGetBackgroundListener getGetBackgroundListener()
	{
		return mGetBackgroundListener;
	}


  public Bitmap getBackground()
  {
    Bitmap result = null;
    // Without a listener there is no bitmap, and the background color below falls back to
    // transparent, so nothing is filled.
    if (mGetBackgroundListener != null)
    {
      result = mGetBackgroundListener.onGetBackgroundImage();
    }
    return result;
  }

  public int getBackgroundColor()
  {
    int result = Color.TRANSPARENT;
    if (mGetBackgroundListener != null)
    {
      result = mGetBackgroundListener.onGetBackgroundColor();
    }
    return result;
  }
}
