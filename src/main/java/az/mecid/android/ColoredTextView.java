/*
 * Text view that draws its own text, with a configurable shadow, optionally rotated to read bottom
 * to top, over an optional image drawable. Constructors read the attributes and call init, which
 * switches to a software layer. onMeasure swaps the axes for vertical mode and clamps to the image
 * size, onLayout sizes the image, and every draw runs drawControl: image first, then the text laid
 * along a Path. Static helpers measure text width and height for a given size and typeface.
 */
package az.mecid.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * ColoredTextView
 * - text shadow
 * - vertical text view
 */
@SuppressWarnings("ALL")
public class ColoredTextView extends TextView {
    private int mShadowColor = Color.TRANSPARENT;
    private float mShadowRadius = 0.1F;
    private boolean mVerticalFlag = false;
    private Drawable mImageDrawable = null;
    // -------------------------------------------------------------------------
    public ColoredTextView(Context context) {
        super(context);
        init();
    }
    public ColoredTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The shadow color and vertical flag are read by bare attribute name with no namespace;
        // the image comes from the styleable src_img attribute.
        if (null!=attrs) {
            int ShadowColor = attrs.getAttributeIntValue(null, "shadowColor",
                    getShadowColor());
            setShadowColor(ShadowColor);
            //
            boolean VerticalFlag = attrs.getAttributeBooleanValue(
                    null, "vertical", isVertical());
            setVertical(VerticalFlag);
            //
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ColoredTextView,
                    defStyle,
                    0);
            mImageDrawable = typedArray.getDrawable(R.styleable.ColoredTextView_src_img);
            // The TypedArray must be recycled after reading, so it is returned to the shared pool.
            typedArray.recycle();
        }
        init();
    }
    public ColoredTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }
    // -------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void init() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Method setLayerTypeMethod = this.getClass().getMethod(
                        "setLayerType", int.class, Paint.class);
                if (null != setLayerTypeMethod) {
                    setLayerTypeMethod.invoke(
                        this, new Object[]{
                                    View.LAYER_TYPE_SOFTWARE, null});
                }
            }
        }
        catch(Throwable e) {
            // ignore an exception
        }
    }
    // -------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In vertical mode the specs are swapped so the text is measured as if horizontal, and the
        // result is swapped back. Example: a horizontal result of 200x40 is reported as 40x200.
        if(isVertical()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
        // With an image, each side is capped at the drawable's minimum size. Example: measured
        // 40x200 with an image of minimum 64x64 gives 40x64.
        if(mImageDrawable!=null)
            setMeasuredDimension(Math.min(mImageDrawable.getMinimumWidth(), getMeasuredWidth()),
                                 Math.min(mImageDrawable.getMinimumHeight(), getMeasuredHeight()));
    }
    // -------------------------------------------------------------------------
    protected void drawControl(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if(mImageDrawable!=null)
            mImageDrawable.draw(canvas);
        drawControlText(canvas);
    }
    protected void drawControlText(Canvas iCanvas) {
        // Only the default color of the color list is used, so the text color does not change with
        // state.
        ColorStateList Csl = getTextColors();
        int Color = Csl.getDefaultColor();
        TextPaint tPnt = new TextPaint();
        tPnt.set(getPaint());
        tPnt.setColor(Color);
        // The shadow is offset one pixel right and down, using this class's radius and color and
        // not TextView's.
        tPnt.setShadowLayer(getShadowRadius(), 1, 1, getShadowColor());
        tPnt.setTextAlign(Paint.Align.LEFT);
        //
        String Text = getText().toString();
        Rect TextBounds = new Rect();
        tPnt.getTextBounds(Text, 0, Text.length(), TextBounds);
        // The bounds are inclusive, so one is added to each side.
        int TextW = TextBounds.right - TextBounds.left + 1;
        int TextH = TextBounds.bottom - TextBounds.top + 1;
        //
        if((TextW>0)&&(TextH>0)) {
            int W = getMeasuredWidth();
            int H = getMeasuredHeight();
            //
            Path path = new Path();
            if(isVertical()) {
                // The vertical path starts at the bottom and runs up by the full height, so glyphs
                // read from bottom to top. Example: W=40, H=200, TextW=150, TextH=30 start at
                // (35,175) and run to (35,-25).
                float X = (W + TextH) / 2.0F, Y = (H + TextW) / 2.0F;
                path.moveTo(X, Y);
                path.rLineTo(0, -H);
            }
            else {
                // The horizontal text is centered, with the baseline at half the height plus half
                // the text height. Example: W=200, H=40, TextW=150, TextH=30 start at (25,35).
                float X = (W - TextW) / 2.0F, Y = (H + TextH) / 2.0F;
                path.moveTo(X, Y);
                path.rLineTo(W, 0);
            }
            // draw text on path
            iCanvas.drawTextOnPath(Text, path, 0, 0, tPnt);
        }
    }
    /**
     * Neither draw override calls super, so TextView's own text drawing is replaced by
     * drawControl.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawControl(canvas);
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawControl(canvas);
    }
    // -------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The image sits at the top-left corner at its intrinsic size, and is not stretched to the
        // view.
        if(mImageDrawable!=null)
            mImageDrawable.setBounds(0, 0,
                         mImageDrawable.getIntrinsicWidth(),
                         mImageDrawable.getIntrinsicHeight());
    }
    // -------------------------------------------------------------------------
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
    // -------------------------------------------------------------------------
    public boolean isVertical() { return mVerticalFlag; }
    /**
     * Only a redraw is requested; the swapped measurement takes effect at the next layout pass.
     */
    public void setVertical(boolean iValue) {
        mVerticalFlag = iValue;
        this.invalidate();
    }
    // -------------------------------------------------------------------------
    public Drawable getImageDrawable() {
        return mImageDrawable;
    }
    public void setImageDrawable(Drawable iValue) {
        mImageDrawable = iValue;
        this.invalidate();
    }
    // -------------------------------------------------------------------------
    public static int getTextWidth(String iText, float iTextSize, Typeface tf) {
        int Result = 0;
        // Null or empty text returns 0 without creating a paint.
        boolean Draw = (iText!=null)&&(iText.length()>0);
        if(Draw) {
            TextPaint pnt = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            pnt.setStyle(Paint.Style.FILL);
            pnt.setTextSize(iTextSize);
            pnt.setTextAlign(Paint.Align.LEFT);
            if(tf!=null) pnt.setTypeface(tf);
            Result = (int) pnt.measureText(iText);
        }
        return Result;
    }
    public static int getTextHeight(String iText, float iTextSize, Typeface tf) {
        int Result = 0;
        boolean Draw = (iText!=null)&&(iText.length()>0);
        if(Draw) {
            TextPaint pnt = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            pnt.setStyle(Paint.Style.FILL);
            pnt.setTextSize(iTextSize);
            pnt.setTextAlign(Paint.Align.LEFT);
            if(tf!=null) pnt.setTypeface(tf);
            //
            Rect TextBounds = new Rect();
            pnt.getTextBounds(iText, 0, iText.length(), TextBounds);
            float w = pnt.measureText(iText);
            // The bounds height is scaled by the ratio of advance width to ink width. Example:
            // bounds 100x20 and measureText 110 give 20*1.1 = 22. A zero ink width uses a factor
            // of 1.
            float fw = (TextBounds.width()>0) ? w / TextBounds.width() : 1;
            Result = (int) (TextBounds.height() * fw);
        }
        return Result;
    }
    public int getTextWidth() { return getTextWidth(getText().toString(), getTextSize(), getTypeface()); }
    public int getTextHeight() { return getTextHeight(getText().toString(), getTextSize(), getTypeface()); }
    // -------------------------------------------------------------------------
}
