package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ua.taltetec.common.ExHelper;

/**
 * Animated GIF89a writer over com.squareup:gifencoder, looping forever. Each frame gets its own
 * palette of at most 256 colours. Call start, setSize, setDelay and setQuality, then addFrame per
 * frame, then finish; the caller closes the stream.
 */
public class GifEncoder3 {
    private OutputStream mOutputStream = null;
    private GifEncoder mEncoder = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mDelay = 0;
    private int mQuality = 10;

    public boolean start(OutputStream iOutputStream) {
        mOutputStream = iOutputStream;
        mEncoder = null;

        return iOutputStream != null;
    }

    public void setSize(int iWidth, int iHeight) {
        mWidth = iWidth;
        mHeight = iHeight;
    }

    /**
     * Delay of every following frame in ms; GIF keeps hundredths of a second.
     */
    public void setDelay(int iMs) {
        mDelay = iMs;
    }

    /**
     * 1 (best) to 20 (fastest), 10 by default: above 10 a fixed palette replaces median cut.
     */
    public void setQuality(int iQuality) {
        mQuality = iQuality;
    }

    /**
     * Adds the iRect part of iImage, placed at iRect's position on the screen.
     */
    public boolean addFrame(Bitmap iImage, Rect iRect) {
        boolean Result = false;
        try {
            // The screen descriptor is written on the first frame, when the size is known.
            if (mEncoder == null) {
                mEncoder = new GifEncoder(mOutputStream, mWidth, mHeight, 0);
            }

            int[] Pixels = new int[iRect.width() * iRect.height()];
            iImage.getPixels(Pixels, 0, iRect.width(), iRect.left, iRect.top, iRect.width(), iRect.height());

            ImageOptions Options = new ImageOptions()
                    .setLeft(iRect.left)
                    .setTop(iRect.top)
                    .setDelay(mDelay, TimeUnit.MILLISECONDS)
                    .setColorQuantizer((mQuality > 10) ? UniformQuantizer.INSTANCE : MedianCutQuantizer.INSTANCE);
            mEncoder.addImage(Pixels, iRect.width(), Options);

            Result = true;
        } catch (Throwable e) {
            ExHelper.processException(e);
        }

        return Result;
    }

    /**
     * Writes the trailer; the stream stays open.
     */
    public boolean finish() {
        boolean Result = false;
        try {
            if (mEncoder != null) {
                mEncoder.finishEncoding();
                Result = true;
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
        }
        mEncoder = null;

        return Result;
    }
}
