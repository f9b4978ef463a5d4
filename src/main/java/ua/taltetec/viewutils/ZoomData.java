package ua.taltetec.viewutils;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds a zoom scale and a center offset in output pixels, and builds one from a crop area so that
 * the area fills an output of a given size. equals treats scales within 1e-5 as equal and compares
 * the offsets exactly.
 */
public class ZoomData {
    private double mScale = 1.0;
    private int mCx = 0;
    private int mCy = 0;

    public ZoomData(){
        mScale = 1.0;
        mCx = 0;
        mCy = 0;
    }

    public ZoomData(double scale, int cx, int cy){
        mScale = scale;
        mCx = cx;
        mCy = cy;
    }

    public double getScale(){
        return mScale;
    }

    public void setScale(double value){
        mScale = value;
    }

    public int getCx(){
        return mCx;
    }

    public void setCx(int value){
        mCx = value;
    }

    public int getCy(){
        return mCy;
    }

    public void setCy(int value){
        mCy = value;
    }

    @Override
    public boolean equals(Object o){
        boolean Result = false;

        if(o != null){
            if(o instanceof ZoomData){
                ZoomData zd = (ZoomData)o;
                if( (Math.abs(getScale() - zd.getScale()) <= 1e-5f) &&
                        (getCx() == zd.getCx()) &&
                        (getCy() == zd.getCy()) ){
                    Result = true;
                }
            }
        }

        return Result;
    }

    /**
     * False when either argument is null, including when both are.
     */
    public static boolean equals(ZoomData zd1, ZoomData zd2){
        boolean Result = false;

        if((zd1 != null) && (zd2 != null)){
            Result = zd1.equals(zd2);
        }

        return Result;
    }

    /**
     * The float area is truncated to int coordinates before the integer version runs, so a left
     * edge of 10.9 becomes 10.
     */
    public static ZoomData create(int oWidth, int oHeight, int srcWidth, int srcHeight, RectF area){
        ZoomData Result = create(oWidth, oHeight, srcWidth, srcHeight,
                new Rect((int)area.left, (int)area.top,
                        (int)area.right, (int)area.bottom));

        return Result;
    }

    public static ZoomData create(int oWidth, int oHeight, int srcWidth, int srcHeight, Rect area){
        ZoomData Result = null;

        // A missing area or any non-positive size returns null rather than a zoom.
        if(    (area != null)
                && (area.width() > 0)
                && (area.height() > 0)
                && (oWidth > 0)
                && (oHeight > 0)
                && (srcWidth > 0)
                && (srcHeight > 0)
                ){
            int areaWidth = area.width();
            int areaHeight = area.height();

            double oZoomScaleX = ((double)oWidth) / areaWidth;
            double oZoomScaleY = ((double)oHeight) / areaHeight;
            // The smaller ratio fits the whole area inside the output.
            double oZoomScale = Math.min(oZoomScaleX, oZoomScaleY);

            // real frame center x
            double ccx = (area.left + area.right) / 2.0;
            // default frame center x
            double icx = ((double)srcWidth) / 2.0;
            // real frame center y
            double ccy = (area.top + area.bottom) / 2.0;
            // default frame center y
            double icy = ((double)srcHeight) / 2.0;

            // The offset is the distance from the area center to the frame center, in output
            // pixels and truncated toward zero; an area left of center gives a positive cx.
            int cx = (int)((icx - ccx)*oZoomScale);
            int cy = (int)((icy - ccy)*oZoomScale);

            double srcZoomScaleX = ((double)oWidth) / srcWidth;
            double srcZoomScaleY = ((double)oHeight) / srcHeight;
            double srcZoomScale = Math.min(srcZoomScaleX, srcZoomScaleY);

            // Example: output 100x100, source 200x100, area (50,0,150,100): the area scale is
            // min(1,1)=1, both centers sit at (100,50) so cx=cy=0, the source scale is
            // min(0.5,1)=0.5, and the zoom is 1/0.5=2, twice the whole-frame fit.
            double ZoomScale = oZoomScale / srcZoomScale;

            Result = new ZoomData(ZoomScale, cx, cy);
        }

        return Result;
    }
}
