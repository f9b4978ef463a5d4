/*
 * Wraps a native FFMpeg decoding helper behind the BasicDecoderData contract, forwarding reads,
 * media metadata and timing queries to it, keyed by this decoder's id. _read opens a file and
 * copies its width, height and frame count back into the base class. The readFrame methods then
 * fill one frame as a pixel buffer, a texture or a bitmap. Each readFrame call raises the base
 * busy flag before the native call and drops it in a finally block, and returns the requested
 * index unchanged when isBusy() already reports true. The native library is loaded when the class
 * initialises, and again on construction if it is not yet loaded.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import ua.taltetec.ffmpegutils.FFMpegDecodeUtils;
import ua.taltetec.ffmpegutils.FFMpegUtils;
import ua.taltetec.ffmpegutils.FileParams;

public class NativeFFMpegDecoder extends BasicDecoderData {

    /**
     * Native helper that holds the decoding state for this decoder's id; every forwarding method
     * checks it for null and falls back to an empty, false or zero result.
     */
    private FFMpegDecodeUtils mFFMpegDecodeUtils = null;

    static {
        // Loads the library during class initialisation so static helpers such as getDecoders can
        // reach native code before any instance exists.
        loadLibrary();
    }

    public NativeFFMpegDecoder(int texture_id, int surface_w, int surface_h, double defaultDelay,
                               Frame.FrameMode frame_mode, Semaphore semaphore) {
        super(defaultDelay, frame_mode);
        mSurfaceW = surface_w;
        mSurfaceH = surface_h;
        mSurfaceCreated = false;
        mSurfaceChanged = false;
        // The helper gets the GL texture id, this decoder's id and the shared semaphore; clear()
        // below then resets both the base state and the native state for that id.
        mFFMpegDecodeUtils = new FFMpegDecodeUtils(texture_id, getId(), semaphore, Log.isSilentMode());
        loadLibrary();
        clear();
        // RGB_565 is only the starting format; correctConfig switches to YUV_420P at read time
        // when the native output is YUV.
        setConfig(Frame.Config.RGB_565);
    }

    protected static void loadLibrary() {
        // The loaded check lets the static block, the constructor and readFileParams all call this
        // without loading the library twice.
        if (!FFMpegDecodeUtils.isLibraryLoaded()) {
            FFMpegUtils.loadFFMpeg();
        }
    }

    public String[] getDecoders() {
        return FFMpegDecodeUtils.getDecoders();
    }

    /**
     * Keeps the frame config in step with the native output format, and calls setConfig only when
     * the value actually differs.
     */
    public void correctConfig() {
        if (mFFMpegDecodeUtils.isYuv()) {
            if (getConfig() != Frame.Config.YUV_420P) {
                setConfig(Frame.Config.YUV_420P);
            }
        } else {
            if (getConfig() != Frame.Config.RGB_565) {
                setConfig(Frame.Config.RGB_565);
            }
        }
    }

    /**
     * Returns frameIndex itself when busy, when there is no current frame, or when the index is
     * outside [0, framesAmount); otherwise it returns whatever getFramePixels reports. For
     * example, with 10 frames, index 10 skips decoding and returns 10.
     */
    @Override
    public int readFramePixels(int frameIndex) {
        int result = frameIndex;
        if (!isBusy() && getCurrentFrame() != null) {
            try {
                mBusyFlag = true;
                if (frameIndex >= 0 && frameIndex < getFramesAmount() && mFFMpegDecodeUtils != null) {
                    // correctConfig must run before reallocPixels, because reallocPixels sizes the
                    // buffer from the native data size only when the config is YUV_420P.
                    correctConfig();
                    ByteBuffer pixels = reallocPixels();
                    if (pixels != null) {
                        result = mFFMpegDecodeUtils.getFramePixels(getId(), frameIndex, getBitsPerPixel(), pixels);
                    }
                }
            } finally {
                // Resetting in finally means an exception from native code does not leave the
                // decoder marked busy.
                mBusyFlag = false;
            }
        }
        return result;
    }

    @Override
    public int readFrameTexture(int frameIndex) {
        int result = frameIndex;
        if (!isBusy() && getCurrentFrame() != null) {
            try {
                mBusyFlag = true;
                if (frameIndex >= 0 && frameIndex < getFramesAmount() && mFFMpegDecodeUtils != null) {
                    correctConfig();
                    // No Java buffer is needed here; getBitsPerPixel is read after correctConfig,
                    // so it reflects the format just chosen.
                    result = mFFMpegDecodeUtils.getFrameTexture(getId(), frameIndex, getBitsPerPixel());
                }
            } finally {
                mBusyFlag = false;
            }
        }
        return result;
    }

    @Override
    public int readFrameBitmap(int frameIndex) {
        int result = frameIndex;
        if (!isBusy() && getCurrentFrame() != null) {
            try {
                mBusyFlag = true;
                if (frameIndex >= 0 && frameIndex < getFramesAmount() && mFFMpegDecodeUtils != null) {
                    // Bitmaps are always filled as RGB_565, even when the native output is YUV, so
                    // correctConfig is bypassed here.
                    if (getConfig() != Frame.Config.RGB_565) {
                        setConfig(Frame.Config.RGB_565);
                    }
                    Bitmap bitmap = reallocBitmap();
                    result = mFFMpegDecodeUtils.getFrameBitmap(getId(), frameIndex, bitmap);
                }
            } finally {
                mBusyFlag = false;
            }
        }
        return result;
    }

    @Override
    public double getDelay(int n) {
        double result = 0;
        if (mFFMpegDecodeUtils != null) {
            result = mFFMpegDecodeUtils.getDelay();
            mLastOperationElapsedTime = mFFMpegDecodeUtils.getLastOperationElapsedTime();
        }
        return result;
    }

    @Override
    public int _read(String iFileName, int frame_index) {
        int result = 0;
        if (mFFMpegDecodeUtils != null) {
            result = mFFMpegDecodeUtils.read(getId(), iFileName, frame_index, Log.isSilentMode());
            if (result >= 0) {
                setWidth(mFFMpegDecodeUtils.getWidth());
                setHeight(mFFMpegDecodeUtils.getHeight());
                mDecoderParams.setFramesAmount(mFFMpegDecodeUtils.getFramesAmount());
            }
            mLastOperationElapsedTime = mFFMpegDecodeUtils.getLastOperationElapsedTime();
        }
        return result;
    }

    @Override
    public void clear() {
        // The base state is cleared first, then the native state for this id.
        super.clear();
        if (mFFMpegDecodeUtils != null) {
            mFFMpegDecodeUtils.clear(getId(), Log.isSilentMode());
        }
    }

    @Override
    public String getCodecName() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getCodecName() : "";
    }

    @Override
    public boolean getHardwareAccelerationFlag() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getHardwareAccelerationFlag() : false;
    }

    @Override
    public double getDuration() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getDuration() : 0;
    }

    @Override
    public long getSize() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getSize() : 0;
    }

    @Override
    public void setSize(long iValue) {
        if (mFFMpegDecodeUtils != null) {
            mFFMpegDecodeUtils.setSize(iValue);
        }
    }

    @Override
    public String getMediaInfo() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getMediaInfo(getId()) : "";
    }

    @Override
    public String getLibraryInfo() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getLibraryInfo() : "";
    }

    @Override
    public String readParamsString(String iFileName, boolean silentMode) {
        String mediaInfo = "";
        if (mFFMpegDecodeUtils != null) {
            FileParams fp = mFFMpegDecodeUtils.readParams(iFileName, silentMode);
            mLastOperationElapsedTime = mFFMpegDecodeUtils.getLastOperationElapsedTime();
            if (fp != null) {
                mediaInfo = fp.toString();
            } else {
                mediaInfo = "Undefined";
            }
        }
        return mediaInfo;
    }

    public boolean getForwardFrame(int iIndex, Bitmap ioBitmap) {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getForwardFrame(getId(), iIndex, ioBitmap) : false;
    }

    @Override
    public int getFrameIndexByTime(double seconds) {
        int result = -1;
        if (mFFMpegDecodeUtils != null && mFFMpegDecodeUtils.getDuration() > 1e-05 &&
                mFFMpegDecodeUtils.getFramesAmount() > 0) {
            double delta = mFFMpegDecodeUtils.getDuration() / mFFMpegDecodeUtils.getFramesAmount();
            result = (int) (seconds / delta);
        }
        return result;
    }

    @Override
    public double getTimeByFrameIndex(int index) {
        double result = -1.0;
        if (mFFMpegDecodeUtils != null && mFFMpegDecodeUtils.getDuration() > 1e-05 &&
                index >= 0 && index < mFFMpegDecodeUtils.getFramesAmount()) {
            double delta = mFFMpegDecodeUtils.getDuration() / mFFMpegDecodeUtils.getFramesAmount();
            result = index * delta;
        }
        return result;
    }

    public static boolean readFileParams(String iFilePath, boolean iSilentMode, int iStartIndex, Rect cropRect,
                                  Bitmap ioBitmap, FileParams ioParams,
                                  FFMpegDecodeUtils.OnReadFileParamsListener iOnReadFileParamsListener) {
        // Loads the library first because this static entry point may run before any instance has
        // been created.
        loadLibrary();
        return FFMpegDecodeUtils.readFileParams(iFilePath, iSilentMode, iStartIndex, cropRect,
                ioBitmap, ioParams, iOnReadFileParamsListener);
    }

    public static void correctArea(Rect area) {
        FFMpegUtils.correctArea(area);
    }

    public static void correctDstArea(int srcWidth, int srcHeight, Rect dstArea) {
        FFMpegUtils.correctDstArea(srcWidth, srcHeight, dstArea);
    }

    @Override
    protected ByteBuffer reallocPixels() {
        ByteBuffer result = null;
        if (getCurrentFrame() != null) {
            if (mFFMpegDecodeUtils != null && mFFMpegDecodeUtils.isYuv() && getConfig() == Frame.Config.YUV_420P) {
                int size = mFFMpegDecodeUtils.getDataSize();
                result = getCurrentFrame().reallocPixels(size);
            }
            if (result == null) {
                result = getCurrentFrame().reallocPixels();
            }
        }
        return result;
    }

    @Override
    public String getFrameInfo(int index) {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getFrameInfo(getId(), index) : "";
    }

    @Override
    public double getFps() {
        return mFFMpegDecodeUtils != null ? mFFMpegDecodeUtils.getFps() : 0.0;
    }

    @Override
    public double getSaveFps() {
        // The save rate is the same as the decoded stream's frame rate.
        return getFps();
    }

    @Override
    public double calculateDuration() {
        // Duration is taken from the helper rather than computed from the frames.
        return getDuration();
    }
}
