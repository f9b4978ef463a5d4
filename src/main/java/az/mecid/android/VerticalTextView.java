/*
 * A TextView that shows its text turned a quarter turn, reading bottom to top. onMeasure measures
 * with width and height exchanged, and both onDraw and dispatchDraw go through drawControl, which
 * draws the text along a vertical path instead of using TextView's own drawing. Shadow color and
 * radius live in this class's own fields, which the overridden getters return and drawControlText
 * applies.
 */
package az.mecid.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    private int mShadowColor = Color.TRANSPARENT;
    private float mShadowRadius = 0.1f;

    // ============================= Constructors ============================
    public VerticalTextView(Context context)
    { super(context); }

    public VerticalTextView(Context iContext, AttributeSet iAttrSet)
    { this(iContext, iAttrSet, 0); }

    public VerticalTextView(Context iContext, AttributeSet iAttrSet, int iDefStyle) {
        super(iContext, iAttrSet, iDefStyle);
        if (iAttrSet != null) {
            // Looks up an attribute literally named "android:shadowColor" with no namespace,
            // keeping the current value (transparent) when it is absent.
            setShadowColor(iAttrSet.getAttributeIntValue(null, "android:shadowColor",
                    getShadowColor()));
        }
    }

    // ============================== Overrides ==============================
    @Override
    protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) {
        // Specs go in swapped so the text is laid out as if horizontal, then the measured size is
        // swapped back; e.g. text measuring 80 wide by 20 high makes the view 20 wide by 80 high.
        super.onMeasure(iHeightMeasureSpec, iWidthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    // ==============================  Methods =============================
    protected void drawControl(Canvas iCanvas) {
        iCanvas.drawColor(Color.TRANSPARENT);
        drawControlText(iCanvas);
    }

    private void drawControlText(Canvas iCanvas) {
        ColorStateList Csl = getTextColors();
        // Only the default color is used, so state-dependent text colors do not change the
        // drawing.
        int Color = Csl.getDefaultColor();
        TextPaint Pnt = getPaint();
        Pnt.setColor(Color);
        Pnt.setShadowLayer(getShadowRadius(), 1, 1, getShadowColor());

        String Text = getText().toString();
        Rect TextBounds = new Rect();
        int TextW, TextH;
        Pnt.getTextBounds(Text, 0, Text.length(), TextBounds);
        TextW = TextBounds.right - TextBounds.left + 1;
        TextH = TextBounds.bottom - TextBounds.top + 1;
        // Centers the rotated text: for a 40x100 view and 50x20 text bounds, X=30 and Y=75, so the
        // path runs from (30,75) up to (30,25) and the glyphs extend left of x=30.
        float X = (getWidth() + TextH) / 2f;
        float Y = (getHeight() + TextW) / 2f;

        // Text is drawn bottom-up along a vertical path
        Path path = new Path();
        path.moveTo(X, Y);
        path.lineTo(X, Y - TextW);
        iCanvas.drawTextOnPath(Text, path, 0, 0, Pnt);
    }

    @Override
    protected void onDraw(Canvas iCanvas) {
        drawControl(iCanvas);
    }

    @Override
    protected void dispatchDraw(Canvas iCanvas) {
        drawControl(iCanvas);
    }

    // =========================== Getters & Setters =========================
    @Override
    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowColor(int iValue) {
        mShadowColor = iValue;
    }

    @Override
    public float getShadowRadius() {
        return mShadowRadius;
    }

    public void setShadowRadius(float iValue) {
        mShadowRadius = iValue;
    }
}
