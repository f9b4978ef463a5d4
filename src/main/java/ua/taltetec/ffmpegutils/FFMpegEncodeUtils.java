/*
 * Static wrapper around a native video encoder. Callers load the library and call init, then
 * startEncode, which stores the target width, height and bits per pixel in static fields shared by
 * every caller. They then call addFrameToEncode once per bitmap and finish with finishEncode,
 * which zeroes that shape. A frame whose size or depth differs from the target is drawn,
 * stretched, into a temporary bitmap of the target shape, and that copy is recycled after the
 * native call.
 */
package ua.taltetec.ffmpegutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import ua.taltetec.common.ExHelper;
import ua.taltetec.viewutils.GraphicHelpers;

public class FFMpegEncodeUtils
		extends FFMpegApplicationContext {
	static {
		// Loads the native library itself; the decoder side may not have been used yet.
		FFMpegUtils.loadFFMpeg();
	}

	/**
	 * The constructor only zeroes the shared static shape, so creating an instance while encoding
	 * is under way clears the target shape used by addFrameToEncode.
	 */
	public FFMpegEncodeUtils(boolean silentMode) {
		mWidth = 0;
		mHeight = 0;
		mBpp = 0;
	}
	/**
	 * Declared here so that callers asking this class load the library even before any decoder did.
	 */
	public static boolean isLibraryLoaded() {
		return FFMpegUtils.loadFFMpeg();
	}

	public static boolean init(boolean iSilentMode) {
		// initNative is reached only after the library is confirmed loaded; otherwise the result
		// is false without a native call.
		return isLibraryLoaded() ? initNative(iSilentMode) : false;
	}

	public static boolean startEncode(String filePath, String encoderType, String mimeType, String formatType
		, int bit_rate, float quality, float fps, int width, int height, int bpp) {
		boolean result = false;
		// The shape is stored before the native start, so it stays set even when
		// startEncodingNative returns false.
		mWidth = width;
		mHeight = height;
		mBpp = bpp;
		result = isLibraryLoaded() ? startEncodingNative(filePath, encoderType, mimeType, formatType, bit_rate, quality, fps
					, mWidth, mHeight, mBpp) : false;
		return result;
	}

	public static boolean addFrameToEncode(Bitmap bitmap) {
		boolean result = false;
		if(bitmap != null && !bitmap.isRecycled() && isLibraryLoaded()) {
			Bitmap frame_bitmap = bitmap;
			try {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int bpp = GraphicHelpers.getBitsPerPixel(bitmap.getConfig());
				// Rescale the frame when it doesn't match the encoder's size or pixel depth
				if(w != mWidth || h != mHeight || bpp != mBpp) {
					// The whole source rectangle is stretched onto the whole target without
					// keeping aspect ratio. For example, a 1280x720 frame with a 640x360 target is
					// halved on each axis.
					frame_bitmap = Bitmap.createBitmap(mWidth, mHeight, GraphicHelpers.getBtimapConfig(mBpp));
					Canvas frame_canvas = new Canvas(frame_bitmap);
					frame_canvas.drawBitmap(bitmap
							, new Rect(0, 0, w, h)
							, new Rect(0, 0, frame_bitmap.getWidth(), frame_bitmap.getHeight())
							, null);
				}
				result = addFrameImageToEncodingNative(frame_bitmap);
			} catch (Throwable e) {
				// Any failure, including from the native call, leaves the result false, and the
				// finally block still recycles the temporary copy.
				ExHelper.processException(e);
			} finally {
				// Only the temporary copy is recycled here; the caller's bitmap is never recycled.
				if(frame_bitmap != null && frame_bitmap != bitmap) {
					frame_bitmap.recycle();
				}
			}
		}
		return result;
	}

	public static boolean finishEncode() {
		// The shape is cleared before the native finish, even if finishing fails.
		mWidth = 0;
		mHeight = 0;
		mBpp = 0;
		return isLibraryLoaded() ? finishEncodingNative() : false;
	}

	public static String[] getFormats() {
		// The result stays null when the library is not loaded or the native call throws.
		String[] result = null;
		try {
			if(isLibraryLoaded()) {
				result = getFormatsNative();
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}

	public static String[] getEncoders() {
		// The result stays null when the library is not loaded or the native call throws.
		String[] result = null;
		try {
			if(isLibraryLoaded()) {
				result = getEncodersNative();
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}

	public static native boolean initNative(boolean silentMode);
	public static native boolean startEncodingNative(String filePath, String encoderType, String mimeType, String formatType
		, int bit_rate, float quality, float fps, int width, int height, int bpp);
	public static native boolean addFrameImageToEncodingNative(Bitmap bitmap);
	public static native boolean finishEncodingNative();
	public static native String[] getFormatsNative();
	public static native String[] getEncodersNative();

	/**
	 * Target frame shape for the current encoding session, set by startEncode and compared against
	 * each incoming frame.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static int mBpp = 0;
}
