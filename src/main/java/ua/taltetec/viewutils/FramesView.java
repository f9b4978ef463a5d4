package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.InputStream;

import ua.taltetec.common.ExHelper;

/**
 * Video handling.
 * Extends BasicFramesView and supporting video decoding via FFMPeg library.
 *
 */
public class FramesView extends BasicFramesView {

	/** Back-end video decoder. */
	private volatile BasicDecoderInterface mDecoder = null;

	/**
	 * Decoder events listener. Incapsulated in FrameView for use with any decoder (FFMPeg, GIF or software).
	 */
	private BasicDecoderInterface.DecoderListener mDecoderListener = new BasicDecoderInterface.DecoderListener() {
		public void onDecoded(boolean parse_status, int frames_amount) {
		}
		// Decoder exceptions and errors are forwarded to the view's own reporting methods.
		public void onDecoderException(Throwable e, String iParam) {postOnException(e, iParam);}
		public void onDecoderError(Throwable e, String iParam)     {postOnError(e, iParam);}
	};

	/**
	 * Constructor.
	 *
	 * @param iAnimationView Root View. View returned by the attached controller in response on Touch event.
	 * @param pTextureId Frame texture id.
	 */
	public FramesView(View iAnimationView, int pTextureId) {
		super(iAnimationView, pTextureId);
	}
	
	/**
	 * Clears all the data (input stream and decoder).
	 */
	protected void clearData() {
		try {
			super.clearData();

			// --- Clear input stream
			InputStream input_stream = mInputStream;
			// The field is nulled before closing, and a close failure is reported without stopping
			// decoder clearing.
			mInputStream = null;
			if (input_stream != null) {
				try {
					input_stream.close();
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}

			// --- Clear decoder
			BasicDecoderInterface decoder = getDecoder();
			// The decoder is detached before clear() so the getters return their defaults while it
			// is cleared.
			setDecoder(null);
			if (decoder != null) {
				try {
					decoder.clear();
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}

		} catch (Throwable e) {
			// Failures during clearing are reported through the view instead of propagating.
			postOnException(e, "FramesView.clear");
		}

		setDecoder(mDecoder);
	}

	/**
	 * Gets amount of frames.
	 * Note, that actual amount of frames available for getting can be less.
	 *
	 * @return Amount of frames.
	 */
	public int getFramesAmount() {
		// Without a decoder the getters return defaults: 0, "Undefined" or false.
		return (getDecoder() != null) ? getDecoder().getFramesAmount() : 0;
	}

	/**
	 * Gets amount of uncompressed frames preloaded in cache for fast access.
	 *
	 * @return Amount of frames cached in memory.
	 */
	public int getLoadedFramesAmount() {
		return (getDecoder() != null) ? getDecoder().getLoadedFramesAmount() : 0;
	}
	
	/**
	 * Gets name of video codec.
	 *
	 * @return Codec name.
	 */
	public String getCodecName() {
		return (getDecoder() != null) ? getDecoder().getCodecName() : "Undefined";
	}

	/**
	 * Gets flag of using hardware texture when decoding.
	 *
	 * @return Flag.
	 */
	public boolean getHardwareAccelerationFlag() {
		return (getDecoder() != null) ? getDecoder().getHardwareAccelerationFlag() : false;
	}
	
	/**
	 * Gets delay of current frame.
	 *
	 * @return Delay of current frame.
	 */
	public double getCurrentFrameDelay() {
		return (getDecoder() != null) ? getDecoder().getDelay(getFrameIndex()) : 0;
	}

	/**
	 * Gets bitmap of given frame.
	 *
	 * @param pIndex 0-based index of the frame to get.
	 *
	 * @return Frame bitmap or null if frame with given index can't be extracted.
	 */
	public Bitmap getFrameBitmap(int pIndex) {
		// Returns null until decoding has completed.
		return ((getDecoder() != null) && isDecoded()) ? getDecoder().getFrameBitmap(pIndex) : null;
	}

	/**
	 * Gets current frame bitmap.
	 *
	 * @return Bitmap of the current frame.
	 */
	public Bitmap getCurrentFrameImage() {
		if ((getDecoder() != null) && (isDecoded())) {
			int index = getFrameIndex();
			return getFrameBitmap(index);
		}
		return null;
	}

	/** {@inheritDoc} */
	public String getMediaInfo() {
		String ret = "";
		try {
			// --- Get file info
			if ((getFilePath() != null) && (!getFilePath().isEmpty())) {
				// File info comes first. If it is empty, the path is split into parent folder and
				// file name.
				ret += getMediaInfo(getFilePath(), Log.isSilentMode());
				if (ret.isEmpty()) {
					File F = new File(getFilePath());
					if (F != null) {
						ret += String.format(
                                "Path: %s\n\nFile: %s",
                                F.getParent(), F.getName()
                        );
					}
				}
			}

			// --- Get decoder info
			else if (getDecoder() != null) {
				ret += getDecoder().getMediaInfo();
			}
		} catch (Throwable e) {
			// Exception text is appended to the result rather than thrown.
			ret += "\n\nException: "+e.getMessage()+"!\n\n";
		}
		return ret;
	}

	/** {@inheritDoc} */
	public String getLibraryInfo() {
		return (getDecoder() != null) ? getDecoder().getLibraryInfo() : "Undefined";
	}

	/** {@inheritDoc} */
	public String getMediaInfo(String iFileName, boolean iSilentMode) {
		String ret = "Undefined";
		// The extension is the text after the last dot, so "movie.GIF" gives "GIF". A name without
		// a dot is used whole and selects the FFMpeg decoder.
		String ext = iFileName.substring(iFileName.lastIndexOf('.')+1);
		// A temporary decoder with texture id 0 in bitmap mode is used only for info and is
		// cleared afterwards.
		BasicDecoderInterface decoder = createDecoder(0, ext, getWidth(), getHeight(), Frame.FrameMode.FM_BITMAP);
		if (decoder != null) {
			ret = decoder.getMediaInfo(iFileName, iSilentMode);
			decoder.clear();

			// --- Info about current frame
			String sFrameInfo = getCurrentFrameInfo();
			// The frame number is shown 1-based, so index 4 appears as "#5".
			ret += (sFrameInfo.length() > 0) ? "\nFrame: #"+(1+getFrameIndex())+"\n"+sFrameInfo : "";
		}
		return ret;
	}
	
	/** {@inheritDoc} */
	public String getMediaInfo(int iId, String iExt, boolean iSilentMode) {
		String ret = "Undefined";
	    Frame.FrameMode frame_mode = Frame.FrameMode.FM_BITMAP;
	    BasicDecoderInterface decoder;
	    // GIF resources are read from the raw resource stream by GifDecoder3; other types go
	    // through createDecoder.
	    if (iExt.compareToIgnoreCase("GIF") == 0) {
	        decoder = new GifDecoder3(getDefaultDelay(), frame_mode);
	        InputStream is = this.getContext().getResources().openRawResource(iId);
	        if ((is != null) && (decoder != null)) {
	        	decoder.read(is, 0);
				ret = decoder.getMediaInfo();
	        }
	    }
	    else {
	        decoder = createDecoder(0, iExt, getWidth(), getHeight(), frame_mode);
	        if (decoder != null) {
	        	ret = decoder.getMediaInfo(iId, iExt, iSilentMode);
	        }
	    }
	    if (decoder != null) {
	    	decoder.clear();
	    }
		return ret;
	}

	/**
	 * Runs the frames decoding.
	 *
	 * @param input_frame_index 0-based index of the frame to show.
	 * @return True if frames successfully decoded and False otherwise.
	 */
	protected boolean runDecoding(int input_frame_index) {
		// Stage records the last step reached, so an exception report names the step where
		// decoding failed.
		long StartTime = System.currentTimeMillis();
		Log.i("FramesView.runDecoding");
		String Stage = "0";
		try {

			// --- Create decoder and read the input
			Frame.FrameMode frame_mode = (getRenderer() == null) ? Frame.FrameMode.FM_BITMAP : Frame.FrameMode.FM_PIXELS;
			// A file path is decoded only when no input stream is set. Otherwise GifDecoder3 reads
			// either the set stream or one from createInputStream.
			if ((mInputStream == null) && (getFilePath() != null) && (!getFilePath().isEmpty())) {
				String ext = getFilePath().substring(getFilePath().lastIndexOf('.')+1);
				// Texture id 0 is passed when there is no frame texture.
				BasicDecoderInterface decoder = createDecoder(
                        (mFrameTexture != null) ? mFrameTexture.getId() : 0,
                        ext, getWidth(), getHeight(),
                        frame_mode
                );
				setDecoder(decoder);
				Stage = "1."+getDecoder().getClass().getName();
				Log.i("FramesView.runDecoding:"+Stage);
				getDecoder().setListener(mDecoderListener);
				String path = getFilePath();
				Stage = "1.1,  path="+path+", id="+getDecoder().getId();
				Log.i("FramesView.runDecoding:"+Stage);
				getDecoder().read(path, input_frame_index);
				Stage = "1.2.read:"+getFilePath();
			}
			else {
			    BasicDecoderInterface decoder = new GifDecoder3(getDefaultDelay(), frame_mode);
			    setDecoder(decoder);
				Stage = "1.GifDecoder3";
				Log.i("FramesView.runDecoding:"+Stage);
				getDecoder().setListener(mDecoderListener);

				Stage = "1.1";
				Log.i("FramesView.runDecoding:"+Stage+((mInputStream != null) ? ":T" : ":F"));
				InputStream is = mInputStream;
				if (is != null) {
					Stage = "1.2.input stream";
				}
				else {
					is = createInputStream();
					Stage = "1.2.createInputStream";
				}
				Log.i("FramesView.runDecoding:"+Stage);
			    getDecoder().read(is, input_frame_index);
				if ((is != null) && (is == mInputStream)) {
					is.close();
				}
				Stage = "1.3.read";
				Log.i("FramesView.runDecoding:"+Stage);
			}

			// --- How many frames did we get?
			Stage = "2";
			Log.i("FramesView.runDecoding:"+Stage);
			int full_frames_amount = getFramesAmount();
			Stage = "3.getFramesAmount";
			Log.i("FramesView.runDecoding:"+Stage);

			// --- Setup image type: 2 if the decoder has a frame size, 1 otherwise
			mImageType = ((getDecoder().getWidth() != 0) && (getDecoder().getHeight() != 0)) ? 2 : 1;
			Log.i("FramesView.runDecoding:"+Stage);

			// --- Set min, max, current frame index
			Stage = "4";
			setMinFrameIndex(0, false);
			// The maximum index is one less than the frame count, so it is -1 when no frames were
			// decoded.
			setMaxFrameIndex(full_frames_amount-1, false);
			// Decode status: 2 when frames were found, 3 when none
			mDecodeStatus = (full_frames_amount > 0) ? 2 : 3;
			int full_frame_index = getFrameIndex();
			// Requested indexes above 0 are clamped to the last frame, so with 10 frames an input
			// of 15 gives 9. With 0 frames the result is -1. An input of 0 or below starts at
			// frame 0.
			if (input_frame_index > 0) {
				full_frame_index = Math.min(
                        Math.max(0, input_frame_index),
                        full_frames_amount-1
                );
				initFrameIndex(full_frame_index);
				_loadFrameBitmap(true, null);
			}
			else {
				full_frame_index = 0;
				initFrameIndex(full_frame_index);
				getDecoder().getFirstBitmap();
			}
			long decode_time = System.currentTimeMillis() - StartTime;

			// --- Callbacks
			Stage = "5.getFrameBitmap";
			Log.i("FramesView.runDecoding:"+Stage);
			// The callbacks fire in a fixed order: decoded info, then the controller notice, then
			// decode finished.
			postOnDecoded(full_frame_index, full_frames_amount, decode_time);
			Stage = "6.postOnDecoded";
			Log.i("FramesView.runDecoding:"+Stage);
			
			// --- Signal to attached controller that decoding is complete
			postOnAfterDecode(this);
			Stage = "7.postOnAfterDecode";
			Log.i("FramesView.runDecoding:"+Stage);
			postOnDecodeFinished();
			Stage = "8.postOnDecodeFinished";
			Log.i("FramesView.runDecoding:"+Stage);
			Stage = "9.Decoded";
			Log.i(String.format(
                    "FramesView.runDecoding: %s for %d msec", Stage,
                    System.currentTimeMillis() - StartTime
            ));
		}
		catch (Throwable e) {
			// Any failure resets the decode status to 0.
			mDecodeStatus = 0;
			postOnException(e, "FramesView.runDecoding:"+Stage);
		}
		// Only status 2 counts as success. Status 3 (no frames) and status 0 (exception) both
		// return false.
		return (mDecodeStatus == 2);
	}

	/**
	 * Creates instance of video decoder.
	 *
	 * @param  iTextureId Frame texture id.
	 * @param  iExt File extension of the video file.
	 * @param  iWidth Frame width.
	 * @param  iHeight Frame height.
	 * @param  iMode Frame mode.
	 *
	 * @return video decoder for given video type.
	 */
	public static BasicDecoderInterface createDecoder(
            int iTextureId, String iExt, int iWidth, int iHeight,
            Frame.FrameMode iMode) {
		// The extension is matched case-insensitively. Only the FFMpeg decoder receives the
		// texture id and frame size, and both decoders share mSemaphore.
		return (iExt.compareToIgnoreCase("GIF") == 0) ?
                new NativeGifDecoder(getDefaultDelay(), iMode, mSemaphore) :
                new NativeFFMpegDecoder(
                        iTextureId, iWidth, iHeight, getDefaultDelay(),
                        iMode, mSemaphore
                );
	}

	/**
	 * Gets the decoder.
	 *
	 * @return Decoder.
	 */
	public BasicDecoderInterface getDecoder() {
		return mDecoder;
	}

	/**
	 * Sets the video decoder.
	 *
	 * @param iDecoder Decoder instance.
	 */
	protected void setDecoder(BasicDecoderInterface iDecoder) {
		// The field is volatile, so a decoder set on one thread is visible to readers on other
		// threads.
		mDecoder = iDecoder;
	}
	
}
