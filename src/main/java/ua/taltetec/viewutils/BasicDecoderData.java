/*
 * Provides the shared decoding flow for media decoders that expose one current Frame, held inside
 * DecoderParams. A read by path clears old state, lets the subclass parse the file through _read,
 * fills in the file size when the parser left it at zero, and then decodes the requested frame.
 * readFrame picks one of three OnReadFrameListener adapters by the current frame's mode. Each
 * adapter funnels into readFrameData, which skips work when the frame is already loaded, checks
 * the index the subclass returns, and records the index and delay on the shared frame. The frame
 * data itself comes from subclass overrides of readFramePixels or readFrameBitmap, and onDrawFrame
 * later uploads the frame into a GL texture.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlTexture;

public abstract class BasicDecoderData extends GraphicHelpers implements BasicDecoderInterface
{
	/**
	 * Pairs a cache test with a decode call: readFrameData uses onCheck to skip decoding when the
	 * requested index is already current, and accepts the onReadFrame result as-is only when it
	 * equals the requested index.
	 */
	public interface OnReadFrameListener
	{
		boolean onCheck(int frame_index);

		int onReadFrame(int frame_index);
	}

	/**
	 * In texture mode the cache test passes whenever a current frame exists. The default
	 * readFrameTexture falls back to the pixel path.
	 */
	protected OnReadFrameListener mOnReadFrameTextureListener = new OnReadFrameListener()
	{
		public boolean onCheck(int frame_index)
		{
			return (getCurrentFrame() != null);
		}

		public int onReadFrame(int frame_index)
		{
			return readFrameTexture(frame_index);
		}
	};

	/**
	 * In pixel mode a frame that is already current counts as loaded only while its pixel buffer
	 * is non-null, so clearing the buffer forces a new decode.
	 */
	protected OnReadFrameListener mOnReadFramePixelsListener = new OnReadFrameListener()
	{
		public boolean onCheck(int frame_index)
		{
			return (getCurrentFrame() != null) && (getCurrentFrame().getPixels() != null);
		}

		public int onReadFrame(int frame_index)
		{
			return readFramePixels(frame_index);
		}
	};
	
	/**
	 * In bitmap mode a frame that is already current counts as loaded only while it still holds an
	 * image.
	 */
	protected OnReadFrameListener mOnReadFrameBitmapListener = new OnReadFrameListener()
	{
		public boolean onCheck(int frame_index)
		{
			return (getCurrentFrame() != null) && (getCurrentFrame().getImage() != null);
		}

		public int onReadFrame(int frame_index)
		{
			return readFrameBitmap(frame_index);
		}
	};

	//-----------------------------------------------------------------------------------------------
	// Protected members
	//-----------------------------------------------------------------------------------------------
	private int mId = 0;									// Decoder id
	protected long mLastOperationElapsedTime = 0;			// Decode time
	protected DecoderListener mListener = null;				// Listener by interface
	/**
	 * Holds the media parameters and the current Frame that getCurrentFrame returns; it starts out
	 * with the RGB_565 config.
	 */
	protected DecoderParams mDecoderParams = new DecoderParams(Frame.Config.RGB_565);
	/**
	 * About 41.67 ms per frame. The constructor overwrites it with its default_delay argument.
	 */
	protected double mDefaultDelay = 1000.0 / 24.0;			// In ms (1000/24 - 24 frames per 1000 ms)
	protected boolean mBusyFlag = false;					// Busy flag

	/**
	 * Set by the GL surface callbacks near the end of the class; nothing here clears the two flags
	 * again.
	 */
	protected int mSurfaceW = 0, mSurfaceH = 0;
	protected boolean mSurfaceCreated = false;
	protected boolean mSurfaceChanged = false;
	//-----------------------------------------------------------------------------------------------
	// Private members
	//-----------------------------------------------------------------------------------------------
	private boolean mLockFlag = false;						// Lock flag
	private Frame.FrameListener mFrameListener = null;

	/**
	 * Builds decoder ids as the String.hashCode of the year digits, the zero-padded day of the
	 * year and a random UUID with its dashes removed, so an id can be any int, including a
	 * negative one.
	 */
	private static class IdGenerator
	{
    	private static Integer mValue = 0;
		/**
		 * Pads to four digits, so the 45th day of the year becomes "0045".
		 */
		private static final DecimalFormat timeFormat4 = new DecimalFormat("0000;0000");

		public static int createId()
		{
			synchronized (IdGenerator.class)
			{
				mValue = getSidWithCalendar();

				return mValue;
			}
		}
		
		/**
		 * For the 45th day this hashes the year's digits, then "0045", then the 32 hex characters
		 * of a fresh random UUID.
		 */
		protected static int getSidWithCalendar()
		{
			Calendar cal = Calendar.getInstance();
			
			String val = String.valueOf(cal.get(Calendar.YEAR));
			
			val += timeFormat4.format(cal.get(Calendar.DAY_OF_YEAR));
			
			int result = (val + (UUID.randomUUID().toString().replaceAll("-", ""))).hashCode();
			
			return result;
		}
    };
	//-----------------------------------------------------------------------------------------------
	// Public members
	//-----------------------------------------------------------------------------------------------
	public BasicDecoderData(double default_delay, Frame.FrameMode frame_mode)
	{
		// The order matters: reset clears any previous frame data before the delay and frame mode
		// are applied. If no current frame exists, the mode is never set, getFrameMode reports
		// FM_UNKNOWN and readFrame returns -1.
		super();
		
		mId = IdGenerator.createId();

		reset();
		
		mDefaultDelay = default_delay;

		if (getCurrentFrame() != null)
		{
			getCurrentFrame().setFrameListener(mFrameListener);

			getCurrentFrame().setFrameMode(frame_mode);
		}
	}

	/**
	 * Subclass parser for the file; read treats any return above zero as success and then still
	 * requires isValid.
	 */
	abstract protected int _read(String iPath, int frame_index);

	abstract public String readParamsString(String iPath, boolean onlyParams);

	public boolean isValid()
	{
		return (mDecoderParams != null) && (mDecoderParams.isValid());
	}

	public void setListener(DecoderListener iListener)
	{
		mListener = iListener;
	}

	public int getWidth()
	{
		return mDecoderParams.getWidth();
	}
	
	public void setWidth(int iValue)
	{
		mDecoderParams.setWidth(iValue);
	}
	
	public int getHeight()
	{
		return mDecoderParams.getHeight();
	}
	
	public void setHeight(int iValue)
	{
		mDecoderParams.setHeight(iValue);
	}

	public long getSize()
	{
		return mDecoderParams.getSize();
	}

	public void setSize(long iValue)
	{
		mDecoderParams.setSize(iValue);
	}

	public int getFramesAmount()
	{
		return mDecoderParams.getFramesAmount();
	}

	/**
	 * Reports the total frame count; this class never loads only some of the frames.
	 */
	public int getLoadedFramesAmount()
	{
		return getFramesAmount();
	}
	
	public double getDuration()
	{
		return mDecoderParams.getDuration();
	}

	public String getCodecName()
	{
		return mDecoderParams.getCodecName();
	}

	public String getVersion()
	{
		return mDecoderParams.getVersion();
	}

	public String getLibraryInfo()
	{
		return getVersion();
	}

	public boolean getHardwareAccelerationFlag()
	{
		return false;
	}

	/**
	 * Touches only the current frame; clear also wipes the parameters.
	 */
	public void reset()
	{
		if (getCurrentFrame() != null)
		{
			getCurrentFrame().reset();
		}
	}

	public void clear()
	{
		reset();

		mDecoderParams.clear();
	}
	
	public int read(InputStream is, int frame_index)
	{
		return -1;
	}
	
	/**
	 * Returns the frame count on success and -1 otherwise. A Throwable is handed to the listener's
	 * onDecoderException if one is set, and is swallowed either way.
	 */
	public int read(final String iPath, int frame_index)
	{
		try
		{
			// Clearing first stops parameters left over from an earlier file from passing the
			// isValid check.
			clear();
    		
			if (_read(iPath, frame_index) > 0)
			{
				if (isValid())
				{
					if (getSize() == 0)
					{
						File sfile = new File(iPath);

						// File.length gives 0 for a missing file, so in that case the size stays
						// 0.
						long size = sfile.length();
				
						setSize(size);
					}
			 
					// If the requested frame cannot be decoded, the whole read fails, even though
					// the parameters were loaded.
					if (readFrame(frame_index) >= 0)
					{
						return getFramesAmount();
					}
				} //if decoder valid
			} //frames read
		}
		catch (final Throwable e)
		{
			if (mListener != null)
			{
				mListener.onDecoderException(e, "BasicDecoderData.read");
			}
		}
		
   		return -1;
	}
	
	/**
	 * Returns the accepted frame index, or -1 after setting the current index to -1. Worked cases
	 * with 10 frames: a request for 4 that returns 4 is accepted; a request for 12 that returns 0
	 * is remapped to 0 and accepted; a request for 12 that returns 12 fails the range test; a
	 * request for 5 that returns 3 keeps 5 as the index.
	 */
	protected int readFrameData(int frame_index, String ex_type_name, OnReadFrameListener on_read_frame_listener)
	{
		if ( (on_read_frame_listener != null) && isValid() && (getCurrentFrame() != null) )
		{
			// The cached case returns without a decode and without refreshing the delay.
			if ( (getCurrentFrameIndex() == frame_index) && on_read_frame_listener.onCheck(frame_index) )
			{
				return frame_index;
			}

			int frames_amount = getFramesAmount();

			int index = on_read_frame_listener.onReadFrame(frame_index);

			if (index != frame_index)
			{
				String ex_str = "readFrame" + ( (ex_type_name != null) ? ("By" + ex_type_name) : "Data" ) + ": Wrong index received: " + getCurrentFrameIndex() + " / " + index + " / " + frame_index;

				Log.e(ex_str);

				// A request past the end is remapped to frame 0, but only when the decoder
				// returned a different index; a failed decode is reported as a failure.
				if (index < 0)
				{
					frame_index = -1;
				}
				else if (frame_index >= frames_amount)
				{
					frame_index = 0;
				}
			}

			if ( (frame_index >= 0) && (frame_index < frames_amount) )
			{
				// The frame's delay is taken from getDelay for the accepted index and set before
				// the index itself.
				getCurrentFrame().setDelay(getDelay(frame_index));

				setCurrentFrameIndex(frame_index);
				
				return getCurrentFrameIndex();
			}
		}

		// Any failure leaves the index at -1, so isValidCurrentFrameIndex reports false and the
		// next request cannot hit the cache.
		setCurrentFrameIndex(-1);

		return -1;
	}
	
	public int readFrameByTexture(int frame_index)
	{
		return readFrameData(frame_index, "Texture", mOnReadFrameTextureListener);
	}
	
	public int readFrameByPixels(int frame_index)
	{
		return readFrameData(frame_index, "Pixels", mOnReadFramePixelsListener);
	}

	public int readFrameByBitmap(int frame_index)
	{
		return readFrameData(frame_index, "Bitmap", mOnReadFrameBitmapListener);
	}
	
	/**
	 * Returns -1 without touching the current index when the mode is FM_UNKNOWN or any mode other
	 * than the three handled here.
	 */
	public int readFrame(int frame_index)
	{
		int result = -1;

		if (getFrameMode() == Frame.FrameMode.FM_BITMAP)
		{
			result = readFrameByBitmap(frame_index);
		}
		else if (getFrameMode() == Frame.FrameMode.FM_PIXELS)
		{
			result = readFrameByPixels(frame_index);
		}
		else if (getFrameMode() == Frame.FrameMode.FM_TEXTURE)
		{
			result = readFrameByTexture(frame_index);
		}

		return result;
	}
	
	/**
	 * Captures the image held before the read, so if decoding fails the caller gets the earlier
	 * image, or null.
	 */
	public Bitmap getFrameBitmap(int frame_index)
	{
		Bitmap result = null;

		if (getCurrentFrame() != null)
		{
			result = getCurrentFrame().getImage();

			if (readFrame(frame_index) >= 0)
			{
				result = getCurrentFrame().getImage();
			}
		}

		return result;
	}

	public String getMediaInfo()
	{
		return mDecoderParams.toString();
	}

	/**
	 * Returns the parent folder and the file name, followed by the subclass's parameter text.
	 * silent_mode is passed on as onlyParams, and an exception's message is appended to the text
	 * instead of being thrown.
	 */
	public String getMediaInfo(String iPath, boolean silent_mode)
	{
		String InfoText = "";
		
		try
		{
			File aFile = new File(iPath);

			if (aFile != null)
			{
				InfoText += String.format("Path: %s\n\nFile: %s\n\n", aFile.getParent(), aFile.getName());
			}
			
			InfoText += readParamsString(iPath, silent_mode);
		}
		catch(Throwable e)
		{
			InfoText += "\n\nException: " + e.getMessage() + "!\n\n";
		}
		
		return InfoText;
	}
	
	public String getMediaInfo(int iId, String iExt, boolean silent_mode)
	{
		return "ID: " + iId + ", EXT: " + iExt + "\n\n";
	}

	public long getLastOperationElapsedTime()
	{
		return mLastOperationElapsedTime;
	}

	@SuppressWarnings("unused")
	protected ByteBuffer reallocPixels()
	{
		if (getCurrentFrame() != null)
		{
			return getCurrentFrame().reallocPixels();
		}
		
		return null;
	}
	
	@SuppressWarnings("unused")
	protected Bitmap reallocBitmap()
	{
		Bitmap result = null;

		Frame current_frame = getCurrentFrame();

		if (current_frame != null)
		{
			result = current_frame.reallocBitmap();
		}
			
		return result;
	}
	
	/**
	 * By default, texture mode decodes like pixel mode. Because readFramePixels and
	 * readFrameBitmap return -1 here, every readFrame fails unless a subclass overrides the method
	 * for the active mode.
	 */
	@SuppressWarnings("unused")
	public int readFrameTexture(int frame_index)
	{
		return readFramePixels(frame_index);
	}
	
	public int readFramePixels(int frame_index)
	{
		return -1;
	}
	
	public int readFrameBitmap(int frame_index)
	{
		return -1;
	}

	public Bitmap getFirstBitmap()
	{
		return getFrameBitmap(0);
	}
	
	public int getBitsPerPixel()
	{
		return (mDecoderParams != null) ? mDecoderParams.getBitsPerPixel() : -1;
	}
	
	public Frame.Config getConfig()
	{
		return (mDecoderParams != null) ? mDecoderParams.getConfig() : Frame.Config.UNDEFINED;
	}

	/**
	 * Drops the frame's pixel buffer and image before switching config, so the pixel and bitmap
	 * cache tests fail and the next read decodes again in the new format.
	 */
	public void setConfig(Frame.Config iValue)
	{
		if (mDecoderParams != null)
		{
			if (getCurrentFrame() != null)
			{
				getCurrentFrame().clearPixelsAndImage();
			}
			
			mDecoderParams.setConfig(iValue);
		}
	}

	public double getDefaultDelay()
	{
		return mDefaultDelay;
	}

	public void setDefaultDelay(double value)
	{
		mDefaultDelay = value;
	}

	public String getFrameInfo(int frame_index)
	{
		String result = "";

		result += "Width: " + getWidth() + "\n";
		result += "Height: " + getHeight() + "\n";
		// String.format uses the default locale, so the decimal separator can differ between
		// devices.
		result += String.format("Delay: %.02f", getDelay(frame_index));
		
		return result;
	}

    public int getCurrentFrameIndex()
    {
    	return (getCurrentFrame() != null) ? getCurrentFrame().getIndex() : -1;
    }
    
    public void setCurrentFrameIndex(int iValue)
    {
    	if (getCurrentFrame() != null)
    	{
    		getCurrentFrame().setIndex(iValue);
    	}
    }

    public boolean isValidCurrentFrameIndex()
    {
    	return (getCurrentFrameIndex() >= 0) && (getCurrentFrameIndex() < getFramesAmount());
    }
    
	/**
	 * The fps is the frame count divided by the duration: 48 frames over 2.0 seconds give 1 / (2.0
	 * / 48) = 24. When either value is at or near zero, the method returns 0 instead of dividing.
	 */
	public double getFps()
	{
		double result = 0.0d;
		
		double fr_amount = getFramesAmount();
		double duration = getDuration();
		
		//frame per sec
		if ( (fr_amount > 0.00001f) && (duration > 0.00001f) )
		{
			result = (1.0f / (duration / fr_amount));
		}
		
		return result;
	}
	
	public double getSaveFps()
	{
		return 24.0f;
	}

	/**
	 * Adds up the per-frame delays in milliseconds and converts the total to seconds: 24 frames of
	 * 41.67 ms give about 1.0. It holds the instance monitor while summing.
	 */
	public double calculateDuration()
	{
		double result = 0.0f;

		synchronized (this)
		{
			for (int i = 0; i < getFramesAmount(); i++)
			{
				result += getDelay(i);
			}

			result /= 1000.0f;
		}

		return result;
	}

	public static boolean isValid(Bitmap iValue)
	{
		return (iValue != null) && (!iValue.isRecycled());
	}
	
	/**
	 * A plain flag with no blocking; nothing in this class checks it before decoding.
	 */
	public void lock()
	{
		mLockFlag = true;
	}

	public boolean isLocked()
	{
		return mLockFlag;
	}

	public void unlock()
	{
		mLockFlag = false;
	}

	public boolean isBusy()
	{
		return mBusyFlag;
	}

	public int getId()
	{
		return mId;
	}
	
	/**
	 * Returns a new bitmap of the same size and config with the current image drawn into it, so
	 * the caller can keep the copy. If the frame has no image yet, the method decodes one by
	 * calling readFrameBitmap directly, which does not go through readFrameData and so leaves the
	 * index and delay as they were. Any Throwable yields null.
	 */
	public static Bitmap getCurrentFrameBitmap(BasicDecoderInterface decoder)
	{
		Bitmap result = null;

		if (decoder != null)
		{
			try
	    	{
	    		if (decoder.getCurrentFrame() != null)
	    		{
	    			Bitmap bmp = decoder.getCurrentFrame().getImage();
					
					if (bmp == null)
					{
						int read_res = decoder.readFrameBitmap(decoder.getCurrentFrame().getIndex());

						if ( (decoder.getCurrentFrame().getImage() != null) && (read_res >= 0) )
						{
							bmp = decoder.getCurrentFrame().getImage();
						} //if frame read
					}
					
					if (bmp != null)
					{
		    			result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		        			
		    			if (result != null)
		    			{
		    				Canvas canv = new Canvas(result);
		    					
		    				canv.drawBitmap(bmp,
		    								new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
		    								new Rect(0, 0, result.getWidth(), result.getHeight()),
		    								null);
		    			}
					} //if bitmap valid
				} //if current frame !=null
	    	}
	    	catch(Throwable e)
	    	{
	    		result = null;
	    	}
		}
		
		return result;
	}

	/**
	 * Returns the current frame even when reading fails; in that case readFrameData may already
	 * have set its index to -1.
	 */
	public Frame getFrame(int frame_index)
	{
		Frame result = getCurrentFrame();
		
		if (readFrame(frame_index) >= 0)
		{
			result = getCurrentFrame();
		}
	
		return result;
	}
	
	public Frame getCurrentFrame()
	{
		return (mDecoderParams != null) ? mDecoderParams.getFrame() : null;
	}

	public Frame getFirstFrame()
	{
		return getFrame(0);
	}
	
	public void onSurfaceCreated()
	{
		mSurfaceCreated = true;
	}
	
	public void onSurfaceChanged(int w, int h)
	{
		mSurfaceW = w;
		mSurfaceH = h;
		mSurfaceChanged = true;
	}
	
	/**
	 * Uploads the frame by its mode: pixel frames pass their buffer and converted config, bitmap
	 * frames pass their image, and any other mode only sets the pixel format on the texture. The
	 * quad is then placed on view_rect and drawn. The method returns false when the texture or
	 * frame is missing or invalid, or when drawing throws; a thrown error is reported through
	 * ExHelper.
	 */
	public boolean onDrawFrame(GL10 gl, RectF view_rect, Frame frame, GlTexture frame_texture)
	{
		boolean result = false;

		try
		{
			if ((frame_texture != null) && (frame != null) && Frame.isValid(frame))
			{
				if (frame.getFrameMode() == Frame.FrameMode.FM_PIXELS)
				{
					frame_texture.setPixels(frame.getPixels(), frame.getWidth(), frame.getHeight(), convertConfig(frame.getConfig()));
				}
				else if (frame.getFrameMode() == Frame.FrameMode.FM_BITMAP)
				{
					frame_texture.setBitmap(frame.getImage());
				}
				else
				{
					// Texture mode: the GL texture receives no new pixels here, only the format
					// that matches the frame's config.
					frame_texture.setPixelFormat(convertConfig(frame.getConfig()));
				}
			
				frame_texture.initCoords(view_rect.left, view_rect.top, view_rect.right, view_rect.bottom);

				frame_texture.onDrawFrame(gl);

				result = true;
			}
		}
		catch(Throwable ex)
		{
			ExHelper.processException(ex);
			
			result = false;
		}
		
		return result;
	}

	public Bitmap getCurrentFrameBitmap()
	{
		return (getCurrentFrame() != null) ? getCurrentFrame().getImage() : null;
	}

	public Frame.FrameMode getFrameMode()
	{
		return (getCurrentFrame() != null) ? getCurrentFrame().getFrameMode() : Frame.FrameMode.FM_UNKNOWN;
	}

	public void setFrameMode(Frame.FrameMode frame_mode)
	{
		if (getCurrentFrame() != null)
		{
			getCurrentFrame().setFrameMode(frame_mode);
		}
	}
}
