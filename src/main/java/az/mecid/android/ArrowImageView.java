/*
 * Draws an ImageView whose image can fade from top to bottom. With the gradient flag set and
 * outside the layout editor, onDraw renders the normal image into an offscreen bitmap and then
 * paints a vertical gradient over it in DST_IN mode, so the gradient's alpha scales the image's
 * alpha. Otherwise it draws like a plain ImageView.
 */
package az.mecid.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArrowImageView extends ImageView {
    private RectF mShapeRect = new RectF();
    private int mFaceColor = Color.argb(255, 255, 255, 255);  // Цвет заливки фигуры внутри стрелки

    private boolean mGradientFlag = false;

    public ArrowImageView(Context iContext) {
        super(iContext);
    }

    public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArrowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void drawControl(Canvas iCanvas) {
        int W = getWidth();
        int H = getHeight();

        Paint Pnt = new Paint();

        if (!isInEditMode()) {
            // The gradient runs from alpha 0x88 at the top to full opacity at 90% of the height
            // and stays opaque below that, so only the upper part of the image fades.
            int[] linColors = new int[2];
            linColors[0] = 0x88FFFFFF;
            linColors[1] = 0xFFFFFFFF;
            float[] linOffsets = new float[2];
            linOffsets[0] = 0.0F;
            linOffsets[1] = 0.9F;
            LinearGradient ShaderH = new LinearGradient(0, 0, 0, H, linColors, linOffsets, Shader.TileMode.CLAMP);
            Pnt.setShader(ShaderH);
            // DST_IN keeps the pixels already drawn and multiplies their alpha by the paint's
            // alpha, adding none of the gradient's color.
            Pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        // A new bitmap the size of the view is made on every draw and recycled once it has been
        // copied to the screen canvas; createBitmap throws when the width or height is zero.
        Bitmap Bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        Canvas Cnv = new Canvas();
        Cnv.setBitmap(Bmp);

        Cnv.drawColor(Color.TRANSPARENT);

        superOnDraw(Cnv);

        Cnv.drawRect(0, 0, W, H, Pnt);

        iCanvas.drawBitmap(Bmp, 0, 0, null);

        Bmp.recycle();
    }

    /**
     * Calls ImageView.onDraw directly so drawControl can render the image into its own canvas; the
     * annotation silences the lint check against calling onDraw by hand.
     */
    @SuppressLint("WrongCall")
    protected void superOnDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas iCanvas) {
        if (isInEditMode() || !mGradientFlag) {
            superOnDraw(iCanvas);
        } else {
            drawControl(iCanvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // to draw children
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mShapeRect.set(2, 0, w, h);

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
