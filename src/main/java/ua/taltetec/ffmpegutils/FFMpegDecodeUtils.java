/*
 * Wraps one native video decoder, identified by a caller-supplied decoder id, behind Java calls
 * that open a file, report its parameters and fetch frames as a texture, a pixel buffer or a
 * Bitmap. read and clear fill or empty the FileParams in mFileParams, and the frame getters use
 * its width, height and frame count, so read must succeed before frames can be fetched. Each
 * stateful call holds the optional shared Semaphore for its whole duration, serialising native
 * access across instances that share it. Frame getters step one frame forward or back when the
 * request is adjacent to the decoder's current index and seek otherwise, recording each
 * operation's wall-clock time.
 */
package ua.taltetec.ffmpegutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.File;
import java.nio.Buffer;
import java.util.concurrent.Semaphore;

import ua.taltetec.common.ExHelper;

public class FFMpegDecodeUtils  extends FFMpegUtils {
    /**
     * Called by readFileParams after a successful preview decode, with the parameters and the
     * bitmap that was drawn into.
     */
    public static interface OnReadFileParamsListener {
        public void onReadFileParams(FileParams iFileParams, Bitmap ioSharedFrame);
    }

    /**
     * Filled by the native read and emptied by clear; the width, height, frame count and validity
     * of the opened file all come from here.
     */
    private FileParams mFileParams = new FileParams();
    /**
     * Milliseconds of wall-clock time taken by the last read, readParams or frame fetch; set back
     * to 0 by reset.
     */
    private long mLastOperationElapsedTime = 0;
    private int mTextureId = 0;
    /**
     * Optional lock shared with other decoders; when null, no serialisation happens.
     */
    private Semaphore mSemaphore = null;
    private String mFilePath = "";

    public boolean isValid() {
        return mFileParams.isValid();
    }

    /**
     * mSemaphore is assigned before clear so the initial release of the decoder id already runs
     * under the lock.
     */
    public FFMpegDecodeUtils(int iTextureId, int iDecoderId, Semaphore iSemaphore, boolean iSilentMode) {
        mTextureId = iTextureId;
        mSemaphore = iSemaphore;
        clear(iDecoderId, iSilentMode);
    }

    /**
     * Returns the frame count of the opened file, or -1 on any failure, including when the library
     * is not loaded.
     */
    public int read(int iDecoderId, String iFilePath, int iStartFrameIndex, boolean iSilentMode) {
        int Result = -1;
        // Releases whatever the decoder id held before opening a new file; clear takes the
        // semaphore itself and frees it before the read takes it again.
        clear(iDecoderId, iSilentMode);

        if (isLibraryLoaded()) {
            boolean Acquired = false;
            try {
                if (mSemaphore != null) {
                    mSemaphore.acquire();
                    Acquired = true;
                }
                long StartTime = System.currentTimeMillis();
                mFilePath = iFilePath;
                Result = readNativeNew(mFilePath, iDecoderId, iStartFrameIndex, iSilentMode, mFileParams);
                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;

                // The native count must match the frame count stored in FileParams and the params
                // must be valid; a return of 120 with 100 stored frames becomes -1.
                if ((Result <= 0) || (Result != mFileParams.getFramesAmount()) || (!mFileParams.isValid())) {
                    Result = -1;
                }
            } catch (Throwable E) {
                System.err.println(String.format("%s", E));
                Result = -1;
            } finally {
                // Released only if acquire succeeded, so an interrupted acquire does not hand out
                // an extra permit.
                if (Acquired) {
                    mSemaphore.release();
                }
            }
        }

        return Result;
    }

    /**
     * Decodes a preview frame of a file into ioBitmap without opening a persistent decoder. With
     * no sample rect the preview is decoded straight into ioBitmap; with a non-empty rect the file
     * is decoded at quarter size and only the rect's scaled area is drawn into ioBitmap; an empty
     * rect leaves Ret at -1 and returns false. True is returned only when the native preview
     * decode returned a positive value.
     */
    public static boolean readFileParams(String iFilePath, boolean iSilentMode, int iStartIndex, Rect iInSampleRectRect, Bitmap ioBitmap, FileParams ioParams, FFMpegDecodeUtils.OnReadFileParamsListener iOnReadFileParamsListener) {
        boolean Result = false;

        if (FFMpegDecodeUtils.isLibraryLoaded() && isValid(ioBitmap)) {
            try {
                // A fresh FileParams created here is seen only by the listener; the caller's own
                // reference stays null.
                if (ioParams == null) {
                    ioParams = new FileParams();
                }

                int Ret = -1;
                if (iInSampleRectRect == null) {
                    Ret = FFMpegDecodeUtils.readPreviewBitmapNativeNew(iFilePath, iSilentMode, iStartIndex, ioBitmap, ioParams);
                } else if (iInSampleRectRect.width() > 0 && iInSampleRectRect.height() > 0) {
                    if (FFMpegDecodeUtils.readParamsNativeNew(iFilePath, iSilentMode, ioParams)) {
                        // Decode a reduced preview, then crop the scaled area into ioBitmap
                        final float PixelQuality = 0.25f;
                        // For a 1920x1080 file the reduced preview is 480x270.
                        int srcWidth = (int) (ioParams.getWidth() * PixelQuality);
                        int srcHeight = (int) (ioParams.getHeight() * PixelQuality);
                        Bitmap B = Bitmap.createBitmap(srcWidth, srcHeight, ioBitmap.getConfig());

                        if (isValid(B)) {
                            Ret = FFMpegDecodeUtils.readPreviewBitmapNativeNew(iFilePath, iSilentMode, iStartIndex, B, ioParams);
                            if (Ret > 0) {
                                Canvas dstCanvas = new Canvas(ioBitmap);

                                if (dstCanvas != null) {
                                    Rect srcRect = new Rect(iInSampleRectRect);

                                    // Sample rect coordinates are in full-size pixels, so they are
                                    // scaled the same way: (400,200,1200,600) becomes
                                    // (100,50,300,150).
                                    srcRect.left = (int) (srcRect.left * PixelQuality);
                                    srcRect.top = (int) (srcRect.top * PixelQuality);
                                    srcRect.right = (int) (srcRect.right * PixelQuality);
                                    srcRect.bottom = (int) (srcRect.bottom * PixelQuality);
                                    correctArea(srcRect);
                                    // The target starts as the whole of ioBitmap and is then
                                    // adjusted by correctDstArea against the scaled source size.
                                    Rect dstRect = new Rect(0, 0, ioBitmap.getWidth(), ioBitmap.getHeight());
                                    correctDstArea(srcRect.width(), srcRect.height(), dstRect);
                                    dstCanvas.drawBitmap(B, srcRect, dstRect, null);
                                }
                            }
                            // The temporary bitmap is recycled whether or not the decode
                            // succeeded.
                            B.recycle();
                            B = null;
                        }
                    }
                }

                if (Ret > 0) {
                    if (iOnReadFileParamsListener != null) {
                        iOnReadFileParamsListener.onReadFileParams(ioParams, ioBitmap);
                    }

                    Result = true;
                }
            } catch (Throwable E) {
                ExHelper.processException(E);
            }
        }

        return Result;
    }

    public int getWidth() {
        return mFileParams.getWidth();
    }

    public int getHeight() {
        return mFileParams.getHeight();
    }

    public long getSize() {
        return mFileParams.getSize();
    }

    public void setSize(long iValue) {
        mFileParams.setSize(iValue);
    }

    public boolean isYuv() {
        return mFileParams.isYuv();
    }

    public native
    static int readNativeNew(String iFilePath, int iDecoderId, int iStartFrameIndex, boolean iSilentMode, FileParams ioFileParams);

    /**
     * Clears only timing and path; clear also empties the params and frees the native decoder.
     */
    public void reset() {
        mLastOperationElapsedTime = 0;
        mFilePath = "";
    }

    /**
     * Frees the native decoder for the id when the library is loaded, then empties mFileParams and
     * the timing and path state, all under the semaphore. An interrupted acquire returns without
     * clearing anything.
     */
    public void clear(int iDecoderId, boolean iSilentMode) {
        boolean Acquired = false;
        try {
            if (mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (isLibraryLoaded()) {
                releaseDecoderNative(iDecoderId, iSilentMode);
            }

            mFileParams.clear();
            reset();
        } catch (InterruptedException E) {
        } catch (Throwable E) {
            ExHelper.processException(E);
        } finally {
            if (Acquired) {
                mSemaphore.release();
            }
        }
    }

    public int getFramesAmount() {
        return mFileParams != null ? mFileParams.getFramesAmount() : 0;
    }

    public String getCodecName() {
        return mFileParams.getCodecName();
    }

    public boolean getHardwareAccelerationFlag() {
        return mFileParams.getHardwareAccelerationFlag();
    }

    public double getFps() {
        return mFileParams != null ? mFileParams.getFps() : 0;
    }

    public double getDuration() {
        return mFileParams != null ? mFileParams.getDuration() : 0;
    }

    public String getFpsText() {
        return mFileParams.getFpsText();
    }

    public String getDurationText() {
        return mFileParams.getDurationText();
    }

    public String getFrameInfo(int iDecoderId, int iIndex) {
        return isLibraryLoaded() ? getFrameInfoNative(iDecoderId, iIndex) : "";
    }

    public native static
    int getFrameTextureNativeNew(int iTextureId, int iDecoderId, int iIndex, int W, int H, int bpp);

    public native static
    int getCurrentFrameTextureNativeNew(int iTextureId, int iDecoderId, int W, int H, int bpp);

    public native static
    int getFramePixelsNativeNew(int iDecoderId, int iIndex, int W, int H, int bpp, Buffer oPixels);

    public native static
    int getCurrentFramePixelsNativeNew(int iDecoderId, int W, int H, int bpp, Buffer oPixels);

    public native static
    int getCurrentFrameIndexNativeNew(int iDecoderId);

    public native static
    int getFrameBitmapNativeNew(int iDecoderId, int iIndex, Bitmap oBitmap, Status oUpdated);

    public native static
    int getCurrentFrameBitmapNativeNew(int iDecoderId, Bitmap oBitmap, Status oUpdated);

    public native static
    boolean nextFrameNativeNew(int iDecoderId);

    public native static
    boolean prevFrameNativeNew(int iDecoderId);

    public native static
    boolean moveToFirstNativeNew(int iDecoderId);

    public native static
    boolean moveToLastNativeNew(int iDecoderId);


    /**
     * Returns the native result for the frame uploaded to this instance's texture id, or -1 when
     * the library is not loaded, the params are invalid, no branch applies, stepping fails or an
     * exception occurs.
     */
    public int getFrameTexture(int iDecoderId, int iIndex, int bpp) {
        int Result = -1;
        boolean Acquired = false;

        try {
            if (mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (isLibraryLoaded() && mFileParams.isValid()) {
                long StartTime = System.currentTimeMillis();
                // Compared with the request below: for current index 9 and a frame count above 10,
                // a request for 10 uses nextFrame, 8 uses prevFrame, and anything else such as 42
                // goes through the seek call.
                int CurrentIndex = getCurrentFrameIndexNativeNew(iDecoderId);
                int W = getWidth();
                int H = getHeight();
                int TextureId = getTextureId();

                // Step to a neighbouring frame when possible, otherwise seek
                if (iIndex < getFramesAmount() && iIndex == CurrentIndex + 1) {
                    // If the step fails, Result stays -1 and no seek is attempted.
                    if (nextFrameNativeNew(iDecoderId)) {
                        Result = getCurrentFrameTextureNativeNew(TextureId, iDecoderId, W, H, bpp);
                    }
                } else if (iIndex < getFramesAmount() && iIndex == CurrentIndex - 1) {
                    if (prevFrameNativeNew(iDecoderId)) {
                        Result = getCurrentFrameTextureNativeNew(TextureId, iDecoderId, W, H, bpp);
                    }
                } else if (iIndex >= 0) {
                    Result = getFrameTextureNativeNew(TextureId, iDecoderId, iIndex, W, H, bpp);
                }

                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
            }
        } catch (InterruptedException E) {
        } catch (Throwable E) {
            ExHelper.processException(E);
            Result = -1;
        } finally {
            if (Acquired) {
                mSemaphore.release();
            }
        }

        return Result;
    }

    /**
     * Same stepping scheme as getFrameTexture, writing the frame into oPixels from position 0
     * instead; a null or zero-capacity buffer leaves the result at -1.
     */
    public int getFramePixels(int iDecoderId, int iIndex, int bpp, Buffer oPixels) {
        int Result = -1;
        boolean Acquired = false;

        try {
            if (mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (isLibraryLoaded() && mFileParams.isValid()) {
                if (oPixels != null && oPixels.capacity() > 0) {
                    long StartTime = System.currentTimeMillis();
                    int CurrentIndex = getCurrentFrameIndexNativeNew(iDecoderId);
                    int W = getWidth();
                    int H = getHeight();

                    // Step to a neighbouring frame when possible, otherwise seek
                    if (iIndex < getFramesAmount() && iIndex == CurrentIndex + 1) {
                        if (nextFrameNativeNew(iDecoderId)) {
                            Result = getCurrentFramePixelsNativeNew(iDecoderId, W, H, bpp, oPixels.position(0));
                        }
                    } else if (iIndex < getFramesAmount() && iIndex == CurrentIndex - 1) {
                        if (prevFrameNativeNew(iDecoderId)) {
                            Result = getCurrentFramePixelsNativeNew(iDecoderId, W, H, bpp, oPixels.position(0));
                        }
                    } else if (iIndex >= 0) {
                        Result = getFramePixelsNativeNew(iDecoderId, iIndex, W, H, bpp, oPixels.position(0));
                    }
                    mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
                }
            }
        } catch (InterruptedException E) {
        } catch (Throwable E) {
            ExHelper.processException(E);
            Result = -1;
        } finally {
            if (Acquired) {
                mSemaphore.release();
            }
        }

        return Result;
    }

    /**
     * Same stepping scheme, decoding into ioBitmap; the native call reports through Updated
     * whether the bitmap was written.
     */
    public int getFrameBitmap(int iDecoderId, int iIndex, Bitmap ioBitmap) {
        int Result = -1;
        boolean Acquired = false;

        try {
            if (mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (isLibraryLoaded() && isValid(ioBitmap) && mFileParams.isValid() && iIndex >= 0) {
                long StartTime = System.currentTimeMillis();
                int CurrentIndex = getCurrentFrameIndexNativeNew(iDecoderId);
                Status Updated = new Status(false);

                // Step to a neighbouring frame when possible, otherwise seek
                if (iIndex < getFramesAmount() && iIndex == CurrentIndex + 1) {
                    if (nextFrameNativeNew(iDecoderId)) {
                        Result = getCurrentFrameBitmapNativeNew(iDecoderId, ioBitmap, Updated);
                    }
                } else if (iIndex < getFramesAmount() && iIndex == CurrentIndex - 1) {
                    if (prevFrameNativeNew(iDecoderId)) {
                        Result = getCurrentFrameBitmapNativeNew(iDecoderId, ioBitmap, Updated);
                    }
                } else if (iIndex >= 0) {
                    Result = getFrameBitmapNativeNew(iDecoderId, iIndex, ioBitmap, Updated);
                }

                // When an override of isShowUndefinedBitmap enables it, a frame that was not
                // written is replaced with the numbered placeholder.
                if (isShowUndefinedBitmap() && !Updated.get() && iIndex >= 0) {
                    getUndefinedBitmap(iIndex, ioBitmap);
                }

                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
            }
        } catch (InterruptedException E) {
        } catch (Throwable E) {
            ExHelper.processException(E);
            Result = -1;
        } finally {
            if (Acquired) {
                mSemaphore.release();
            }
        }

        return Result;
    }


    /**
     * Average milliseconds per frame from the duration and frame count, truncated: duration 10.0
     * with 250 frames gives 40. Returns 0 before a valid read.
     */
    public int getDelay() {
        double Result = 0;

        if (mFileParams.isValid() && getFramesAmount() > 0) {
            Result = mFileParams.getDuration() * 1000.0 / getFramesAmount();
        }

        return (int) Result;
    }

    /**
     * Reads file parameters through the native call without touching this decoder's state beyond
     * the timing; returns null when the library is not loaded.
     */
    public FileParams readParams(String iFilePath, boolean iSilentMode) {
        FileParams Result = null;

        if (isLibraryLoaded()) {
            Result = new FileParams();
            long StartTime = System.currentTimeMillis();
            // The boolean result is not checked; the params object is returned whatever it holds.
            readParamsNativeNew(iFilePath, iSilentMode, Result);

            // When the native side reports no size, the file length on disk is used; File.length
            // gives 0 for a missing file.
            if (Result.getSize() <= 0) {
                File F = new File(iFilePath);
                long FileSize = F.length();
                Result.setSize(FileSize);
            }

            mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
        }

        return Result;
    }

    /**
     * Combines mFileParams' text with the native description of the decoder's current frame,
     * adding a Frame: section only when that description is non-empty.
     */
    public String getMediaInfo(int iDecoderId) {
        String Result = "";
        String FrameInfo = getFrameInfo(iDecoderId, getCurrentFrameIndexNativeNew(iDecoderId));
        Result = mFileParams.toString() + ((FrameInfo.length() > 0) ? "Frame:\n" + FrameInfo + "\n" : "");
        return Result;
    }

    public native static
    String getFrameInfoNative(int iDecoderId, int iIndex);

    public native static
    String getPixelFormatNameNative(int iValue);

    public String getLibraryInfo() {
        return mFileParams != null ? mFileParams.getVersion() : "Undefined";
    }

    public long getLastOperationElapsedTime() {
        return mLastOperationElapsedTime;
    }

    /**
     * Passes iIndex to the native forward-frame call, which returns a frame index; success is
     * reported only when that index lies from 0 up to the frame count minus one. An out-of-range
     * iIndex or invalid bitmap skips the native call and returns false.
     */
    public boolean getForwardFrame(int iDecoderId, int iIndex, Bitmap ioBitmap) {
        boolean Result = false;
        int ResultIndex = -1;
        boolean Acquired = false;

        try {
            if (mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (iIndex >= 0 && iIndex < getFramesAmount() && isValid(ioBitmap)) {
                Status Updated = new Status(false);
                ResultIndex = getForwardFrameBitmapNative(iDecoderId, iIndex, ioBitmap, Updated);

                // A negative ResultIndex makes getUndefinedBitmap draw nothing.
                if (isShowUndefinedBitmap() && !Updated.get()) {
                    getUndefinedBitmap(ResultIndex, ioBitmap);
                }
            }
        } catch (InterruptedException E) {
        } catch (Throwable E) {
            ExHelper.processException(E);
            ResultIndex = -1;
        } finally {
            if (Acquired) {
                mSemaphore.release();
            }
        }

        Result = ResultIndex >= 0 && ResultIndex < getFramesAmount();
        return Result;
    }

    public native static
    int getForwardFrameBitmapNative(int iDecoderId, int iIndex, Bitmap oBitmap, Status oUpdated);

    public native static
    boolean readParamsNativeNew(String iFilePath, boolean iSilentMode, FileParams oFileParams);

    public native static
    int readPreviewBitmapNativeNew(String iFilePath, boolean iSilentMode, int iIndex, Bitmap ioBitmap, FileParams oFileParams);


    public native
    static boolean releaseDecoderNative(int iDecoderId, boolean iSilentMode);

    /**
     * Returns false here, so placeholders are drawn only by subclasses that override it.
     */
    public boolean isShowUndefinedBitmap() {
        return false;
    }

    /**
     * Returns null when the library is not loaded or the native call throws.
     */
    public static String[] getDecoders() {
        String[] Result = null;

        try {
            if (isLibraryLoaded()) {
                Result = getDecodersNative();
            }
        } catch (Throwable E) {
            ExHelper.processException(E);
        }

        return Result;
    }

    public native
    static String[] getDecodersNative();

    /**
     * Fills the bitmap black and writes the 1-based frame number in red bold monospace outline
     * text; for a 640x480 bitmap the text size is 48. Negative indexes, invalid or recycled
     * bitmaps and zero sizes draw nothing.
     */
    public static void getUndefinedBitmap(int iBitmapIndex, Bitmap ioDstBitmap) {
        if (isValid(ioDstBitmap) && iBitmapIndex >= 0) {
            int w = ioDstBitmap.getWidth(), h = ioDstBitmap.getHeight();

            if (w > 0 && h > 0) {
                TextPaint p = new TextPaint();

                if (p != null) {
                    float TextSize = Math.min(w, h) / 10.0f;

                    p.setTextSize(TextSize);
                    p.setColor(Color.RED);
                    p.setAntiAlias(true);
                    p.setStyle(Paint.Style.STROKE);
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setUnderlineText(false);
                    p.setShader(null);
                    Typeface Face;
                    Face = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

                    if (Face != null) {
                        p.setTypeface(Face);
                    }

                    String Text = "" + (iBitmapIndex + 1);
                    int x = 0, y = 0;
                    Rect R = new Rect();

                    if (R != null) {
                        p.getTextBounds(Text, 0, Text.length(), R);
                        // Offsets come from the measured text height h: x is h and the baseline y
                        // is 2h, so a height of 35 places the text at (35, 70).
                        y += (R.bottom - R.top);
                        x += y;
                        y += y;
                    }

                    if (!ioDstBitmap.isRecycled()) {
                        Canvas cnv = new Canvas(ioDstBitmap);

                        if (cnv != null) {
                            cnv.drawColor(Color.BLACK);
                            cnv.drawText(Text, x, y, p);
                        }
                    }

                    p = null;
                }
            }
        }
    }


    public int getDataSize() {
        return mFileParams != null ? mFileParams.getDataSize() : 0;
    }


    public int getTextureId() {
        return mTextureId;
    }
}
