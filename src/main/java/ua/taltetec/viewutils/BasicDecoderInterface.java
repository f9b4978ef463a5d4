/*
 * Defines the contract that views use to drive a frame decoder: metadata accessors, loading from a
 * path or a stream, and decoding single frames as bitmap or pixels. It also covers converting
 * between frame index and time, a current-frame cursor, advisory lock and busy flags, and GL
 * surface callbacks for drawing a frame into a texture.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.gl.GlTexture;

public interface BasicDecoderInterface
{
	/**
	 * Callbacks for decode results. BasicDecoderData.read calls only onDecoderException, passing
	 * the method name as func_name.
	 */
	public interface DecoderListener
	{
		void onDecoded(boolean iRes, int FramesAmount);
		void onDecoderException(Throwable e, String func_name);
		void onDecoderError(Throwable e, String func_name);
	}

	void setListener(DecoderListener iListener);

	int getWidth();
	void setWidth(int iValue);
	int getHeight();
	void setHeight(int iValue);
	long getSize();
	void setSize(long iValue);
	int getFramesAmount();
	int getLoadedFramesAmount();
	double getDuration();
	String getCodecName();
	String getLibraryInfo();
	boolean getHardwareAccelerationFlag();

	void clear();

	/**
	 * BasicDecoderData returns the frame count on success and -1 on failure; its stream variant
	 * always returns -1.
	 */
	int read(String iPath, int frame_index);
	int read(InputStream is, int frame_index);
	int readFrameBitmap(int frame_index);
	int readFramePixels(int frame_index);
	
	String readParamsString(final String iPath, boolean silent_mode);
	
	String getMediaInfo();
	String getMediaInfo(String iPath, boolean silent_mode);
	String getMediaInfo(int iId, String iExt, boolean silent_mode);
	long getLastOperationElapsedTime();

	Bitmap getFirstBitmap();
	Bitmap getFrameBitmap(int frame_index);
	
	int getBitsPerPixel();
	
	double getDefaultDelay();
	void setDefaultDelay(double value);
	String getFrameInfo(int iIndex);
	/**
	 * BasicDecoderData treats this value as milliseconds, dividing the sum over all frames by 1000
	 * to get seconds.
	 */
	double getDelay(int index);
	double getTimeByFrameIndex(int index);
	int getCurrentFrameIndex();
	void setCurrentFrameIndex(int value);
	boolean isValidCurrentFrameIndex();

	int getFrameIndexByTime(double time);

	double getFps();
	double getSaveFps();
	
	void lock();
	boolean isLocked();
	void unlock();
	boolean isBusy();
	
	int getId();
	
	Frame getCurrentFrame();
	
	Bitmap getCurrentFrameBitmap();
	Frame getFrame(int frame_index);
	Frame getFirstFrame();
	
	void onSurfaceCreated();
	void onSurfaceChanged(int w, int h);
	/**
	 * Returns whether the frame was drawn into the texture.
	 */
	boolean onDrawFrame(GL10 gl, RectF view_rect, Frame frame, GlTexture frame_texture);
	
	Frame.FrameMode getFrameMode();
	void setFrameMode(Frame.FrameMode frame_mode);
}
