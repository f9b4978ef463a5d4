/*
 * Shows media frames on an Android view and plays them back, drawing either to a Canvas or through
 * GL. Opening a file, raw resource or video segment resets the state and calls decode, which runs
 * the subclass's runDecoding either inline or on a single-thread decode executor. The post*
 * helpers send results to listeners through the view's handler while that executor exists, and run
 * them inline otherwise. During playback each playFrame tick waits out the frame delay, turns the
 * speed scale into a step, advances the index and loads the frame inline or on a cached load pool,
 * guarded by shared frame-processing and frame-loaded flags. The frame index, minimum and maximum
 * form a clamped range, and zoom, offset, mirroring, rotation and skew feed correctViewSize and
 * drawFrame.
 */
package ua.taltetec.viewutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlCropRect;
import ua.taltetec.gl.GlFrameTexture;
import ua.taltetec.gl.GlRect;
import ua.taltetec.gl.GlTextureYUV;

/**
 * Subclasses supply the decoder, the frame count, the per-frame delay, the image loading and
 * runDecoding; this base class turns them into navigation, playback timing and drawing.
 */
public abstract class BasicFramesView extends BasicOutputView {

	/**
	 * Image type tells redraw how to draw once decoded. Static images are drawn on every redraw.
	 * Dynamic ones are drawn during playback only when a refresh is pending, and when paused they
	 * reload the current frame first.
	 */
	protected static final int IMAGE_TYPE_UNKNOWN		= 0; 
	protected static final int IMAGE_TYPE_STATIC		= 1; 
	protected static final int IMAGE_TYPE_DYNAMIC		= 2; 

	/**
	 * Only DECODED makes isDecoded true, which every navigation and loading path requires. While
	 * DECODING, redraw keeps drawing and asking for more refreshes.
	 */
	protected static final int DECODE_STATUS_UNDECODE		= 0;
	protected static final int DECODE_STATUS_DECODING		= 1;
	protected static final int DECODE_STATUS_DECODED		= 2;
	protected static final int DECODE_STATUS_DECODE_FAILED		= 3;
	
	/**
	 * These lists are static, so they are shared by every instance of every subclass. They are
	 * filled through the static register methods and walked by the static update methods.
	 */
	private static List<OnViewRectChangeListener> mOnViewRectChangeListeners = new ArrayList<OnViewRectChangeListener>();
	private static List<OnFrameIndexChangedListener> mOnFrameIndexChangedListeners = new ArrayList<OnFrameIndexChangedListener>();
	private static List<OnAfterFrameLoadListener> mOnAfterFrameLoadListeners = new ArrayList<OnAfterFrameLoadListener>();
	protected static Semaphore mSemaphore = null;
	
	/**
	 * Static flag: when set, getDelay returns the static default delay instead of the subclass's
	 * per-frame delay, for all instances at once. The default of 1000.0 / 24 ms is about 41.7 ms,
	 * one frame at 24 frames per second.
	 */
	protected static boolean mIsDefaultDelayFlag = false;
	protected static double mDefaultDelay = 1000.0 / 24;
	/**
	 * Shared GL texture object; GL drawing sets its colored, mirrored and angle state from the
	 * frame before the decoder draws onto it.
	 */
	protected GlTextureYUV mFrameTexture = null;

	/**
	 * Bounds that setZoomScale clamps to; zoomToArea raises the maximum when an area needs a
	 * larger scale.
	 */
	protected double mMinZoomScale = 0.1f;
	protected double mMaxZoomScale = 10;
	
	protected String mFilePath = "";
	protected int mImageType = IMAGE_TYPE_UNKNOWN;
	protected int mDecodeStatus = DECODE_STATUS_UNDECODE;
	private boolean mLockZoomChangeFlag = false;
	private boolean mRangeEdit = false;
	private boolean mCyclingFlag = true;
	/**
	 * Current, minimum and maximum frame indexes held as IntegerValue so that setRangeEdit and
	 * applyRangeEdit can switch all three into and out of edit mode together.
	 */
	private IntegerValue mFrameIndex = new IntegerValue(0, null);
	private IntegerValue mMinFrameIndex = new IntegerValue(0, null);
	private IntegerValue mMaxFrameIndex = new IntegerValue(0, null);
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	/**
	 * Built at construction except in the layout editor; getBitmapPaint uses it to draw in gray
	 * when colored output is off.
	 */
	private Paint mGrayscalePaint = !(isInEditMode()) ? getGrayscalePaint() : null;
	private RectF mFragmentRect = null;
	/**
	 * Flips on every played tick. It alternates the step for fractional speed scales and adds one
	 * extra frame on odd ticks.
	 */
	private boolean mPlayFramesParityFlag = false;
	
	/**
	 * Playback timing state, all reset by play, pause and moveTo. Total play time and played
	 * frames amount give an average delay, the step is the number of frames advanced per tick, and
	 * mPrevTime is the last tick's wall clock in ms, where 0 means the next tick starts the clock.
	 */
	private float mTotalPlayTime = 0;
	private float mPlayedFramesAmount = 0;
	private double mAverageFramesDelay = 0;
	private float mPlayFramesStep = 1;
	private double mNecessaryFrameDelay = 0;
	private float mRealFramesLoadTime = 0;
	private long mPrevTime = 0;
	private float mDrawTime = 0;
    protected int mMinWidth = 0;
    protected int mMinHeight = 0;
    protected int mMaxWidth = 0;
    protected int mMaxHeight = 0;
	private boolean mMirroredFlag = false;
	private boolean mColoredFlag = true;
	private float mViewAngle = 0;
	protected boolean mDecodedFlag = false;
	
	/**
	 * Where the frame lands in view coordinates. correctViewSize sets it through setViewRect,
	 * which also resets the crop rect to match whenever the rect changes.
	 */
	protected RectF mViewRect = new RectF(0, 0, 0, 0);
    protected RectF mCropRect = new RectF(0, 0, 0, 0);
	protected Rect mStatisticsRect = new Rect(0,  0, 0, 0);
    protected EventsListener mListener = null;
    protected List<OnAfterDecodeListener> mOnAfterDecodeListeners = new ArrayList<OnAfterDecodeListener>();
    protected OnApplyVideoSegmentListener mOnApplyVideoSegmentListener = null;
    protected OnRedrawListener mOnRedrawListener = null;
    /**
     * Top-left corner, fit scale and size of the drawn frame, computed by correctViewSize and
     * reused by drawFrame and drawFragmentArea.
     */
    protected float mX = 0;
    protected float mY = 0;
    protected double mOutputScale = 0;
    protected int mOutputWidth = 0;
    protected int mOutputHeight = 0;

    /**
     * Raw resource used as the source when no file path is set; createInputStream prefers a
     * non-empty file path.
     */
    protected int mResourceId = 0;  
    protected String mResourceDescription = "";  

	/**
	 * When set, correctViewSize scales the frame to the view even if it is smaller than the view.
	 */
	protected boolean mFitFlag = true;
	
    /**
     * Held between calls so that createInputStream can close the previous stream before opening a
     * new one.
     */
    protected InputStream mInputStream = null;
// Skew Params    
	protected float mSkewX = 0; 
	protected float mSkewY = 0; 
	protected boolean mSkewFlag = false; 
	
	/**
	 * Playback speed multiplier; playFrame treats anything below 0.1 as 0.1, and values within
	 * 1e-5 of 1 count as normal speed.
	 */
	protected float mSpeedScale = 1;
	protected float mRotationAngle = 0;
	protected boolean mRotationFlag = false; 
	protected double mZoomScale = 1;
	/**
	 * Pixel offsets of the frame center added to the centered position; setZoomScale rescales them
	 * with the zoom so the same point stays under the center.
	 */
	protected float mZoomCenterOffsetX = 0; // +-
	protected float mZoomCenterOffsetY = 0; // +-
	protected boolean mSynchronizedTimeFlag = false;
	
	/**
	 * Makes setFrameIndex and the increment and decrement paths notify even when no update was
	 * asked for; doFrameIndexChanged clears it after one use.
	 */
	protected boolean mForceOnFrameIndexChangeListener = false;
	
	/**
	 * While set, redrawing a paused dynamic image skips reloading the current frame.
	 * loadCurrentFrame sets it around its own refresh so that the refresh does not start another
	 * load.
	 */
	private boolean mForceDrawStaticImageFlag = false;
	
	/**
	 * Processing stops playFrame and seekFrame from re-entering while a tick is still running,
	 * possibly on the load pool. Loaded is false while a frame load is in progress.
	 */
	private boolean mFrameProcessingFlag = false;
	private boolean mFrameLoadedFlag = true;
	
	/**
	 * Set while an asynchronous forward with a listener is in flight; further such forwards are
	 * ignored until its end callback clears it.
	 */
	private boolean mForwardFrameLocked = false;

    /**
     * The decode executor exists only while a threaded decode runs, and its presence routes the
     * post* callbacks through the handler. The load pool is created on first use by
     * executeLoadFrameRunnable.
     */
    private ExecutorService mDecodeExecutor = null;
    private ExecutorService mLoadFramesExecutor = null;

    public int SlideDistance = 0;
    
	/**
	 * Shade drawn outside the crop rect in GL mode; the default color is black at alpha 127, about
	 * half transparent.
	 */
	protected GlCropRect mShadeRect = new GlCropRect();
	protected int mShadeColor = Color.argb(127, 0, 0, 0);
	
	/**
	 * Canvas paint for the same shade, created on demand by initShadePaint or getShadePaint.
	 */
	protected Paint mShadePaint = null;
	
    /**
     * Thread marked daemon so it does not keep the process alive; its run only logs the class
     * name.
     */
    public class DaemonThread extends Thread {
    	
        public DaemonThread() {
            super();
            setDaemon(true);
            
        }
        
        public void run() {
            Log.i(getClass().getName() + " finished");
        }

    }
    
    /**
     * The wrapped view is passed to the base class, and the texture id becomes the GL frame
     * texture.
     */
    public BasicFramesView(View view, int texture_id) {
    	super(view);
    	mFrameTexture = new GlFrameTexture(texture_id);
	}
    
	/**
	 * Outside the layout editor this starts with a 1x1 view size and minimum, takes the screen
	 * size as the maximum and prepares the shade paint before the base initialization runs.
	 */
	protected void init() {
		if(!(isInEditMode())) {
			mForwardFrameLocked = false;
			mViewWidth = 1;
			mViewHeight = 1;
	        setMinimumWidth(mViewWidth);
	        setMinimumHeight(mViewHeight);
	        updateMaximumWidth();
	        updateMaximumHeight();
	        initShadePaint();
		}
		super.init();
	}
	
	/**
	 * The view size is recorded from the layout bounds before the output view is laid out with the
	 * same bounds.
	 */
	protected void setLayout(final int l, final int t, final int r, final int b) {
    	setViewWidth(r - l);
    	setViewHeight(b - t);
		if(mOutputView != null)
			mOutputView.layout(l, t, r, b);
	}

	protected void clearIndexes() {
		mFrameIndex.clear();
		mMinFrameIndex.clear();
		mMaxFrameIndex.clear();
	}
	
	/**
	 * Stops playback (joining), shuts down both executors and drops the range edit mode, the
	 * forward lock, the forced notification, the fragment outline and the indexes.
	 */
	@Override
	protected void clearData() {
		pause(null);
		stopDecodeExecutor();
        stopLoadFramesExecutor();
		mRangeEdit = false;
		mForwardFrameLocked = false;
		mForceOnFrameIndexChangeListener = false;
		clearFragmentArea();
		clearIndexes();
	}

	protected void  doPlay(final EThreadMode iThreadMode) {
		if(mListener != null)
			mListener.onPlay(this, iThreadMode);
	}

	protected void doPause() {
		if(mListener != null)
			mListener.onPause(this);
	}

	/**
	 * When not cycling and the index is at or past max minus one, playback restarts from the first
	 * frame: for example, with range 0..9 and index 8 it moves to 0. Playing starts only when not
	 * already playing, and all timing state is reset so that the first playFrame tick starts the
	 * clock.
	 */
	public void play(final EThreadMode iThreadMode) {
		if(!(isCycling()) && getFrameIndex() >= getMaxFrameIndex() - 1) {
			firstFrame();
		}
		if((isCycling() || getFrameIndex() < getMaxFrameIndex()) &&  !isPlaying()) {
			setPlaying(true);
			doPlay(iThreadMode);
			mPrevTime = 0;
			mRealFramesLoadTime = 0;
			mTotalPlayTime = 0;
			mPlayedFramesAmount = 0;
			mAverageFramesDelay = 0;
			mPlayFramesStep = 1;
			mNecessaryFrameDelay = 0;
			mPlayFramesParityFlag = false;
			startPlay(iThreadMode);
		}
	}
	
	public void pause(final Runnable runnable) {
		pause(true, runnable);
	}
	
	/**
	 * Does nothing unless playing. It notifies the listener, clears the playing flag and the
	 * timing state, stops the play loop, and only then runs the given runnable.
	 */
	public void pause(final boolean joinFlag, final Runnable runnable) {
		if(isPlaying()) {
			doPause();
			setPlaying(false);
			mPrevTime = 0;
			mRealFramesLoadTime = 0;
			mTotalPlayTime = 0;
			mPlayedFramesAmount = 0;
			mAverageFramesDelay = 0;
			mPlayFramesStep = 1;
			mNecessaryFrameDelay = 0;
			mPlayFramesParityFlag = false;
			stopPlay();
			if(runnable != null)
				runnable.run();
		}
	}

	/**
	 * Pauses, then returns to the first frame of the range with notification.
	 */
	public void stop() {
		pause(null);
		firstFrame();
	}
	
	public void firstFrame() { 
		moveTo(getMinFrameIndex(), true);
	}

	public void firstFrame(boolean iUpdateFlag) { 
		moveTo(getMinFrameIndex(), iUpdateFlag);
	}
	
	public void lastFrame() {
		moveTo(getMaxFrameIndex());
	}
	
	public void moveTo(final int iIndex) {
		moveTo(iIndex, true);
	}
	
	/**
	 * Indexes outside the current range are ignored. The playing flag is cleared directly, without
	 * the onPause callback or stopPlay that pause would do, before the index is set.
	 */
	public void moveTo(final int iIndex, boolean iUpdateFlag) {
		if(iIndex >= getMinFrameIndex() && iIndex <= getMaxFrameIndex()) {
			setPlaying(false);
			mPrevTime = 0;
			mRealFramesLoadTime = 0;
			setFrameIndex(iIndex, iUpdateFlag);
		}
	}
	
	public int getViewWidth() {
    	return mViewWidth;
    }
    
	public void setViewWidth(final int width) {
    	this.mViewWidth = width;
	}
	
    public int getViewHeight() {
		return this.mViewHeight;
	}
	
	public void setViewHeight(final int height) {
    	this.mViewHeight = height;
	}

	/**
	 * The old state is read before the base class changes it, and onPlayModeChange is posted to
	 * the handler only when the state actually changes.
	 */
	@Override
	public void setPlaying(final boolean new_state) {
		final boolean old_state = this.isPlaying();
		super.setPlaying(new_state);
		if(old_state != new_state) {
			if(mListener != null) {
				getHandler().post(new Runnable() {
					@Override
					    public void run() {
				        mListener.onPlayModeChange(BasicFramesView.this, old_state, new_state);
				    }
				});
			}
		}
	}
	
	public boolean isDecoded() {
		return mDecodeStatus == DECODE_STATUS_DECODED;
	}
	
	public void nextFrame(final boolean iCyclingFlag) {
		nextFrame(iCyclingFlag, true);
	}
	
	/**
	 * Only works once decoded, and posts a refresh only if the index actually moved, for example
	 * not at the last frame with cycling off.
	 */
	public void nextFrame(final boolean iCyclingFlag, final boolean iUpdateFlag) {
		if(isDecoded() && incrementFrameIndex(iCyclingFlag, 1, iUpdateFlag)) {
			postRefresh();
		}
	}
	
	public void prevFrame(final boolean iCyclingFlag) {
		if(isDecoded() && decrementFrameIndex(iCyclingFlag, 1)) {
			postRefresh();
		}
	}

	/**
	 * A rewind is a forward by the negated amount.
	 */
	public void rewind(final int amount, final boolean isCyclingFlag) {
		forward(-amount, isCyclingFlag);
	}
	

	public void forward(final int amount, final OnChangeListener onChangeListener) {
		forward(amount, isCycling(), onChangeListener);
	}
	
	/**
	 * Pauses first, and does nothing when not decoded or the amount is 0. Without a listener it
	 * falls back to the synchronous forward. With one, the target is computed by
	 * evalCorrectFrameIndex and an unchanged target calls no callbacks at all. Otherwise the lock
	 * is taken, onStartChange fires, and the load goes through _moveToFrameIndex.
	 */
	public void forward(final int amount, final boolean isCyclingFlag, final OnChangeListener onChangeListener) {
		pause(null);
		if(isDecoded() && amount != 0) {
			if(onChangeListener != null) {
				if(!(mForwardFrameLocked)) {
					final int currentFrameIndex = getFrameIndex();
					final int newFrameIndex = evalCorrectFrameIndex(isCyclingFlag, currentFrameIndex + amount);
					if(currentFrameIndex != newFrameIndex) {
						if(!(mForwardFrameLocked))
							mForwardFrameLocked = true;
						if(onChangeListener != null)
							onChangeListener.onStartChange(this, amount);
						_moveToFrameIndex(newFrameIndex, new OnEndChangeListener() {
							@Override
							public void onEndChange(
									BasicFramesView bfv, int value,
									Frame frame, long time) {
								// The lock is released in finally, so an exception thrown by the
								// caller's onEndChange still lets later forwards through.
								try {
									if(onChangeListener != null)
										onChangeListener.onEndChange(bfv, value, frame, time);
								}
								finally {
									if(mForwardFrameLocked)
										mForwardFrameLocked = false;
								}
								
							}});
					}
				}
			}
			else
				forward(amount, isCyclingFlag);
		}
	}
	
	/**
	 * Negative amounts go through decrementFrameIndex, which notifies without posting a refresh,
	 * so one is posted here. Positive amounts use incrementFrameIndex with update, which posts its
	 * own refresh.
	 */
	public void forward(final int amount, final boolean isCyclingFlag) {
		pause(null);
		if(isDecoded() && amount != 0) {
			if(amount < 0) {
				decrementFrameIndex(isCyclingFlag, -amount);
				postRefresh();
			}
			else {
				incrementFrameIndex(isCyclingFlag, amount, true);
			}
    		
		}
	}
	
	/**
	 * When the view is shown, decoded, the load pool already exists and is running, and the
	 * decoder is not busy, this sets the index and loads the frame on the pool. In every other
	 * case, including a failed submit, the end listener is called right away with the current
	 * frame and the elapsed ms.
	 */
	public void _moveToFrameIndex(final int frameIndex, final OnEndChangeListener onEndChangeListener) {
		
		boolean callOnEndChangeListenerBeforeReturn = true;
		final long startLoadTime = System.currentTimeMillis();
        
		if(isShown() &&
				isDecoded() &&
				isValidLoadFramesExecutor()) {
			initFrameIndex(frameIndex);
	        if(getDecoder() != null && !getDecoder().isBusy()) {
	        	final OnLoadFrameListener loadFrameBitmapListener = new OnLoadFrameListener() {
	        		
	        		@Override
					public void onLoadFrame(final BasicFramesView bfv, final int index, final Frame frame, final long time) {
	        			// The completion runs on the handler: it points the decoder at the loaded
	        			// index, refreshes, tells the static after-load listeners, and in finally
	        			// reports the requested index to the end listener.
	        			if(getHandler() != null) {
	        				getHandler().post(new Runnable() {
								@Override
								public void run() {
									try {
		        						setCurrentFrameIndex(index);
		        						refresh();
		        						updateOnAfterFrameLoadListener(bfv, index, frame);
									}
									finally {
										if(onEndChangeListener != null)
											onEndChangeListener.onEndChange(bfv, frameIndex, frame, time);
									}
								}});
	        			}
					}};
	        	if(loadFrameBitmapListener != null) {
			        final Runnable loadFrameBitmapRunnable = new Runnable() {
						public void run() {
							try {
								_loadFrameBitmap(true, loadFrameBitmapListener);
							}
							catch (final Throwable e) {
				                ExHelper.processException(e);
							}
						}
			        };
			        // A successful submit hands the end callback over to the load listener, so the
			        // direct call below is skipped.
			        callOnEndChangeListenerBeforeReturn = !(executeLoadFrameRunnable(loadFrameBitmapRunnable));
	        	}
	        }
		}
        if(callOnEndChangeListenerBeforeReturn) {
        	if(onEndChangeListener != null)
        		onEndChangeListener.onEndChange(this, frameIndex, getFrame(), System.currentTimeMillis() - startLoadTime);
        }
	}
	
	public static boolean isDefaultDelay() {
    	return mIsDefaultDelayFlag;
    }
	
	/**
	 * Instance method, but it changes the static flag for every view.
	 */
	public void setIsDefaultDelay(final boolean iValue) {
    	mIsDefaultDelayFlag = iValue;
    }
	
	public static double getDefaultDelay() {
    	return mDefaultDelay;
    }
	
	/**
	 * Also passes the new value to the decoder when one exists; the stored default itself is
	 * static and shared.
	 */
	public void setDefaultDelay(final double value) {
    	mDefaultDelay = value;
    	if(getDecoder() != null)
    		getDecoder().setDefaultDelay(value);
    }

	public EventsListener getListener() {
		return mListener;
	}
	public void setListener(final EventsListener listener) {
		this.mListener = listener;
	}
	
	public void registerOnAfterDecodeListener(final OnAfterDecodeListener listener) {
		registerListener(mOnAfterDecodeListeners, listener);
	}
	
	public void unregisterOnAfterDecodeListener(final OnAfterDecodeListener listener) {
		unregisterListener(mOnAfterDecodeListeners, listener);
	}
	
	public void clearOnAfterDecodeListeners() {
		mOnAfterDecodeListeners.clear();
	}

	protected void callOnAfterDecodeListeners(final BasicFramesView control) {
		// a copy: listeners unregister themselves when called
		for(final OnAfterDecodeListener listener : new ArrayList<OnAfterDecodeListener>(mOnAfterDecodeListeners)) {
			if(listener != null) {
				listener.onAfterDecode(control);
			}
		}
	}
	
	public OnApplyVideoSegmentListener getOnApplyVideoSegmentListener() {
		return mOnApplyVideoSegmentListener;
	}

	public void setOnApplyVideoSegmentListener(final OnApplyVideoSegmentListener listener) {
		this.mOnApplyVideoSegmentListener = listener;
	}
	
	public OnRedrawListener getOnRedrawListener() {
		return mOnRedrawListener;
	}
	
	public void setOnRedrawListener(final OnRedrawListener listener) {
		this.mOnRedrawListener = listener;
	}
	
	/**
	 * Closes any previous stream, reporting rather than throwing close errors. A non-empty file
	 * path wins over a resource id above 0. It returns null when neither is set or opening fails,
	 * and a failure is reported through postOnException.
	 */
	protected InputStream createInputStream() {
		if(mInputStream != null) {
			try {
				mInputStream.close();
			}
			catch (final Throwable e) {
				postOnException(e, "BasicFramesView.createInputStream: Close Stream");
			}
		}
		mInputStream = null;
		try {
			if(getFilePath() != null && getFilePath().compareToIgnoreCase("") != 0) {
				mInputStream = new FileInputStream(getFilePath());
			}
			else if(mResourceId > 0) {
				mInputStream = getContext().getResources().openRawResource(mResourceId);
			}
	        
		}
		catch(final Throwable e) {
			postOnException(e, "BasicFramesView.createInputStream: Get Stream");
		}
		return mInputStream;
	}
	
    /**
     * Out-of-range indexes wrap once when cycling and clamp otherwise. With range 2..9: 11 gives 2
     * when cycling and 9 when not, and 0 gives 9 when cycling and 2 when not. A second lap is not
     * counted, so 12 also gives 2 when cycling.
     */
    public int evalCorrectFrameIndex(final boolean iCyclingFlag, final int frameIndex) {
    	int newFrameIndex = frameIndex;
    	if(newFrameIndex < getMinFrameIndex()) {
			if(iCyclingFlag) {
				newFrameIndex = getMaxFrameIndex();
			}
			else {
				newFrameIndex = getMinFrameIndex();
			}
    	}
    	if(newFrameIndex > getMaxFrameIndex()) {
			if(iCyclingFlag) {
				newFrameIndex = getMinFrameIndex();
			}
			else {
				newFrameIndex = getMaxFrameIndex();
			}
		}
		return newFrameIndex;
	
    }

    public int evalCorrectFrameIndex(final int frameIndex) {
    	return evalCorrectFrameIndex(isCycling(), frameIndex);
    }

	/**
	 * Returns true only if the index moved. When it cannot move, for example at max with cycling
	 * off, only a forced notification is sent and the pending refresh is dropped.
	 */
	protected boolean incrementFrameIndex(final boolean iCyclingFlag, final int iCount, boolean iUpdateFlag) {
		boolean result = false;
		final int NewFrameIndex;
		NewFrameIndex = evalCorrectFrameIndex(iCyclingFlag, getFrameIndex() + iCount);
		if (NewFrameIndex != this.getFrameIndex()) {
			setFrameIndex(NewFrameIndex, iUpdateFlag);
			result = true;
		}
		else{
			if(isForceOnFrameIndexChangeListener()) {
				doFrameIndexChanged();
			}
			setNeedToRefresh(false);
		}
		return result;
	}
	
	/**
	 * Like incrementFrameIndex, but a successful move always notifies, because the one-argument
	 * setFrameIndex passes update true.
	 */
	protected boolean decrementFrameIndex(final boolean iCyclingFlag, final int iCount) {
		boolean result = false;
		final int NewFrameIndex;
		NewFrameIndex = evalCorrectFrameIndex(iCyclingFlag, getFrameIndex() - iCount);
		if (NewFrameIndex !=  getFrameIndex()) {
			setFrameIndex(NewFrameIndex);
			result = true;
		}
		else{
			if(isForceOnFrameIndexChangeListener()) {
				doFrameIndexChanged();
			}
			setNeedToRefresh(false);
		}
		return result;
	}

	/**
	 * Gives max minus min, bounded by the frame count and by zero; range 2..9 gives 7, not the 8
	 * frames it spans.
	 */
	public int getFramesRangeAmount() {
		return Math.max(0, Math.min(getFramesAmount(), getMaxFrameIndex() - getMinFrameIndex()));
	}
	
	public double getDuration() {
		return getDecoder() != null ? getDecoder().getDuration() : 0.0;
	}
	
	public String getCodecName() {
		return "Undefined";
	}
	
	public boolean isHardwareAcceleration() {
		return false;
	}
	
	public int getFrameIndex() {
		return mFrameIndex.get();
	}

	public void setFrameIndex(final int iValue) {
		setFrameIndex(iValue, true);
    }
	
	/**
	 * Raw write with no clamping; callers do the range checks.
	 */
	protected void _setIndex(int value) {
		if(mFrameIndex != null)
			mFrameIndex.set(value);
	}
	
	/**
	 * When decoded, the value is written first and then pulled back into [min, max]. Otherwise the
	 * index is parked at min whatever value was asked for.
	 */
	public void initFrameIndex(final int iValue) {

		if(isDecoded()) {
			_setIndex(iValue);
	        if(getFrameIndex() < getMinFrameIndex()) {
				_setIndex(getMinFrameIndex());
			}
	        if(getFrameIndex() > getMaxFrameIndex()) {
				_setIndex(getMaxFrameIndex());
			}
		}
		else {
			_setIndex(getMinFrameIndex());
		}
	}
	
	/**
	 * Notification needs the update flag or the force flag, and also needs the view to be drawable
	 * or the force flag, so the force flag alone is enough. Before decoding the index goes to min
	 * without notification.
	 */
	public void setFrameIndex(final int iValue, final boolean iUpdateFlag) {

		if(isDecoded()) {
			initFrameIndex(iValue);

			if((iUpdateFlag || isForceOnFrameIndexChangeListener()) &&
					(isDrawable() || isForceOnFrameIndexChangeListener())) {
	        	doFrameIndexChanged();
	        	postRefresh();
			}
			
		}
		else {
			_setIndex(getMinFrameIndex());
		}
    }
    
    /**
     * The force flag is cleared at once, but the listener call is posted and reads the index when
     * it runs, so it reports the latest index rather than the one current when it was posted.
     */
    protected void doFrameIndexChanged() {
    	mForceOnFrameIndexChangeListener = false;
        getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(mListener != null)
		        	mListener.onFrameIndexChanged(getFrameIndex());
			}
		});
    }
    
    public int getMinFrameIndex() {
    	return mMinFrameIndex.get();
    }

    public void setMinFrameIndex(final int iValue) {
		setMinFrameIndex(iValue, true);
    }
    
    /**
     * Clamped to [0, current max]; if the current index falls below the new minimum it is moved up
     * to it.
     */
    public void setMinFrameIndex(final int iValue, boolean updateFlag) {
    	mMinFrameIndex.set(Math.min(Math.max(0, iValue), getMaxFrameIndex()));
        if(getFrameIndex() < getMinFrameIndex())
           	setFrameIndex(getMinFrameIndex(), updateFlag);
    }

    public int getMaxFrameIndex() {
    	return mMaxFrameIndex.get();
    }

	/**
	 * Max is set before min and again after it, since each clamps against the other bound's
	 * current value; so a range wholly below the old minimum keeps its own max. Only the final
	 * setFrameIndex is asked to notify, though a forced listener flag still applies to the inner
	 * moves.
	 */
	public void setFramesRange(int min, int cur, int max, boolean update_flag) {
		setMaxFrameIndex(max, false);
		setMinFrameIndex(min, false);
		setMaxFrameIndex(max, false);
		setFrameIndex(cur, update_flag);
	}

	/**
	 * Returns false and changes nothing when FramesRange.isValid rejects the range.
	 */
	public boolean setFramesRange(FramesRange frames_range, boolean update_flag) {
		boolean result = false;
		if(FramesRange.isValid(frames_range)) {
			setFramesRange(frames_range.getMinIndex(), frames_range.getIndex(), frames_range.getMaxIndex(), update_flag);
			result = true;
		}
		return result;
	}

	public void setMaxFrameIndex(final int iValue) {
		setMaxFrameIndex(iValue, true);
    }
    
    /**
     * Clamped to [current min, frame count minus 1]. With no frames the upper bound is -1, so the
     * maximum collapses to the minimum. A current index above the new maximum is moved down to it.
     */
    public void setMaxFrameIndex(final int iValue, boolean updateFlag) {
    	mMaxFrameIndex.set(Math.max(getMinFrameIndex(), Math.min(iValue, getFramesAmount() - 1)));
        if(getFrameIndex() > getMaxFrameIndex())
           	setFrameIndex(getMaxFrameIndex(), updateFlag);
    }

    public boolean isRangeEdit() {
    	return mRangeEdit;
    }

    /**
     * The edit mode is switched on all three index holders together so the range and the position
     * stay consistent; applyRangeEdit commits all three.
     */
    public void setRangeEdit(final boolean iValue) {
    	mRangeEdit = iValue;
        mFrameIndex.setEditMode(mRangeEdit);
        mMinFrameIndex.setEditMode(mRangeEdit);
        mMaxFrameIndex.setEditMode(mRangeEdit);
    }

    public void applyRangeEdit() {
        mFrameIndex.applyEdit();
        mMinFrameIndex.applyEdit();
        mMaxFrameIndex.applyEdit();
    }

	/**
	 * These post helpers check only whether the decode executor field is non-null. During a
	 * threaded decode the callback is posted to the handler, and inline decoding or callbacks
	 * after that executor nulls itself run on the calling thread. The listener is read when the
	 * runnable runs.
	 */
	protected void postOnException(final Throwable e, final String iMessage) {
		if(isDecodeExecutorActive()) {
			getHandler().post(new OnDecodeExceptionRunnable(mListener, e, iMessage));
		}
		else {
			new OnDecodeExceptionRunnable(mListener, e, iMessage).run();
		}
	}
	
	protected void postOnError(final Throwable e, final String iMessage) {
		if(isDecodeExecutorActive()) {
			getHandler().post(new OnDecodeErrorRunnable(e, iMessage));
		}
		else {
			new OnDecodeErrorRunnable(e, iMessage).run();
		}
	}
	
	protected void postOnDecoded(final int iFrameIndex, final int iFramesAmount, final long iTime) {
		if(isDecodeExecutorActive()) {
			getHandler().post(new OnDecodedRunnable(iFrameIndex, iFramesAmount, iTime));
		}
		else {
			new OnDecodedRunnable(iFrameIndex, iFramesAmount, iTime).run();
		}
	}
	
	protected void postOnAfterDecode(final BasicFramesView control) {
		if(isDecodeExecutorActive()) {
			getHandler().post(new OnAfterDecodeRunnable(control));
		}
		else {
			new OnAfterDecodeRunnable(control).run();
		}
	}
	
	protected void postOnDecodeFinished() {
		final Runnable runnable = new OnDecodeFinishedRunnable(this);
		if(runnable != null) {
			if(isDecodeExecutorActive()) {
				getHandler().post(runnable);
			}
			else {
				runnable.run();
			}
		}
	}
	
	protected void postOnApplyVideoSegment(final BasicFramesView control, final VideoSegment vs) {
		if(isDecodeExecutorActive()) {
			getHandler().post(new OnApplyVideoSegmentRunnable(control, vs));
		}
		else {
			new OnApplyVideoSegmentRunnable(control, vs).run();
		}
	}
    
	public void correctViewSize(final Frame frame) {
		correctViewSize(frame, getWidth(), getHeight());
	}
	
	/**
	 * Frame width and height are swapped when the view is rotated. The frame is scaled to fit when
	 * fitting is on or the frame is larger than the view, and only that branch applies the zoom.
	 * For example, a 1920x1080 frame in a 960x960 view gives scales 0.5 and 0.889, so 0.5, an
	 * output of 960x540, mX 0 and mY (960-540)/2 = 210.
	 */
	protected void correctViewSize(final Frame frame, final int w, final int h) {
		if(frame != null)  {

            
			int FrameWidth = frame.getWidth();
			int FrameHeight = frame.getHeight();

			if(isViewRotated()) {
				final int aux = FrameWidth;
				FrameWidth = FrameHeight;
				FrameHeight = aux;
			}

			if(isFitted() || FrameWidth > w || FrameHeight > h) {
				final double ScaleX = FrameWidth > 0 ? (double)w / (double)FrameWidth : 0.0;
				final double ScaleY = FrameHeight > 0 ? (double)h / (double)FrameHeight : 0.0;
	            mOutputScale = (double)Math.min(ScaleX, ScaleY);
	            mOutputWidth = (int)((double)FrameWidth *  mOutputScale * mZoomScale );
	            mOutputHeight = (int)((double)FrameHeight * mOutputScale * mZoomScale);
			}
			else {
				
				mOutputScale = 1.0f;
				mOutputWidth = FrameWidth;
				mOutputHeight = FrameHeight;
			}
			mX = mZoomCenterOffsetX + (w - mOutputWidth) / 2;
			mY = mZoomCenterOffsetY + (h - mOutputHeight) / 2;

        	setViewRect(mX, mY, mX + mOutputWidth, mY + mOutputHeight);
		}
	}
	
	/**
	 * Coordinates are compared as truncated ints, so sub-pixel changes neither reset the crop rect
	 * nor notify. A real change overwrites the crop rect with the new view rect and calls the
	 * instance listener only, not the static list.
	 */
	protected void setViewRect(final float iL, final float iT, final float iR, final float iB) {
		if(mViewRect != null) {
	        final int l = (int)iL;
	        final int t = (int)iT;
	        final int r = (int)iR;
	        final int b = (int)iB;

	        final int ol = (int)mViewRect.left;
	        final int ot = (int)mViewRect.top;
	        final int or = (int)mViewRect.right;
	        final int ob = (int)mViewRect.bottom;

			boolean changeRectFlag = !(l == ol && t == ot && r == or && b == ob); 

			if(changeRectFlag) {
				mViewRect.set(iL, iT, iR, iB);

	        	if(mCropRect != null)
					mCropRect.set(iL, iT, iR, iB);

	        	if(mListener != null)
	        		mListener.onViewRectChange(this, mViewRect);
			}
		}
	}

	public boolean isFitted() {
		return mFitFlag;
	}
	
	public void setFitted(final boolean iValue) {
		mFitFlag = iValue;
		postRefresh();
	}
	
	/**
	 * Skipped while another tick is processing. It loads the current image through the subclass
	 * and returns true only when the frame is valid and the decoder's index lies within [min,
	 * max], posting a refresh in that case.
	 */
	@Override
	public boolean seekFrame(final boolean runThreadFlag) {
		
		boolean result = false;
		
		if(!(isFrameProcessing())) {
			long startTime = 0;
			setFrameProcessing(true);
			try {
				
				
				mDrawTime = 0;
				
				final Frame frame = getFrame();
	
				correctViewSize(frame);
				
				try {
					setFrameLoaded(false);
					startTime = System.currentTimeMillis();
					getCurrentFrameImage();
					mDrawTime += (float)(System.currentTimeMillis() - startTime);
					result = isValid(getFrame()) && (getBitmapIndex() >= getMinFrameIndex()) && (getBitmapIndex() <= getMaxFrameIndex());
					
					if(result)
						postRefresh();
				}
				finally {
					setFrameLoaded(true);
				}

	        	// The second time stamp means the final mDrawTime measures only the time from
	        	// after the load to the finally block.
	        	startTime = System.currentTimeMillis();
			}
			catch (final Throwable e) {
				ExHelper.processException(e);
			}
	
	    	finally {
		        setFrameProcessing(false);
				mDrawTime = System.currentTimeMillis() - startTime;
	    	}
	
		}
		
        return result;
		
	}
	
	/**
	 * The frame is loaded only if the decoder holds a different index. Load time is added to both
	 * draw and real-load timers, and a valid frame marks a refresh as needed. The posted part
	 * calls the after-load listener, or just refreshes when there is none, and adds its own
	 * elapsed time too.
	 */
	protected boolean _doForwardFrame(final int newFrameIndex, final long startTime) {
		if(newFrameIndex != getBitmapIndex())
			_loadFrameBitmap(false, null);
		boolean result = isValid(getFrame());
		long deltaTime = (System.currentTimeMillis() - startTime);
		mDrawTime += (float)deltaTime;
		mRealFramesLoadTime += (float)deltaTime;
		final long newStartTime = System.currentTimeMillis();
		if(result) {
			needToRefresh();
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					if(mListener != null)
						mListener.onAfterFrameLoad(BasicFramesView.this, newFrameIndex, getFrame());
					else
						refresh();
			    	
			    	long newDeltaTime = System.currentTimeMillis() - newStartTime;
					mDrawTime += newDeltaTime;
					mRealFramesLoadTime += newDeltaTime;
			        }});
		}
		return result;
	}
	
	/**
	 * Posted so that the reset callback runs on the handler thread even when playback ticks run
	 * elsewhere.
	 */
	protected void doFrameIndexReset(final int currentFrameIndex, final int newFrameIndex) {
    	getHandler().post(new Runnable() {
			@Override
			public void run() {
            	if(mListener != null)
                	mListener.onFrameIndexReset(currentFrameIndex, newFrameIndex);
			}
		});
	}
	
	// Busy-waits until the necessary delay since the previous frame time has passed
	protected float waitForPlayDelay(final double necessaryDelay) {
		// The elapsed time is measured from mPrevTime, and the loop spins without sleeping,
		// keeping the calling thread busy. When mPrevTime is 0 the elapsed value is the whole
		// clock and the method returns at once. The 1e-5 margin stops the loop from ending just
		// short of the delay.
		float result = 0;
		result = System.currentTimeMillis() - mPrevTime;  

		while(result < necessaryDelay + 0.00001f) {  
	        long timeDelta = System.currentTimeMillis() - mPrevTime;  
	        result = timeDelta;  
		}
		return result;
	}
	
	/**
	 * Below normal speed the delay stretches using the larger of the frame delay and the measured
	 * load time: delay 40, load 60 and speed 0.5 give 120 ms. Above normal it first stores the
	 * average delay, min(frame delay, total time / frames played), and since that is never above
	 * the frame delay the result is delay / speed, for example 40 / 2 = 20. At normal speed the
	 * delay is returned unchanged.
	 */
	protected double getNecessaryFrameDelay(final double currentFrameDelay, final float speedScale) {
		double result = currentFrameDelay;
        if(speedScale < 1 - 0.00001f) {
             result = Math.max(currentFrameDelay, mRealFramesLoadTime) / speedScale;
        }
        else if(speedScale > 1 + 0.00001f) {
        	mAverageFramesDelay = mPlayedFramesAmount > 0.00001f ? 
        			Math.min(currentFrameDelay, mTotalPlayTime / mPlayedFramesAmount) : currentFrameDelay;
             result = Math.max(currentFrameDelay, mAverageFramesDelay) / speedScale;
        }
        return result;
	}
	
	/**
	 * Adds the measured interval to the total, recomputes the delay and restarts the clock, since
	 * updateTime also clears the load time. Then it picks how many frames to advance, moves the
	 * index without notification, counts the frames and flips the parity. Any exception is
	 * reported and gives false.
	 */
	protected boolean calculatePlayFrames(final double currentFrameDelay, final float realTimeDiff, final float sSpeedScale) {
        boolean result = false;
        try {
      	  result = true;
  			mTotalPlayTime += realTimeDiff;
        	mNecessaryFrameDelay = getNecessaryFrameDelay(currentFrameDelay, sSpeedScale);

        	updateTime();
      	  
            // One frame per tick when time is synchronized, the speed is at most normal, or the
            // needed delay is zero.
            if(isSynchronizedTime() || sSpeedScale <= 1 + 0.00001f || Math.abs(mNecessaryFrameDelay) <= 0.00001f) {
                mPlayFramesStep = 1;
            }
            else {
          	  // A fractional speed scale alternates between the lower and the upper whole step
          	  boolean fractionalSpeedScaleFlag = isFractional(sSpeedScale);
          	  float tempSpeedScale = sSpeedScale;
          	  if(fractionalSpeedScaleFlag) {
          		  if(mPlayFramesParityFlag)
          			  tempSpeedScale++;
          		  tempSpeedScale = (int)tempSpeedScale;
          	  }
          	  // Worked example on the first tick, with delay 40, speed 2 and parity false: the
          	  // average is 40, the needed delay is 40/2 = 20, tDiff is 2*40 = 80, and the step is
          	  // (int)(80/20 + 0.5) = 4; on an odd tick the parity adds 1 more. For speed 2.5, even
          	  // ticks use 2 and odd ticks use 3.
          	  mNecessaryFrameDelay = getNecessaryFrameDelay(currentFrameDelay, tempSpeedScale);
                double tDiff = tempSpeedScale > 0.00001f ? tempSpeedScale * mAverageFramesDelay : mAverageFramesDelay;
                mPlayFramesStep = (int)Math.max(tDiff / mNecessaryFrameDelay + 0.5f, 1.0f);
          	  mPlayFramesStep += (mPlayFramesParityFlag ? 1 : 0);
            }
            incrementFrameIndex(isCycling(), (int)mPlayFramesStep, false);
            mPlayedFramesAmount += mPlayFramesStep;
            mPlayFramesParityFlag = !(mPlayFramesParityFlag);
        }
        catch(Throwable e) {
			ExHelper.processException(e);
	    	result = false;
        }
        return result;
	}
	
	/**
	 * The index read here has already been advanced by calculatePlayFrames. A lower index than
	 * before means playback wrapped, so the reset is reported and another delay is waited. An
	 * unchanged index only releases the processing flag taken by playFrame.
	 */
	protected boolean updatePlayFrames(final int currentFrameIndex, final double frameDelay, final boolean runThreadFlag) {
		boolean result = false;
    	final long startRealTime = System.currentTimeMillis();
        final int newFrameIndex = getFrameIndex();
        if(newFrameIndex < currentFrameIndex) {
       		doFrameIndexReset(currentFrameIndex, newFrameIndex);
        	waitForPlayDelay(frameDelay);
        }
        if(newFrameIndex != currentFrameIndex) {
            setFrameLoaded(false);
        	if(mListener != null)
        		mListener.onBeforeFrameLoad(this, newFrameIndex);
    		// In thread mode the worker clears the loaded and processing flags after the load,
    		// even when it fails, so later ticks still run. Otherwise they are cleared inline.
    		// Both flags stay held until the frame is actually loaded.
    		if(runThreadFlag) {
    			result = executeLoadFrameRunnable(new Runnable(){
    				@Override
    				public void run() {
    					try {
    						_doForwardFrame(newFrameIndex, startRealTime);
    					}
    					catch(Throwable e) {
    						ExHelper.processException(e);
    					}
    					finally {
    						setFrameLoaded(true);
    						setFrameProcessing(false);
    					}
    				}
    			});
    		}
    		else {
    			// Inline mode loads on this thread and then releases both flags here, so the next
    			// tick can proceed.
    			result = _doForwardFrame(newFrameIndex, startRealTime);
				setFrameLoaded(true);
		        setFrameProcessing(false);
    		}
        }
        else {
	        setFrameProcessing(false);
        }
		return result;
	}
	
	/**
	 * Runs only while playing and not already processing. The first tick, with mPrevTime 0, starts
	 * the clock, so at normal speed it waits one full delay from now. At normal speed a late tick
	 * sets the needed delay to 0 and advances at once; other speeds always wait the needed delay.
	 * On any exception the clock restarts and playback pauses without joining. Processing is
	 * released here unless updatePlayFrames took over that job.
	 */
	@Override
	public boolean playFrame(final boolean runThreadFlag) {
		boolean result = false;
		if(!(isFrameProcessing())) {
			if(isPlaying()) {
				boolean updateFlag = false;
				setFrameProcessing(true);
				try {
					final Frame frame = getFrame();
					correctViewSize(frame);
					final int currentFrameIndex = getFrameIndex();
					final double currentFrameDelay = getDelay();
					// A speed of 0 or below is treated as 0.1, which keeps the divisions in the
					// delay calculation finite.
					final float sSpeedScale = Math.max(mSpeedScale, 0.1f);
					float realTimeDiff = 0;
					if(mPrevTime == 0) {
						updateTime();
	        			mNecessaryFrameDelay = currentFrameDelay / sSpeedScale;
					}
					else {
				        realTimeDiff = System.currentTimeMillis() - mPrevTime;
					}
					
					if(isNormalSpeed()) {
				        if(realTimeDiff < currentFrameDelay - 0.00001f) {
				        	mNecessaryFrameDelay = currentFrameDelay;
				        	realTimeDiff = waitForPlayDelay(mNecessaryFrameDelay);
				        }
				        else if(realTimeDiff >= 0.00001f){
				        	mNecessaryFrameDelay = 0;
				        }
					}
					else {
						realTimeDiff = waitForPlayDelay(mNecessaryFrameDelay);
					}
					
					
					if(realTimeDiff >= mNecessaryFrameDelay - 0.00001f) {
						boolean calcFlag = calculatePlayFrames(currentFrameDelay, realTimeDiff, sSpeedScale);
						if(calcFlag) {
							mDrawTime = 0;
							result = updatePlayFrames(currentFrameIndex, mNecessaryFrameDelay, runThreadFlag);
							updateFlag = true;
						}
					}
				}
				catch (final Throwable e) {
					ExHelper.processException(e);
	                updateTime();
		            setFrameLoaded(true);
			    	result = false;
			    	updateFlag = false;
			    	pause(false, null);
				}
        		finally {
        			if(!updateFlag) {
        				setFrameProcessing(false);
        			}
        		}
			}
		}
		return result;
	}
	
	/**
	 * Clears the processing flag together with the executor data, so a tick lost with the old
	 * executor cannot block later ticks.
	 */
	@Override
	public void resetExecutorData() {
		super.resetExecutorData();
		setFrameProcessing(false);
	}
	
	/**
	 * The canvas matrix is saved and restored around all drawing. For an undecoded source the
	 * frame is drawn, and when playing a threaded decode starts at the current index with another
	 * refresh queued. While decoding, each redraw draws and queues the next one. Once decoded, a
	 * paused dynamic image first reloads its frame on the load pool unless the force flag is set.
	 * The redraw listener runs only when this returns true.
	 */
	@Override
	public boolean redraw(final IBasicOutputView v, final Canvas iCanvas, final GL10 gl) {
	
		boolean result = false;
	    
		if(v != null) {
			if(getVisibility() == View.VISIBLE) {
					try {
						if(iCanvas != null)
							iCanvas.save(Canvas.MATRIX_SAVE_FLAG);
						try {
							Frame frame = getFrame();
							if(frame != null) {
								frame.setColored(isColored());
								frame.setMirrored(isMirrored());
								frame.setViewAngle(getViewAngle());
								correctViewSize(frame);
								if(mDecodeStatus == DECODE_STATUS_UNDECODE) {
									drawFrame(iCanvas, gl, frame);
									if(isPlaying()) {
										decode(getFrameIndex(), true);
										v.postRefresh();
										mNeedToRefreshFlag = false;
										result = true;
									}
								} else if(mDecodeStatus == DECODE_STATUS_DECODING) {
									drawFrame(iCanvas, gl, frame);
									v.postRefresh();
									mNeedToRefreshFlag = false;
									result = true;
								} else if(mDecodeStatus == DECODE_STATUS_DECODED) {
									if(mImageType == IMAGE_TYPE_STATIC) {
										drawFrame(iCanvas, gl, frame);
									}
									else if(mImageType == IMAGE_TYPE_DYNAMIC) {
										if(isPlaying())  {
											if(isNeedToRefresh()) {
												drawFrame(iCanvas, gl, frame);
											}
										}
										else {
											if(!(isForceDrawStaticImage()))
												loadCurrentFrame(true); 
											if(frame != null)
												drawFrame(iCanvas, gl, frame);
										}
									}
									else {
										drawFrame(iCanvas, gl, frame);
									}
									mNeedToRefreshFlag = false;
									result = true;
								}
							}
							
							if(result && mOnRedrawListener != null) {
								if(iCanvas != null) {
									mOnRedrawListener.onRedraw(this, iCanvas);
								}
								else if(gl != null) {
									mOnRedrawListener.onRedraw(this, gl);
								}
							}
						}
		    			finally {
		    				if(iCanvas != null)
		    					iCanvas.restore();
		    			}
					}
					catch (final Throwable e) {
						ExHelper.processException(e);
						postOnException(e, "BasicFramesView.redraw");
			            result = false;
					}
			}
		}
		
		return result;
	}
	
	/**
	 * The drawing flag stops nested draws. A drawable view goes through redraw; otherwise the
	 * current frame is drawn directly and its time is added to the draw time. Statistics follow on
	 * whichever target was given. The finally block always clears the pending-refresh and drawing
	 * flags.
	 */
	@Override
	protected void drawControl(final Canvas iCanvas, final GL10 gl) {
		try {
			if(!mIsDrawingFlag) {
				mIsDrawingFlag = true;
				if(!isLockDraw()) {
						if(isDrawable()) {
							redraw(this, iCanvas, gl);
						}
						else {
							final long startTime = System.currentTimeMillis();
							final Frame frame = getFrame();
							if(frame != null) {
								frame.setColored(isColored());
								frame.setMirrored(isMirrored());
								frame.setViewAngle(getViewAngle());
								correctViewSize(frame);
								drawFrame(iCanvas, gl, frame);
							}
							mDrawTime += (float)(System.currentTimeMillis() - startTime);
						}
	
				    	if(iCanvas != null)
				    		drawStatistics(iCanvas);
				    	else if(gl != null)
				    		drawStatistics(gl);
			    }
			}
		}
		finally {
			mNeedToRefreshFlag = false;
			mIsDrawingFlag = false;
		}
	}
	
	protected void drawStatistics(final Canvas iCanvas) {
		if(mOnRedrawListener != null)
			mOnRedrawListener.onDrawStatistics(this, iCanvas);
	}
	
	protected void drawStatistics(final GL10 gl) {
		if(mOnRedrawListener != null)
			mOnRedrawListener.onDrawStatistics(this, gl);
	}
	
	/**
	 * Uses the static default delay when the shared flag is set, and the subclass's current frame
	 * delay otherwise.
	 */
	public double getDelay() {
		return isDefaultDelay() ? getDefaultDelay() : getCurrentFrameDelay();
	}

    /**
     * Does nothing and returns false for a missing file. Reopening the same path, compared
     * ignoring case, decodes only if the current one is decoded. Otherwise it drops the resource
     * source, resets type, status and playing, and decodes when asked. It returns true even when
     * no decoding is started.
     */
    public boolean open(final String filePath, int frame_index, final boolean iDecodeFlag, final boolean iDecodeExecutorFlag) {
    	boolean result = false;
    	Log.i("BasicFrameView.open:" + filePath);
    	final File F = new File(filePath);
    	if(F.exists()) {
    		boolean oDecodeFlag = iDecodeFlag;
    		if(getFilePath() != null && getFilePath().compareToIgnoreCase(filePath) == 0) {
    			oDecodeFlag &= isDecoded();
    		}
    		mResourceId = 0;
    		mResourceDescription = "";
    		setFilePath(filePath);
        	clear();
        	mImageType = IMAGE_TYPE_UNKNOWN;
        	mDecodeStatus = DECODE_STATUS_UNDECODE;
    		setPlaying(false);
    		
    		mInputStream = null ;
    		
    		if(oDecodeFlag) {
    			decode(frame_index, iDecodeExecutorFlag);
    		}
			postRefresh();
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * An id of 0 is rejected. The file path is set to null so that createInputStream falls through
     * to the resource, and a null description becomes an empty string.
     */
    public boolean open(final int resId, int frame_index, final String resDescription, final boolean iDecodeFlag, final boolean iDecodeExecutorFlag) {
    	boolean result = false;
    	Log.i("BasicFrameView.open:" + resId);
    	if(resId != 0) {
    		setFilePath(null);
    		mResourceId = resId;   
    		mResourceDescription = resDescription == null ? "" : resDescription;   
        	clear();
    		
    		mInputStream = null ;
   	
        	mImageType = IMAGE_TYPE_UNKNOWN;
        	mDecodeStatus = DECODE_STATUS_UNDECODE;
    		setPlaying(false);
    		if(iDecodeFlag) {
    			decode(frame_index, iDecodeExecutorFlag);
    		}
			postRefresh();
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Resource data takes precedence over the file path. The one-shot after-decode listener
     * unregisters itself before applying the segment, which is why callOnAfterDecodeListeners
     * walks a copy. It is registered even when open returns false, so it fires on the next
     * after-decode callback.
     */
    public boolean open(final VideoSegment vs, final boolean iDecodeFlag, final boolean iDecodeExecutorFlag) {
		boolean result = false;
    	if(VideoSegment.isValid(vs)) {
    		if(vs.isValidSourceResourceData()) {
    			result = open(vs.getSourceResourceId(), 
    					vs.getFrameIndex(), 
    					vs.getSourceResourceDescription(), 
    					iDecodeFlag, 
    					iDecodeExecutorFlag);
    		}
    		else {
    			result = open(vs.getSourceFilePath(), vs.getFrameIndex(), iDecodeFlag, iDecodeExecutorFlag);
    		}
    		
			final OnAfterDecodeListener listener = new OnAfterDecodeListener() {

				@Override
				public void onAfterDecode(final BasicFramesView control) { 
					unregisterOnAfterDecodeListener(this);
					applyVideoSegment(vs);
				}
				
			};
			registerOnAfterDecodeListener(listener);
			
    	}
    	return result;
    }
    
    public void clearFragmentArea() {
    	mFragmentRect = null;
    }
    
    public void zoomToArea(final int oWidth, final int oHeight, 
    		final int srcWidth, final int srcHeight,
    		final RectF area) {
    	zoomToArea(oWidth, oHeight, 
        		srcWidth, srcHeight, 
        		new Rect((int)area.left, (int)area.top, (int)area.right, (int)area.bottom));
    }
    
    /**
     * A null ZoomData is ignored. The maximum zoom is raised first when the area needs more, so
     * the clamp in setZoomScale cannot cut the requested scale. Scale and center offset are then
     * set with notification.
     */
    public void zoomToArea(final int oWidth, final int oHeight, 
    		final int srcWidth, final int srcHeight,
    		final Rect area) {

    	final ZoomData zd = ZoomData.create(oWidth, oHeight, 
    			srcWidth, srcHeight, 
    			area);
    	if(zd != null) {
            if(zd.getScale() > getMaxZoomScale() + 0.00001f) {
            	setMaxZoomScale(zd.getScale());
            }
            setZoomData(zd.getScale(), zd.getCx(), zd.getCy(), true);
    	}
    }
    
	/**
	 * Needs a valid segment and a laid-out view with nonzero size. The crop area is kept as the
	 * fragment outline. A whole-file segment resets the range to every frame and leaves the zoom
	 * alone. Otherwise it sets the segment's range and zooms to its crop area. Range changes are
	 * silent, and only the apply callback is posted.
	 */
	public boolean applyVideoSegment(final VideoSegment vs) {
		boolean result = false;
		final int outputWidth = getWidth();
		final int outputHeight = getHeight();
  		if(VideoSegment.isValid(vs) && outputWidth > 0 && outputHeight > 0) {
  			mFragmentRect = new RectF(vs.getCropArea());
  			if(vs.isWholeFile()) {
				setFramesRange(0, 0, getFramesAmount() - 1, false);
	        }
  			else {
	            setFramesRange(vs.getMinFrameIndex(), vs.getFrameIndex(), vs.getMaxFrameIndex(), false);
	            zoomToArea(outputWidth, outputHeight, 
	            		vs.getSourceWidth(), vs.getSourceHeight(),
	            		mFragmentRect);
  			}
            postOnApplyVideoSegment(this, vs);
            result = true;
  		}
  		return result;
	}
    
    /**
     * The status becomes DECODING before the index is set, and since that is not decoded,
     * setFrameIndex parks the index at min: decode(5) with min 0 leaves index 0. The requested
     * frame index goes to runDecoding on the decode executor or on this thread.
     */
    public void decode(int frame_index, final boolean iThreadFlag) {
    	Log.i("BasicFramesView.decode:" + iThreadFlag);
    	clear();
        mDecodedFlag = false;
        mDecodeStatus = DECODE_STATUS_DECODING;
   	    setFrameIndex(frame_index);
    	if(iThreadFlag) {
    		startDecodeExecutor(frame_index);
    	}
    	else {
        	runDecoding(frame_index);
    	}
    }

	protected abstract boolean runDecoding(final int fIndex);
	
	protected abstract void setDecoder(final BasicDecoderInterface decoder);

    protected Matrix getSkewMatrix() {
		Matrix m = new Matrix();
		if(m != null) {
			m.postSkew(getSkewX(), getSkewY());
		}
    	return m;
    }
    
    /**
     * The rotation is about the origin, followed by a shift right by the image height. At 90
     * degrees (x, y) maps to (-y, x), so x in [-h, 0] moves back to [0, h].
     */
    protected Matrix getViewRotationMatrix() {
		Matrix m = new Matrix();
		if(m != null) {
			m.postRotate(mViewAngle, 0, 0);
			m.postTranslate(getImageHeight(), 0);
		}
		return m;
    }
    
    /**
     * Flips horizontally about the image's vertical center line.
     */
    protected Matrix getMirrorMatrix() {
		Matrix m = new Matrix();
		if(m != null) {
			m.postScale(-1, 1, getImageWidth() / 2.0f, 0);
		}
		return m;
    }
    
    /**
     * Rotates about the Y axis in 3D, pushed 5 units along z. The pre- and post-translations make
     * the view center the pivot.
     */
    protected Matrix getRotationMatrix(final float angle) {
		Matrix m = new Matrix();
		if(m != null) {
			Camera camera = new Camera();
			if(camera != null) {
				camera.rotateY(angle);
                camera.translate(0f,0f,5f);
                camera.getMatrix(m);
    			int CenterX = getViewWidth() / 2;
    			int CenterY = getViewHeight() / 2;
    			m.preTranslate(-CenterX, -CenterY);
    	        m.postTranslate(CenterX, CenterY);
			}
		}
		return m;
    }
    
    /**
     * When both are present the first matrix is changed in place and returned. When either is null
     * the second argument is returned.
     */
    protected static Matrix concatMatrices(final Matrix m1In, final Matrix m2) {
    	Matrix result = m1In;
    	if(result != null && m2 != null) {
			m1In.postConcat(m2);
    	}
    	else
    		result = m2;
    	return result;
    }
    
    /**
     * Only pixel and bitmap frames of nonzero size are drawn here, never textures. The transforms
     * are applied in this order: mirror, 3D rotation, skew, view rotation, then a uniform scale to
     * the view rect and a shift to (mX, mY). For example, a 960x540 view rect and a 1920x1080
     * frame give f = 0.5, with the frame's sides swapped when rotated.
     */
    protected void drawFrame(final Canvas iCanvas, final Frame frame) {
		if(iCanvas != null && frame != null) {
			final int w = frame.getWidth();
			final int h = frame.getHeight();
			final Frame.FrameMode frame_mode = frame.getFrameMode();
			if(isValid(frame) && 
					frame_mode != Frame.FrameMode.FM_TEXTURE && 
					w > 0 && h > 0) {
				
				final Frame.Config frame_config = frame.getConfig();
				
		        Matrix m = new Matrix();
			    if(isMirrored()) {
			    	m = concatMatrices(m, getMirrorMatrix());
			    }

			    if(isRotation()) {
			    	m = concatMatrices(m, getRotationMatrix(getRotationAngle()));
			    }

			    if(isSkew()) {
			    	m = concatMatrices(m, getSkewMatrix());
			    }
				if(isViewRotated()) {
			    	m = concatMatrices(m, getViewRotationMatrix());
				}
				if(m != null) {
					boolean isViewRotated = isViewRotated(); 
					final float f = Math.min(mViewRect.width() / (isViewRotated ? frame.getHeight() : w), mViewRect.height() / (isViewRotated ? frame.getWidth() : h)); 
			        m.postScale(f, f);
			        final float offset_x = mX;
					final float offset_y = mY;
					m.postTranslate(offset_x, offset_y);
		        }
				Bitmap bitmap = null;
				// Only ARGB_8888 and RGB_565 pixel buffers are copied into a temporary bitmap.
				// That bitmap is recycled after drawing, while a frame's own bitmap is left as is.
				if(frame_mode == Frame.FrameMode.FM_PIXELS) {
					if(frame.getPixels() != null && (frame_config == Frame.Config.ARGB_8888 || frame_config == Frame.Config.RGB_565)) {
						bitmap = Bitmap.createBitmap(w, h, Frame.Config.convert(frame_config));
						if(bitmap != null)
							bitmap.copyPixelsFromBuffer(frame.getPixels());
					}
				}
				else if(frame_mode == Frame.FrameMode.FM_BITMAP) {
					bitmap = frame.getImage();
				}
				if(isValid(bitmap)) {
					if(m != null)
				        iCanvas.drawBitmap(bitmap, m, getBitmapPaint());
					else 
				        iCanvas.drawBitmap(bitmap, null, mViewRect, getBitmapPaint());
					if(bitmap != frame.getImage())
						bitmap.recycle();
				}
			}
		}
    }
    
    /**
     * The frame's color, mirror and angle state is copied onto the shared texture before the
     * decoder draws it into the view rect. Errors are reported and give false.
     */
    protected boolean drawFrame(final GL10 gl, final Frame frame) {
    	boolean result = false;
    	try {

        	final BasicDecoderInterface decode = getDecoder();
        	if(decode != null && mViewRect != null && mFrameTexture != null) {
					mFrameTexture.setColored(frame.isColored());
					mFrameTexture.setMirrored(frame.isMirrored());
					mFrameTexture.setAngle(frame.getViewAngle());
					result = decode.onDrawFrame(gl, mViewRect, frame, mFrameTexture);
			}
    	}
    	catch (final Throwable e) {
			ExHelper.processException(e);
	    	result = false;
    	}
    	return result;
    }
    
    /**
     * A zero-size frame is not drawn, but the shade outside the crop rect and the fragment outline
     * are still drawn, inside the view bounds minus one pixel.
     */
    protected void drawFrame(final Canvas iCanvas, final GL10 gl, final Frame frame) {
    	try {
    		if(frame.getWidth() > 0 && frame.getHeight() > 0) {
    			if(iCanvas != null)
    				drawFrame(iCanvas, frame);
    			else {
    				drawFrame(gl, frame);
    			}
    		}
    		shadeArea(iCanvas, gl, getWidth() - 1, getHeight() - 1, mViewRect, mCropRect, getShadePaint());
			drawFragmentArea(iCanvas, gl, mViewRect, mFragmentRect);
    	}
    	catch (final Throwable e) {
			ExHelper.processException(e);
    	}
    }
    
    /**
     * Swaps edges in place so that left is at most right and top at most bottom.
     */
    public static void correctRect(final RectF rt) {
    	if(rt != null) {
	    	final float l = Math.min(rt.left, rt.right);
	    	final float t = Math.min(rt.top, rt.bottom);
	    	final float r = Math.max(rt.left, rt.right);
	    	final float b = Math.max(rt.top, rt.bottom);
			rt.set(l, t, r, b);
    	}
    }
    
    public static RectF mapRect(final Matrix m, RectF rt) {
    	if(m != null && rt != null) {
        	m.mapRect(rt);
        }
    	return rt;
    }

	/**
	 * Covers the shade rect minus the hole with up to four bars. With shade 0,0,100,100 and hole
	 * 20,30,80,70 these are left 0..20 at full height, top 20..80 x 0..30, right 80..100 at full
	 * height and bottom 20..80 x 70..100. Without a paint the canvas bars use fixed colors. In GL
	 * one crop-rect shape takes all the coordinates and is drawn only if some bar is visible.
	 */
	public void shadeArea(final Canvas iCanvas, final GL10 gl,
			final float max_x, final float max_y,
			final RectF shadeRect, final RectF holeRect, final Paint shadePaint) {
		if(GraphicHelpers.isVisibleCropRect(max_x, max_y, shadeRect, holeRect)) {
	        final int sl = (int)Math.min(shadeRect.left, shadeRect.right);
	        final int st = (int)Math.min(shadeRect.top, shadeRect.bottom);
	        final int sr = (int)Math.max(shadeRect.left, shadeRect.right);
	        final int sb = (int)Math.max(shadeRect.top, shadeRect.bottom);
	        
    		final int hl = (int)Math.min(holeRect.left, holeRect.right);
    		final int ht = (int)Math.min(holeRect.top, holeRect.bottom);
    		final int hr = (int)Math.max(holeRect.left, holeRect.right);
    		final int hb = (int)Math.max(holeRect.top, holeRect.bottom);
    	
			boolean visibilityFlag0 = hl > sl && sb > st;
			boolean visibilityFlag1 = hr > hl && ht > st;
			boolean visibilityFlag2 = sr > hr && sb > st;
			boolean visibilityFlag3 = hr > hl && sb > hb;

			if(iCanvas != null) {
				if(visibilityFlag0) 
		    		iCanvas.drawRect(sl, st, hl, sb, shadePaint != null ? shadePaint : getShadePaint(Color.RED, 127));
				if(visibilityFlag1) 
					iCanvas.drawRect(hl, st, hr, ht, shadePaint != null ? shadePaint : getShadePaint(Color.GREEN, 127));
				if(visibilityFlag2) 
					iCanvas.drawRect(hr, st, sr, sb, shadePaint != null ? shadePaint : getShadePaint(Color.BLUE, 127));
				if(visibilityFlag3) 
					iCanvas.drawRect(hl, hb, hr, sb, shadePaint != null ? shadePaint : getShadePaint(Color.YELLOW, 127));
			}
			else if(mShadeRect != null) {
				if(mShadeRect.setVisible(visibilityFlag0 | visibilityFlag1 | visibilityFlag2 | visibilityFlag3)) {
					mShadeRect.initCoords(sl, st, sr, sb, hl, ht, hr, hb);
					mShadeRect.onDrawFrame(gl);
				}
			}
				
		}
	}

    /**
     * Canvas only. Fragment coordinates are in source pixels and are mapped with fit scale times
     * zoom plus the offset: scale 0.5 and zoom 2 give 1, so left 100 draws at 100 + mX. The dashed
     * outline uses a stroke of at least 1 and dashes of at least 2 pixels, and outside silent
     * logging the corners and zoom are labeled. Finally everything outside the fragment inside the
     * view rect is shaded.
     */
    protected void drawFragmentArea(final Canvas canvas, final GL10 gl, final RectF viewRect, final RectF fragmentRect) {
    	if(canvas != null && viewRect != null && fragmentRect != null) {
    		final double scale = mOutputScale * mZoomScale;
    		final int l = (int)(fragmentRect.left * scale + mX);
    		final int t = (int)(fragmentRect.top * scale + mY);
    		final int r = (int)(fragmentRect.right * scale + mX);
    		final int b = (int)(fragmentRect.bottom * scale + mY);
    		
    		final Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG); 
            paint.setStrokeWidth((int)Math.max(scale, 1));  
            paint.setStyle(Paint.Style.STROKE);  
            paint.setColor(Color.RED);  
            paint.setAntiAlias(true);

            final PathEffect DashPath = new DashPathEffect(
            		new float[] { 
            				Math.max((int)(2 * scale), 2), 
            				Math.max((int)(2 * scale), 2) }, 0);
			paint.setPathEffect(DashPath);
			canvas.drawRect(l, t, r, b, paint);
			if(!(Log.isSilentMode())) {
		    	final String lbText = fragmentRect.left + ", " + fragmentRect.bottom;
		    	final String rtText = fragmentRect.right + ", " + fragmentRect.top;
		    	final float offsetX = getZoomCenterOffsetX();
		    	final float offsetY = getZoomCenterOffsetY();
		    	final String zoomText = String.format(Locale.getDefault(), "%d, %d (%.2f)", 
		    			(int)offsetX, 
		    			(int)offsetY, 
		    			mZoomScale);
		    	
		    	
				final TextPaint textPaint = new TextPaint();   
			    textPaint.setTextSize(convertMmToPixel(2.0f));  
			    textPaint.setColor(Color.WHITE);  
			    textPaint.setTextAlign(Paint.Align.LEFT); 
	
			    final Rect bounds = new Rect();
			    textPaint.getTextBounds(lbText, 0, lbText.length(), bounds);
			    canvas.drawText(lbText, l + 2, b - 2, textPaint);   
	
			    final Rect bounds2 = new Rect();
			    textPaint.getTextBounds(rtText, 0, rtText.length(), bounds2);
			    canvas.drawText(rtText, r - bounds2.width() - 2, bounds2.height() + t + 2, textPaint);   
	
			    final Rect bounds3 = new Rect();
			    textPaint.getTextBounds(zoomText, 0, zoomText.length(), bounds3);
			    canvas.drawText(zoomText, (l + r)/2 - bounds3.width()/2, (t + b)/2 - bounds3.height()/2, textPaint);   
			}
		    shadeArea(canvas, gl, getWidth() - 1, getHeight() - 1, viewRect, new RectF(l, t, r, b), getShadePaint());
    	}
    }
    
    /**
     * Synchronized on the view, so loads from several pool threads run one at a time, and nothing
     * happens before decoding. The load listener runs in finally, so it also fires when the
     * subclass load throws, and it gets the index and frame as they are after the load.
     */
    protected synchronized void _loadFrameBitmap(final boolean listenerFlag, final OnLoadFrameListener onLoadFrameListener) {
		if(isDecoded()) {
			final long startLoadTime =  System.currentTimeMillis();
	        try {
        		setFrameLoaded(false);
                if(listenerFlag && mListener != null)
                	mListener.onBeforeFrameLoad(this, getFrameIndex());
                getCurrentFrameImage();
        		if(listenerFlag && mListener != null)
                	mListener.onAfterFrameLoad(this, getFrameIndex(), getFrame());
	        }
	        finally {
	        	if(onLoadFrameListener != null) {
	        		final int frame_index = getFrameIndex();
	        		final Frame frame = getFrame();
	        		final long call_time = System.currentTimeMillis() - startLoadTime;
					onLoadFrameListener.onLoadFrame(this,
	        				frame_index,
	        				frame,
	        				call_time);
	        	}
	            setFrameLoaded(true);
	        }
		}
    }
    
    /**
     * With threadFlag the load runs on the load pool; otherwise it runs on this thread. Inline
     * loads always fire the view listener's before and after callbacks, while pool loads do so
     * only when the decoder's index differs from the requested one. An InterruptedException, as
     * from a pool shutdown, is ignored.
     */
    public void loadCurrentFrame(final boolean threadFlag) {
    	 
        final Runnable loadFrameBitmapRunnable = new Runnable() {
			public void run() {
				try {

		    		final boolean z = !threadFlag || getFrameIndex() != getCurrentFrameIndex();
		    		if(!(threadFlag) || isValidLoadFramesExecutor()) {
						final OnLoadFrameListener onLoadFrameBitmapListener = new OnLoadFrameListener() {
				    		private long mStartTime = System.currentTimeMillis();
				    		@Override
							public void onLoadFrame(final BasicFramesView bfv, final int index, final Frame frame, final long time) {
								if(!(threadFlag) || isValidLoadFramesExecutor()) {
									if(isValid(frame)) {
										// The refresh is wrapped in the force flag so that redraw
										// does not start another load of the same frame; it
										// refreshes only while playing.
										getHandler().post(new Runnable() {
											@Override
											public void run() {
												try {
													setForceDrawStaticImage(true);
													if(isPlaying()) 
														refresh();
												}
												finally {
													setForceDrawStaticImage(false);
												}
										    }});
									}
									mDrawTime = System.currentTimeMillis() - mStartTime;

								}
							}};
							
						if(onLoadFrameBitmapListener != null) {
							_loadFrameBitmap(z, onLoadFrameBitmapListener);
						}
		    		}
				}
				catch(Throwable e) {
					if(!(e instanceof InterruptedException)) {
						ExHelper.processException(e);
					}
				}
			}
		};

		if(threadFlag) {
			executeLoadFrameRunnable(loadFrameBitmapRunnable);
		}
		else {
			if(loadFrameBitmapRunnable != null)
				loadFrameBitmapRunnable.run();
		}
    }
    
	public float getSkewX() {
		return mSkewX;
	}

	/**
	 * Skew and 3D rotation setters only store the value. Unlike mirror, color and view angle they
	 * post no refresh.
	 */
	public void setSkewX(final float iValue) {
		mSkewX = iValue;
	}

	public float getSkewY() {
		return mSkewY;
	}

	public void setSkewY(final float iValue) {
		mSkewY = iValue;
	}

	public boolean isSkew() {
		return mSkewFlag;
	}

	public void setSkew(final boolean iValue) {
		mSkewFlag = iValue;
	}

	public float getRotationAngle() {
		return mRotationAngle;
	}

	public void setRotationAngle(final float iValue) {
		mRotationAngle = iValue;
	}

	public boolean isRotation() {
		return mRotationFlag;
	}

	public void setRotation(final boolean iValue) {
		mRotationFlag = iValue;
	}

	public boolean isMirrored() {
		return mMirroredFlag;
	}

	public void setMirrored(final boolean iValue) {
		mMirroredFlag = iValue;
		postRefresh();
	}

	public boolean isColored() {
		return mColoredFlag;
	}

	public void setColored(final boolean iValue) {
		mColoredFlag = iValue;
		postRefresh();
	}
    
	public float getViewAngle() {
		return mViewAngle;
	}

	public void setViewAngle(final float iValue) {
		mViewAngle = iValue;
		postRefresh();
	}

	/**
	 * The view angle takes only two values here, 0 and 90. The zoom is reset because rotation
	 * swaps the frame's width and height used for fitting.
	 */
	public void rotateViewCW() {
		if(!(isViewRotated())) {
			mViewAngle = 90;
			resetZoom();
		}
	}
	
	public void rotateViewCCW() {
		if(isViewRotated()) {
			mViewAngle = 0;
			resetZoom();
		}
	}
    
	
	public float getSpeedScale() {
		return mSpeedScale;
	}

	public void setSpeedScale(final float iValue) {
		mSpeedScale = iValue;
	}

	public double getZoomScale() {
		return mZoomScale;
	}

	public void setZoomData(final double scale, final float cx, final float cy, final boolean updateFlag) {
		setZoomScale(scale, updateFlag);
		setZoomCenterOffset(cx, cy, updateFlag);
	}
	
	
	/**
	 * Unless zoom changes are locked, the scale is rounded to two decimals (1.234 becomes 1.23)
	 * and clamped, and the center offsets grow with the ratio: going from 1 to 2 moves an offset
	 * of 50 to 100. The zoom notification is sent whenever updateFlag is set, even when locked.
	 */
	public void setZoomScale(final double scale, final boolean updateFlag) {
		if(!(isLockZoomChange())) {
			double d = scale;
	    	d = (double)Math.round(100.0 * d);
	    	d = d / 100.0;
			final double oldZoomScale = mZoomScale;
	    	mZoomScale = Math.min(Math.max(mMinZoomScale, d), mMaxZoomScale);
	        if(oldZoomScale > 0.00001) {
		        mZoomCenterOffsetX *= (mZoomScale / oldZoomScale);
		        mZoomCenterOffsetY *= (mZoomScale / oldZoomScale);
	        }
			correctViewSize(getFrame());
	    }
		if(updateFlag)
			doZoomChange();
	}
	
	public float getZoomCenterOffsetX() {
		return mZoomCenterOffsetX;
	}

	/**
	 * Single-axis setters always notify, unlike setZoomCenterOffset, which takes a flag.
	 */
	public void setZoomCenterOffsetX(final float iValue) {
		mZoomCenterOffsetX = iValue;
		correctViewSize(getFrame());
		doZoomChange();
	}

	public float getZoomCenterOffsetY() {
		return mZoomCenterOffsetY;
	}

	public void setZoomCenterOffsetY(final float iValue) {
		mZoomCenterOffsetY = iValue;
		correctViewSize(getFrame());
		doZoomChange();
	}

	public void setZoomCenterOffset(final float iX, final float iY, final boolean updateFlag) {
		mZoomCenterOffsetX = iX;
		mZoomCenterOffsetY = iY;
		correctViewSize(getFrame());
		if(updateFlag)
			doZoomChange();
	}

	public boolean isSynchronizedTime() {
		return mSynchronizedTimeFlag;
	}

	public void setSynchronizedTime(final boolean iValue) {
		mSynchronizedTimeFlag = iValue;
	}
	
	public boolean isLockZoomChange() {
		return mLockZoomChangeFlag;
	}

	public void setLockZoomChange(final boolean iValue) {
		mLockZoomChangeFlag = iValue;
	}
	
	/**
	 * Tests only for a non-null executor, not whether it still runs; the post* helpers use this to
	 * decide between posting and running inline.
	 */
	public boolean isDecodeExecutorActive() {
		return mDecodeExecutor != null;
	}

	public final RectF getViewRect() {
		return mViewRect;
	}
	
	public final RectF getCropRect() {
		return mCropRect;
	}
	
	/**
	 * Replaces the rect object, but setViewRect copies the view rect into it whenever the view
	 * rect changes.
	 */
	public final void setCropRect(final RectF iValue) {
		mCropRect = iValue;
		postRefresh();
	}
	
	public final Rect getStatisticsRect() {
		return mStatisticsRect;
	}
	
	public final void setStatisticsRect(final Rect iValue) {
		mStatisticsRect = iValue;
		postRefresh();
	}

	/**
	 * Clips the view rect to the view's own bounds. A view rect from -100 to 1100 in a 1000-wide
	 * view gives 0..1000, and one from 200 to 1200 gives 200..1000.
	 */
	public Rect calcVisibleFrameRect() {
		RectF viewRect = getViewRect();
		
		int sW = getWidth();
		int sH = getHeight();
		
		float vX = viewRect.left;
		float vY = viewRect.top;
		float vW = viewRect.right - vX;
		float vH = viewRect.bottom - vY;
		
		if(vX < 0 && vX + vW <= sW) {
			vW += vX;
			vX = 0;
		}
		else if(vX > 0 && vX + vW > sW) {
			vW = sW - vX;
		}
		else if(vX < 0 && vX + vW > sW) {
			vW = sW;
			vX = 0;
		}
		
		if(vY < 0 && vY + vH <= sH) {
			vH += vY;
			vY = 0;
		}
		else if(vY > 0 && vY + vH > sH) {
			vH = sH - vY;
		}
		else if(vY < 0 && vY + vH > sH) {
			vH = sH;
			vY = 0;
		}
		return new Rect((int)vX, (int)vY, (int)(vX + vW), (int)(vY + vH));
	}
	
	public RectF calculateFrameRect() {
		return calculateFrameRect(getViewRect(), new RectF(0, 0, getWidth(), getHeight()));
	}
	
	public RectF calculateFrameRect(final RectF iCropRect) {
		return calculateFrameRect(getViewRect(), iCropRect);
	}
	
	/**
	 * Maps a crop rect given in view coordinates to image pixels. Rotation is undone about the
	 * view rect's top-left corner, then the ratio of image size to view size is applied with
	 * rounding. For a 1920x1080 image in view rect 0,210..960,750 the factor is 2, so crop
	 * 100,260..500,460 gives 200,100..1000,500. The result is ordered, clamped to the image, and
	 * all zeros for an empty view rect.
	 */
	public RectF calculateFrameRect(final RectF iViewRect, final RectF iCropRect) {
		RectF result = new RectF(0, 0, 0, 0);
		int iW = getImageWidth();
		int iH = getImageHeight();
		final RectF viewRect = new RectF(iViewRect);
		final RectF cropRect = new RectF(iCropRect);
		if(isViewRotated()) {

			Matrix m = new Matrix();
			m.setRotate(-mViewAngle, viewRect.left, viewRect.top);
			mapRect(m, viewRect);
			mapRect(m, cropRect);
		}

		if(viewRect.width() > 0 && viewRect.height() > 0) {
			float factorW = (float)iW / (float)viewRect.width();   
			float factorH = (float)iH / (float)viewRect.height();
	
			int fL = (int)((cropRect.left - viewRect.left) * factorW + 0.5);   
			int fR = (int)((cropRect.right - viewRect.left) * factorW + 0.5);   
			int fT = (int)((cropRect.top - viewRect.top) * factorH + 0.5);   
			int fB = (int)((cropRect.bottom - viewRect.top) * factorH + 0.5);
			if(fL > fR) {
				int aux = fL;
				fL = fR;
				fR = aux;
			}
			if(fT > fB) {
				int aux = fT;
				fT = fB;
				fB = aux;
			}
	
	
	      	fL = Math.max(fL, 0);
	      	fT = Math.max(fT, 0);
	      	fR = Math.min(fR, iW);
	      	fB = Math.min(fB, iH);
	      	
			result.set(fL, fT, fR, fB);
		}

    	return result;
    }

	protected void doZoomChange() {
		if(mListener != null) {
			mListener.onZoomChange(this);
		}
	}

	/**
	 * Resets the range to every frame and the index to 0, with notification.
	 */
	public void resetFramesRange() {
		setFramesRange(0, 0, getFramesAmount() - 1, true);
	}
	
	public void resetZoom(final float scale) {
    	setZoomData(scale, 0, 0, true);
	}

	public void resetZoom() {
    	setZoomData(1, 0, 0, true);
	}
	
	/**
	 * Zooms back to the segment's fragment when one is set and the decoder exists; otherwise it
	 * doubles the zoom around the center.
	 */
	public void expandZoom() {
		if(mFragmentRect != null && getDecoder() != null) {
			zoomToArea(getWidth(), getHeight(), getDecoder().getWidth(), getDecoder().getHeight(), mFragmentRect);
		}
		else {
			setZoomData(2.0f, 0, 0, true);
		}
	}
	
	public boolean isEmpty() {
		return getFramesAmount() <= 0;
	}
	
	/**
	 * A null paint draws the bitmap unchanged; the grayscale paint is used only when colored
	 * output is off.
	 */
	protected Paint getBitmapPaint() {
			return isColored() ? null : mGrayscalePaint;
	}

	/**
	 * A saturation of 0 in the color matrix strips all color from anything drawn with this paint.
	 */
	public static Paint getGrayscalePaint() {
		Paint grayPaint = new Paint(); 
		ColorMatrix cm = new ColorMatrix(); 
        cm.setSaturation(0); 
        
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm); 
        grayPaint.setColorFilter(f);
        return grayPaint;
	}
	
	public double getFps() {
		return getDecoder() != null ? getDecoder().getFps() : 0.0;
	}

	public double getSaveFps() {
		return getDecoder() != null ? getDecoder().getSaveFps() : 0.0;
	}
	
	/**
	 * Restarts the tick clock and clears the real load time that slow-speed delays depend on.
	 */
	public void updateTime() {
        mPrevTime = System.currentTimeMillis();  
		mRealFramesLoadTime = 0;
	}
	
	public boolean isCycling() {
		return mCyclingFlag;
	}
	
	public void setCycling(final boolean iValue) {
		mCyclingFlag = iValue;
	}
	
	public float getFramesStep() {
		return mPlayFramesStep;
	}
	
	public float getDrawTime() {
		return mDrawTime;
	}
	
    /**
     * AT_MOST and EXACTLY both take the given size, while UNSPECIFIED falls back to the stored
     * minimum. Both sides are then capped at the screen size, stored as the view size and passed
     * to the base class as exact specs.
     */
    @Override
    public void measure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Always update maximum sizes.
        updateMaximumWidth();
        updateMaximumHeight();

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int dw = getMinimumWidth();
        int dh = getMinimumHeight();

        if (widthSpecMode == MeasureSpec.AT_MOST) {
            dw = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.EXACTLY) {
            dw = widthSpecSize;
        }

        if (heightSpecMode == MeasureSpec.AT_MOST) {
            dh = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            dh = heightSpecSize;
        }
        
        dw = Math.min(dw, getMaximumWidth());
        dh = Math.min(dh, getMaximumHeight());

        mViewWidth = dw;
        mViewHeight = dh;

        int desiredWSpec = MeasureSpec.makeMeasureSpec(
                dw,
                MeasureSpec.EXACTLY);
        
        int desiredHSpec = MeasureSpec.makeMeasureSpec(
                dh,
                MeasureSpec.EXACTLY);

        super.measure(desiredWSpec, desiredHSpec);
    }

    public int getMinimumWidth() {
        return mMinWidth;
    }

    public void setMinimumWidth(final int minWidth) {
        mMinWidth = minWidth;
        if(mOutputView != null)
        	mOutputView.setMinimumWidth(mMinWidth);
    }

    public int getMinimumHeight() {
        return mMinHeight;
    }
    
    public void setMinimumHeight(final int minHeight) {
        mMinHeight = minHeight;
        if(mOutputView != null)
        	mOutputView.setMinimumHeight(mMinHeight);
    }


    public int getMaximumHeight() {
		return mMaxHeight;
    }

	public int getMaximumWidth() {
		return mMaxWidth;
    }
    
    @SuppressWarnings("deprecation")
	public void updateMaximumWidth() {
        // The default display's pixel width becomes the maximum, or 1 when no window manager is
        // available.
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
        	final DisplayMetrics  metrics = new DisplayMetrics();
        	wm.getDefaultDisplay().getMetrics(metrics);
        	mMaxWidth = metrics.widthPixels;

        }
        else
        	mMaxWidth = 1;
    }
    
    @SuppressWarnings("deprecation")
	public void updateMaximumHeight() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
        	final DisplayMetrics  metrics = new DisplayMetrics();
        	wm.getDefaultDisplay().getMetrics(metrics);
        	mMaxHeight = metrics.heightPixels;

        }
        else
        	mMaxHeight = 1;
    }

    /**
     * Gives the position within the range as a percentage, capped at 100. With min 0, max 10 and
     * index 5 the divisor is 9, so 5/9 * 100 + 0.5 = 56.06; an empty or single-point range gives
     * 0.5.
     */
    public float getFramesPercents() {
    	final int framesAmount = getMaxFrameIndex() - getMinFrameIndex();
    	final float result =  framesAmount > 0 ? 
    			(float)(getFrameIndex() - getMinFrameIndex()) / Math.max((float)(framesAmount - 1), 1.0f) : 0.0f;
    	return Math.min(result * 100.0f + 0.5f, 100.0f);
    }

    /**
     * Empty at exactly 100 percent; otherwise the zoom as a whole-number percent, such as " 150%
     * ".
     */
    public String getZoomText() {
    	return getZoomScale() < 1 ? String.format(Locale.getDefault(), " %.0f%% ", getZoomScale() * 100) :
			getZoomScale() > 1 ? String.format(Locale.getDefault(), " %.0f%% ", getZoomScale() * 100) : "";
    }
    
    public String getSpeedText() {
    	return !(isNormalSpeed()) ? String.format(Locale.getDefault(), " %.0f%% ", getSpeedScale() * 100.0f) : "";
    }
    
    public String getAngleText() {
    	return isViewRotated() ? String.format(Locale.getDefault(), " %.0f%% ", getViewAngle()) : "";
    }

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(final String filePath) {
		this.mFilePath = filePath;
	}

	public boolean isNormalZoom() {
		return !(getZoomScale() < 1) &&
				!(getZoomScale() > 1) &&
				getZoomCenterOffsetX() == 0 && 
				getZoomCenterOffsetY() == 0;
	}
	
	public boolean isZoomToArea() {
		return isZoomToArea(mFragmentRect);
	}

	/**
	 * Recomputes the zoom the area would need and compares it with the current scale and the
	 * truncated offsets, so sub-pixel offset differences still count as equal.
	 */
	public boolean isZoomToArea(final RectF area) {
		boolean result = false;
		if(area != null && getDecoder() != null) {
			ZoomData zd1 = ZoomData.create(getWidth(), getHeight(), 
					getDecoder().getWidth(), getDecoder().getHeight(), 
					area);
			ZoomData zd2 = new ZoomData(mZoomScale, (int)mZoomCenterOffsetX, (int)mZoomCenterOffsetY);
			result = ZoomData.equals(zd1, zd2);
		}
		return result;
	}
	
	public boolean isNormalSpeed() {
		return !(getSpeedScale() < 1 - 0.00001f) &&
				!(getSpeedScale() > 1 + 0.00001f);
	}

	public boolean isNormalAngle() {
		return Math.abs(getViewAngle()) <= 0.00001f;
	}

	public boolean isViewRotated() {
		return !isNormalAngle();
	}

    /**
     * Shifts the view rect by the view's screen position and clips it to the visible part. That
     * part is mapped to image pixels, and its size is limited by the visible width and height
     * through getCropImageSize.
     */
    public Point getMaxCropSize() {

    	final int[] location = new int[2];
    	getLocationOnScreen(location);

    	final Rect visibleRect = new Rect(0, 0, 0, 0);
    	getLocalVisibleRect(visibleRect);

		final int left = location[0];
		final int top = location[1];
		final int right = left + visibleRect.width();
		final int bottom = top + visibleRect.height();
		final int width = right - left;
		final int height = bottom - top;
		final RectF viewRect = getViewRect();

    	final RectF cropScreenRect = new RectF(viewRect);
		cropScreenRect.offset(left, top);
		if(cropScreenRect.left < left)
			cropScreenRect.left = left;
		if(cropScreenRect.top < top)
			cropScreenRect.top = top;
		if(cropScreenRect.right > right)
			cropScreenRect.right = right;
		if(cropScreenRect.bottom > bottom)
			cropScreenRect.bottom = bottom;

		
		final RectF cropFrameRect = calculateFrameRect(viewRect, cropScreenRect);

		float viewWidth = cropFrameRect.width();
		float viewHeight = cropFrameRect.height();
		return getCropImageSize(width, height, viewWidth, viewHeight);
    }

	// Keeps the aspect ratio of the view size, limiting its width to the larger of the bounds
	public static Point getCropImageSize(final float max_x, final float max_y,
			float viewWidth, float viewHeight) {
		Point point;
		// For limits 800x600 and a 1000x500 view the bound is 800 and the ratio 0.5, giving
		// 800x400. A width of zero or below gives 0x0.
		if(viewWidth > 0) {
			final float max = Math.max(max_x, max_y);
			final float fFactor = viewHeight / viewWidth;
			final float rW = Math.min(viewWidth, max);
			final float rH = (int) (rW * fFactor);
			point = new Point((int)rW, (int)rH);
		}
		else
			point = new Point(0, 0);
		return point;
	}
	
	public static Point getCropImageSize(final int max_x, final int max_y,
			final RectF viewRect) {
		return viewRect != null ? 
				getCropImageSize(max_x, max_y, viewRect.width(), viewRect.height()) :
				new Point(0, 0);
	}
	
	public double getMinZoomScale() {
		return mMinZoomScale;
	}

	public void setMinZoomScale(final double value) {
		mMinZoomScale = value;
	}

	public double getMaxZoomScale() {
		return mMaxZoomScale;
	}

	public void setMaxZoomScale(final double value) {
		mMaxZoomScale = value;
	}

	public boolean isMaxZoomScale() {
		return getZoomScale() >= getMaxZoomScale() - 0.00001;
	}
	
	public String getCurrentFrameInfo() {
		final String currentFrameInfo = getDecoder() != null ? 
				getDecoder().getFrameInfo(getFrameIndex()) : "";
		final int frameIndex = getFrameIndex();
		final int currentFrameIndex = getCurrentFrameIndex();
		return "#" + (frameIndex + 1) + (frameIndex != currentFrameIndex ? 
				" (" + (currentFrameIndex + 1) + ")" : "") + "\n" + currentFrameInfo;
	}
	
    /**
     * A resource source takes precedence over the file path. Duration, range, source size, crop,
     * output size, mirroring and grayscale are filled in only when a decoder exists, with quality
     * fixed at 1.0 and fps at 24.
     */
    public VideoSegment createVideoSegment(String dstPath, 
    		Rect cropRect,
    		int dstWidth,
    		int dstHeight) {
    	VideoSegment vs;
    	
    	if(mResourceId != 0) {
    		vs = new VideoSegment(mResourceId, mResourceDescription);
    	}
    	else {
    		vs = new VideoSegment(getFilePath());
    	}

    	if(getDecoder() != null) {
	    	vs.setSourceDuration(getDuration());
	    	vs.setSourceFramesAmount(getFramesAmount());
	    			
	    	vs.setSegmentFilePath(dstPath);
	
	    	vs.setMinFrameIndex(getMinFrameIndex());
	    	vs.setFrameIndex(getFrameIndex());
	    	vs.setMaxFrameIndex(getMaxFrameIndex());
	    	vs.setSourceWidth(getDecoder().getWidth());
	    	vs.setSourceHeight(getDecoder().getHeight());
	    	
	    	vs.setCropArea(cropRect);
	    	
	    	vs.setSegmentWidth(dstWidth);
	    	vs.setSegmentHeight(dstHeight);
	    	vs.setSegmentMirrored(isMirrored());
	    	vs.setSegmentGrayed(!(isColored()));
	    	vs.setSegmentQuality(1.0f);
	    	vs.setSegmentFps(24.0f);
    	}
    	return vs;
    }
    
    /**
     * Uses the display metrics of the view's resources, truncating the result to whole pixels.
     */
    public int convertMmToPixel(final float mm) {
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 
    			mm, 
    			getContext().getResources().getDisplayMetrics());
    } 
    
    public boolean isForceOnFrameIndexChangeListener() {
    	return mForceOnFrameIndexChangeListener;
    }
    
    public void setForceOnFrameIndexChangeListener(final boolean state) {
    	mForceOnFrameIndexChangeListener = state;
    }
    
    public int getCurrentFrameIndex() {
		return getDecoder() != null ? 
				getDecoder().getCurrentFrameIndex() : -1;
    }

    /**
     * Clamps the value into [min, max] before handing it to the decoder, and does nothing without
     * a decoder.
     */
    public void setCurrentFrameIndex(final int value) {
    	if(getDecoder() != null) 
			getDecoder().setCurrentFrameIndex(Math.max(Math.min(value, getMaxFrameIndex()), getMinFrameIndex()));
    }
    
    public int getVideoWidth() { 
    	return getDecoder() != null ? getDecoder().getWidth() : 0;
    }

    public int getVideoHeight() {
    	return getDecoder() != null ? getDecoder().getHeight() : 0;
    }
    
	/**
	 * Uses equals through indexOf, so a listener already in the list is not added twice; a null
	 * list is ignored.
	 */
	public static <T> void registerListener(final List<T> listeners, final T listener) {
		if(listeners != null) {
			if(listeners.indexOf(listener) < 0) {
				listeners.add(listener);
			}
		}
	}
	
	public static <T> boolean unregisterListener(final List<T> listeners, final T listener) {
		boolean result = false;
		if(listeners != null) {
			if(listeners.indexOf(listener) >= 0) {
				listeners.remove(listener);
				result = true;
			}
		}
		return result;
	}

	public static void registerOnViewRectChangeListener(final OnViewRectChangeListener listener) {
		registerListener(mOnViewRectChangeListeners, listener);
	}
	
	public static void unregisterOnViewRectChangeListener(final OnViewRectChangeListener listener) {
		unregisterListener(mOnViewRectChangeListeners, listener);
	}
	
	/**
	 * Shared by all views; the list is walked in place and null entries are skipped.
	 */
	public static void updateOnViewRectChangeListeners(final BasicFramesView iControl, final RectF iViewRect) {
		for(final OnViewRectChangeListener listener : mOnViewRectChangeListeners) {
			if(listener != null) {
				listener.onViewRectChange(iControl, iViewRect);
			}
		}
	}
	
	public static void registerOnFrameIndexChangedListener(final OnFrameIndexChangedListener listener) {
		registerListener(mOnFrameIndexChangedListeners, listener);
	}
	
	public static void unregisterOnFrameIndexChangedListener(final OnFrameIndexChangedListener listener) {
		unregisterListener(mOnFrameIndexChangedListeners, listener);
	}
	
	public static void updateOnFrameIndexChangedListeners(final int index) {
		for(final OnFrameIndexChangedListener listener : mOnFrameIndexChangedListeners) {
			if(listener != null) {
				listener.onFrameIndexChanged(index);
			}
		}
	}

	public static void registerOnAfterFrameLoadListener(final OnAfterFrameLoadListener listener) {
		registerListener(mOnAfterFrameLoadListeners, listener);
	}
	
	public static void unregisterOnAfterFrameLoadListener(final OnAfterFrameLoadListener listener) {
		unregisterListener(mOnAfterFrameLoadListeners, listener);
	}
	
	public static void updateOnAfterFrameLoadListener(final BasicFramesView v, final int frameIndex, final Frame frame) {
		for(final OnAfterFrameLoadListener listener : mOnAfterFrameLoadListeners) {
			if(listener != null) {
				listener.onAfterFrameLoad(v, frameIndex, frame);
			}
		}
	}
	
	/**
	 * Looks up a public no-argument method by name through reflection and returns its result,
	 * which is null for void methods. Any lookup or invocation failure is swallowed and also gives
	 * null.
	 */
	public Object callVoidMethod(final String method_name) {
		Object result = null;
		if(method_name != null) {
			if(method_name.length() > 0) {
				try {
					final Method method = this.getClass().getMethod(method_name);
					if(method != null)
						result = method.invoke(this);
				}
				catch (final Throwable e) {
				}
			}
		}
		return result;
	}

	/**
	 * Same as callVoidMethod, for public methods taking a single primitive boolean.
	 */
	public Object callBooleanMethod(final String method_name, boolean value) {
		Object result = null;
		if(method_name != null) {
			if(method_name.length() > 0) {
				try {
					final Method method = this.getClass().getMethod(method_name, boolean.class);
					if(method != null)
						result = method.invoke(this, value);
				}
				catch (final Throwable e) {
				}
			}
		}
		return result;
	}
	
	public Bitmap getBitmap() {
		return getDecoder() != null ? getDecoder().getCurrentFrameBitmap() : null;
	}
	
	public Frame getFrame() {
		return getDecoder() != null ? getDecoder().getCurrentFrame() : null;
	}
	
	protected int getBitmapIndex() {
		return getDecoder() != null ? getDecoder().getCurrentFrameIndex() : -1;
	}
	
	/**
	 * Detaching clears everything through the base class's clear.
	 */
	@Override
	public void detachedFromWindow() {
		clear();
	}

    /**
     * Any previous decode executor is shut down first, and a fresh single-thread executor runs
     * runDecoding at default priority. When the task ends, the field is nulled, so
     * isDecodeExecutorActive turns false and later post* callbacks run inline.
     */
    protected void startDecodeExecutor(final int frame_index) {
    	Log.i("BasicFrameView.startDecodeExecutor");
    	stopDecodeExecutor();
    	if(!(isValidDecodeExecutor())) {
    		if(mDecodeExecutor == null)  
    			mDecodeExecutor = Executors.newSingleThreadExecutor();
    		if(isValidDecodeExecutor()) {
    			mDecodeExecutor.execute( new Runnable() {
					@Override
					public void run() {
				        try {
				        	Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT);
				        	runDecoding(frame_index);
				        }
				        finally {
				        	// This is the executor's own thread, which cannot wait for it to end: shut it down only.
				        	if(mDecodeExecutor != null)
				        		mDecodeExecutor.shutdown();
				        	mDecodeExecutor = null;
				        }
					}
    			});
    		}

    	}
    }
    
    /**
     * The field is nulled even when no running executor was found, so the next threaded decode
     * always starts a fresh one.
     */
    protected void stopDecodeExecutor() {
    	if(isValidDecodeExecutor())  
    		BasicExecutor.shutdownAndAwaitTermination(mDecodeExecutor, false);
    	mDecodeExecutor = null;
    }
    
    /**
     * Creates the cached pool on first use or after stopLoadFramesExecutor nulled it. It returns
     * false only when the pool exists but has been shut down.
     */
    protected boolean executeLoadFrameRunnable(final Runnable runnable) {
    	boolean result = false;
		if(mLoadFramesExecutor == null) 
			mLoadFramesExecutor = Executors.newCachedThreadPool();
		if(isValidLoadFramesExecutor()) {
			mLoadFramesExecutor.execute(runnable);
			result = true;
		}
		return result;
    }
    
    protected void stopLoadFramesExecutor() {
    	if(isValidLoadFramesExecutor())  
    		BasicExecutor.shutdownAndAwaitTermination(mLoadFramesExecutor, false);
    	mLoadFramesExecutor = null ;
    }

    /**
     * The canvas shade paint is a filled, antialiased paint in the shade color, with the alpha
     * taken from that color.
     */
    protected void initShadePaint() {
    	if(mShadePaint == null) {
    		mShadePaint = new Paint();
    	}
    	if(mShadePaint != null) {
        	mShadePaint.setColor(mShadeColor);
        	mShadePaint.setAlpha(Color.alpha(mShadeColor));
           	mShadePaint.setAntiAlias(true);
           	mShadePaint.setStyle(Paint.Style.FILL);
    	}
    }

	/**
	 * The GL shade starts hidden and takes the current shade color here; the frame texture and the
	 * decoder get the same surface callback.
	 */
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig gl_config) {
		super.onSurfaceCreated(gl, gl_config);
		if(mShadeRect != null) {
			mShadeRect.setColor(mShadeColor);
			mShadeRect.onSurfaceCreated(gl, gl_config);
			mShadeRect.setVisible(false);
		}
		if(mFrameTexture != null)
			mFrameTexture.onSurfaceCreated(gl, gl_config);
		if(getDecoder() != null)
			getDecoder().onSurfaceCreated();
	}
	
	@Override
	public void onSurfaceChanged(final GL10 gl, final int w, final int h) {
		super.onSurfaceChanged(gl, w, h);
		if(mShadeRect != null)
			mShadeRect.onSurfaceChanged(gl, w, h);
		if(mFrameTexture != null)
			mFrameTexture.onSurfaceChanged(gl, w, h);
		if(getDecoder() != null)
			getDecoder().onSurfaceChanged(w, h);
	}
	
	/**
	 * Four rects, one for each bar that shadeArea can draw around the hole.
	 */
	protected static GlRect[] createShadedAreas() {
		GlRect[] result = new GlRect[4];
		if(result != null) {
			for(int i = 0; i < result.length; i++)
				result[i] = new GlRect();
		}
		return result;
	}
	
	public boolean isFrameProcessing() {
		return mFrameProcessingFlag;
	}
	
	public void setFrameProcessing(final boolean value) {
		mFrameProcessingFlag = value;
	}

	public boolean isFrameLoaded() {
		return mFrameLoadedFlag;
	}

	public void setFrameLoaded(final boolean value) {
		mFrameLoadedFlag = value;
	}

	public boolean isForceDrawStaticImage() {
		return mForceDrawStaticImageFlag;
	}

	public void setForceDrawStaticImage(final boolean value) {
		mForceDrawStaticImageFlag = value;
	}

	public boolean isValidDecodeExecutor() {
		return mDecodeExecutor != null && !(mDecodeExecutor.isShutdown());
	}

	public boolean isValidLoadFramesExecutor() {
		return mLoadFramesExecutor != null && !(mLoadFramesExecutor.isShutdown());
	}

	/**
	 * Unrotated size of the decoder's current frame, or 0 when there is no valid frame.
	 */
	public int getImageWidth() {
		return isValid(getFrame()) ? getFrame().getWidth() : 0;
	}
	
	public int getImageHeight() {
		return isValid(getFrame()) ? getFrame().getHeight() : 0;
	}
	
	public static boolean isValid(final Bitmap bitmap) {
		return bitmap != null && !(bitmap.isRecycled());
	}
	
	public static boolean isValid(final Frame frame) {
		return Frame.isValid(frame);
	}
	
	/**
	 * Uses a 1e-5 margin: 2.5 is fractional, while 2.000001 is not.
	 */
	public static boolean isFractional(final float value) {
		return Math.abs(value - (int)value) > 0.00001;
	}
	
	public Paint getShadePaint() {
		if(mShadePaint == null)
			initShadePaint();
		return mShadePaint;
	}
	
	public static Paint getShadePaint(final int shade_color) {
		return getShadePaint(shade_color, Color.alpha(shade_color));
	}
	
	/**
	 * Creates a new paint on each call; shadeArea uses these as fixed-color fallbacks when no
	 * shade paint is given.
	 */
	public static Paint getShadePaint(final int shade_color, final int alpha) {
		final Paint shadePaint = new Paint();
		if(shadePaint != null) {
			shadePaint.setColor(shade_color);
			shadePaint.setAlpha(alpha);
			shadePaint.setAntiAlias(true);
			shadePaint.setStyle(Paint.Style.FILL);
		}
		return shadePaint;
	}
	
	public int getShadeColor() {
		return mShadeColor;
	}
	
	/**
	 * Updates the canvas paint at once, or creates it when missing; the GL shade rect takes the
	 * color only in onSurfaceCreated.
	 */
	public void setShadeColor(final int iValue) {
		mShadeColor = iValue;
		if(mShadePaint != null) {
			if(mShadePaint.getColor() != mShadeColor)
				mShadePaint.setColor(mShadeColor);
			if(mShadePaint.getAlpha() != Color.alpha(mShadeColor))
				mShadePaint.setAlpha(Color.alpha(mShadeColor));
		}
		else {
			initShadePaint();
		}
	}
	
	/**
	 * Passed to the renderer; does nothing when there is none.
	 */
	@Override
	public void setBackground(final Drawable value) {
		if(mRenderer != null) {
			mRenderer.setBackground(value);
		}
	}
	
	@Override
	public void setBackground(final Bitmap value) {
		if(mRenderer != null) {
			mRenderer.setBackground(value);
		}
	}
	
	/**
	 * The single instance-level listener combines every callback the view sends. Each call checks
	 * for null, so running without a listener is allowed.
	 */
	public interface EventsListener extends OnFrameIndexChangedListener, 
    		OnBeforeFrameLoadListener,
			OnAfterFrameLoadListener, 
    		OnViewRectChangeListener,
    		OnDecodeListener,
			OnPlayModeChangeListener {
		
        public abstract void onPlay(final BasicFramesView control, final EThreadMode iThreadMode);
        public abstract void onPause(final BasicFramesView control);

		public abstract void onZoomChange(BasicFramesView control);

		public abstract void onFrameIndexReset(final int currentFrameIndex, final int newFrameIndex);
		
		public abstract void onPlayException(final Throwable e, final String message);
	}

	public interface OnBeforeFrameLoadListener {
	
		public abstract void onBeforeFrameLoad(final BasicFramesView control, int frameIndex);
	}

	public interface OnAfterFrameLoadListener {
		public abstract void onAfterFrameLoad(final BasicFramesView control, final int frameIndex, final Frame frame);
	}

	public interface OnStartChangeListener {
		public abstract void onStartChange(final BasicFramesView control, final int amount);
	}
	
	public interface OnEndChangeListener {
		public abstract void onEndChange(final BasicFramesView control, final int value, final Frame frame, final long time);
	}
	
	/**
	 * Called from _loadFrameBitmap on whichever thread did the load, often a load pool thread, so
	 * callers post to the handler before touching the view.
	 */
	public interface OnLoadFrameListener {
		public abstract void onLoadFrame(final BasicFramesView control, final int index, final Frame frame, final long time);
	}
	
    public interface OnChangeListener extends OnStartChangeListener, OnEndChangeListener {
    }

    public interface OnFrameIndexChangedListener {
        public abstract void onFrameIndexChanged(final int frameIndex);
    }

    public interface OnViewRectChangeListener {
        public abstract void onViewRectChange(final BasicFramesView control, final RectF viewRect);
    }

    public interface OnPlayModeChangeListener {
        public abstract void onPlayModeChange(final BasicFramesView control, final boolean oldState, final boolean newState);
    }

    public interface OnDecodeListener {
        public abstract void onDecodeError(final Throwable e, final String message);

        public abstract void onDecodeException(final Throwable e, final String message);

        public abstract void onDecodeFinished(final int framesAmount, final int minFrameIndex, final int frameIndex, final int maxFrameIndex);

        public abstract void onDecoded(final int frameIndex, final int framesAmount, final long time);
    }

    /**
     * Reads the view's listener when it runs, not when it was created.
     */
    public class OnDecodeErrorRunnable implements Runnable {
    	private Throwable mError = null;
    	private String mMessage = "";
    	public OnDecodeErrorRunnable(final Throwable error, final String iMessage) {
    		mError = error;
    		mMessage = iMessage;
    	}
		public void run() {
			if(mListener != null) {
				mListener.onDecodeError(mError, mMessage);
			}
		}
    }

    /**
     * Reads the frame count and range from the given view when it runs, so it reports the values
     * current at that moment.
     */
    public class OnDecodeFinishedRunnable implements Runnable {
    	private BasicFramesView mFramesView = null;
    	public OnDecodeFinishedRunnable(final BasicFramesView control) {
    		mFramesView = control;
    	}
		public void run() {
			if(mFramesView != null && mListener != null) {
				mListener.onDecodeFinished(mFramesView.getFramesAmount(),
						mFramesView.getMinFrameIndex(),
						mFramesView.getFrameIndex(),
						mFramesView.getMaxFrameIndex());
			}
		}
    }

    public class OnDecodedRunnable implements Runnable {
    	private int mFrameIndex = -1;
    	private int mFramesAmount = 0;
    	private long mTime = 0;
    	public OnDecodedRunnable(final int iFrameIndex, final int iFramesAmount, final long iTime) {
    		mFrameIndex = iFrameIndex;
    		mFramesAmount = iFramesAmount;
    		mTime = iTime;
    	}
		public void run() {
			if(mListener != null) {
				mListener.onDecoded(mFrameIndex, mFramesAmount, mTime);
			}
		}
    }

    public interface OnApplyVideoSegmentListener {
        public abstract void onApply(final BasicFramesView control, final VideoSegment vs);

    }
    
    public class OnApplyVideoSegmentRunnable implements Runnable {
    	private BasicFramesView mFramesView = null;
    	private VideoSegment mVideoSegment = null;
    	public OnApplyVideoSegmentRunnable(final BasicFramesView control, final VideoSegment vs) {
    		mFramesView = control;
    		mVideoSegment = vs;
    	}
		public void run() {
			if(mOnApplyVideoSegmentListener != null) {
				mOnApplyVideoSegmentListener.onApply(mFramesView, mVideoSegment);
			}
		}
    }

    public interface OnAfterDecodeListener {
        public abstract void onAfterDecode(final BasicFramesView control);

    }
    
    /**
     * Runs every after-decode listener against the given view through the copying loop, so
     * one-shot listeners may remove themselves.
     */
    public class OnAfterDecodeRunnable implements Runnable {
    	private BasicFramesView mFramesView = null;
    	public OnAfterDecodeRunnable(final BasicFramesView control) {
    		mFramesView = control;
    	}
		public void run() {
			callOnAfterDecodeListeners(mFramesView);
		}
    }

    /**
     * Called after a successful redraw with whichever target was drawn to, and for statistics
     * after each drawControl.
     */
    public interface OnRedrawListener {
	    void onRedraw(BasicFramesView v, Canvas canvas);
	    void onRedraw(BasicFramesView v, GL10 gl);
	    void onDrawStatistics(BasicFramesView v, Canvas canvas);
	    void onDrawStatistics(BasicFramesView v, GL10 gl);
    }

	public abstract Bitmap getFrameBitmap(final int frameIndex);
	
	public abstract int getLoadedFramesAmount();
	
	public abstract int getFramesAmount();
	
	public abstract String getMediaInfo(final String mediaPath, final boolean detailed_flag);
	public abstract String getMediaInfo(final int descriptor, final String cacheDir, final boolean detailed_flag);
	
	public abstract BasicDecoderInterface getDecoder();

	public abstract String getMediaInfo(); 

	public abstract double getCurrentFrameDelay();

	/**
	 * Loads the current frame through the decoder; seekFrame and _loadFrameBitmap call it, then
	 * read the result through getFrame.
	 */
	public abstract Bitmap getCurrentFrameImage();
	
	public abstract String getLibraryInfo();
}
