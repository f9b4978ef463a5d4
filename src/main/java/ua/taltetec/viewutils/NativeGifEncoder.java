/*
 * Thin wrapper over a native GIF encoder in the gif89a-utils library: init takes the output file,
 * frame size, bits per pixel, quality and frame rate, addFrame hands over one frame as an int
 * pixel array, and close ends the native work. The native methods are static and take no handle,
 * so every instance drives the same native state, and init and addFrame return the native codes
 * unchanged.
 */
package ua.taltetec.viewutils;

import ua.taltetec.ffmpegutils.FFMpegUtils;

public class NativeGifEncoder {
    static
    {
        FFMpegUtils.loadLibrary("gif89a-utils");
    }

    public int init(String iFileName,
                    int iWidth,
                    int iHeight,
                    int iBitsPerPixel,
                    int iQuality,
                    int iFps)
    {
        int Result = initNative(iFileName, iWidth, iHeight, iBitsPerPixel, iQuality, iFps);

        return Result;
    }

    public int addFrame(int[] iData)
    {
        int Result = addFramePixelsNative(iData);

        return Result;
    }

    public void close()
    {
        closeNative();
    }

    public static native int initNative(String iFileName,
                                             int iWidth,
                                             int iHeight,
                                             int iBitsPerPixel,
                                             int iQuality,
                                             int iFps);

    public static native int addFramePixelsNative(int[] iData);

    public static native void closeNative();
}
