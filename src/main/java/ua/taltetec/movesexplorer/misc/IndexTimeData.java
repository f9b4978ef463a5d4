/*
 * Maps between frame indexes and times for a clip and holds a clamped min, current and max index
 * window with the matching times. With a decoder, both directions ask the decoder while locked on
 * it; without one, they scale linearly by frame count and duration. init fills the fields in
 * order: it orders and caps the indexes, clamps the current index, then derives the three times.
 * The getters therefore reflect only the last init or clear.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;

public class IndexTimeData {
	/**
	 * Eps trims the delay extension in correctTime. TimeRound is the step passed to Helpers.round,
	 * and TimeThreshold is added to the min time before it is rounded.
	 */
	public static final double Eps = 1e-5;
	public static final double TimeRound = 1e-3;
	public static final double TimeThreshold = 0.0009;
	private BasicDecoderInterface mDecoder = null;
	private int mMinFrameIndex = -1;
	private int mFrameIndex = -1;
	private int mMaxFrameIndex = -1;
	private int mFramesAmount = -1;
	private double mMinIndexTime = 0; //time of minFrameIndex
	private double mIndexTime = 0; //time of FrameIndex		
	private double mMaxIndexTime = 0; //time of maxFrameIndex
	private double mDurationTime = 0;

	public IndexTimeData() {
		clear();
	}

	public IndexTimeData(BasicDecoderInterface iDecoder, double duration, int iFramesAmount, int minFrameIndex, int frameIndex, int maxFrameIndex) {
		init(iDecoder, duration, iFramesAmount, minFrameIndex, frameIndex, maxFrameIndex);
	}
	
	public IndexTimeData(BasicFramesView iFramesView, int iFrameIndex) {
		init(iFramesView != null ? iFramesView.getDecoder() : null,
			 iFramesView != null ? iFramesView.getDuration() : 0, 
			 iFramesView != null ? iFramesView.getFramesAmount() : 0, 
			 iFramesView != null ? iFramesView.getMinFrameIndex() : 0, 
			 iFrameIndex, 
			 iFramesView != null ? iFramesView.getMaxFrameIndex() : 0);
	}

	public IndexTimeData(BasicFramesView iFramesView, int minFrameIndex, int frameIndex, int maxFrameIndex) {
		if (iFramesView != null)
			init(iFramesView.getDecoder(), iFramesView.getDuration(), iFramesView.getFramesAmount(), minFrameIndex, frameIndex, maxFrameIndex);
		else
			init(null, 0, 0, minFrameIndex, frameIndex, maxFrameIndex);
	}

	public void init(BasicDecoderInterface decoder, double duration, int iFramesAmount, int minFrameIndex, int frameIndex, int maxFrameIndex) {		
		clear();
		mDecoder = decoder;
		mFramesAmount = iFramesAmount;
		// A decoder's own duration takes precedence over the duration argument.
		mDurationTime = decoder != null ? decoder.getDuration() : duration;
		mMinFrameIndex = minFrameIndex;
		mMaxFrameIndex = maxFrameIndex;
		if (mMinFrameIndex > mMaxFrameIndex) { //swap if min > max
			int aux = mMinFrameIndex;
			mMinFrameIndex = mMaxFrameIndex;
			mMaxFrameIndex = aux;
		}
		// Only the upper limit is enforced, after the swap. Example: min 3, max 10 and 8 frames
		// give 3 and 7. With 0 frames both become -1, and negative inputs pass through unchanged.
		if (mMinFrameIndex > mFramesAmount - 1)
			mMinFrameIndex = mFramesAmount - 1;			
		if (mMaxFrameIndex > mFramesAmount - 1)
			mMaxFrameIndex = mFramesAmount - 1;			
		// Must come after min and max are final, because setFrameIndex clamps to them.
		setFrameIndex(frameIndex);		
		mMinIndexTime = indexToTime(getMinFrameIndex());
		// Example without a decoder: with 100 frames over a duration of 10000, min index 10 maps
		// to 1000, which becomes 1000.0009 before rounding.
		mMinIndexTime = Helpers.round(mMinIndexTime + TimeThreshold, TimeRound); //round & add threshold
		// Extends the max time by that frame's delay, so the window covers the display time of the
		// last frame.
		mMaxIndexTime = correctTime(indexToTime(getMaxFrameIndex()), getMaxFrameIndex());
		mMaxIndexTime = Helpers.round(mMaxIndexTime, TimeRound); //round
		mIndexTime = indexToTime(getFrameIndex());
		// Keeps the current time inside the min–max time window derived above.
		mIndexTime = Math.max(mMinIndexTime, mIndexTime);
		mIndexTime = Math.min(mMaxIndexTime, mIndexTime);
	}		
	
	public void clear() {
		// Drops the reference without closing the decoder, which is owned elsewhere.
		if (mDecoder != null) { //don't close decoder here, only release the reference
			mDecoder = null;
		}
		mFramesAmount = -1;
		mMaxFrameIndex = -1;
		mFrameIndex = -1;
		mMinFrameIndex = -1;
		mMaxIndexTime = 0;
		mIndexTime = 0;		
		mMinIndexTime = 0;
		mDurationTime = 0;
	}

    public  BasicDecoderInterface getDecoder() {
    	return mDecoder;
    }

	public int getMinFrameIndex() {
		return mMinFrameIndex;
	}

	public int getMaxFrameIndex() {
		return mMaxFrameIndex;
	}
	
	public int getFrameIndex() {
		return mFrameIndex;
	}
	
	public void setFrameIndex(int index) {
		// Clamps into the window. Example: with min 2 and max 7, an index of 9 becomes 7 and -1
		// becomes 2.
		mFrameIndex = Math.min(Math.max(getMinFrameIndex(), index), getMaxFrameIndex());
	}

	public int getFramesAmount() {
		return mFramesAmount;
	}

	public double getMinIndexTime() {
		return mMinIndexTime;
	}
	
	public double getIndexTime() {
		return mIndexTime;
	}	

	public double getMaxIndexTime() {
		return mMaxIndexTime;
	}

	public double getDuration() {
		return mDurationTime;
	}

	/**
	 * Negative indexes give 0. Without a decoder, the index is scaled as index/amount*duration and
	 * capped at the duration. Example: frame 50 of 100 over 4000 gives 2000. A frame count of zero
	 * gives 0.
	 */
	public double indexToTime(int frameIndex) {
		double aResult = 0;
		if (frameIndex >= 0) {
			if (getDecoder() != null) {
				synchronized (getDecoder()) {
					aResult = getDecoder().getTimeByFrameIndex(frameIndex);
				}
			} else {
				final int indexes = getFramesAmount();
				if (indexes > 0) {
					final double frameIndexScale = frameIndex / (double) indexes;
					final double duration = getDuration();
					aResult = Math.min(frameIndexScale * duration, duration);
				}
			}
		}
		return aResult;
	}
	/*ms - time in milliseconds*/
	public double timeToIndex(double ms) {
		// Returns -1 when the frame count is not positive, or when there is no decoder and the
		// duration is near zero. Otherwise, without a decoder, it returns amount*ms/duration as an
		// unclamped fraction. Example: 100 frames over 4000 with ms 1000 gives 25.0.
		double aResult = -1;
		if (getFramesAmount() > 0) {
			if (getDecoder() != null) {
				synchronized (getDecoder()) {
					aResult = getDecoder().getFrameIndexByTime(ms);
				}
			} else {
				final double amount = getFramesAmount();
				final double duration = Math.abs(getDuration());
				if (duration > 1e-5f) {
					final double scale = ms / duration;
					aResult = amount * scale;
				}
			}
		}			
		return aResult;	
	}

	/**
	 * Average time per frame as |duration/amount|; gives 0 for a null view or a zero frame count.
	 */
	public static double getTimeStep(BasicFramesView iFramesView) {
		if (iFramesView != null) {
			final int framesAmount = Math.abs(iFramesView.getFramesAmount());
			if (framesAmount > 0)
				return Math.abs(iFramesView.getDuration() / framesAmount);
		}
		return 0;
	}
	
    /**
     * Builds one-based text and appends the violated bound. Example: with min index 4, frame 2
     * gives "3 < 5".
     */
    public String getIndexText(int frameIndex) {
        String indexText = String.valueOf(frameIndex + 1); //always to a client start from 1
        if (frameIndex < getMinFrameIndex()) 
        	indexText += " < " + String.valueOf(getMinFrameIndex() + 1);
        if (frameIndex > getMaxFrameIndex())
            indexText += " > " + String.valueOf(getMaxFrameIndex() + 1);
        return indexText;
    }

	/**
	 * Without a decoder the time is returned unchanged. With one, the frame delay divided by 1000
	 * is added less Eps. Example: a delay of 40 gives 0.04, so the time grows by 0.03999.
	 */
	protected double correctTime(double time, int fi) {
		double aResult = time;
		if (getDecoder() != null) {
			synchronized (getDecoder()) {
				double delay = getDecoder().getDelay(fi) / 1000.0;
				if (delay > Eps) //extend time by the frame delay
					aResult += delay - Eps; 
			}
		}
		return aResult;
	}	
}
