/*
 * Mutable record of a video file's properties, filled through setters and read back through
 * getters. It also checks whether the core dimensions are usable and builds readable text,
 * formatting fps to two decimals and duration as hours, minutes, seconds and milliseconds.
 */
package ua.taltetec.ffmpegutils;

public class FileParams {
	public FileParams() {
		// clear resets the counts, sizes, timing and pixel-format fields. It leaves the codec
		// name, codec info, context info, version and hardware flag unchanged.
		clear();
	};

	public void clear() {
		mFramesAmount = 0;
		mWidth = 0;
		mHeight = 0;
		mSize = 0;
		mFps = 0.;
		mDuration = 0.;
		mBitsPerPixel = 0;
		mColoredFlag = true;
		mPixelFormat = -1;
		mPixelFormatName = "none";
		mYuvFlag = false;
		mDataSize = 0;
	}

	public boolean isValid() {
    	// Fps, duration and size are not checked; only frames, width, height and bits per pixel
    	// must be positive.
    	return getFramesAmount() > 0 && getWidth() > 0 && getHeight() > 0 && getBitsPerPixel() > 0; 
    }
	
	public int getFramesAmount() {
		return mFramesAmount;
	}
	public void setFramesAmount(int iValue) {
		mFramesAmount = iValue;
	}

	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int iValue) {
		mWidth = iValue;
	}

	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int iValue) {
		mHeight = iValue;
	}

	public long getSize() {
		return mSize;
	}
	public void setSize(long iValue) {
		mSize = iValue;
	}

	public double getDuration() {
		return mDuration;
	}
	public void setDuration(double iValue) {
		mDuration = iValue;
	}

	public double getFps() {
		return mFps;
	}
	public void setFps(double iValue) {
		mFps = iValue;
	}

	public String getCodecName() {
		return mCodecName;
	}
	public void setCodecName(String iValue) {
		mCodecName = iValue;
	}

	public String getCodecInfo() {
		return mCodecInfo;
	}
	public void setCodecInfo(String iValue) {
		mCodecInfo = iValue;
	}

	public String getCodecContextInfo() {
		return mCodecContextInfo;
	}
	public void setCodecContextInfo(String iValue) {
		mCodecContextInfo = iValue;
	}

	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String iValue) {
		mVersion = iValue;
	}

	public boolean getHardwareAccelerationFlag() {
		return mHardwareAccelerationFlag;
	}
	public void setHardwareAccelerationFlag(boolean iValue) {
		mHardwareAccelerationFlag = iValue;
	}

	public int getBitsPerPixel() {
		return mBitsPerPixel;
	}
	public void setBitsPerPixel(int iValue) {
		mBitsPerPixel = iValue;
	}

	public boolean isColored() {
		return mColoredFlag;
	}
	public void setColored(boolean iValue) {
		mColoredFlag = iValue;
	}

	public boolean isYuv() {
		return mYuvFlag;
	}
	public void setYuv(boolean iValue) {
		mYuvFlag = iValue;
	}

	public int getPixelFormat() {
		return mPixelFormat;
	}
	public void setPixelFormat(int iValue) {
		mPixelFormat = iValue;
	}

	public String getPixelFormatName() {
		return mPixelFormatName;
	}
	public void setPixelFormatName(String iValue) {
		mPixelFormatName = iValue;
	}

	public int getDataSize() {
		return mDataSize;
	}
	public void setDataSize(int value) {
		mDataSize = value;
	}

	public String getFpsText() {
		// String.format without a locale uses the default locale, so the decimal separator can be
		// a comma.
		return String.format("%.2f", getFps());
	}

	public String getDurationText() {
		double Duration = getDuration();
		// Each part is truncated, not rounded. For example, 3725.5 seconds becomes 1 hour, then
		// 125.5 gives 2 minutes, 5.5 gives 5 seconds and 0.5 gives 500 ms, so the result is
		// "1:02:05:500". Hours are not zero-padded.
		int Hour = (int)(Duration / 3600.);
		Duration -= Hour * 3600;
		int Min = (int)(Duration / 60.);
		Duration -= Min * 60.;
		int Sec = (int)Duration;
		Duration -= Sec;
		int Msec = (int)(Duration * 1000.);
		return String.format("%d:%02d:%02d:%03d", Hour, Min, Sec, Msec);
	}
	@Override
	public String toString() {
		// The codec info and context info must be non-null, since length() is called on each. Each
		// section is added only when its text is non-empty.
		return String.format("Codec: %s%s\n\nWidth: %d\nHeight: %d\nSize: %d bytes\nFrames: %d\nDuration: %s\nFps: %s\nBpp: %d\nFormat: %s (%d)\n\n%s%s"
				, getCodecName(), getHardwareAccelerationFlag() ? ":HW" : "" 
				, getWidth(), getHeight(), getSize()
				, getFramesAmount(), getDurationText(), getFpsText()
				, getBitsPerPixel() 
				, getPixelFormatName(), getPixelFormat()
				, getCodecInfo().length() > 0 ? "Info:\n" + getCodecInfo() : ""
				, getCodecContextInfo().length() > 0 ? "\nContext Info:\n" + getCodecContextInfo() + "\n" : ""
				);
	}			

	private int mFramesAmount = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private long mSize = 0;
	private double mFps = 0.;
	private double mDuration = 0.;
	/**
	 * Codec strings and version start empty, not null, so toString works on a fresh object.
	 */
	private String mCodecName = "";
	private String mCodecInfo = "";
	private String mCodecContextInfo = "";
	private String mVersion = "";
	private boolean mHardwareAccelerationFlag = false;
	private int mBitsPerPixel = 0;
	private boolean mColoredFlag = true;
	private boolean mYuvFlag = false;
	/**
	 * A value of -1 together with the name "none" marks a pixel format that has not been set.
	 */
	private int mPixelFormat = -1;
	private String mPixelFormatName = "none";
	private int mDataSize = 0;
};
