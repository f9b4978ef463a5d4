/*
 * Rectangle shape that draws one stroked line through the center of its bounds, inset at both ends
 * by an offset. When the flag is set the line is horizontal; otherwise it is vertical.
 */
package az.mecid.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

/**
 * LineShape
 */
public class LineShape extends RectShape {
    protected int mColor = Color.TRANSPARENT;
    protected int mStrokeWidth = 1;
    protected int mOffset = 0;
    protected boolean mVertical = false;
    // -------------------------------------------------------------------------
    public LineShape(int iColor, int iStrokeWidth, int iOffset, boolean iVertical) {
        super();
        mColor = iColor;
        mStrokeWidth = iStrokeWidth;
        mOffset = iOffset;
        mVertical = iVertical;
    }
    // -------------------------------------------------------------------------
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The paint passed in is changed: color, stroke width and STROKE style stay on it after
        // drawing.
        paint.setColor(mColor);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        float X, Y;
        RectF Rt = rect();
        if(mVertical) {
            Y = (Rt.top+Rt.bottom)/2;
            canvas.drawLine(Rt.left+mOffset, Y, Rt.right-mOffset, Y, paint);
        }
        else {
            // Example: bounds 0..100 by 0..20, offset 5, flag false gives a line from (50,5) to
            // (50,15).
            X = (Rt.left+Rt.right)/2;
            canvas.drawLine(X, Rt.top+mOffset, X, Rt.bottom-mOffset, paint);
        }
    }
    // -------------------------------------------------------------------------
}
