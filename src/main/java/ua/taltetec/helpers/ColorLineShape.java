/*
 * A RectShape that draws one horizontal line through the vertical middle of its bounds, in its
 * color and stroke width, inset by the offset at both ends. Subclasses reuse the color, width and
 * offset as border settings.
 */
package ua.taltetec.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

public class ColorLineShape extends RectShape
{
	private int mColor	= 0;
	private int mStrokeWidth = 1;
  private int mOffset = 0;

	
	//////////////////////////////////
	public ColorLineShape(int iColor,int iStrokeWidth,int iOffset)
	{
		mColor = iColor;
		mStrokeWidth = iStrokeWidth;
    mOffset = iOffset;
    // Gives the shape bounds of 1x1 until the owner resizes it.
    resize(1,1);
  }


  @Override
	public void draw(Canvas iCanvas, Paint iPaint)
	{
    iCanvas.drawColor(Color.TRANSPARENT);
    iPaint.setColor(mColor);
    iPaint.setAlpha(Color.alpha(mColor));
    iPaint.setStrokeWidth(mStrokeWidth);
    iPaint.setStyle(Paint.Style.STROKE);
    RectF Rt = rect();
    // For bounds 100 wide and 40 high with offset 5, the line runs at y=20 from x=5 to x=95.
    float Y = (Rt.top+Rt.bottom)/2; 
    iCanvas.drawLine(Rt.left+mOffset,Y,Rt.right-mOffset,Y,iPaint);
  }


	////////////////////////////////
	public int getColor()
	{
		return mColor;
	}


  ////////////////////////////////
  public int getStrokeWidth()
  {
    return mStrokeWidth;
  }


  //////////////////////////////////////
  public int getOffset()
  {
    return mOffset;
  }


  //////////////////
  @Override
  protected void onResize(float w, float h)
  {
    super.onResize(w, h);
  }
}
