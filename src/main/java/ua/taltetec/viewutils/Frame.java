/*
 * Holds one frame of an image sequence, as an Android Bitmap or a direct native-order pixel
 * buffer, together with its index, display delay and view flags. Changing width, height or frame
 * mode calls clear(), which releases the content and resets index and delay, so those setters must
 * run before reallocPixels or reallocBitmap, which size storage from the current dimensions and
 * Config. setImage notifies an optional FrameListener whenever the bitmap reference changes,
 * including when it is cleared to null. getCurrentBitmap gives a displayable bitmap for either
 * bitmap or pixel mode.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ua.taltetec.common.ExHelper;

public class Frame {

    public enum Config {
        UNDEFINED(0),
        ALPHA_8(1),
        RGB_565(2),
        ARGB_4444(3),
        ARGB_8888(4),
        YUV_420P(5);

        /**
         * nativeToConfig indexes this array by code, so each constant's nativeInt must equal its
         * position here. A code outside 0–5 throws ArrayIndexOutOfBoundsException.
         */
        static private Config[] sConfigs = {UNDEFINED, ALPHA_8, RGB_565, ARGB_4444, ARGB_8888, YUV_420P};

        Config(int ni) {
            nativeInt = ni;
        }

        final int nativeInt;

        static Config nativeToConfig(int ni) {
            return sConfigs[ni];
        }

        /**
         * UNDEFINED and YUV_420P have no Bitmap equivalent and fall to RGB_565. The initial
         * ALPHA_8 value is overwritten on every path.
         */
        static Bitmap.Config convert(Config ft) {
            Bitmap.Config result = Bitmap.Config.ALPHA_8;
            switch (ft) {
                case ALPHA_8:
                    result = Bitmap.Config.ALPHA_8;
                    break;
                case RGB_565:
                    result = Bitmap.Config.RGB_565;
                    break;
                case ARGB_4444:
                    result = Bitmap.Config.ARGB_4444;
                    break;
                case ARGB_8888:
                    result = Bitmap.Config.ARGB_8888;
                    break;
                default:
                    result = Bitmap.Config.RGB_565;
                    break;
            }
            return result;
        }

        /**
         * Any other Bitmap.Config, or null, becomes RGB_565, so this never returns UNDEFINED even
         * though it starts from it.
         */
        static Config convert(Bitmap.Config bc) {
            Config result = UNDEFINED;
            if (bc==Bitmap.Config.ALPHA_8) {
                result = ALPHA_8;
            } else if (bc==Bitmap.Config.RGB_565) {
                result = RGB_565;
            } else if (bc==Bitmap.Config.ARGB_4444) {
                result = ARGB_4444;
            } else if (bc==Bitmap.Config.ARGB_8888) {
                result = ARGB_8888;
            } else {
                result = RGB_565;
            }
            return result;
        }

    }

    public enum FrameMode {
        FM_UNKNOWN, FM_BITMAP, FM_PIXELS, FM_TEXTURE
    }

    public interface FrameListener {
        public void onImageChange(Frame frame, Bitmap image);
    }

    private Config mConfig = Config.RGB_565;
    private FrameMode mFrameMode = FrameMode.FM_UNKNOWN;
    private boolean mMirroredFlag = false;
    private boolean mColoredFlag = true;
    private float mViewAngle = 0;
    private Bitmap mImage = null;
    private ByteBuffer mPixels = null;
    /**
     * -1 marks index and delay as unset. isValid needs an index of at least 0 and a delay above
     * 0.00001.
     */
    private int mIndex = -1;
    private double mDelay = -1;
    private FrameListener mFrameListener = null;

    /**
     * Constructors run before any listener can be attached, so their setImage calls fire no
     * callback. The frame mode stays FM_UNKNOWN until it is set.
     */
    public Frame() {
        setImage(null);
        setPixels(null);
        mIndex = -1;
        mDelay = -1;
    }

    public Frame(Bitmap image, int index, double delay) {
        setImage(image);
        setPixels(null);
        mIndex = index;
        mDelay = delay;
    }

    public Frame(ByteBuffer pixels, int index, double delay) {
        setImage(null);
        setPixels(pixels);
        mIndex = index;
        mDelay = delay;
    }

    // A frame needs some content (or texture mode), a non-negative index and a positive delay
    public boolean isValid() {
        return (getImage()!=null || getPixels()!=null || getFrameMode()==FrameMode.FM_TEXTURE) && mIndex>=0 && mDelay>0.00001;
    }

    public static boolean isValid(Frame frame) {
        return frame!=null? frame.isValid(): false;
    }

    public void reset() {
        mIndex = -1;
        mDelay = -1;
    }

    public void clearPixelsAndImage() {
        clearImage();
        clearPixels();
    }

    public void clear() {
        clearPixelsAndImage();
        reset();
    }

    /**
     * Recycles the bitmap only if it is not already recycled, then drops the reference, and the
     * listener receives null.
     */
    public void clearImage() {
        if (getImage()!=null) {
            if (!getImage().isRecycled()) {
                getImage().recycle();
            }
            setImage(null);
        }
    }

    /**
     * Buffer.clear only resets position and limit; the direct memory is released once no reference
     * remains. The cast binds the call to the Buffer method signature.
     */
    public void clearPixels() {
        if (getPixels()!=null) {
            ((Buffer) getPixels()).clear();
            setPixels(null);
        }
    }

    /**
     * Direct, native-byte-order buffer. An allocation failure such as OutOfMemoryError is passed
     * to ExHelper, and the method returns null.
     */
    protected static ByteBuffer allocBuffer(int size) {
        ByteBuffer result = null;
        try {
            result = ByteBuffer.allocateDirect(size);
            if (result!=null) {
                result.order(ByteOrder.nativeOrder());
            }
        } catch (Throwable ex) {
            ExHelper.processException(ex);
        }
        return result;
    }

    public ByteBuffer reallocPixels() {
        // Bytes needed for the current dimensions; for example, 100x50 at 16 bits per pixel gives
        // 100*50*16/8 = 10000.
        int size = getWidth()*getHeight()*getBitsPerPixel()/8;
        return reallocPixels(size);
    }

    /**
     * Reuses the existing buffer when its capacity already equals size. Otherwise it frees the
     * buffer and allocates a new one. A size of 0 frees it and returns null, and null is also
     * returned when allocation fails.
     */
    public ByteBuffer reallocPixels(int size) {
        if (size!=0) {
            if (getPixels()==null || getPixels().capacity()!=size) {
                clearPixels();
                setPixels(allocBuffer(size));
            }
        } else {
            clearPixels();
        }
        return getPixels();
    }

    public Bitmap reallocBitmap() {
        Bitmap result_bitmap = getImage();
        try {
            // A live bitmap of the wrong size is detached first, which notifies the listener, and
            // only then recycled.
            if (result_bitmap!=null && !result_bitmap.isRecycled() && (result_bitmap.getWidth()!=getWidth() || result_bitmap.getHeight()!=getHeight())) {
                setImage(null);
                result_bitmap.recycle();
                result_bitmap = null;
            }
            if (result_bitmap==null) {
                // Bitmap.createBitmap throws for zero width or height; that exception goes to
                // ExHelper and the method returns null.
                Bitmap.Config bitmap_config = Config.convert(getConfig());
                result_bitmap = Bitmap.createBitmap(getWidth(), getHeight(), bitmap_config);
                setImage(result_bitmap);
            }
        } catch (Throwable ex) {
            ExHelper.processException(ex);
        }
        return result_bitmap;
    }

    public Bitmap getCurrentBitmap() {
        Bitmap result = null;
        // Bitmap mode returns the stored bitmap itself. Pixel mode builds a new bitmap on every
        // call, using the stored image only for size and config, and the caller owns it. Texture
        // and unknown modes give null.
        if (getFrameMode()==FrameMode.FM_BITMAP) {
            result = getImage();
        } else if (getFrameMode()==FrameMode.FM_PIXELS && getPixels()!=null && getImage()!=null && !getImage().isRecycled()) {
            result = Bitmap.createBitmap(getImage().getWidth(), getImage().getHeight(), getImage().getConfig());
            if (result!=null) {
                ((Buffer) getPixels()).position(0);
                result.copyPixelsFromBuffer(getPixels());
                ((Buffer) getPixels()).position(0);
            }
        }
        return result;
    }

    public Bitmap getImage() {
        return mImage;
    }

    protected void setImage(Bitmap value) {
        // Reference comparison, so setting the same bitmap again fires no callback.
        boolean f = getImage()!=value;
        mImage = value;
        if (f && getFrameListener()!=null) {
            getFrameListener().onImageChange(this, value);
        }
    }

    public ByteBuffer getPixels() {
        return mPixels;
    }

    public void setPixels(ByteBuffer value) {
        mPixels = value;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int value) {
        mIndex = value;
    }

    public double getDelay() {
        return mDelay;
    }

    public void setDelay(double value) {
        mDelay = value;
    }

    public FrameListener getFrameListener() {
        return mFrameListener;
    }

    public void setFrameListener(FrameListener value) {
        mFrameListener = value;
    }

    public FrameMode getFrameMode() {
        return mFrameMode;
    }

    /**
     * Switching to a different mode runs clear(), which recycles the bitmap, drops the pixels and
     * resets index and delay, so content assigned earlier, for example by a constructor, is lost.
     */
    public void setFrameMode(FrameMode value) {
        if (mFrameMode!=value) {
            clear();
        }
        mFrameMode = value;
    }

    private int mWidth = 0;
    private int mHeight = 0;

    public int getWidth() {
        return mWidth;
    }

    /**
     * Any change of width clears content, index and delay; the same value keeps them.
     */
    public void setWidth(int value) {
        if (mWidth!=value) {
            clear();
        }
        mWidth = value;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Like setWidth: a changed height discards content and resets index and delay.
     */
    public void setHeight(int value) {
        if (mHeight!=value) {
            clear();
        }
        mHeight = value;
    }

    protected int getBitsPerPixel() {
        return GraphicHelpers.getBitsPerPixel(getConfig());
    }

    public Config getConfig() {
        return mConfig;
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    public boolean isMirrored() {
        return mMirroredFlag;
    }

    public void setMirrored(boolean iValue) {
        mMirroredFlag = iValue;
    }

    public boolean isColored() {
        return mColoredFlag;
    }

    public void setColored(boolean iValue) {
        mColoredFlag = iValue;
    }

    public float getViewAngle() {
        return mViewAngle;
    }

    public void setViewAngle(float iValue) {
        mViewAngle = iValue;
    }
}
