/*
 * Shows a list of media items one at a time in a full-screen dialog built around a
 * PreviewFramesView, with play and pause, single-frame stepping, zoom buttons, a frame progress
 * bar, and backward or forward slideshows that move to the adjacent item after a bounded number of
 * played frames. Items are ItemEntry objects with Integer keys; mItemIndex is a list position,
 * while the constructor and the ClosePreviewListener work with keys. open() reads the entry at
 * mItemIndex and passes it to the matching open overload. The frames view's events listener then
 * posts range, zoom and control updates to mHandler, and when a slideshow's frame count reaches
 * its limit it pauses and opens the neighbouring item, whose onDecoded resumes play. The static
 * frame counter and forward lock are shared by all instances.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ua.taltetec.common.CommonHelper;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.EndAnimationListener;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.controls.PreviewFramesView;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.FramesProgressListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.SimpleFrameTimerEventListener;
import ua.taltetec.movesexplorer.misc.ZoomSpeedDrawTitleListener;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;
import ua.taltetec.viewutils.CanvasOutputView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.SimpleEventsListener;
import ua.taltetec.viewutils.VideoSegment;

public class PreviewDialog extends BaseDialog implements IFramesViewActivity { 
	/**
	 * Limit on frames a slideshow plays per item before moving on; GIF files ignore it and play
	 * their full range (see getMaxSlideshowFramesAmount).
	 */
	protected static final int mMaxSlideshowFramesAmount = 100;
	/**
	 * Half-transparent dark fill used for the border drawable behind the frame step buttons.
	 */
	protected static final int mBorderBackgroundColor = Color.argb(128, 4, 4, 4);
	/**
	 * Static, so every dialog instance shares one count; play, open and any change of slideshow
	 * mode reset it to zero.
	 */
	protected static int mPlayedFramesAmount = 0;	
	/**
	 * Static size of one button in pixels (49 dp), set in the constructor before init because
	 * updateSize reserves two button sizes of space with it.
	 */
	protected static int mButtonSize = 0;
	/**
	 * Raised while an item is opened and while the progress range is rebuilt, then lowered by
	 * onDecoded or by the segment onApply callback.
	 */
	protected boolean mLockFramesChangeFlag = false;
	/**
	 * Static; true from onStartChange until onEndChange of a forward step, and while it is true
	 * forward() drops any new step.
	 */
	private static boolean mForwardLockFlag = false;
	
	private Handler mHandler = null;
	private ViewGroup mMainLayout = null;
	private Rect mMainLayoutRect = new Rect();
	private PreviewFramesView mFramesView = null;
	private TimerImageButton mFileInfoButton = null;
	private TimerImageButton mHelpButton = null;
	private ViewGroup mToolsLayout = null;
	private TimerImageButton mZoomCollapseButton = null;
	private TimerImageButton mZoomExpandButton = null;
	private TimerImageButton mBackwardSlideshowButton = null;
	private TimerImageButton mForwardSlideshowButton = null;
	private TimerImageButton mPrevBtn = null;
	private TimerImageButton mNextBtn = null;	
	private ViewGroup mControlsLayout = null;
	private OfdImageButton mPrevFileButton = null;
	private SlideButton mPlayButton = null;
	private OfdImageButton mNextFileButton = null;
	private RangeScrollBar mFramesProgress = null;
	private ViewGroup mProgressBarLayout = null;
	private ProgressBar mProgressBar = null;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * List position of the shown item, or -1 when the requested key was not found, in which case
	 * the index moves and open() both do nothing.
	 */
	private int mItemIndex = -1;
	/**
	 * Entries are read as ItemEntry with an Integer key; any other entry is skipped by open() and
	 * gets key -1 from getItemKey.
	 */
	private List<?> mItems = null;
	/**
	 * Remembers that playback was requested, so onStart and onOrientationChanged can resume it.
	 */
	private boolean mPlayFlag = false;
	private GestureDetector mGestureDetector = null;
	/**
	 * Guards onScroll against re-entering while a step it started is still running.
	 */
	private boolean mOnScrolled = false;
	private ClosePreviewListener mClosePreviewListener = null;
	private DragProcessor mDragProcessor = null;
	private SlideshowMode mSlideshowMode = SlideshowMode.SM_UNDEFINED;
	/**
	 * mSlideshowMode is the current direction and is cleared by every pause; mActiveSlideshowMode
	 * keeps the direction to resume once the next item has decoded, and onDecoded consumes it.
	 */
	private SlideshowMode mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;
	
	public static enum SlideshowMode {
		SM_UNDEFINED,
		SM_BACKWARD,
		SM_FORWARD
	}	

	private DragProcessorListener mDragProcessorListener = new DragProcessorListener() {
		public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent) {
			super.onStartDrag(iInstance, iEvent);
		}

		// Both events must be present and must pass DragProcessor.checkDragCoords against the
		// controls layout, then the previous-button layout, then the next-button layout; the first
		// failing check makes the result false.
		public boolean checkDragCoords(MotionEvent e1, MotionEvent e2) {
			boolean valid = (e1 != null) && (e2 != null);
			if(valid) {
				valid = DragProcessor.checkDragCoords(mControlsLayout, e1, e2);
			}
			if(valid) {
				ViewGroup prevButtonLayout = (ViewGroup) findViewById(R.id.prev_layout);
				valid = DragProcessor.checkDragCoords(prevButtonLayout, e1, e2);
			}			
			if(valid) {
				ViewGroup nextButtonLayout = (ViewGroup) findViewById(R.id.next_layout);
				valid = DragProcessor.checkDragCoords(nextButtonLayout, e1, e2);
			}
			return valid;
		}

		public void refreshView() {
			if(PreviewDialog.this.mFramesView != null) {
				PreviewDialog.this.mFramesView.postRefresh();				
			}
		}

		public boolean isPanMode() {
			return true;
		}
		
		// The main layout's visible rect is refreshed even when an event is null, and the result
		// is true only if both points fall inside it; if mMainLayout is null, the rect from the
		// previous call is used.
		public boolean isPanArea(MotionEvent e1, MotionEvent e2) {
			boolean result = (e1 != null) && (e2 != null);  			
			if(mMainLayout != null) {        				
				mMainLayout.getGlobalVisibleRect(mMainLayoutRect);
			}				
			if(result) {
				result &= Helpers.hitTest(e1.getX(), e1.getY(), mMainLayoutRect); 
				result &= Helpers.hitTest(e2.getX(), e2.getY(), mMainLayoutRect);
			}
			return result;			
		}
	};
	
	private BasicFramesView.EventsListener mEventsListener = new SimpleEventsListener() {
		// A decode failure cancels both the running and the pending slideshow, so the dialog stays
		// on the failed item.
		public void onDecodeError(Throwable e, String iMessage) {
			setSlideshowMode(SlideshowMode.SM_UNDEFINED);
			mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;
			super.onDecodeError(e, iMessage);
		}

		public void onDecodeException(Throwable e, String iMessage) {
			setSlideshowMode(SlideshowMode.SM_UNDEFINED);
			mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;
			super.onDecodeException(e, iMessage);
		}
		
		public void onZoomChange(BasicFramesView iControl) {
			updateZoomButtons(true);
			Helpers.postInvalidate(mFramesProgress);
		}
				
		// Frame changes are locked and the slideshow mode is cleared at once; the posted runnable
		// then shows the view, rebuilds the range and unlocks. If a direction is waiting in
		// mActiveSlideshowMode, it is restored and playback starts, which continues a slideshow
		// across items.
		public void onDecoded(int iFrameIndex, int iFramesAmount, long iTime) {
			try { 
				setLockFramesChange(true);
				setSlideshowMode(SlideshowMode.SM_UNDEFINED);
				if(mFramesView != null) {					
					mHandler.post(new Runnable() {
						public void run() {
							mFramesView.setVisibility(View.VISIBLE);
							updateFramesRange();
							// While a video segment is opening its apply listener is still set,
							// and onApply sets range and zoom itself, so zoom reset, the jump to
							// the first frame and updateZoom happen only for plain files and
							// resources.
							if(mFramesView.getOnApplyVideoSegmentListener() == null) {
								mFramesView.resetZoom(1.0f);
								mFramesView.firstFrame();
							}
							
							updatePlayControls();
							
							if(mFramesView.getOnApplyVideoSegmentListener() == null) {
								updateZoom();
							}
							
							setLockFramesChange(false);
							if(mActiveSlideshowMode != SlideshowMode.SM_UNDEFINED) {
								setSlideshowMode(mActiveSlideshowMode);
								mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;
								play(true, BasicOutputView.EThreadMode.TM_PLAY);
							}
						}	
					});
					
					// The progress overlay stays up while no frames have been decoded
					// (iFramesAmount is 0).
					setDecoding(iFramesAmount > 0? false: true);
				}
			} catch(Throwable e) {
				mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;								
				ExHelper.processException(e);
			}
		}

		public void onDecodeFinished(int framesAmount, int minFrameIndex, int frameIndex, int maxFrameIndex) {
			
		}
		
        // The progress bar counts from 1, so frame index 0 shows as value 1.
        // checkPlayedFramesAmount adds one to the shared count only while a slideshow is playing,
        // and when the limit is reached the dialog advances to the next item in the slideshow
        // direction.
        public void onFrameIndexChanged(int iFrameIndex) {
        	if(mFramesProgress != null) {
        		mFramesProgress.setValue(iFrameIndex + 1, true);
        	}
        	
        	if(checkPlayedFramesAmount()) {
				setPlayedFramesAmount(0);
				// Saved before pause(), because pause clears mSlideshowMode; the saved value is
				// then put back so openPrevFile/openNextFile and onDecoded can see it.
				mActiveSlideshowMode = mSlideshowMode;
				pause(null);        		
        		setSlideshowMode(mActiveSlideshowMode);        		
        		if(mSlideshowMode == SlideshowMode.SM_BACKWARD) {
        			openPrevFile();
        		} else if(mSlideshowMode == SlideshowMode.SM_FORWARD) {
        			openNextFile();
        		}
        	}
        }              
        
		public void onBeforeFrameLoad(BasicFramesView v, int frameIndex) {
			
		}

		// Frame loads are reported through this callback, and the handling is posted to the
		// dialog's handler so progress and refresh run there.
		public void onAfterFrameLoad(BasicFramesView v, final int frameIndex, Frame frame) {
			PreviewDialog.this.getHandler().post(new BasicRunnable() {
				public void run() {
					onFrameIndexChanged(frameIndex);
					if(mFramesView != null) {						
						mFramesView.postRefresh();
					}
				}
			});
		}
		
		public void onPlay(BasicFramesView iControl, BasicOutputView.EThreadMode thread_mode) {
			super.onPlay(iControl, thread_mode);
			updatePlayControls();
		}
	
    	public void onPause(BasicFramesView iControl) {
			super.onPause(iControl);
			updatePlayControls();
    	}													
    };
			
	/**
	 * index is an item key, not a list position; findItemIndex converts it, giving -1 if no entry
	 * has that key. A null list becomes an empty one, so the slideshow buttons are hidden and
	 * nothing opens.
	 */
	public PreviewDialog(Handler handler, Context iContext, int iTilteImageId,
						 int width, int height, int index, List<?> list,
						 BaseDialog.CreateDrawablesListener iCreateDrawablesListener,
						 BaseDialog.DialogListener dialogListener,
						 ClosePreviewListener closePreviewListener) {		
		super(iContext, iContext.getString(R.string.preview_dialog_title_text),
			  iTilteImageId, PreferencesActivity.getData().getDialogColors(),
			  R.style.ofd_input_dialog_animation,
			  iCreateDrawablesListener, dialogListener, 0); 
		mDragProcessor = new DragProcessor(iContext, false);
		mHandler = handler;
		mItems = (list != null) ? list : new ArrayList<Integer>();
		mClosePreviewListener = closePreviewListener;
		setColor("ProgressColor", PreferencesActivity.getData().getProgressColor());
		setColor("BorderFaceColor",
				 Helpers.alphaColor(48,
									PreferencesActivity.getData().getButtonsFaceColor()));		
		mWidth = width;
		mHeight = height;
		mButtonSize = Helpers.convertDpToPixels(49.0f, getContext());
		mItemIndex = findItemIndex(index);
		init(Helpers.getScreenOrientation(getWindow().getWindowManager()));
	}

	/**
	 * Inflates the landscape or portrait layout, binds the controls and sizes the window; it runs
	 * again on each orientation change. The bringToFront calls run in order, so the progress
	 * overlay ends up above all the other controls.
	 */
	protected void init(int orientation) {
		super.init((orientation == Configuration.ORIENTATION_LANDSCAPE)? R.layout.preview_dialog_land: R.layout.preview_dialog_port);
		initControls();
		if(mFramesView != null) {
			float textSize = Helpers.convertDpToPixels(14.0f, getContext());
			mFramesView.setTextSize(textSize);
		}			
		setCancelable(true);
		setCanceledOnTouchOutside(false);		
		getWindow().getAttributes().windowAnimations = mAnimationStyle;
		updateSize(orientation);
		mFileInfoButton.bringToFront();
		mHelpButton.bringToFront();
		mControlsLayout.bringToFront();
		mToolsLayout.bringToFront();
		mFramesProgress.bringToFront();
		mProgressBarLayout.bringToFront();
	}
			
	/**
	 * The frames view is created only once. On later calls its output view is detached from the
	 * old main layout and attached to the new one, and setLockClear is released in finally blocks
	 * so an exception during remove or add cannot leave it set.
	 */
	protected void initControls() {
		mGestureDetector = new GestureDetector(getContext(), new GestureListener());

        if(mMainLayout != null && mFramesView != null) {
			mFramesView.setLockClear(true);
			try {
				mMainLayout.removeView(mFramesView.getOutputView());
			} finally {
				mFramesView.setLockClear(false);
			}
		}
		mMainLayout = (ViewGroup) findViewById(R.id.preview_view_layout);
		mMainLayout.setVisibility(View.VISIBLE);
		if(mFramesView == null) {
			CanvasOutputView outputView = new CanvasOutputView(getContext());
			mFramesView = new PreviewFramesView(outputView);
			outputView.setDrawView(mFramesView);
		}
		if(mFramesView != null) {
			mFramesView.setLockClear(true);
			try {
				mMainLayout.addView(mFramesView.getOutputView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} finally {
				mFramesView.setLockClear(false);
			}
			mFramesView.setOwnerHandler(mHandler);
			mFramesView.setVisibility(View.VISIBLE);
			mFramesView.setListener(mEventsListener);
			mDragProcessor.setDragProcessorListener(mDragProcessorListener);
			mDragProcessorListener.setFramesView(mFramesView);
		}
		
        // The progress bar is bound here, before the FrameTimerEventListener instances below are
        // created, because their constructor reads mFramesProgress and mFramesView.
        mFramesProgress = (RangeScrollBar) findViewById(R.id.frames_progress);
        mFramesProgress.setVisibility(View.VISIBLE);        
		CommonHelper.setLayerTypeToSoftware(mFramesProgress);
    	mFramesProgress.setTextColor(getButtonsFaceColor());
    	mFramesProgress.setFaceColor(getButtonsFaceColor());
        mFramesProgress.setValueChangeListener(new FramesProgressListener(this));
        // Two extra empty pairs are added to the title; entries 2 and 3, when present, act as
        // backward and forward slideshow indicators. Each shows a space and a light bitmap while
        // its direction is active and stays empty otherwise.
        mFramesProgress.setDrawTitleListener(new ZoomSpeedDrawTitleListener(false) {
    		public BasicFramesView getFramesView() {
    			return PreviewDialog.this.mFramesView;
    		}

			protected void init() {
       			super.init();       			
       			addPair("", null);
       			addPair("", null);
    		}
			
    		public List<String> getStrings() {
       			List<String> result = super.getStrings();
       			
    			if((result != null) && (getFramesView() != null)) {
    				if(result.size() > 2) {
    					setString(2, (mSlideshowMode == SlideshowMode.SM_BACKWARD)? " ": "");
    				}
    				if(result.size() > 3) {
    					setString(3, (mSlideshowMode == SlideshowMode.SM_FORWARD)? " ": "");
    				}
    			}
    			
    			return result;
        	}

    		public List<Bitmap> getImages() {
       			List<Bitmap> result = super.getImages();
       			
    			if((result != null) && (getFramesView() != null)) {
    				if(result.size() > 2) {
    					setImage(2, (mSlideshowMode == SlideshowMode.SM_BACKWARD)? 
    							    BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_backward_slideshow_light): 
    							    null);
    				}
    				if(result.size() > 3) {
    					setImage(3, (mSlideshowMode == SlideshowMode.SM_FORWARD)? 
    							    BitmapFactory.decodeResource(getFramesView().getContext().getResources(), R.drawable.btn_forward_slideshow_light):
    							    null);
    				}
    			}
    			
    			return result;
        	}
			
			// Keeps the title drawing while a slideshow is set, so the direction indicator stays
			// visible.
			public boolean onIsDrawNeeded(RangeScrollBar iControl) {
				return super.onIsDrawNeeded(iControl) || (mSlideshowMode != SlideshowMode.SM_UNDEFINED);       			
			}
    	});
        
        mProgressBarLayout = (ViewGroup) findViewById(R.id.browseProgressLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.browseProgress);
        updateProgressColor(mProgressBar, getProgressColor());
        // Starts in the decoding state: controls disabled and overlay shown until the first
        // onDecoded.
        setDecoding(true);
        
        mToolsLayout = (ViewGroup) findViewById(R.id.tools_layout);
        mToolsLayout.setVisibility(View.VISIBLE);
        
		mZoomCollapseButton = (TimerImageButton) findViewById(R.id.zoom_collapse_button);
		mZoomCollapseButton.setFaceColor(Helpers.alphaColor(160, getButtonsFaceColor()));
	    mZoomCollapseButton.setVisibility(View.VISIBLE);	    
	    mZoomCollapseButton.setPatternDrawable(getColor("PatternId", 0));
      	mZoomCollapseButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(mFramesView != null) {
			    	mFramesView.resetZoom(1.0f);
			    	mFramesView.postRefresh();
		    	}
			}
      	});
      	
		mZoomExpandButton = (TimerImageButton) findViewById(R.id.zoom_expand_button);
		mZoomExpandButton.setFaceColor(Helpers.alphaColor(160, getButtonsFaceColor()));
		mZoomExpandButton.setVisibility(View.VISIBLE);
		mZoomExpandButton.setPatternDrawable(getColor("PatternId", 0));
		mZoomExpandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	if(mFramesView != null) {
		    		mFramesView.expandZoom();
			    	mFramesView.postRefresh();
		    	}
			}
       	});
		
		mBackwardSlideshowButton = (TimerImageButton) findViewById(R.id.backward_slideshow_button);
		mBackwardSlideshowButton.setFaceColor(Helpers.alphaColor(160, getButtonsFaceColor()));
		mBackwardSlideshowButton.setPatternDrawable(getColor("PatternId", 0));      	
		// Slideshow buttons appear only for two or more items, and checkItems checks the same
		// condition again on click.
		mBackwardSlideshowButton.setVisibility(mItems.size() > 1? View.VISIBLE: View.INVISIBLE);
		mBackwardSlideshowButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {	
		    	// Pressing the active direction again clears the mode, but the previous item is
		    	// still opened. mPlayFlag is set so onStart can resume, and onDecoded starts
		    	// playback only if mActiveSlideshowMode is still a direction.
		    	if(checkItems()) {
			    	setSlideshowMode((mSlideshowMode != SlideshowMode.SM_BACKWARD)? SlideshowMode.SM_BACKWARD: SlideshowMode.SM_UNDEFINED);
			    	mActiveSlideshowMode = mSlideshowMode;
			    	mPlayFlag = true;
			    	openPrevFile();
		    	}
			}      		
      	});
	      	
		mForwardSlideshowButton = (TimerImageButton) findViewById(R.id.forward_slideshow_button);
		mForwardSlideshowButton.setFaceColor(Helpers.alphaColor(160, getButtonsFaceColor()));
		mForwardSlideshowButton.setPatternDrawable(getColor("PatternId", 0));      	
		mForwardSlideshowButton.setVisibility((mItems.size() > 1)? View.VISIBLE: View.INVISIBLE);
		mForwardSlideshowButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {	
		    	if(checkItems()) {
			    	setSlideshowMode((mSlideshowMode != SlideshowMode.SM_FORWARD)? SlideshowMode.SM_FORWARD: SlideshowMode.SM_UNDEFINED);
			    	mActiveSlideshowMode = mSlideshowMode;
			    	mPlayFlag = true;
			    	openNextFile();
		    	}
			}      		
      	});      	
	      	
	    mPrevBtn = (TimerImageButton) findViewById(R.id.prev_button);
	    mPrevBtn.setActive(true);		
	    mPrevBtn.setDelay(50);
	    mPrevBtn.setVisibility(View.VISIBLE);
	    mPrevBtn.setFaceColor(getButtonsFaceColor());
	    mPrevBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
    	mPrevBtn.setPatternDrawable(getColor("PatternId", 0));	    
    	// Step -1 is used both for repeated timer ticks while the button is held and for single
    	// clicks; the next button below uses +1.
    	mPrevBtn.setTicksEventListener(new FrameTimerEventListener(-1));
      	mPrevBtn.setOnClickListener(new FrameTimerEventListener(-1));

	    mNextBtn = (TimerImageButton) findViewById(R.id.next_button);
	    mNextBtn.setActive(true);		
	    mNextBtn.setDelay(50);
	    mNextBtn.setVisibility(View.VISIBLE);
	    mNextBtn.setFaceColor(getButtonsFaceColor());
	    mNextBtn.setBorderDrawable(Helpers.createBackgroundDrawable(mBorderBackgroundColor, getBorderFaceColor(), 0));
    	mNextBtn.setPatternDrawable(getColor("PatternId", 0));     	
    	mNextBtn.setTicksEventListener(new FrameTimerEventListener(1));
      	mNextBtn.setOnClickListener(new FrameTimerEventListener(1));
      	    	
        mControlsLayout = (ViewGroup) findViewById(R.id.controls_layout);
            	    	    
	    mPrevFileButton = (OfdImageButton) findViewById(R.id.prevFileButton);
		mPrevFileButton.setVisibility(View.VISIBLE);	    
    	mPrevFileButton.setFaceColor(getButtonsFaceColor());
    	mPrevFileButton.setPatternId(getColor("PatternId", 0));    	
    	mPrevFileButton.setClickable(true);
    	mPrevFileButton.setLongClickable(true);
    	// A long press opens the previous item unless the progress bar is being touched. It
    	// returns false, so the event is not consumed.
    	mPrevFileButton.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		    	if(!isTouching()) {
		    		openPrevFile();
		    	}
				return false;
			}
      	});
	    	    
	    mPlayButton = (SlideButton) findViewById(R.id.playBtn);
	    mPlayButton.setClickable(true);
	    mPlayButton.setDragMode(SlideButton.DragMode.DM_BOTH);
	    mPlayButton.setSimplyfiedDraw(false);
    	mPlayButton.setFaceColor(getButtonsFaceColor());    	
    	mPlayButton.setPatternDrawable(getColor("PatternId", 0));
		mPlayButton.setChangeEventListener(new PlayChangeEventListener()); 
      	mPlayButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {		    	
		    	// If anything was playing or a slideshow was pending, this click only stops it;
		    	// otherwise playback toggles, unless the progress bar is being touched.
		    	if(!pauseIfPlayed() &&
		    	   !isTouching()) {
			    	play(!PreviewDialog.this.isPlaying(), BasicOutputView.EThreadMode.TM_PLAY);
		    	}
			}
      	});
	    
	    mNextFileButton = (OfdImageButton) findViewById(R.id.nextFileButton);
		mNextFileButton.setVisibility(View.VISIBLE);
    	mNextFileButton.setFaceColor(getButtonsFaceColor());    	
    	mNextFileButton.setPatternId(getColor("PatternId", 0));    	
    	mNextFileButton.setClickable(true);
    	mNextFileButton.setLongClickable(true);
    	mNextFileButton.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		    	if(!isTouching()) {
		    		openNextFile();
		    	}
				return false;
		    }
      	});
		
        mFileInfoButton = (TimerImageButton) findViewById(R.id.file_info_button);
        mFileInfoButton.setActive(true);
        mFileInfoButton.setClickable(true);
        mFileInfoButton.setVisibility(View.VISIBLE);
        mFileInfoButton.setFaceColor(getButtonsFaceColor());
        mFileInfoButton.setPatternDrawable(getColor("PatternId", 0));
        mFileInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mFramesView != null) {
					String MediaInfo = mFramesView.getMediaInfo();
					AppHelper.showMessage(getContext(), getString(R.string.file_info_text), R.drawable.btn_info_light, MediaInfo);
				}
			}
		});
        
        mHelpButton = (TimerImageButton) findViewById(R.id.help_button);
        mHelpButton.setActive(true);
        mHelpButton.setClickable(true);
        mHelpButton.setVisibility(View.VISIBLE);
        mHelpButton.setFaceColor(getButtonsFaceColor());
        mHelpButton.setPatternDrawable(getColor("PatternId", 0));
        mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelpDialog();
			}
		});                
		
		setSeparatorColors(R.id.top_separator);
		setSeparatorColors(R.id.bottom_separator);
	}
	
	/**
	 * Opens the current item only after the dialog is shown and the frames view is attached to a
	 * layout.
	 */
	protected void doShow() {
		super.doShow();
		updatePlayControls();
		if((mFramesView != null) && (mMainLayout != null)) {
			open();
		}
	}
	
	/**
	 * Resets the slideshow count first. When playing is true, mPlayFlag records whether the view
	 * actually started; when it is false, the call goes to pause, which also clears the slideshow
	 * mode.
	 */
	public void play(boolean playing, BasicOutputView.EThreadMode thread_mode) {
		setPlayedFramesAmount(0);
		if(mFramesView != null) {
			if(playing) {		
				mFramesView.play(thread_mode);
				setPlayFlag(mFramesView.isPlaying());
				updatePlayControls();
			} else {
				pause(null);
			}				
		} else {
			setPlayFlag(false);
		}
	}

	/**
	 * Always clears mSlideshowMode, so callers that must keep the direction save it first, as
	 * onFrameIndexChanged and onOrientationChanged do.
	 */
	public void pause(Runnable runnable) {
		setSlideshowMode(SlideshowMode.SM_UNDEFINED);
		if(mFramesView != null) { 
			mFramesView.pause(runnable);
		}
		setPlayFlag(false);
		updatePlayControls();
	}
	
	/**
	 * A step is skipped while a previous one is running. The lock is set in onStartChange and
	 * cleared in onEndChange, or in the catch block if forward throws.
	 */
	public void forward(int amount) {
        if((mFramesView != null) &&	
           !isForwardLocked()) {    	
			try { 
				mFramesView.forward(amount, false, new BasicFramesView.OnChangeListener() {
					public void onStartChange(BasicFramesView bfv, int value) {
						mForwardLockFlag = true;						
					}
					
					public void onEndChange(BasicFramesView bfv, int value, Frame frame, long time) {
						mForwardLockFlag = false;						
					}
				});
			} catch(Throwable e) {
				ExHelper.processException(e);
				mForwardLockFlag = false;
			}
        }
	}
	
	/**
	 * Binds to the frames view and progress bar held at construction time, so instances must be
	 * created after both fields are assigned.
	 */
	public class FrameTimerEventListener extends SimpleFrameTimerEventListener {
		public FrameTimerEventListener(int iStep) {
			super(PreviewDialog.this.mFramesView, PreviewDialog.this.mFramesProgress, iStep);
		}		
	}

	public void updatePlayControls() {
		// A null frames view counts as playing, which hides the file buttons and the step buttons.
		boolean playing = (mFramesView != null)? mFramesView.isPlaying(): true;		
		mPlayButton.setSimplyfiedDraw(playing);
		mFramesProgress.setSimplyfiedDraw(playing);
		
        mPrevFileButton.setVisibility(playing? View.INVISIBLE: View.VISIBLE);        
        mNextFileButton.setVisibility(playing? View.INVISIBLE: View.VISIBLE);        
		if(playing) {
			// The TM_SEEK thread mode shows the slide image instead of the pause image.
			if(mFramesView.getThreadMode() == BasicOutputView.EThreadMode.TM_SEEK) {
				mPlayButton.setImageResource(R.drawable.btn_slide_light);
			} else {
				mPlayButton.setImageResource(R.drawable.btn_pause_light);
			}
	        mPrevBtn.setVisibility(View.INVISIBLE);
	        mNextBtn.setVisibility(View.INVISIBLE);	        
	        // During playback the tools row stays visible only while a slideshow is set, so its
	        // buttons can still stop or switch it.
	        mToolsLayout.setVisibility((mSlideshowMode != SlideshowMode.SM_UNDEFINED)? View.VISIBLE: View.INVISIBLE);
		} else {
			mPlayButton.setImageResource(R.drawable.btn_play_light);
			mPrevBtn.setVisibility(View.VISIBLE);
			mNextBtn.setVisibility(View.VISIBLE);			
			mToolsLayout.setVisibility(View.VISIBLE);
		}
		
		boolean isBackward = (mSlideshowMode == SlideshowMode.SM_BACKWARD);		
		boolean isForward = (mSlideshowMode == SlideshowMode.SM_FORWARD);	

		// Alpha 255 marks the active direction, 64 the opposite one and 160 the idle state; for
		// example, with forward active, forward gets 255 and backward gets 64.
		mBackwardSlideshowButton.setFaceColor(Helpers.alphaColor(isBackward? 255: isForward? 64: 160, getButtonsFaceColor()));
		mForwardSlideshowButton.setFaceColor(Helpers.alphaColor(isForward? 255: isBackward? 64: 160, getButtonsFaceColor()));
		
        setDecoding(!isDecoded());
	}

	protected void decrementItemIndex() {
		if((mItems != null) &&
	       (mItemIndex >= 0) &&
	       (mItemIndex < mItems.size()) &&
	       (mFramesView != null)) {
			// Wraps around: with 3 items, index 0 becomes 2. An invalid index (-1) is left
			// unchanged.
			mItemIndex = (mItemIndex > 0)? mItemIndex - 1: mItems.size() - 1;
		}
	}
	
	/**
	 * The index moves first, then the output view slides right for 500 ms; the decoding state is
	 * set when the animation starts and open() runs when it ends. mFramesView must not be null
	 * here.
	 */
	protected void openPrevFile() {
		decrementItemIndex();       		
		EndAnimationListener listener = new EndAnimationListener() {
			public void onAnimationStart(Animation animation) {
				setDecoding(true);
			}

			public void onAnimationEnd(Animation animation) {
				open();       				
			}
		};
		Helpers.viewAnimation(App.getInstance(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_RIGHT, 500, true, listener); 	
	}
	
	protected void incrementItemIndex() {		        	
		if((mItems != null) &&
		   (mItemIndex >= 0) &&
		   (mItemIndex < mItems.size()) &&
		   (mFramesView != null)) {
			// Wraps around: with 3 items, index 2 becomes 0.
			mItemIndex = (mItemIndex < mItems.size() - 1)? mItemIndex + 1: 0;
		}
	}
	
	protected void openNextFile() {
		incrementItemIndex();       		
		EndAnimationListener listener = new EndAnimationListener() {
			public void onAnimationStart(Animation animation) {
				setDecoding(true);
			}

			public void onAnimationEnd(Animation animation) {
				open();       				
			}
		};
		Helpers.viewAnimation(App.getInstance(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_LEFT, 500, true, listener); 	
	}
	
	/**
	 * Chooses the overload from the entry value: a File opens at frame 0, a VideoSegment opens as
	 * a segment, and a nested ItemEntry with Integer key and String value opens as a resource id
	 * with a description. It returns false for an invalid index or any other shape, and true for a
	 * resource even though that call reports nothing.
	 */
	protected boolean open() {
		boolean result = false;
		setPlayedFramesAmount(0);
		setLockFramesChange(true);
        if(mZoomExpandButton != null) {
        	// Hidden at the start of each open; updateZoomButtons and the segment onApply callback
        	// set its visibility again.
        	mZoomExpandButton.setVisibility(View.GONE);
        }
        if(mFramesView != null) {
			mFramesView.clearOnAfterDecodeListeners();
			mFramesView.setLockZoomChange(false);
			mFramesView.setMaxZoomScale(10.0);
			setDecoding(true);
			
			if((mItems != null) &&
			   (mItemIndex >= 0) &&
			   (mItemIndex < mItems.size()) &&
			   (mFramesView != null)) {			
				Object item = mItems.get(mItemIndex);
				if((item != null) && 
				   (item instanceof ItemEntry<?,?>)) {
					ItemEntry<?, ?> entry = (ItemEntry<?, ?>) item; 
					if(entry.getKey() instanceof Integer) {
						if(entry.getValue() instanceof File) {
							result = open((File) entry.getValue(), 0);
						} else if(entry.getValue() instanceof VideoSegment) {
							result = open((VideoSegment) entry.getValue());
						} else if(entry.getValue() instanceof ItemEntry<?, ?>) {
							ItemEntry<?, ?> subEntry = (ItemEntry<?, ?>) entry.getValue(); 
							if((subEntry.getKey() instanceof Integer) &&
							   (subEntry.getValue() instanceof String)) {
								open(((Integer) subEntry.getKey()).intValue(), (String) subEntry.getValue());
								result = true;
							}							
						}
					}
				}
			}
        }
        return result;
	}
	
	/**
	 * Opens only a non-directory file whose extension AppHelper.checkExtension accepts. The title
	 * gets the file name, and pause clears the current slideshow mode while mActiveSlideshowMode
	 * keeps the pending direction.
	 */
	public boolean open(File file, int frame_index) {
		boolean result = false; 
		pause(null);
		setDecoding(true);
		if((mFramesView != null) && 
	       (file != null) && 
	       !file.isDirectory() && 
		   AppHelper.checkExtension(file)) {
			setTitle(getContext().getString(R.string.preview_dialog_title_text) + ": " + file.getName());
			result = mFramesView.open(file.getAbsolutePath(), frame_index, true, true);
		}
		return result;
	}

	/**
	 * The segment's source path must be a non-directory file with an accepted extension. The apply
	 * listener, run on the handler, rebuilds range and zoom buttons, applies the segment's mirror
	 * and grey flags, removes itself so onDecoded handles later decodes as plain files, and
	 * restores the lock state.
	 */
	public boolean open(VideoSegment vs) {
		boolean result = false; 
		pause(null);
		setDecoding(true);
		if((mFramesView != null) && 
   		   VideoSegment.isValid(vs))	{
			File file = new File(vs.getSourceFilePath());
			if((file != null) && 
			   !file.isDirectory() && 
			   AppHelper.checkExtension(file)) {
				// Captured before locking so onApply can put back whatever state was there before
				// this call.
				final boolean oldState = isLockFramesChange();
				setLockFramesChange(true);
				setTitle(getContext().getString(R.string.preview_dialog_title_text) + ": " + vs.getSourceFilePath());
				mFramesView.setOnApplyVideoSegmentListener(new BasicFramesView.OnApplyVideoSegmentListener() {					
					public void onApply(BasicFramesView control, VideoSegment vs) {
						mHandler.post(new Runnable() {
							public void run() {
								updateFramesRange();
								updateZoomButtons(true);
								mFramesView.setOnApplyVideoSegmentListener(null);
								mZoomExpandButton.setVisibility(View.VISIBLE);
								mFramesView.postRefresh();
								mFramesView.setMirrored(vs.isSegmentMirrored());
								mFramesView.setColored(!vs.isSegmentGrayed());
								setLockFramesChange(oldState);
							}
						});
					}
				});
				result = mFramesView.open(vs, true, true);
			}
		}
		return result;
	}

	/**
	 * Only the frames view is checked; the resource id is passed on as given and opens at frame 0.
	 */
	public void open(int resId, String description) {
		pause(null);
		setDecoding(true);
		if(mFramesView != null) {
			setTitle(getContext().getString(R.string.preview_dialog_title_text) + ": " + description);
			mFramesView.open(resId, 0, description, true, true);
		}
	}

	/**
	 * Returns -1 for an out-of-range index, a null entry, a non-ItemEntry, or a key that is not an
	 * Integer; a real key of -1 gives the same result.
	 */
	public int getItemKey(int itemIndex) {
		if((mItems != null) &&
		   (itemIndex >= 0) &&
		   (itemIndex < mItems.size())) {
			Object item = mItems.get(itemIndex);
			if((item != null) && 
			   (item instanceof ItemEntry<?,?>)) {
				ItemEntry<?, ?> entry = (ItemEntry<?, ?>) item; 
				if(entry.getKey() instanceof Integer) {
					return (Integer) entry.getKey();
				}
			}
		}
		return -1;		
	}
	
	public int getOpenedItemIndex() {
		return getItemKey(mItemIndex);
	}
	
	/**
	 * Linear search that returns the first position whose key matches. For keys [5, 7, 9],
	 * findItemIndex(7) gives 1 and findItemIndex(4) gives -1. Because invalid entries report -1, a
	 * search for -1 finds the first of them.
	 */
	public int findItemIndex(int itemIndex) {
		if(mItems != null) {
			for(int i = 0; i < mItems.size(); i++) {
				int key = getItemKey(i);
				if(key == itemIndex) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public boolean checkItems() {
		return (mItems != null) && (mItems.size() > 1);
	}

	/**
	 * A touch on the play button stops playback first; every event also goes to the drag
	 * processor, and the gesture detector sees only events that super did not consume.
	 */
	public boolean onTouchEvent(MotionEvent me) {
    	if(DragProcessor.checkDragCoords(mPlayButton, me, null)) {
			pauseIfPlayed();
    	}

		mDragProcessor.onTouchEvent(me);
		
		boolean result = super.onTouchEvent(me);
		if(!result && (mGestureDetector != null)) {
			result = mGestureDetector.onTouchEvent(me);
	    }
    	
		return result;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Handles at most one step per scroll event, and only outside the pan area and when
         * SlideDistance is 0. A positive distanceX (finger moving left) steps backward.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float iDistanceX, float iDistanceY) {
            boolean result = false;
            if((mFramesView != null) &&
               (mFramesProgress != null) && 
               !mOnScrolled &&   
               mFramesProgress.isEnabled() &&
               (mFramesView.SlideDistance == 0) &&
               (e1 != null) &&
               (e2 != null)) {
    			mOnScrolled = true;
            	try {           		 
            		if(mDragProcessorListener.checkDragCoords(e1, e2) &&
            		   !mDragProcessorListener.isPanArea(e1, e2)) {
	        			pause(null); 
	        			// Speed scales of about 1 or more are truncated to whole frames (2.5 gives
	        			// 2), and anything smaller steps 1 frame.
	        			int FramesStep = (int) ((mFramesView.getSpeedScale() >= 0.99999f)? mFramesView.getSpeedScale(): 1); 
	        			if(iDistanceX > 0.0f) {  		    				
			    			forward(-FramesStep);
			    		} else {
	    	            	forward(FramesStep);
	    	            }
	            		result = true;
            		}
               	} catch(Throwable e) {
            		ExHelper.processException(e);            		
            	} finally { 
    	            mOnScrolled = false;
                }
        	}
            return result;
        }

    }

	/**
	 * Dragging the play button pauses, then steps by 20 times the drag fraction, truncated: 0.37
	 * gives 7 frames, and fractions smaller than 0.05 in size give 0. The forward lock is cleared
	 * at slide start and on reset so a stuck step cannot block the drag.
	 */
	public class PlayChangeEventListener implements SlideButton.ChangeEventListener {
		public void onSlideStart(SlideButton iButton) {
			pause(null);
			mForwardLockFlag = false;
		}

		public void onSlideChange(SlideButton iButton, float iDragPercents) {
			forward((int) (20.0f * iDragPercents));
		}

		public void onSlideStop(SlideButton iButton, float iDragPercents) {
			pause(null);
		}
		
		public void onSlideReset(SlideButton iButton) {
			mForwardLockFlag = false;
		}
		
		public void onDragModeChange(SlideButton iButton, SlideButton.DragMode oldDragMode,
			                         SlideButton.DragMode newDragMode) {
		}
	}

	/**
	 * Any focus change pauses playback; the controls row is hidden while the window has no focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mControlsLayout != null) {
			pause(null);
			mControlsLayout.setVisibility(hasFocus? View.VISIBLE: View.GONE);
		}
	}

	public static interface ClosePreviewListener {
		public void onClose(PreviewDialog iDialog, int openedItemIndex);
	}
	
	/**
	 * The frames view is deactivated before the dialog closes, then the listener receives the key
	 * of the shown item (not its list position), or -1.
	 */
	public void dismiss() {
		if(getFramesView() != null) {
			getFramesView().callBooleanMethod("setActivated", false);
		}
		super.dismiss();
		if(mClosePreviewListener != null) {
			int openedItemIndex = getOpenedItemIndex();
			mClosePreviewListener.onClose(this, openedItemIndex);					
		}
	}

	/**
	 * Posted to the handler so it can be called from decoder callbacks. While decoding, the main
	 * layout's controls and dragging are disabled but the play button stays enabled so playback
	 * can still be stopped; the zoom buttons are enabled only when decoding ends.
	 */
	private void setDecoding(final boolean state) {
		mHandler.post(new Runnable() {
			public void run() {
				Helpers.setControlsEnabled(mMainLayout, !state, new SparseBooleanArray());
		        mPlayButton.setEnabled(true);
		        mDragProcessor.setEnabled(!state);
		        if(mProgressBarLayout != null) {
		        	mProgressBarLayout.setVisibility(state? View.VISIBLE: View.GONE);
		        	mProgressBarLayout.bringToFront();
		        }
		        if(state && (mProgressBar != null)) {
		        	mProgressBar.bringToFront();
		        }
		        updateZoomButtons(!state);	        
			}			
		});		
	}
	
	/**
	 * Collapse is enabled when state is true and zoom is not normal, and expand when state is true
	 * and zoom-to-area is off. Both are hidden while zoom change is locked, and expand is also
	 * hidden without a frames view.
	 */
	private void updateZoomButtons(final boolean state) {
        mHandler.post(new Runnable() { 
        	public void run() {
	        	View zoom_collapse_button = (TimerImageButton) findViewById(R.id.zoom_collapse_button);
	        	if(zoom_collapse_button != null) {
	        		zoom_collapse_button.setEnabled(state && 
	 			                                    (mFramesView != null) && 
	 				                                !mFramesView.isNormalZoom());
	        		zoom_collapse_button.setVisibility((mFramesView != null) && 
	        				                           !mFramesView.isLockZoomChange()? View.VISIBLE: View.GONE);
	        	}
	        	View zoom_expand_button = (TimerImageButton) findViewById(R.id.zoom_expand_button);
	        	if(zoom_expand_button != null) {
	        		zoom_expand_button.setEnabled(!state || 
	        				                      (mFramesView == null) || 
	        				                      mFramesView.isZoomToArea()? false: true);
	        		zoom_expand_button.setVisibility((mFramesView == null) || 
	        				                         mFramesView.isLockZoomChange()? View.GONE: View.VISIBLE);
	        	}        	
			}
		});		
	}

	/**
	 * Shrinks the view rect about its centre by the smaller of its width and height ratios to the
	 * view's measured size. For example, 400x300 in 800x800 gives sx 0.5, sy 0.375 and a 150x112
	 * crop with the same centre, which is then applied as the zoom rect.
	 */
	private void updateZoom() {
		if((mFramesView != null) &&
		   (mZoomCollapseButton != null) &&
		   mZoomCollapseButton.isEnabled()) {
			RectF viewRect = mFramesView.getViewRect();
			Rect layoutRect = new Rect(0, 0, mFramesView.getMeasuredWidth(), mFramesView.getMeasuredHeight());
	    	if((viewRect.width() > 0.0f) &&
	    	   (viewRect.height() > 0.0f) &&
	    	   (layoutRect.width() > 0) &&
	    	   (layoutRect.height() > 0)) {
	    		// apply the scaling
	    		float sx = (float) viewRect.width() / (float) layoutRect.width();
	    		float sy = (float) viewRect.height() / (float) layoutRect.height();	    		
	    		float scale = Math.min(sx, sy);
	    		float x = (viewRect.left + viewRect.right) / 2.0f;
	    		float y = (viewRect.top + viewRect.bottom) / 2.0f;	    		
	    		float w = (float) viewRect.width() * scale;
	    		float h = (float) viewRect.height() * scale;
	    		// Coordinates are truncated to whole pixels before being stored back into the
	    		// float rect.
	    		viewRect.set((int) (x - w / 2), (int) (y - h / 2), (int) (w / 2 + x), (int) (h / 2 + y));
	    		mFramesView.setCropRect(viewRect);
	    		AppHelper.applyZoomRect(mFramesView);
	    	}
		}		
	}
	
	public View getViewForBackground() {
		return findViewById(R.id.preview_layout);
	}

	@Override
	public void initWindowLayout() {	
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Reserves two button sizes across in landscape, or down in portrait, then shrinks to the
	 * screen while keeping the aspect ratio. For example, 1280x720 with 147 px buttons on a
	 * 1080x1920 portrait screen gives a 1080x607 frames view and a 1080x901 window. mWidth and
	 * mHeight keep the clamped values for later calls.
	 */
	protected void updateSize(int orientation) {
		if((isInitialized()) &&
		   (getWindow() != null) &&
		   (mFramesView != null) &&
		   (mWidth > 0) &&
		   (mHeight > 0)) {
	    	WindowManager wm = getWindow().getWindowManager();
	    	int maxWidth = mWidth;
	    	int maxHeight = mHeight;
	    	int dw = 0; 
	    	int dh = 0;
	    	
	        if((wm != null) &&
	    	   (getViewForBackground() != null) &&
	    	   (getViewForBackground().getLayoutParams() != null)) {
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		wm.getDefaultDisplay().getMetrics(metrics);
	    		int screenWidth = metrics.widthPixels;
	    		int screenHeight = metrics.heightPixels;
	    		
	    		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
		            dw = 2 * mButtonSize;
	    		} else {
		            dh = 2 * mButtonSize;
	    		}
	            maxWidth += dw;
	            maxHeight += dh;
	            float aspect = (float) mWidth / (float) mHeight;
	            
	            if(maxHeight > screenHeight) {
	            	maxHeight = screenHeight;
	            	mHeight = maxHeight - dh;
	            	mWidth = (int) ((float) mHeight * aspect);
	            	maxWidth = mWidth + dw;
	            }
	            if(maxWidth > screenWidth) {
	            	maxWidth = screenWidth;
	            	mWidth = maxWidth - dw;
	            	mHeight = (int) ((float) mWidth / aspect);
	            	maxHeight = mHeight + dh;
	            }
	            
	            int w = maxWidth - dw;
	            int h = maxHeight - dh;
        		mFramesView.getLayoutParams().width = w;
        		mFramesView.getLayoutParams().height = h;	    		
	        }
	        
			// The window is resized even when the display metrics branch is skipped, using the
			// unclamped size.
			getWindow().setLayout(maxWidth, maxHeight);
		}
	}

	/**
	 * Playing state and slideshow direction are saved before pause clears them; the layout is
	 * rebuilt, and then both are restored and playback resumes.
	 */
	public void onOrientationChanged(int orientation) {
		boolean playing = isPlaying() && mPlayFlag;
		SlideshowMode slideshowMode = mSlideshowMode;		
		pause(null);
		init(orientation);
		updateFramesRange();
    	setSlideshowMode(slideshowMode);
    	mActiveSlideshowMode = mSlideshowMode;
    	play(playing, BasicOutputView.EThreadMode.TM_PLAY);
	}	

	/**
	 * Converts to the bar's 1-based values, so frames 0..99 become 1..100. The lock flag is put
	 * back to its previous value rather than cleared.
	 */
	protected void updateFramesRange() {
		boolean oldState = isLockFramesChange();
		setLockFramesChange(true);
    	if((mFramesProgress != null) &&
           (mFramesView != null)) {
    		float min = mFramesView.getMinFrameIndex() + 1;
    		float cur = mFramesView.getFrameIndex() + 1;
    		float max = mFramesView.getMaxFrameIndex() + 1;
    		mFramesProgress.init(min, cur, max);
    	}
		setLockFramesChange(oldState);
	}
	
	protected boolean isDecoded() {
		// Counts as decoded once at least one frame exists.
		return (mFramesView != null) && (mFramesView.getFramesAmount() > 0);
	}
	
	protected boolean isPlaying() {
		return (mFramesView != null) && isDecoded() && mFramesView.isPlaying();
	}
	
	public boolean isSlideshowActive() {
		return isPlaying() && (mSlideshowMode != SlideshowMode.SM_UNDEFINED);
	}

	protected void setPlayFlag(boolean state) {
		mPlayFlag = state;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK) &&
		   pauseIfPlayed()) {
			return true;
		} else {			
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns true when it stopped playback or cancelled a pending slideshow, so the back key and
	 * the play button only stop things on their first press.
	 */
	public boolean pauseIfPlayed() {
		if(isPlaying() || 
		   (mSlideshowMode != SlideshowMode.SM_UNDEFINED) ||
		   (mActiveSlideshowMode != SlideshowMode.SM_UNDEFINED)) {
			setSlideshowMode(SlideshowMode.SM_UNDEFINED);
			mActiveSlideshowMode = SlideshowMode.SM_UNDEFINED;
			setPlayFlag(false);
			pause(null);
			return true;
		} else {
			return false;
		}				
	}

	public void setSlideshowMode(SlideshowMode slideshowMode) {
		// The shared frame count resets only when the mode actually changes.
		if(mSlideshowMode != slideshowMode) {
			mSlideshowMode = slideshowMode;
			setPlayedFramesAmount(0);
		}
	}
	
	public void showHelpDialog() {
		new PreviewHelpDialog(this, getColors()).show();
	}
	
	public int getBorderFaceColor() {
		return getColor("BorderFaceColor", 0);
	}
	
	@Override
	protected void initContentView() {
		if(mFramesView != null) {
			mFramesView.setLockClear(true);
		}
		try {
			super.initContentView();
		} finally {
			if(mFramesView != null) {
				mFramesView.setLockClear(false);
			}
		}
	}
	
	public boolean isLockFramesChange() {
		return mLockFramesChangeFlag;
	}

	public void setLockFramesChange(boolean lockFramesChangeFlag) {
		mLockFramesChangeFlag = lockFramesChangeFlag; 
	}
	
	@Override
	public void updateStatusTextView(int frameIndex, boolean forceRefreshFlag, AppHelper.OnUpdateFinishedListener listener) {
	}

	@Override
	public BasicFramesView getFramesView() {
		return mFramesView;
	}

	@Override
	public SlideButton getPlayButton() {
		return mPlayButton;
	}

	@Override
	public RangeScrollBar getFramesProgress() {
		return mFramesProgress;
	}

	public void updateOutputView() {
	}

	public boolean isBusy() {
		return (mFramesProgress != null)? mFramesProgress.isBusy(): false; 
	}

	public boolean isTouching() {
		return (mFramesProgress != null) && mFramesProgress.isTouching();
	}

	protected int getPlayedFramesAmount() {
		return mPlayedFramesAmount;
	}
	
	protected void setPlayedFramesAmount(int mPlayedFramesAmount) {
		this.mPlayedFramesAmount = mPlayedFramesAmount;
	}
	
	protected int incrementPlayedFramesAmount() {
		return ++mPlayedFramesAmount;
	}
	
	protected boolean checkPlayedFramesAmount() {
		// Short-circuits, so the count grows only while a slideshow is playing. The test count >
		// max - 1 fires on the max-th frame: with max 100, the 100th call returns true, and with
		// max 0 the first call does.
		return isPlaying() && isSlideshowActive() && (incrementPlayedFramesAmount() > getMaxSlideshowFramesAmount() - 1);
	}

	public int getMaxSlideshowFramesAmount() {
		if(mFramesView != null) {
			String filePath = mFramesView.getFilePath();
			if(filePath == null) {
				filePath = "";
			}
			// The extension is compared without regard to case, and a null path is treated as
			// empty so the comparison still runs.
			return (Helpers.extractFileExtension(filePath).compareToIgnoreCase("GIF") == 0)? 
				   mFramesView.getFramesRangeAmount(): 
				   Math.min(mFramesView.getFramesRangeAmount(), mMaxSlideshowFramesAmount);
		} else {
			return 0;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
    	// Restores the pending slideshow direction and resumes playback if it was running before
    	// the dialog stopped.
    	setSlideshowMode(mActiveSlideshowMode); 
		play(mPlayFlag, BasicOutputView.EThreadMode.TM_PLAY);
	}

	public boolean isForwardLocked() {
		return mForwardLockFlag;
	}
}
