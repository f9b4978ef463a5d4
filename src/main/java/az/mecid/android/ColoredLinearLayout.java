/*
 * Holds a face color, read from an unprefixed "face_color" XML attribute or set in code, and a
 * rectangle that onSizeChanged keeps at the layout's size; setting the color requests a redraw.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColoredLinearLayout extends LinearLayout {
    private RectF mShapeRect = new RectF();
    /**
     * Default is black at alpha 160 (128 + 32).
     */
    private int mFaceColor = Color.argb(128 + 32, 0, 0, 0);  // Цвет заливки фигуры

    public ColoredLinearLayout(Context iContext) {
        super(iContext);
    }

    public ColoredLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            mFaceColor = attrs.getAttributeIntValue(null, "face_color", mFaceColor);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mShapeRect.set(0, 0, w, h);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public int getFaceColor() {
        return mFaceColor;
    }

    public void setFaceColor(int iValue) {
        mFaceColor = iValue;

        invalidate();
    }
}
