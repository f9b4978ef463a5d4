/*
 * Loads the native library once, keeping the outcome in an inherited flag, and offers Rect
 * helpers. The helpers normalise a destination rectangle and then narrow its width or height about
 * its centre so that its aspect ratio follows a source size. Every helper edits the passed Rect in
 * place.
 */
package ua.taltetec.ffmpegutils;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FFMpegUtils
		extends FFMpegApplicationContext
	{
	static {
		loadFFMpeg();
	}

	public static boolean loadFFMpeg() {
		if(!isLibraryLoaded()) {
			// Loading is attempted only while isLibraryLoaded reports false, so repeated calls
			// after a success do not reload.
			mIsLibraryLoadedFlag = loadLibrary("ffmpeg-utils");
		}
		return isLibraryLoaded();
	}

	public static void correctArea(Rect area) {
		// Swaps edges so that left is at most right and top is at most bottom.
		if(area.right < area.left) {
			int aux = area.right;
			area.right = area.left;
			area.left = aux;
		}
		if(area.bottom < area.top) {
			int aux = area.bottom;
			area.bottom = area.top;
			area.top = aux;
		}
	}

	public static void correctAreaWidth(Rect area, float scale) {
		// New width is the height times scale, centred on the old centre. For example,
		// Rect(0,0,200,100) with scale 1.5 gives w=150 and cx=100, so left=25 and right=175.
		float w = (area.bottom - area.top) * scale;
		float cx = (area.left + area.right) / 2.f;
		area.left = (int)(cx - w / 2.f);
		area.right = (int)(cx + w / 2.f);
	}

	public static void correctAreaHeight(Rect area, float scale) {
		// Divides by scale, or by its inverse when scale is at most about 1, so the divisor is at
		// least about 1. For example, Rect(0,0,400,400) with scale 2 gives h=200, top=100 and
		// bottom=300.
		float h = (area.right - area.left) / (scale > 1.00001 ? scale : 1.f / scale);
		float cy = (area.top + area.bottom) / 2.f;
		area.top = (int)(cy - h / 2.f);
		area.bottom = (int)(cy + h / 2.f);
	}

	public static void correctDstArea(int srcWidth, int srcHeight, Rect dstArea) {
		correctArea(dstArea);
		// Example: a 1920x1080 source (about 1.78) with a 400x400 destination (1.0) takes the
		// first branch and calls correctAreaHeight. That gives h=225, so top=87 and bottom=312.
		float dstScale = (float)dstArea.width() / (float)dstArea.height();
		float srcScale = (float)Math.abs(srcWidth) / (float)Math.abs(srcHeight);
		// Ratios that differ by no more than eps count as equal, and the rectangle is left
		// unchanged.
		float eps = 1e-5f;
		if(Math.abs(srcScale - dstScale) > eps) {
			if(srcScale >= 1.f - eps && dstScale >= 1.f - eps) {
				if(srcScale > dstScale + eps) {
					correctAreaHeight(dstArea, srcScale);
				} else if(srcScale < dstScale - eps) {
					correctAreaWidth(dstArea, srcScale);
				}
			} else if(srcScale <= 1.f + eps && dstScale <= 1.f + eps) {
				if(srcScale > dstScale + eps) {
					correctAreaWidth(dstArea, srcScale);
				} else if(srcScale < dstScale - eps) {
					correctAreaWidth(dstArea, srcScale);
				}
			} else if(srcScale >= 1.f - eps && dstScale <= 1.f + eps) {
				correctAreaHeight(dstArea, srcScale);
			} else if(srcScale <= 1.f + eps && dstScale >= 1.f - eps) {
				correctAreaWidth(dstArea, srcScale);
			}
		}
	}

	public static boolean isValid(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}
};
