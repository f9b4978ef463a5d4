/*
 * Holds decoded-stream metadata: codec name, version, byte size, frame count and duration. Width,
 * height, config and bits per pixel are kept in the owned Frame, and those accessors delegate to
 * it. reset restores "Undefined" names and zero counts and clears the frame. toString prints a
 * multi-line summary only when isValid holds.
 */
package ua.taltetec.viewutils;

public class DecoderParams {
	private String mCodecName = "Undefined";
	private String mVersion = "Undefined";
	private long mSize = 0;
	private int mFramesAmount = 0;
	private double mDuration = 0.0;
	
    /**
     * Created with the object and never replaced, so the delegating getters dereference it without
     * a null check.
     */
    protected Frame mFrame = new Frame();
	
	public DecoderParams(Frame.Config config) {
		// The frame is cleared first and only then given the config.
		reset();
		setConfig(config);
	}

	public void reset() {
		if (getFrame() != null) {
			getFrame().clear();
		}
		mSize = 0;
		mFramesAmount = 0;
		mDuration = 0.0;

		mCodecName = "Undefined";
		mVersion = "Undefined";
	}
	
	public void clear() {
		this.reset();
	}
	
	@Override
	public String toString()	{
		// Duration text comes from TimeHelper. With 0 frames, or a zero width or height, the whole
		// result is just "Undefined".
		return (isValid() ? String.format("Codec: %s (%s)\nWidth: %d\nHeight: %d\nSize: %d bytes\nFrames: %d\nDuration: %s\nBpp: %d",
				getCodecName(), getVersion(), getWidth(), getHeight(), getSize(),	getFramesAmount(),
				TimeHelper.getTimeText(getDuration()), getBitsPerPixel()) : "Undefined");
	}
	
	protected int getBitsPerPixel() {
		return mFrame.getBitsPerPixel();
	}
	
	/**
	 * Needs all three values to be positive; for example 10 frames at width 0 is invalid.
	 */
	public boolean isValid() {
		return (getFramesAmount() > 0) && (getWidth() > 0) && (getHeight() > 0);
	}

	public Frame.Config getConfig() {
		return mFrame.getConfig();
	}
	
	public void setConfig(Frame.Config iValue) {
		mFrame.setConfig(iValue);
	}
	
	public String getCodecName() {
		return mCodecName;
	}

	public void setCodecName(String iValue) {
		this.mCodecName = iValue;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String iValue) {
		this.mVersion = iValue;
	}

	public int getWidth() {
		return mFrame.getWidth();
	}

	public void setWidth(int iValue) {
		mFrame.setWidth(iValue);
	}

	public int getHeight() {
		return mFrame.getHeight();
	}

	public void setHeight(int iValue) {
		mFrame.setHeight(iValue);
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long iValue) {
		this.mSize = iValue;
	}
	

	public int getFramesAmount() {
		return mFramesAmount;
	}

	public void setFramesAmount(int iValue) {
		this.mFramesAmount = iValue;
	}

	public double getDuration() {
		return mDuration;
	}

	public void setDuration(double iValue) {
		this.mDuration = iValue;
	}
	
	public Frame getFrame() {
		return mFrame;
	}

}
