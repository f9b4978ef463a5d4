/*
 * Static pixel and geometry helpers. They cover RGB565 packing and unpacking, byte and word
 * swapping, ByteBuffer copying, and mapping between pixel configs and bit depths. They also
 * compare rectangles, test crop visibility, shade the area outside a crop hole and rasterize
 * drawables. A checked entry leads to a native GIF optimizer. The helpers share no state apart
 * from the native library loaded when the class initializes.
 */
package ua.taltetec.viewutils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import ua.taltetec.ffmpegutils.FFMpegUtils;
import ua.taltetec.gl.GlBasicTexture;

public class GraphicHelpers {
    static {
        // optimizeGifNative lives in the GIF library, which no GIF file may have loaded yet.
        FFMpegUtils.loadLibrary("gif89a-utils");
    }

    /**
     * Tolerance for comparing float coordinates in isEquals.
     */
    public static final float eps = 0.00001f;

    private static final int R_MASK_565 = 0x0000F800;
    private static final int G_MASK_565 = 0x000007E0;
    private static final int B_MASK_565 = 0x0000001F;

    /**
     * Extracts the 5-bit red field, e.g. 0xF800 gives 31; the green helper takes 6 bits and the
     * blue helper 5 bits the same way.
     */
    public static byte GIFR565(int x) {
        return (byte)((x & R_MASK_565) >> 11);
    }

    public static byte GIFG565(int x) {
        return (byte)((x & G_MASK_565) >> 5);
    }

    public static byte GIFB565(int x) {
        return (byte)(x & B_MASK_565);
    }

    /**
     * Keeps the top bits of each 8-bit channel, e.g. (255,255,255) gives 0xF800 | 0x07E0 | 0x001F
     * = 0xFFFF, which is -1 as a short.
     */
    public static short GIFRGB565(int r, int g, int b) {
        return (short)(((short) (r & 0xF8) << 8) | ((short) (g & 0xFC) << 3) | ((short) b >> 3));
    }

    /**
     * Swaps the two bytes of a 16-bit value, e.g. 0x1234 becomes 0x3412.
     */
    public static short SWAPBYTES(short iValue) {
        return (short)(((short)(iValue >> 8) & 0xFF) | (((short)(iValue & 0xFF)) << 8));
    }

    /**
     * Swaps the 16-bit halves; the mask after the arithmetic shift drops copied sign bits, so
     * 0x12345678 becomes 0x56781234.
     */
    public static int SWAPWORDS(int iValue) {
        return (((iValue >> 16) & 0xFFFF) | ((iValue & 0xFFFF) << 16));
    }

    public static short GIFRGB565(int iColor) {
        return GIFRGB565(Color.red(iColor), Color.green(iColor), Color.blue(iColor));
    }

    public static short LOWORD(int l) {
        return (short)(l & 0xFFFF);
    }

    /**
     * Masking after the shift drops sign bits before the cast, e.g. 0xABCD1234 gives 0xABCD.
     */
    public static short HIWORD(int l) {
        return (short)((l >> 16) & 0xFFFF);
    }

    public static byte LOBYTE(short w) {
        return (byte)(w & 0xFF);
    }

    public static byte HIBYTE(short w) {
        return (byte)((w >> 8) & 0xFF);
    }

    /**
     * Copies iSrc into ioDst and returns the buffer actually written. That is a new buffer, direct
     * or heap to match iSrc, when ioDst is null or has a different capacity, so callers must use
     * the return value. iSrc must not be null. Bytes from position 0 up to iSrc's limit are
     * copied, and both positions are reset to 0 afterwards.
     */
    public static ByteBuffer copyBuffer(ByteBuffer iSrc, ByteBuffer ioDst) {
        // The same buffer or an empty source leaves nothing to copy; ioDst is then only cleared
        // and returned.
        if(iSrc != ioDst && iSrc.capacity() > 0) {
            int srcCapacity = iSrc.capacity();
            if(ioDst == null || srcCapacity != ioDst.capacity()) {
                if(ioDst != null) {
                    ioDst.clear();
                }
                if(iSrc.isDirect()) {
                    ioDst = ByteBuffer.allocateDirect(srcCapacity);
                } else {
                    ioDst = ByteBuffer.allocate(srcCapacity);
                }
            }
            if(ioDst != null) {
                iSrc.position(0);
                ioDst.position(0);
                ioDst.put(iSrc);
                ioDst.position(0);
                iSrc.position(0);
            }

        } else {
            if(ioDst != null) {
                ioDst.clear();
            }
        }

        return ioDst;
    }

    /**
     * Returns 0 for any config not listed; YUV_420P averages 12 bits per pixel, 8 for luma plus 4
     * for the subsampled chroma.
     */
    public static int getBitsPerPixel(Frame.Config iConfig) {
        if(iConfig == Frame.Config.ALPHA_8) return 8;
        if(iConfig == Frame.Config.RGB_565) return 16;
        if(iConfig == Frame.Config.ARGB_4444) return 16;
        if(iConfig == Frame.Config.ARGB_8888) return 32;
        if(iConfig == Frame.Config.YUV_420P) return 12;
        return 0;
    }

    public static int getBitsPerPixel(Bitmap.Config iConfig) {
        if(iConfig == Bitmap.Config.RGB_565) return 16;
        if(iConfig == Bitmap.Config.ARGB_4444) return 16;
        if(iConfig == Bitmap.Config.ARGB_8888) return 32;
        // Any other config, ALPHA_8 included, counts as 8 bits.
        return 8;
    }

    public static Bitmap.Config getBtimapConfig(int bpp) {
        // Depths other than 16 and 32 map to ALPHA_8, e.g. 24 gives ALPHA_8.
        Bitmap.Config result = Bitmap.Config.ALPHA_8;

        switch(bpp) {
            case 8:
                result = Bitmap.Config.ALPHA_8;
                break;
            case 16:
                result = Bitmap.Config.RGB_565;
                break;
            case 32:
                result = Bitmap.Config.ARGB_8888;
                break;
        }

        return result;
    }

    public static GlBasicTexture.EPixelFormat convertConfig(Frame.Config config) {
        // Configs without a texture format, such as ALPHA_8 and ARGB_4444, map to PF_UNDEFINED.
        GlBasicTexture.EPixelFormat result = GlBasicTexture.EPixelFormat.PF_UNDEFINED;

        if(config == Frame.Config.RGB_565) {
            result = GlBasicTexture.EPixelFormat.PF_RGB565;
        } else if(config == Frame.Config.ARGB_8888) {
            result = GlBasicTexture.EPixelFormat.PF_RGBA;
        } else if(config == Frame.Config.YUV_420P) {
            result = GlBasicTexture.EPixelFormat.PF_YUV420P;
        }

        return result;
    }

    public static native boolean optimizeGifNative(String srcFilePath, String dstFilePath, int optimizeLevel, int colors, boolean isUncompressedRead);

    public static boolean optimizeGif(String srcFilePath, String dstFilePath, int optimize_level, int colors, boolean isUncompressedRead) {
        boolean result = false;
        // Null or empty paths return false without calling native code.
        if(srcFilePath != null && dstFilePath != null && srcFilePath.length() > 0 && dstFilePath.length() > 0) {
            result = optimizeGifNative(srcFilePath, dstFilePath, optimize_level, colors, isUncompressedRead);
        }

        return result;
    }

    /**
     * Compares after normalizing each rectangle, so swapped edges do not matter: (0,0,10,10)
     * equals (10,10,0,0). Each edge may differ by up to eps, and null on either side gives false.
     */
    public static boolean isEquals(RectF rt1, RectF rt2) {
        boolean result = false;

        if(rt1 == null || rt2 == null) {
            result = false;
        } else if(rt1 == rt2) {
            result = true;
        } else {
            float l1 = Math.min(rt1.left, rt1.right);
            float t1 = Math.min(rt1.top, rt1.bottom);
            float r1 = Math.max(rt1.left, rt1.right);
            float b1 = Math.max(rt1.top, rt1.bottom);

            float l2 = Math.min(rt2.left, rt2.right);
            float t2 = Math.min(rt2.top, rt2.bottom);
            float r2 = Math.max(rt2.left, rt2.right);
            float b2 = Math.max(rt2.top, rt2.bottom);

            if (Math.abs(l1 - l2) <= eps && Math.abs(t1 - t2) <= eps && Math.abs(r1 - r2) <= eps && Math.abs(b1 - b2) <= eps) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns true when cropRect, clamped into viewRect, leaves part of the view uncovered;
     * viewRect is first clamped to 0..max_x and 0..max_y. With max 100x100 and view (0,0,100,100),
     * crop (10,10,90,90) gives cl 10 > vl 0, so true. Crop (-5,-5,120,120) clamps to the whole
     * view, so false. Null or equal rectangles give false.
     */
    public static boolean isVisibleCropRect(float max_x, float max_y, RectF viewRect, RectF cropRect) {
        boolean result = false;

        if(viewRect != null && cropRect != null) {
            result = (isEquals(viewRect, cropRect)) ? false : true;
            if(result) {
                int vl = (int)Math.max(0,  Math.min(viewRect.left, viewRect.right));
                int vt = (int)Math.max(0,  Math.min(viewRect.top, viewRect.bottom));
                int vr = (int)Math.min(max_x,  Math.max(viewRect.left, viewRect.right));
                int vb = (int)Math.min(max_y,  Math.max(viewRect.top, viewRect.bottom));

                int cl = (int)Math.max(vl, Math.min(cropRect.left, cropRect.right));
                int ct = (int)Math.max(vt, Math.min(cropRect.top, cropRect.bottom));
                int cr = (int)Math.min(vr, Math.max(cropRect.left, cropRect.right));
                int cb = (int)Math.min(vb, Math.max(cropRect.top, cropRect.bottom));

                result = (cl <= vl && ct <= vt && cr >= vr && cb >= vb) ? false : true;
            }
        }


        return result;
    }

    public static void shadePath(Canvas iCanvas, float max_x, float max_y, RectF shadeRect, RectF holeRect, Paint shadePaint) {
        if(iCanvas != null && shadePaint != null) {
            // Null or equal rectangles make this false, so the path code below never reads a null
            // rectangle.
            if(isVisibleCropRect(max_x, max_y, shadeRect, holeRect)) {
                Path shadePath = new Path();

                shadePath.moveTo(shadeRect.left, shadeRect.top);
                shadePath.lineTo(shadeRect.right, shadeRect.top);
                shadePath.lineTo(shadeRect.right, shadeRect.bottom);
                shadePath.lineTo(shadeRect.left, shadeRect.bottom);
                shadePath.close();

                shadePath.moveTo(holeRect.left, holeRect.top);
                shadePath.lineTo(holeRect.right, holeRect.top);
                shadePath.lineTo(holeRect.right, holeRect.bottom);
                shadePath.lineTo(holeRect.left, holeRect.bottom);
                shadePath.close();

                // Even-odd filling leaves the area covered by both subpaths unpainted, so only the
                // frame around holeRect is shaded.
                shadePath.setFillType(Path.FillType.EVEN_ODD);

                iCanvas.drawPath(shadePath, shadePaint);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLayerTypeToSoftware(Object view) {
        try {
            if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Looked up by reflection, so any object with a setLayerType(int, Paint) method
                // can be passed; a missing method or failed call is silently ignored.
                Method setLayerTypeMethod = view.getClass().getMethod("setLayerType", int.class, Paint.class);
                if(setLayerTypeMethod != null) {
                    setLayerTypeMethod.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        } catch(Throwable e) {}

    }


    public static Bitmap drawableToBitmap(Drawable drawable, int iBlendColor) {
        Bitmap bitmap = null;
        if(drawable != null) {
            if(drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // The size is the larger of the intrinsic and minimum sizes; a drawable without a
                // positive size in both dimensions yields null.
                int w = Math.max(drawable.getIntrinsicWidth(), drawable.getMinimumWidth());
                int h = Math.max(drawable.getIntrinsicHeight(), drawable.getMinimumHeight());
                if(w > 0 && h > 0) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    // A nonzero iBlendColor multiplies the drawn colors through a
                    // LightingColorFilter with add value 1; the filter is reset to null after
                    // drawing.
                    drawable.setColorFilter((iBlendColor != 0) ? new LightingColorFilter(iBlendColor, 1) : null);
                    drawable.draw(canvas);
                    drawable.setColorFilter(null);
                }
            }
        }

        return bitmap;
    }


}
