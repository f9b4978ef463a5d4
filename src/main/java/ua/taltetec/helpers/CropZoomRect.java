/*
 * Works out where an image lands when a chosen rectangle is zoomed to fill the visible area. The
 * extra scale is the smallest of the width fit, the height fit and the zoom headroom left below
 * the maximum. The zoom rectangle's centre is then placed at the visible centre. The results are
 * the total scale, the scaled image rectangle and integer scroll offsets.
 */
package ua.taltetec.helpers;

import android.graphics.RectF;

public class CropZoomRect
{
  private double mScale = 0;
  private int mOffsetX = 0;
  private int mOffsetY = 0;
  private RectF mZoomRect = new RectF(0,0,0,0);
  
  ////////////////////////////////////////////////////////
  public CropZoomRect(
     RectF iZoomRt
    ,RectF iVisibleRt
    ,RectF iImageRt
    ,double iCurrentZoomScale
    ,double iMaxZoomScale)
  {
    mScale = 1;
    mOffsetX = 0;
    mOffsetY = 0;
    mZoomRect.set(0,0,iVisibleRt.width(),iVisibleRt.height());

    RectF ZoomRt = new RectF(iZoomRt);
    Helpers.correctRect(ZoomRt);
    double zW = ZoomRt.width();
    double zH = ZoomRt.height();
    final double ScaleW = iVisibleRt.width() / zW;
    final double ScaleH = iVisibleRt.height() / zH;
    // Visible 400x300, zoom rect 100x100, current zoom 1 and maximum 2 give fits of 4 and 3 and
    // headroom 2, so Scale is 2.
    final double Scale = Math.min(Math.min(ScaleW,ScaleH),iMaxZoomScale / iCurrentZoomScale); 
    final double newImageWidth = Scale * iImageRt.width();
    final double newImageHeight = Scale * iImageRt.height();
    
    double ZoomRtCX = ((ZoomRt.left+ZoomRt.right)/2.0);
    double ZoomRtCY = ((ZoomRt.top+ZoomRt.bottom)/2.0);

    // Makes the centre relative to the image's top-left corner, then scales it into zoomed-image
    // coordinates.
    ZoomRtCX -= iImageRt.left;
    ZoomRtCY -= iImageRt.top;

    ZoomRtCX *= Scale;
    ZoomRtCY *= Scale;
    
    // Left edge for the scaled image that puts the zoom centre at the visible centre: a visible
    // range of 0..400 and a scaled centre of 300 give 200-300 = -100.
    double bX = ((iVisibleRt.left+iVisibleRt.right)/2.0) - ZoomRtCX;
    double bY = ((iVisibleRt.top+iVisibleRt.bottom)/2.0) - ZoomRtCY;
    
    mZoomRect.left = (float)bX;
    mZoomRect.top = (float)bY;
    mZoomRect.right = (float)(mZoomRect.left + newImageWidth);
    mZoomRect.bottom = (float)(mZoomRect.top + newImageHeight);
    
    // Continuing the example, a 400-wide image becomes 800, so (800-400)/2 + (-100) = 100,
    // truncated to int.
    mOffsetX = (int)((newImageWidth-iVisibleRt.width())/2.0+bX);
    mOffsetY = (int)((newImageHeight-iVisibleRt.height())/2.0+bY);
    
    mScale = iCurrentZoomScale*Scale;
  }


  ///////////////////////////////////////////////////////////////////////////////////////
  public static double divValues(double pValue, double pDivider, double iDefaultValue)
  {
    // Divisors within 1e-5 of zero return the default, so divValues(1, 0, 7) returns 7.
    return Math.abs(pDivider)>1e-5?(pValue / pDivider):iDefaultValue;
  }


  /////////////////////////////////
  public double getScale()
  {
    return mScale;
  }
  
  
  ///////////////////////////////
  public int getOffsetX()
  {
    return mOffsetX;
  }
  
  
  /////////////////////////////////////
  public int getOffsetY()
  {
    return mOffsetY;
  }
  
  
  ///////////////////////////////////
  public RectF getZoomRect()
  {
    // A copy is returned so callers cannot alter the stored rectangle.
    return new RectF(mZoomRect);
  }
}
