/*
 * Draws an ImageView's drawable as flat single-color shapes. Outside the layout editor, onDraw
 * calls drawControl, which may first fill a rounded, vertically graded background. It then draws
 * the drawable centered in the padded area up to twice, tinted first with the back color and then
 * with the face color, skipping either color whose alpha is zero. getBlendFilter makes the tint,
 * and a disabled view uses the darker colors that setFaceColor and setBackColor compute.
 */
package az.mecid.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColoredImage extends ImageView {
    /**
     * Applied to each RGB channel to make the disabled colors, with alpha kept: red 200 becomes
     * 100.
     */
    private final float mDisabledColorScale = 0.5f;
    private int mFaceColor = Color.argb(255, 255, 255, 255);  // Цвет заливки
    /**
     * Only recomputed from the face color inside setFaceColor, so until that is called a disabled
     * view draws with this gray.
     */
    private int mDisabledFaceColor = Color.argb(128, 128, 128, 128);  // Цвет заливки
    private int mBackColor = Color.TRANSPARENT;
    private int mDisabledBackColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mDrawBackground = true;

    public ColoredImage(Context iContext) {
        super(iContext);
    }

    public ColoredImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColoredImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas iCanvas) {
        if (isInEditMode()) {
            super.onDraw(iCanvas);
        } else {
            drawControl(iCanvas);
        }
    }

    private void drawControl(Canvas iCanvas) {
        iCanvas.drawColor(Color.TRANSPARENT);

        if (mDrawBackground && !isInEditMode()) {
            // Inset 2 pixels on each side (size reduced by 4) with corner radius 6, graded from a
            // faint black at the top to the background color at the bottom.
            drawGradientRect(iCanvas, 2, 2, getWidth() - 4, getHeight() - 4, 6, new int[]{Color.argb(16, 0, 0, 0), getBackgroundColor()});
        }

        int cx = getCX();
        int cy = getCY();
        if (Color.alpha(getBackColor()) != 0) {
            // The back layer goes down first so the face layer lands on top of it at the same
            // center.
            drawBlendDrawable(iCanvas, cx, cy, getWidth(), getHeight(), isEnabled() ? getBackColor() : mDisabledBackColor, getDrawable());
        }
        if (Color.alpha(getFaceColor()) != 0) {
            drawBlendDrawable(iCanvas, cx, cy, getWidth(), getHeight(), isEnabled() ? getFaceColor() : mDisabledFaceColor, getDrawable());
        }
    }

    private enum VertAlign {
        TOP, CENTER, BOTTOM
    }

    ;

    /**
     * Two or more colors give a top-to-bottom gradient with evenly spread stops, because the
     * positions are null; one color gives a flat fill; null or empty colors draw nothing.
     */
    public static void drawGradientRect(Canvas iCanvas, int iX, int iY, int iW, int iH, int iRound, int[] iColors) {
        if (iCanvas != null && null != iColors && iColors.length > 0) {
            Paint Pnt = new Paint();
            Pnt.setAntiAlias(true);
            Pnt.setStrokeWidth(1);
            Pnt.setStyle(Paint.Style.FILL_AND_STROKE);

            if (iColors.length > 1) {
                LinearGradient Shader1 = new LinearGradient(iX, iY, iX, iY + iH, iColors, null, Shader.TileMode.CLAMP);
                Pnt.setShader(Shader1);
            } else {
                Pnt.setColor(iColors[0]);
            }

            RectF Area = new RectF(iX, iY, iX + iW, iY + iH);
            iCanvas.drawRoundRect(Area, iRound, iRound, Pnt);
        }
    }

    /**
     * Метод отрисовывает иконку с использованием цветового фильтра для получения монохромных иконок,
     * все цвета заменяются на цвет iColor.
     *
     * @param iCanvas       Графический контекст для отрисовки
     * @param iX            Координата X для рисования иконки
     * @param iY            Координата Y для рисования иконки
     * @param iW            Ширина иконки. Если icon не BitmapDrawable, то в этом размере создается иконка,
     *                      в остальных случаях берется размер иконки как она задана иконкой
     * @param iH            Высота иконки. Если icon не BitmapDrawable, то в этом размере создается иконка,
     *                      в остальных случаях берется размер иконки как она задана иконкой
     * @param iColor        Базовый цвет для альфа канала с учетом прозрачности
     * @param iDrawable     Drawable (BitmapDrawable или нет)
     */
    public void drawBlendDrawable(Canvas iCanvas, int iX, int iY, int iW, int iH, int iColor, Drawable iDrawable) {
        if (iDrawable != null) {
            Bitmap Bmp = null;
            boolean recycleFlag = false;

            // A BitmapDrawable's own bitmap is drawn at its own size and is not recycled. Any
            // other drawable is rendered into a new iW by iH bitmap, which is recycled after use.
            if (iDrawable instanceof BitmapDrawable) {
                Bmp = ((BitmapDrawable) iDrawable).getBitmap();
            } else {
                Bmp = Bitmap.createBitmap(iW, iH, Bitmap.Config.ARGB_8888);
                recycleFlag = true;
                Canvas cnv = new Canvas(Bmp);

                cnv.drawColor(getBackgroundColor());

                iDrawable.setBounds(0, 0, iW, iH);
                iDrawable.draw(cnv);
            }

            if (Bmp != null) {
                Paint Pnt = new Paint();
                Pnt.setColorFilter(getBlendFilter(iColor));

                drawBitmap(iCanvas, Bmp, iX, iY, Pnt, Paint.Align.CENTER, VertAlign.CENTER);

                if (recycleFlag) {
                    Bmp.recycle();
                }
            }
        }
    }

    /**
     * CENTER places the bitmap's middle at (iX, iY): a 48x32 bitmap at (100, 50) covers 76..124 by
     * 34..66. LEFT puts the right edge at iX and RIGHT the left edge; TOP puts the bottom edge at
     * iY and BOTTOM the top edge. Bitmaps with zero width or height are skipped.
     */
    private static void drawBitmap(Canvas iCanvas, Bitmap iBitmap, int iX, int iY, Paint iPaint, Paint.Align iHAlign, VertAlign iVAlign) {
        if ((iCanvas != null) && (iBitmap != null)) {
            int W = iBitmap.getWidth();
            int H = iBitmap.getHeight();

            if ((W > 0) && (H > 0)) {
                int X;
                if (iHAlign == Paint.Align.LEFT) {
                    X = iX - W;
                } else if (iHAlign == Paint.Align.RIGHT) {
                    X = iX;
                } else {
                    X = iX - W / 2;
                }

                int Y;
                if (iVAlign == VertAlign.TOP) {
                    Y = iY - H;
                } else if (iVAlign == VertAlign.BOTTOM) {
                    Y = iY;
                } else {
                    Y = iY - H / 2;
                }

                iCanvas.drawBitmap(iBitmap, null, new Rect(X, Y, X + W, Y + H), iPaint);
            }
        }
    }

    private int getCX() {
        // Midpoint of the area inside the padding: width 100 with left padding 10 and right
        // padding 20 gives 10 + 70 / 2 = 45.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
    }

    private int getCY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    public int getFaceColor() {
        return mFaceColor;
    }

    public void setFaceColor(int iValue) {
        mFaceColor = iValue;
        mDisabledFaceColor = Color.argb(Color.alpha(mFaceColor), (int) (Color.red(mFaceColor) * mDisabledColorScale), (int) (Color.green(mFaceColor) * mDisabledColorScale), (int) (Color.blue(mFaceColor) * mDisabledColorScale));

        invalidate();
    }

    public int getBackColor() {
        return mBackColor;
    }

    public void setBackColor(int iValue) {
        mBackColor = iValue;
        mDisabledBackColor = Color.argb(Color.alpha(mBackColor), (int) (Color.red(mBackColor) * mDisabledColorScale), (int) (Color.green(mBackColor) * mDisabledColorScale), (int) (Color.blue(mBackColor) * mDisabledColorScale));

        invalidate();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int iValue) {
        mBackgroundColor = iValue;

        invalidate();
    }

    /**
     * An opaque color uses a LightingColorFilter that multiplies each channel by the color's
     * channel over 255. Any other alpha uses a color matrix that scales red, green, blue and alpha
     * by the color's channels over 255, so alpha 128 roughly halves each pixel's alpha.
     */
    public static ColorFilter getBlendFilter(int iBlendColor) {
        ColorFilter Result;

        int a = Color.alpha(iBlendColor);

        if (a == 255) {
            Result = new LightingColorFilter(iBlendColor, 1);
        } else {
            float r = Color.red(iBlendColor) / 255.0f;
            float g = Color.green(iBlendColor) / 255.0f;
            float b = Color.blue(iBlendColor) / 255.0f;

            float d = a / 255.0f;

            float[] mx = new float[]{ //
                    r, 0, 0, 0, 0, //
                    0, g, 0, 0, 0, //
                    0, 0, b, 0, 0, //
                    0, 0, 0, d, 0
            };

            ColorMatrix cm = new ColorMatrix(mx);
            Result = new ColorMatrixColorFilter(cm);
        }

        return Result;
    }
}
