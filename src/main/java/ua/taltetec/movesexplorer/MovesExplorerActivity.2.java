package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import az.mecid.android.ColoredImage;
import az.mecid.android.CustomPopupWindow;
import az.mecid.android.HorzScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.tasks.OptimizeGifTask;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity implements 
	IFramesViewActivity, 
    GestureOverlayView.OnGesturePerformedListener,
    SensorEventListener, BasicFramesView.EventsListener,
    Preference.OnPreferenceChangeListener {
    private OperationalMode	mOperationalMode = OperationalMode.OM_UNDEFINED;

    private				boolean mVisible = false;

	private final float	mColorScale = (float) 0.7;
    private final int	mShadingColor = Color.argb(96, 32, 32, 48);
    private boolean    	mOutOfMemoryErrorProcessignFLag = false;
    /**
     * The order here is the order of the demo list. Item index i opens and describes
     * mDefaultResources[i].
     */
    private static final int[] mDefaultResources = new int[] {
    	R.raw.messi,
        R.raw.vturn,
        R.raw.soleturn,
        R.raw.stepoverfeint,
        R.raw.neymar,
    };
    private long		mStartPlayTime = 0;
    private long		mEndPlayTime = 0;
    private int			mStartPlayFrame = 0;
    private int			mEndPlayFrame = 0;
    private int			mPlayLoopCounter = 0;
	private AccelHelper	mAccelHelper = null;
	private int			mTouchSlop = 0;

    /**
     * Passed to background tasks so they can close the save dialog when cancelled.
     */
    private Runnable	mMainCancelTasksRunnable = new Runnable() {

		@Override
		public void run() {
			cancelSaveDialog();
		}
    	
    };
    
    private String mFindText = "";
    private String mFindFilesRoot = FileData.createExternalRootPath();// Start directory.
    private String mFindFilesPattern = "";
    
// Slide support	    
	private Thread	mSlideModeThread = null;

    private boolean	mOnScrolled = false;
    private boolean	mOnFlinged = false;
    private String	mPath = "";	
    private String	mDownloadVideoId = "";	
    private String	mDownloadFileUrl = "";	
    private String	mDownloadFilePath = "";	
    private String	mDownloadFileName = "";	
    private String	mSaveFilePath = "";	
    private String	mSaveFileName = "";	

    private String	mScreenShotsPath = "";	

    private String	mFileName = "";
    private String	mStoredPath = "";	
    private String	mStoredFileName = "";
    private FramesRange	mStoredFramesRange = new FramesRange();
    
    private String	mShortcutName = "";

    private boolean	mTestFlag = false;
    private int	mTestFileIndex = 0;
    private boolean	mPreferencesFirstLoadFlag = false;
    private boolean	mIsFullVersionFlag = false;
    
    private boolean 	mIsPlaying = false;
    
    private ArrayList<String> mFolderFiles = new ArrayList<String>();
    private int mMaxRecentFilesAmount = 50;
    private List<ItemData>	mRecentFilesList = new ArrayList<ItemData>();
    private int mMaxFavouriteFilesAmount = 200;
    private List<ItemData>	mFavouriteFilesList = new ArrayList<ItemData>();
    private List<VideoSegment> mSaveSegmentsList = new ArrayList<VideoSegment>();

    private MainControlsDialog	mMainControlsDialog = null;
    private FramesView	mFramesView = null;
    private View			mBackgroundView = null;
    private MainRelativeLayout	mMainLayout = null;
    private boolean			mMainLayoutBackgroundIsUpdatedFlag = false;
    private OfdImageButton	mMirrorModeBtn = null;
    private OfdImageButton	mPanModeBtn = null;
    private OfdImageButton	mRepeatModeBtn = null;
    private OfdImageButton	mRotationModeBtn = null;
    private OfdImageButton	mColorModeBtn = null;
    private OfdImageButton	mStatisticsShowBtn = null;
    private OfdImageButton	mSensorsModeBtn = null;
    private OfdImageButton	mGestureModeBtn = null;
    HorzScrollView 			mTopButtonsScrollView = null;
    protected ColoredImage	mScrollMinSignView = null;
    protected ColoredImage	mScrollMaxSignView = null;
    private CropRectView	mCropView = null;
    private CropLayout		mCropLayout = null;
    private ViewGroup		mSlideLayout = null;
    private OfdImageButton	mZoomBtn = null;
    private boolean			mLockZoomChangeFlag = false;
    private OfdImageButton	mRangeBtn = null;
    private OfdImageButton	mFrameBtn = null;
    private OfdImageButton	mSpeedBtn = null;
    private boolean			mLockSpeedChangeFlag = false;
    private OfdImageButton	mNegativeButton = null;
    private OfdImageButton	mPositiveButton = null;
    private ViewGroup		mPrevNextLayout = null;
    private TimerImageButton mPrevFrameBtn = null;
    private OfdImageButton	mPrevFileButton = null;
    private SlideButton		mPlayButton = null;
    private OfdImageButton	mNextFileButton = null;
    private TimerImageButton	mNextFrameBtn = null;
    private OfdImageButton	mMinRangeFitBtn = null;
    private OfdImageButton	mMinRangeFlagBtn = null;
    private OfdImageButton	mBothRangeFitBtn = null;
    private OfdImageButton	mMaxRangeFlagBtn = null;
    private OfdImageButton	mMaxRangeFitBtn = null;
    private TimerImageButton	mMinRangeDecreaseBtn = null;
    private TimerImageButton	mMinRangeIncreaseBtn = null;
    private OfdImageButton	mSaveRangeBtn = null;
    private TimerImageButton	mMaxRangeDecreaseBtn = null;
    private TimerImageButton	mMaxRangeIncreaseBtn = null;
    private OfdImageButton	mTopToolbarBtn = null;
    private OfdImageButton	mLeftToolBtn = null;
    private OfdImageButton	mRightToolBtn = null;
    private OfdImageButton	mOpenBtn = null;
    private ClockButton		mClockBtn = null;

    private NewHorizontalScrollView	mFilenameScrollView = null;
    private NewHorizontalScrollView	mStatusScrollView = null;
    private NewHorizontalScrollView	mMessagesScrollView = null;
    private DynamicTextView	mFilenameTextView = null;
    private DynamicTextView	mStatusTextView = null;
    private MyTextView		mMessagesTextView = null;
    private ProgressLayout	mProgressLayout = null;

    protected ContextMenuDialog	mContextMenuDialog = null;

    private GestureLibrary         mGestureLibrary;
    private ScaleGestureDetector	mScaleGestureDetector = null;
    private NewGestureDetector		mGestureDetector = null;
    private GestureArea			    mGestureArea = null;
    private ScaleGestureListener	mScaleGestureListener = new ScaleGestureListener();
    private Context mContext = null; 
    private SensorManager mSensorManager = null; 
    private Sensor mAccelerometerSensor = null; 

    /**
     * Initializes the fields declared elsewhere in this class and builds the listeners. It runs
     * before any view exists, so the listeners touch views only when they are invoked, never here.
     */
    public MovesExplorerActivity() {
    	mMagneticFieldSensor = null;
    	mSensorTimer = null;
    	mFramesStepF = 0;
    	mFramesStep = 0;
    	mAngle = 0;
    	mTopTextLayout = null;
    	mButtonsLayout = null;
    	mRangeModeLayout = null;
    	mRangeTopButtonsLayout = null;
    	mRangeBottomButtonsLayout = null;
    	mFramesRangeLayout = null;
    	mFramesChangeLayout = null;
    	mOutputView = null;
    	mFramesRange = null;
    	mFramesProgress = null;
    	mColorPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			return PreferencesActivity.updateColorPref(preference, newValue);
    		}
    	};
    	// Speed scales must stay in descending order, 8 down to 0.1. The two lines below read the
    	// bounds from the ends, giving min = 0.1 and max = 8. Reordering the array would swap or
    	// corrupt those bounds.
    	mSpeedSteps = new float[]{
			8, 7, 6, 5, 4, 3, (float) 2.5, 2, (float) 1.5, 1, (float) 0.75, (float) 0.5, (float) 0.25, (float) 0.1
		};
    	// Bounds derived from the ordered steps: last element is the slowest scale, first the
    	// fastest.
    	mMinSpeedScale = mSpeedSteps[mSpeedSteps.length - 1];
    	mMaxSpeedScale = mSpeedSteps[0];
    	mGeomagnetic = new float[3];
    	mOutputStrings = new ArrayList<>();
    	mIntent = null;
    	mIntentData = null;
    	mChildsEnabled = new SparseBooleanArray();
    	mUpdatedFlag = false;
    	mTopTextLayoutRect = new Rect();
    	mButtonsLayoutRect = new Rect();
    	mFramesChangeButtonsDelay = 40;
    	mDefaultButtonsDelay = 40;
    	mRadialToolbar = null;
    	mIsNeedToShowOpenFileDialogAfterStart = false;
    	mSortFilesFlag = true;
    	mQuickAction = null;
    	mSaveDialog = null;
    	mSaveFilesDialog = null;
    	mButtonsBorderFlag = true;
    	mFilesDialog = null;
    	mFramesViewOnRedrawListener = new BasicFramesView.OnRedrawListener() {
		
			@Override
			public void onRedraw(BasicFramesView v, Canvas canvas) {
			
			}
		
			@Override
			public void onRedraw(BasicFramesView v, GL10 gl) {
			
		    }
		
	        @Override
	        public void onDrawStatistics(BasicFramesView v, GL10 gl) {
	        	
	        }

	        @Override
	        public void onDrawStatistics(BasicFramesView v, Canvas canvas) {
	        	// The status text is painted into the frames canvas only during playback with
	        	// statistics enabled. The canvas is translated to the control's on-screen position
	        	// so it draws in the same place, and save/restore keeps that shift from affecting
	        	// later drawing.
	        	if (isPlaying() && PreferencesActivity.getData().isStatisticsVisible()) {
	                int[] location = new int[2];
	    	        mStatusTextView.getLocationOnScreen(location);
	            	canvas.save();
					canvas.translate(location[0], location[1]);
					mStatusTextView.drawControl(canvas);
			    	canvas.restore();
	        	}
	        }

		};
    	mDragProcessor = null;
    	mDragProcessorListener = new DragProcessorListener() {

			@Override
			public boolean checkDragCoords(MotionEvent e1, MotionEvent e2) {
				// If either event is null, the result stays true and the drag is accepted without
				// any position check.
				boolean Result = true;
				if (e1 != null && e2 != null) {
					// The cached Rects are reused on every touch event instead of being allocated
					// each time.
					Rect buttonsLayoutRect = mButtonsLayoutRect;
					Rect topTextLayoutRect = mTopTextLayoutRect;
					mButtonsLayout.getGlobalVisibleRect(buttonsLayoutRect);
					mTopTextLayout.getGlobalVisibleRect(topTextLayoutRect);
				    float y0 = e1.getY();
				    float y1 = e2.getY();
				    // --- 0 --- above the bottom buttons
				    if (Result) {
			    		Result = ((y0 < buttonsLayoutRect.top) && (y1 < buttonsLayoutRect.top));
				    }
				    // --- 1 --- below the top text
				    if (Result) {
			    		Result = ((y0 > topTextLayoutRect.bottom) && (y1 > topTextLayoutRect.bottom));
				    }
				    // --- 2 ---
					if (Result) {
						Result = DragProcessor.checkDragCoords(mMainLayout, e1, e2);
					}
				}
				return Result;
			}

			@Override
			public void refreshView() {
				// Refresh requests are dropped while the activity is not visible.
				if (mVisible && getFramesView() != null) {
					getFramesView().postRefresh();
				}
			}

			@Override
			public boolean isZoomMode() {
				return mOperationalMode == OperationalMode.OM_ZOOM;
			}

			@Override
			public boolean isLockZoomChange() {
				return mLockZoomChangeFlag;
			}

			@Override
			public boolean isPanMode() {
				// Crop mode turns panning off, whatever the pan preference says.
				return PreferencesActivity.getData().isPanMode() && !MovesExplorerActivity.this.isCropMode();
			}

			@Override
			public void applyZoom(double iZoomScale) {
				super.applyZoom(iZoomScale);
				// The output view is rebuilt only when frames are loaded and zoom changes are not
				// locked. Progress and refresh happen on every zoom.
				if (!getFramesView().isEmpty() && !isLockZoomChange()) {
					MovesExplorerActivity.this.updateOutputView();
				}
				MovesExplorerActivity.this.updateFramesProgress();
				refreshView();
			}

			// Switches the slide operational mode on or off
			public void setSlideMode(boolean iValue) {
				// This acts only on a real change. Turning the mode off while another mode such as
				// OM_ZOOM is active leaves that mode untouched.
				if (iValue) {
					if (mOperationalMode != OperationalMode.OM_SLIDE) {
						mOperationalMode = OperationalMode.OM_SLIDE;
						// The output view update is posted rather than run inline, so it happens
						// after the current touch handling returns.
						MovesExplorerActivity.post(new Runnable() {

							@Override
							public void run() {
								MovesExplorerActivity.this.updateOutputView();
							}

						});
					}
				} else if (mOperationalMode == OperationalMode.OM_SLIDE) {
					// The slide thread is released before the mode is reset, so the thread is
					// never left running in OM_UNDEFINED.
					MovesExplorerActivity.this.releaseSlideModeThread();
					mOperationalMode = OperationalMode.OM_UNDEFINED;
				}
			}

			@Override
			public void onStartDrag(DragProcessor iInstance, MotionEvent iEvent) {
				super.onStartDrag(iInstance, iEvent);
			}

			@Override
			public boolean onDrag(DragProcessor iInstance, MotionEvent e0, MotionEvent e1) {
				if (mFramesView != null && mFramesView.isEnabled()
						&& e0 != null && e1 != null && e0.getPointerCount() == 1) {
					e1.getPointerCount();
				}
				boolean Result = super.onDrag(iInstance, e0, e1);
				// Any drag movement, end or cancel leaves slide mode.
				setSlideMode(false);
				return Result;
			}

			@Override
			public void onEndDrag(DragProcessor iInstance, MotionEvent iEvent) {
				super.onEndDrag(iInstance, iEvent);
				setSlideMode(false);
			}

			@Override
			public void onCancel(DragProcessor iInstance, MotionEvent iEvent) {
				super.onCancel(iInstance, iEvent);
				setSlideMode(false);
			}
	
		};
    	mFileSelectedListener = new BaseFileSelectedListener() {
	        @Override
	        public void onFileRename(
	        	BaseFilesListDialog iDialog,
	        	File iFile,
	    		BaseFilesListDialog.OnFileRenameListener iOnFileRenameListener
	        ) {
	       		iDialog.doFileRename(iFile, iOnFileRenameListener, getOnRenamedFileProcessListener());
	        }

	        @Override
	        public boolean onDeleteFolder(
	        	BaseFilesListDialog iDialog,
	        	File iFile,
	    		BaseFilesListDialog.OnDeleteFolderListener iOnDeleteFolderListener
	        ) {
	    		return iDialog.doDeleteFolder(iFile, iOnDeleteFolderListener);
	        }

	        @Override
	        public boolean onDeleteFile(
	        	BaseFilesListDialog iDialog,
	    		File iFile, 
	    		BaseFilesListDialog.OnDeleteFileListener iOnDeleteFileListener
	        ) {
	            return iDialog.doDeleteFile(iFile, iOnDeleteFileListener);
	        }

	        @Override
	        public void onMoveFolder(BaseFilesListDialog iDialog, File iFile) {
	    		iDialog.doMoveFolder(iFile);
	        }

	        @Override
	        public void onMoveFile(BaseFilesListDialog iDialog, File iFile) {
	    		iDialog.doMoveFile(iFile);
	        }

	        @Override
	        public boolean onCreateFolder(
	        	BaseFilesListDialog iDialog, File iCurFile
	        ) {
	    		return iDialog.doCreateFolder(iCurFile);
	        }
	        
	        @Override
	        public void onException(BaseFilesListDialog iDialog, Throwable e) {
	        	iDialog.doException("OpenFileDialog.OnFileSelectedListener", e);
	        }

			@Override
	        public void onInitContextMenuItems(
	        		BaseFilesListDialog iDialog,
	        		ContextMenuDialog	iDialog2,
	        	    int iIndex,
					float	iTextSize,
					int[] textColors,
					int[] buttonsColors
			) {
	            if (iDialog == null || iDialog2 == null) return;
				if (iDialog == null || iDialog2 == null) return;						
				File file = iDialog.getItemFile(iIndex);
	            if (file == null) return;
	            String title = file.getName();
				if (title == null) title = "";
				String ext = Helpers.extractFileExtension(title);
				// Only files with a GIF extension, compared case-insensitively, get the
				// optimization entry. Other files receive no extra context menu item.
				if (ext.compareToIgnoreCase("GIF") == 0
				) {
					iDialog2.addItem(
		                iDialog2.createEntry(R.drawable.btn_video_optimization_light, buttonsColors,
		                		new ItemText(R.string.video_optimization_text, iTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {

									@Override
									public void onClick(
										@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
										ItemText it, int index) {
						            	// The optimization task starts only from the confirm
						            	// action. Declining runs nothing, since the second
						            	// runnable is null.
						            	AppHelper.showConfirm(
						            		MovesExplorerActivity.this, 
						            		getString(R.string.video_optimization_text),
						            		getString(R.string.video_optimize_confirm_text),
						            		R.drawable.btn_video_optimization_light,
						            		new Runnable() {

												@Override
												public void run() {
													// The task is given the same runnable the activity
													// uses to cancel the save dialog.
													new OptimizeGifTask(MovesExplorerActivity.this, App.getTid(), file.getAbsolutePath(), 2/*quality*/, 256/*maxColors*/, true/*showResult*/, mMainCancelTasksRunnable).execute();
												}
						            			
						            		},
						            		null
						            	);
									}
		                			
		                		}
			                )
			        		)
		        	);
				}			
	        }

	    };
    	mOnDemoItemSelectedListener = new BaseItemsDialog.OnItemSelectedListener<ItemText>() {

			@Override
			public boolean isItemSelectable(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index) {
				return (dialog != null && dialog.checkPosition(index));
			}

			@Override
			public boolean isInfoNeeded(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index) {
				return isItemSelectable(dialog, index);
			}

			@Override
			public boolean onItemSelected(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index) {
				// The folder list, path and name are cleared before a demo resource opens, so
				// state from a previously opened file does not carry over. An invalid index still
				// opens the default resource with the current index.
				mFolderFiles.clear();
				mPath = "";
				mFileName = "";
				if (dialog != null && dialog.checkPosition(index)) {
					updateResourceIndexAndId(index);
				}

				// The dialog reference is dropped because selecting an item finishes with this
				// dialog.
				mFilesDialog = null;

				return openResource(
					getDefaultResourceId(),
					0,
					getDefaultResourceDescription(),
					true
				);	    	
			}

			@Override
			public void onException(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				Throwable e
			) {
				showErrorMessage("BaseItemsDialog.OnItemSelectedListener.onException", e);
			}

			@Override
			public boolean onGetItemInfo(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index,
				String iDescription
			) {
				boolean Result = false;
				if (dialog != null && dialog.checkPosition(index)) {
					if (mFramesView != null) {
						// The dialog index is used directly into mDefaultResources. The demo list
						// must therefore keep the same order as that array, and checkPosition must
						// reject indexes past its end.
						String message = getString(R.string.file_text) + 
							": " + iDescription + "\n\n" + 
							mFramesView.getMediaInfo(
								mDefaultResources[index], 
								"GIF", 
								MovesExplorerActivity.isSilentMode()
							);
				        showMessage(
				        	getString(R.string.file_info_text),
				        	R.drawable.btn_info_light,
				        	message
				        );
				        Result = true;
					}
				}
				return Result;
			}

	        @Override
	        public boolean onGetItemPreview(
	        	@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
	        	int index, 
	        	String iDescription
	        ) {
	        	boolean Result = false;
				if (dialog != null && dialog.checkPosition(index)) {
					if (mFramesView != null) {
						showPreviewDialog(MovesExplorerActivity.this, dialog, index, iDescription);
						Result = true;
					}
		        }
				return Result;
	        }

			// Demo items are built in and can never be removed, singly or all together.
			@Override
			public boolean isRemoveAvailable(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index) {
				return false;
			}

			@Override
			public boolean onRemoveItem(
				@SuppressWarnings("rawtypes") BaseItemsDialog dialog,
				int index) {
				return false;
			}

			@Override
			public boolean isRemoveAllAvailable(
					@SuppressWarnings("rawtypes") BaseItemsDialog dialog) {
				return false;
			}

			@Override
			public boolean onRemoveAll(
					@SuppressWarnings("rawtypes") BaseItemsDialog dialog) {
				return false;
			}

			@Override
			public void onInitContextMenuItems(
		    		@SuppressWarnings("rawtypes") BaseItemsDialog iDialog,
		    		ContextMenuDialog	iDialog2,
		    	    int 		iIndex,
					float 		iTextSize,
					int[] 		textColors,
					int[]		buttonsColors
			) {
			}

	    };
    	mOnGetDemoItemImageListener = new BaseItemsDialog.OnGetItemImageListener<ItemText>() {

			@Override
			public Bitmap onGetItemImage(
				@SuppressWarnings("rawtypes") BaseItemsDialog dlg, 
				ItemText it,
				Integer iId,
				int[] iBlendColors,
				int iWidth, 
				int iHeight
			) {
				Bitmap bitmap = null;
				if (dlg != null && dlg.isShowing()) {
					// With file preview on, images are blended onto white. Otherwise they use the
					// dialog's button face color.
					int backColor = (PreferencesActivity.getData().isFilePreview() ? Color.WHITE : dlg.getButtonsFaceColor());
					bitmap = dlg.blendBitmap(
						AppHelper.getShadedResourceImage(
							MovesExplorerActivity.this, 
							iId,
							dlg.getDefaultResId(), 
							iWidth, 
							iHeight, 
							PreferencesActivity.getData().isFilePreview()
						), 	
						backColor
					);
				}
				return bitmap;
			}
		
		};
    	mOnRenamedFileProcessListener = new BaseFilesListDialog.OnRenamedFileProcessListener() {
			@Override
			public boolean onProcess(
				String iOldFilePath,
				String iNewFileName, 
				File iOldFile,
				File iNewFile, 
				BaseFilesListDialog.OnFileRenameListener iOnFileRenameListener
			) {
				boolean Result = true;
	        	// Playback is paused before any list is rewritten, so the renamed file is not read
	        	// mid-update.
	        	pause(null);
		        
				int FileIndex;
				// Recent, favourite and segment lists are updated in separate try blocks. A
				// failure in one list still lets the others be updated. Entries are replaced in
				// place, so list order and size are kept.
				try {
					FileIndex = ListHelpers.findPathItem(mRecentFilesList, new FileItemData(iOldFilePath));
					if (FileIndex >= 0) {
						mRecentFilesList.set(FileIndex, new FileItemData(iNewFile.getCanonicalPath()));
					}
				} catch(Throwable e) {
					ExHelper.processException(e);
				}
				
				try {
					FileIndex = ListHelpers.findPathItem(mFavouriteFilesList, new FileItemData(iOldFilePath));
					if (FileIndex >= 0) {
						mFavouriteFilesList.set(FileIndex, new FileItemData(iNewFile.getCanonicalPath()));
					}
				} catch(Throwable e) {
					ExHelper.processException(e);
				}

				try {
					for (VideoSegment vs: mSaveSegmentsList) {
						// Segment sources are matched on canonical paths. A segment stored under a
						// different but equivalent path still follows the rename.
						if (Helpers.isEqual(
								(new File(vs.getSourceFilePath())).getCanonicalPath(),
								(new File(iOldFilePath)).getCanonicalPath(),
								true
						)) {
							vs.setSourceFilePath(iNewFile.getCanonicalPath());
						}
					}
				} catch(Throwable e) {
					ExHelper.processException(e);
				}
			
				if (iOnFileRenameListener != null) {
					iOnFileRenameListener.onRenamed(iOldFile, iNewFile);
				}
			
				// Reload the currently opened file under its new name
				String loadedFileName = Helpers.makePath(mPath, mFileName);
				// The open file is matched case-insensitively on the raw path, not the canonical
				// one. When it matches, only the file name changes, because a rename keeps the
				// folder, and the file is reopened at frame index 0.
				if (iOldFilePath.compareToIgnoreCase(loadedFileName) == 0) {
					mFileName = iNewFileName;
					processSelectedFile(0, true);
				}

				// The rename is always reported as processed. Failures inside the list updates
				// only reach ExHelper.
				return Result;
			}    	
	    };
    	mOnQuickActionShowListener = new CustomPopupWindow.OnShowListener() {

			@Override
			public void onShow(CustomPopupWindow iWindow) {
	        	
			}

			@Override
			public void onDismiss(CustomPopupWindow iWindow) {
	        	// Clearing the reference on dismiss marks the quick action as gone, so a new one
	        	// can be shown.
	        	mQuickAction = null;
	        	
			}
		
		};
    	// This handler is registered through a static setter when the activity is constructed.
    	// From then on, every throwable handed to ExHelper goes through processOutOfMemoryError,
    	// and the handler reports it as handled by returning true.
    	ExHelper.setOnException(new ExHelper.OnException() {

			@Override
			public boolean process(Throwable e) {
				processOutOfMemoryError(e);
				return true;
			}
    		
    	});
    	// Supported extensions are set statically on BaseFilesListDialog. They apply to every file
    	// list dialog created after this activity is constructed.
    	BaseFilesListDialog.setSupportedExtensions(PreferencesActivity.SupportedExtensions);
    }
}
