/*
 * Decodes GIF frames through a native library while meeting the BasicDecoderData contract. The
 * static initializer loads the library before any native call, and each per-decoder native call is
 * keyed by getId(), so native state lives under that id rather than in Java fields. _read releases
 * whatever the id held, then reads the file with the load-all flag, a starting frame and
 * mDecoderParams; frames are later pulled into a bitmap or a pixel buffer. A caller-supplied
 * Semaphore, when present, limits how many frame reads run at once across decoders that share it,
 * and most operations store their duration in mLastOperationElapsedTime.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.Buffer;
import java.util.concurrent.Semaphore;

import ua.taltetec.common.ExHelper;
import ua.taltetec.ffmpegutils.FFMpegUtils;

public class NativeGifDecoder extends BasicDecoderData {
    /**
     * Passed to readNative by _read as its loadAllFrames argument; reset() puts it back to false,
     * so set it after reset and before the read.
     */
    private boolean mLoadAllFramesFlag = false;
    private String mFilePath = "";
    /**
     * Optional and owned by the caller; when null, frame reads are not throttled, and decoders
     * given the same instance compete for its permits.
     */
    private Semaphore mSemaphore = null;

    /**
     * Runs once when the class is initialized, so the native library is loaded before any native
     * method below can be called.
     */
    static
    {
        loadLibrary();
    }

    public NativeGifDecoder(double defaultDelay, Frame.FrameMode frame_mode, Semaphore semaphore){
        super(defaultDelay, frame_mode);

        mSemaphore = semaphore;

        // Same RGB_565 config that readParams and readParamsString use for their DecoderParams.
        setConfig(Frame.Config.RGB_565);
    }

    protected static void loadLibrary() {
        FFMpegUtils.loadLibrary("gif89a-utils");
    }

    @Override
    public void reset() {
        super.reset();

        mLoadAllFramesFlag = false;
        mFilePath = "";
    }

    @Override
    public void clear() {
        // Native state for this decoder's id is released first, and only then does the base class
        // clear its own data.
        int Id = getId();
        releaseDecoderNative(Id, Log.isSilentMode());

        super.clear();
    }

    @Override
    public double getDelay(int frameIndex) {
        long StartTime = System.currentTimeMillis();

        double DefaultDelay = getDefaultDelay();
        double FrameDelay = getFrameDelayNative(getId(), frameIndex);
        // The longer of the two wins, so a frame whose stored delay is 0.02 against a default of
        // 0.1 plays for 0.1.
        double Result = Math.max(FrameDelay, DefaultDelay);

        mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;

        return Result;
    }

    @Override
    public String getCodecName(){
        return "Gif89a C++";
    }


    @Override
    protected int _read(String iFilePath, int frame_index) {
        long StartTime = System.currentTimeMillis();

        // Releases any native decoder already held under this id, so a second read on the same
        // object starts from released native state.
        clear();

        mFilePath = iFilePath;

        // The native result code is returned unchanged; frame_index is where the native read
        // starts, and mDecoderParams is handed to the native side with it.
        int Result = readNative(mFilePath, getId(), isLoadAllFrames(), frame_index, Log.isSilentMode(), mDecoderParams);

        mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;

        return Result;
    }

    /**
     * Reads header parameters by path only, without touching this decoder's id.
     */
    protected DecoderParams readParams(String iFilePath){
        DecoderParams ResultParams = new DecoderParams(Frame.Config.RGB_565);

        long StartTime = System.currentTimeMillis();

        readParamsNative(iFilePath, Log.isSilentMode(), ResultParams);

        // When the native side reports no size, the file length is used instead; File.length()
        // gives 0 for a missing file, so the size then stays 0.
        if(ResultParams.getSize() <= 0) {
            File F = new File(iFilePath);
            long FileSize = F.length();
            ResultParams.setSize(FileSize);
        }

        mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;

        return ResultParams;
    }

    /**
     * One-shot decode of a single frame that needs no decoder instance; any Throwable, native link
     * errors included, is reported and null is returned.
     */
    public static Bitmap readFrameBitmap(String filePath, boolean silentMode, int index){
        Bitmap Result = null;
        try{
            Result = readFrameBitmapNative(filePath, silentMode, index);
        }catch (Throwable e){
            ExHelper.processException(e);
        }

        return Result;
    }

    @Override
    public String readParamsString(String iFilePath, boolean silentMode){
        DecoderParams ResultParams = new DecoderParams(Frame.Config.RGB_565);
        String TextResult = "Undefined";

        long StartTime = System.currentTimeMillis();

        // Uses the caller's silentMode instead of Log.isSilentMode(); a false native result leaves
        // the text "Undefined".
        boolean Result = readParamsNative(iFilePath, silentMode, ResultParams);
        if(Result){
            TextResult = ResultParams.toString();
        }

        mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;

        return TextResult;
    }

    @Override
    public int readFrameBitmap(int frameIndex) {
        // Starts as the requested index, so an out-of-range index comes back unchanged with
        // nothing decoded, and an interrupted wait turns it into -1.
        int Result = frameIndex;
        boolean Acquired = false;
        try{
            if(mSemaphore != null){
                // Blocks until a permit is free; Acquired records success so the finally block
                // releases only a permit this call actually took.
                mSemaphore.acquire();
                Acquired = true;
            }

            if (frameIndex >= 0 && frameIndex < getFramesAmount()) {
                long StartTime = System.currentTimeMillis();

                Bitmap Image = reallocBitmap();

                // Native code renders the frame into the bitmap from reallocBitmap, and its return
                // value replaces the index.
                Result = getFrameBitmapNative(getId(), frameIndex, Image);

                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
            }
        }catch (Throwable e){
            // Interruption while waiting restores the interrupt status and gives -1; other errors
            // are reported.
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
                Result = -1;
            }else{
                ExHelper.processException(e);
            }
        }finally {
            if(Acquired){
                mSemaphore.release();
            }
        }

        return Result;
    }

    @Override
    public int readFramePixels(int frameIndex){
        // Same permit, range-check and interrupt handling as readFrameBitmap, but raw pixels go
        // into the buffer from reallocPixels.
        int Result = frameIndex;
        boolean Acquired = false;

        try{
            if(mSemaphore != null) {
                mSemaphore.acquire();
                Acquired = true;
            }

            if (frameIndex >= 0 && frameIndex < getFramesAmount()) {
                long StartTime = System.currentTimeMillis();

                Buffer Data = reallocPixels();
                if(Data != null) {
                    // Locking the buffer keeps other code synchronized on it from reading while
                    // native code writes.
                    synchronized (Data) {
                        if (Data.capacity() > 0) {
                            // Rewinding before the call lets the native write start at zero, and
                            // rewinding after lets readers start at the first pixel; a
                            // zero-capacity buffer is skipped and the index is returned.
                            Data.position(0);
                            Result = getFramePixelsNative(getId(), frameIndex, getBitsPerPixel(), Data);

                            Data.position(0);
                        }
                    }

                    // Timing is recorded whenever a buffer existed, even if its capacity was zero.
                    mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
                }
            }
        }catch (Throwable e){
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
                Result = -1;
            }else{
                ExHelper.processException(e);
            }
        }finally{
            if(Acquired){
                mSemaphore.release();
            }
        }

        return Result;
    }

    @Override
    public int getFrameIndexByTime(double iSec){
        // These lookups pass straight to native code keyed by this decoder's id, with no range
        // checks on the Java side.
        int Result = getFrameIndexByTimeNative(getId(), iSec);

        return Result;
    }

    @Override
    public double getTimeByFrameIndex(int index){
        double Result = getTimeByFrameIndexNative(getId(), index);

        return Result;
    }

    @Override
    public int getLoadedFramesAmount() {
        int Result = getLoadedFramesAmountNative(getId());

        return Result;
    }

    public int loadFrames(int index) {
        // The index argument goes to the native maxFrames parameter.
        int Result = loadFramesNative(getId(), index);

        return Result;
    }

    public boolean isLoadAllFrames() {
        return mLoadAllFramesFlag;
    }

    public void setLoadAllFrames(boolean iValue) {
        mLoadAllFramesFlag = iValue;
    }

    @Override
    public String getVersion() {
        return "Gif89a: " + super.getVersion();
    }

    /**
     * All native entry points are static; native state per decoder is picked by the id argument,
     * except for the path-based readParamsNative and readFrameBitmapNative.
     */
    public static native boolean releaseDecoderNative(int id, boolean silentMode);
    public static native boolean readParamsNative(String filePath,
                                                  boolean silentMode,
                                                  DecoderParams resultParams);
    public static native int readNative(String filePath,
                                        int id,
                                        boolean loadAllFrames,
                                        int firstFrame,
                                        boolean silentMode,
                                        DecoderParams mDecoderParams);
    public static native Bitmap readFrameBitmapNative(String filePath,
                                                      boolean silentMode,
                                                      int index);
    public static native int getFrameBitmapNative(int id,
                                                  int index,
                                                  Bitmap image);
    public static native int getFramePixelsNative(int id,
                                                  int index,
                                                  int bitsPerPixel,
                                                  Buffer pixels);
    public static native double getFrameDelayNative(int id,
                                                    int frameIndex);
    public static native int getFrameIndexByTimeNative(int id,
                                                       double sec);
    public static native double getTimeByFrameIndexNative(int id,
                                                          int frameIndex);
    public static native int getLoadedFramesAmountNative(int id);
    public static native int loadFramesNative(int id,
                                              int maxFrames);
}
