/*
 * Derives a zoom scale and a zoom rectangle, in scaled visible-area coordinates, for showing a
 * region of an image capped at a maximum scale; the constructor computes both and the getters
 * return them.
 */
package ua.taltetec.helpers;

import android.graphics.Rect;
import android.graphics.RectF;

public class ZoomRect
{
    private double mScale = 0.0;
    private RectF mZoomRect = new RectF(0,0,0,0);

    public static double divValues(double pValue, double pDivider, double iDefaultValue)
    {
        // Falls back to the default when the divisor is within 1e-5 of zero; divValues(3, 0, 0)
        // gives 0.
        return ( Math.abs(pDivider) > 1e-05 ? pValue / pDivider : iDefaultValue );
    }
    
    public ZoomRect(Rect iZoomRt, Rect iVisibleRt, Rect iImageRt, double iMaxZoomScale)
    {
        mScale = 1.0;
        mZoomRect.set(0,0,iVisibleRt.width(),iVisibleRt.height());

        Rect ZoomRt = new Rect(iZoomRt);
        Helpers.correctRect(ZoomRt);

        double zW = ZoomRt.right-ZoomRt.left;
        double zH = ZoomRt.bottom-ZoomRt.top;

        // Each axis scale is how many times the region fits in the image, capped; a 1000x800
        // image, a 200x100 region and a cap of 10 give ScaleW 5 and ScaleH 8, and Scale takes 5.
        double ScaleW = Math.min(iImageRt.width() / zW, iMaxZoomScale);
        double ScaleH = Math.min(iImageRt.height() / zH, iMaxZoomScale);

        double Scale = Math.min(ScaleW, ScaleH);

        double RtCenX = (int)((ZoomRt.left + ZoomRt.right)/2.0);
        double RtCenY = (int)((ZoomRt.top + ZoomRt.bottom)/2.0);

        zW = Math.round(zW * divValues(ScaleW,Scale,0));
        zH = Math.round(zH * divValues(ScaleH,Scale,0));

        ZoomRt.left = (int)(RtCenX - (int)(zW/2.0));
        ZoomRt.top = (int)(RtCenY - (int)(zH/2.0));

        ZoomRt.right = (int)ZoomRt.left+(int)zW;
        ZoomRt.bottom = (int)ZoomRt.top+(int)zH;

        double mRtScaleW = Scale;
        double mRtScaleH = Scale;
        double _ScaleW,_ScaleH;

        // The output extents are the visible right and bottom edges multiplied by Scale.
        mZoomRect.right = Math.round(iVisibleRt.right*mRtScaleW);
        mZoomRect.bottom = Math.round(iVisibleRt.bottom*mRtScaleH);

        // The region centre as a fraction of the image's right and bottom edges places the window;
        // subtracting half the visible size centres it there.
        _ScaleW = divValues(iImageRt.left+RtCenX,iImageRt.right,0);
        _ScaleH = divValues(iImageRt.top+RtCenY,iImageRt.bottom,0);

        mZoomRect.left = Math.round(mZoomRect.right*_ScaleW - iVisibleRt.right/2);
        mZoomRect.top = Math.round(mZoomRect.bottom*_ScaleH - iVisibleRt.bottom/2);

        mScale = Scale;
    }

    public double getScale()
    {
        return mScale;
    }

    public RectF getZoomRect()
    {
        return new RectF(mZoomRect);
    }
}
