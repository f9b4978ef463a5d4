package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The older GIF writer API (whole frames only); GifEncoder3 does the writing.
 */
public class AnimatedGifEncoder extends GifEncoder3 {
    public boolean addFrame(Bitmap iImage) {
        return addFrame(iImage, new Rect(0, 0, iImage.getWidth(), iImage.getHeight()));
    }
}
