package ua.taltetec.movesexplorer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import az.mecid.android.ActionItem;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.ColoredImage;
import az.mecid.android.CustomPopupWindow;
import az.mecid.android.HorzQuickAction;
import az.mecid.android.HorzScrollView;
import az.mecid.android.ItemsChecker;
import az.mecid.android.VertQuickAction;
import com.github.obbelio.vgetold.VideoFormat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.khronos.opengles.GL10;
import ua.taltetec.common.CommonHelper;
import ua.taltetec.common.ExHelper;
import ua.taltetec.ffmpegutils.FFMpegDecodeUtils;
import ua.taltetec.ffmpegutils.FFMpegEncodeUtils;
import ua.taltetec.gl.GlHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.AdvancedLinearLayout;
import ua.taltetec.helpers.BasicImageButton;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.BundleReader;
import ua.taltetec.helpers.BundleWriter;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.CropZoomRect;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.EndAnimationListener;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.HelpersNew;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.ReaderInterface;
import ua.taltetec.helpers.ShortcutHelpers;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.StringsPair;
import ua.taltetec.helpers.SystemUtils;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.helpers.WriterInterface;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.BaseToolbarDialog;
import ua.taltetec.movesexplorer.dialogs.FrameInfoDialog;
import ua.taltetec.movesexplorer.dialogs.GalleryDialog;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.dialogs.MainHelpDialog;
import ua.taltetec.movesexplorer.dialogs.PreviewDialog;
import ua.taltetec.movesexplorer.dialogs.RadialToolbarDialog;
import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.dialogs.SizeInputDialog;
import ua.taltetec.movesexplorer.dialogs.TimeSelectDialog;
import ua.taltetec.movesexplorer.dialogs.UrlInputDialog;
import ua.taltetec.movesexplorer.dialogs.VideoIdInputDialog;
import ua.taltetec.movesexplorer.dialogs.VideoSegmentsDialog;
import ua.taltetec.movesexplorer.dialogs.WebDialog;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.FrameIndexData;
import ua.taltetec.movesexplorer.misc.FramesProgressListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.movesexplorer.misc.OpenFileData;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.SaveFilesData;
import ua.taltetec.movesexplorer.misc.SimpeOnInitializeButtonListener;
import ua.taltetec.movesexplorer.misc.SimpleFrameTimerEventListener;
import ua.taltetec.movesexplorer.misc.VideoSegmentsPair;
import ua.taltetec.movesexplorer.misc.ZoomSpeedDrawTitleListener;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.BaseDownloadTask;
import ua.taltetec.movesexplorer.tasks.DownloadFileTask;
import ua.taltetec.movesexplorer.tasks.DownloadFromYouTubeTask;
import ua.taltetec.movesexplorer.tasks.FindFilesTask;
import ua.taltetec.movesexplorer.tasks.GetVideoSegmentDataTask;
import ua.taltetec.movesexplorer.tasks.GetVideoSegmentsTask;
import ua.taltetec.movesexplorer.tasks.OptimizeGifTask;
import ua.taltetec.movesexplorer.tasks.SaveFilesTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicInputBox;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.FilesListDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.OpenFolderDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataReaderInterface;
import ua.taltetec.openfiledialog.misc.ItemDataWriterInterface;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicDecoderData;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;
import ua.taltetec.viewutils.CanvasOutputView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.GlOutputView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.SurfaceOutputView;
import ua.taltetec.viewutils.TimeHelper;
import ua.taltetec.viewutils.VideoSegment;

/**
 * Main playback activity. It also acts as the listener for gestures, sensors, frame view events
 * and preference changes.
 */
@SuppressWarnings("deprecation")
public class MovesExplorerActivity extends Activity implements IFramesViewActivity,
GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener,
Preference.OnPreferenceChangeListener
{

	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector iDetector)
		{			
			// Returning false tells ScaleGestureDetector the event was not handled, so it keeps
			// accumulating the scale factor instead of restarting it from this event.
			return false;
		}

    }


	
	/**
	 * Calling this empty method forces static initialisation of the class. That is when mHandler
	 * is created and bound to the Looper of the calling thread, so the first call should come from
	 * the thread that is meant to run the MSG_* tasks.
	 */
	public static void dummy(){}		

	/**
	 * The handler dispatches on these codes, so every code must differ from the others.
	 */
	public static final int MSG_RESUME_FRAMES_VIEW = 2, MSG_SAVE_FILES = 3, MSG_OPEN_FILE = 4, MSG_SET_FRAME_INDEX = 5;
	private static final int MSG_BASE = 1;
	public static final int ShortcutFrameWidth = 96, ShortcutFrameHeight = 96;
	/**
	 * This array is parallel to mDefaultResourcesDescriptions: entry i here is the clip labelled
	 * by entry i there. Add, remove or reorder entries in both arrays together, or labels and
	 * clips go out of step.
	 */
	private static final int [] mDefaultResources = { R.raw.messi
		,R.raw.vturn
		,R.raw.soleturn
		,R.raw.stepoverfeint
		,R.raw.neymar
	};
	/**
	 * There must be one label per entry of mDefaultResources, in the same order (five each here).
	 */
	private static final String [] mDefaultResourcesDescriptions = { "Messi Dribble"
		,"V-Turn"
		,"Sole Turn"
		,"Step Over"
		,"Neymar Feint"
				};
	/**
	 * Static initialisers run in textual order, so mDefaultResources already holds its values
	 * here. The id is taken from the index only once, at class load; later changes to the index do
	 * not update it.
	 */
	private static int mDefaultResourceIndex = 0, mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];
	private static int mGestureDistance = 150;
	private static float mGestureVelocity = 3500.0f;	
	/**
	 * These stay 0 until assigned. Being static, the values are shared by every instance in the
	 * process and survive activity recreation.
	 */
	private static int mScreenWidth = 0, mScreenHeight = 0;
	private static int mMaxSaveSegmentsAmount = 0;
	/**
	 * This flag is static, so its state outlives a single activity instance.
	 */
	private static boolean mForwardLockFlag = false;
	private final int btn_lock_light_id = R.drawable.btn_lock_light_1; 
	private final int btn_unlock_light_id = R.drawable.btn_unlock_light_1;

	public enum OperationalMode
	{
		OM_UNDEFINED, OM_RANGE, OM_SHORTCUT, OM_SLIDE, OM_ZOOM, OM_SAVE
	}
	/**
	 * Every instance starts in OM_UNDEFINED until a mode is chosen.
	 */
	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
    private				boolean mVisible = false;
    private boolean	mIsFullVersionFlag = false;

	private final float	mColorScale = (float) 0.7;
    private final int	mShadingColor = Color.argb(96, 32, 32, 48);
    private boolean 	mIsPlaying = false;
    private boolean    	mOutOfMemoryErrorProcessignFLag = false;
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
    private boolean	mPreferencesFirstLoadFlag = false;
    private int	mTestFileIndex = 0;
    private ArrayList<String> mFolderFiles = new ArrayList<String>();
    private int mMaxRecentFilesAmount = 50;
    private List<ItemData>	mRecentFilesList = new ArrayList<ItemData>();
    private List<ItemData>	mFavouriteFilesList = new ArrayList<ItemData>();
    private int mMaxFavouriteFilesAmount = 200;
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
	private GestureLibrary mGestureLibrary;
    private ScaleGestureDetector	mScaleGestureDetector = null;
    private NewGestureDetector		mGestureDetector = null;
    private GestureArea			    mGestureArea = null;
    private ScaleGestureListener	mScaleGestureListener = new ScaleGestureListener();
    private Context mContext = null; 
    private SensorManager mSensorManager = null; 
    private Sensor mAccelerometerSensor = null; 
	private Sensor mMagneticFieldSensor;
	private Timer mSensorTimer;
	private float mFramesStepF;
	private int mFramesStep;
	private double mAngle;
	private ViewGroup mTopTextLayout;
	private LinearLayout mButtonsLayout;
	private ViewGroup mRangeModeLayout, mRangeTopButtonsLayout,
	mRangeBottomButtonsLayout;
	private AdvancedLinearLayout mFramesRangeLayout;
	private ViewGroup mFramesChangeLayout;
	private MyTextView mOutputView;
	private RangePanel mFramesRange;
	private RangeScrollBar mFramesProgress;
	private float [] mSpeedSteps;
	/**
	 * Both bounds are final and assigned once per instance, so they cannot change after
	 * construction.
	 */
	private final float mMinSpeedScale, mMaxSpeedScale;
	private float [] mGeomagnetic;
	private ArrayList<String> mOutputStrings;
	private int mFramesChangeButtonsDelay, mDefaultButtonsDelay; 	
	private BaseDialog mRadialToolbar; 
	private boolean mIsNeedToShowOpenFileDialogAfterStart;
	private boolean mSortFilesFlag;
	private BaseQuickAction mQuickAction; 
	private SaveDialog mSaveDialog;
	private SaveFilesDialog mSaveFilesDialog; 
	private boolean mButtonsBorderFlag;
	private BaseInputDialog mFilesDialog; 
	private BasicFramesView.OnRedrawListener mFramesViewOnRedrawListener;
	private DragProcessor mDragProcessor;
	private DragProcessorListener mDragProcessorListener;
	private BaseFilesListDialog.OnFileSelectedListener mFileSelectedListener;
	BaseItemsDialog.OnItemSelectedListener<ItemText> mOnDemoItemSelectedListener;
	private BaseItemsDialog.OnGetItemImageListener<ItemText> mOnGetDemoItemImageListener;
	private BaseFilesListDialog.OnRenamedFileProcessListener mOnRenamedFileProcessListener;
	private CustomPopupWindow.OnShowListener mOnQuickActionShowListener;
	// Dispatches deferred work posted with one of the MSG_* codes to the object carried in the message
	private final static Handler mHandler = new Handler(){ 
		// The handler is static, so it holds no reference to any activity. The target object
		// travels in msg.obj, and each code only runs when obj has the matching type.
		@Override  
		public void handleMessage(Message msg) {  
			if(msg != null)
			{
				Object o = msg.obj;
				try
				{
					if(msg.what == MSG_RESUME_FRAMES_VIEW && o != null && o instanceof MovesExplorerActivity)
						((MovesExplorerActivity)o).resumeFramesView();
					else if(msg.what == MSG_SAVE_FILES && o != null && o instanceof SaveFilesData)
						((SaveFilesData)o).save();
					else if(msg.what == MSG_OPEN_FILE && o != null && o instanceof OpenFileData)
						((OpenFileData)o).open();
					else if(msg.what == MSG_SET_FRAME_INDEX && o != null && o instanceof FrameIndexData)
						((FrameIndexData)o).execute();
					// This runs after every message, whether or not one of the codes above
					// matched.
					super.handleMessage(msg);  
				}
				catch (Throwable e)
				{
					// Any throwable from a task is caught here, so one failing task does not
					// escape through the Looper and end its thread.
					ExHelper.processException(e);
				}
			}
		}  
	}; 
	private Preference.OnPreferenceChangeListener mColorPreferenceChangeListener;
	private Intent mIntent;
	private Uri mIntentData;
	private SparseBooleanArray mChildsEnabled;
	private boolean mUpdatedFlag;
	private Rect mTopTextLayoutRect, mButtonsLayoutRect;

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

    public BaseFilesListDialog.OnGetFileImageListener getGetFileImageListener() {
        return new BaseFilesListDialog.OnGetFileImageListener() {
            @Override
            public Bitmap onGetFileImage(ItemData item_data, String iFilePath, int iWidth, int iHeight) {
            	Bitmap result = null;
            	try {
            		// Any Throwable from building the preview, OutOfMemoryError included, leaves
            		// the result null, so the file shows no image instead of failing the list.
            		result = AppHelper.getSubImage(MovesExplorerActivity.this.getContext(), 0, iFilePath, 0, null, iWidth, iHeight, PreferencesActivity.getData().isFilePreview(), true, null);
				} catch (Throwable e) {
				}
            	return result;
            }
        };
    }

    protected void processOutOfMemoryError(Throwable e) {
    	// Only OutOfMemoryError is handled here; null and every other Throwable are ignored.
    	if ((e != null) && (e instanceof OutOfMemoryError)) {
    		// The flag is set before the warning is shown, so a burst of memory errors does not
    		// stack up repeated warnings.
    		if (!mOutOfMemoryErrorProcessignFLag) {
    			mOutOfMemoryErrorProcessignFLag = true;
                showWarningMessage(R.string.out_of_memory_warning_message,
                        new BaseDialog.OnCloseDialogListener() {
                            @Override
                            public void onClose(BaseDialog dialog) {
                    			mOutOfMemoryErrorProcessignFLag = false;
                            }
                        });
    		}
    	}
    }

    @Override
    public void finish() {
        Log.i("finish started");
        // Cleanup failures are only reported; the finally block always reaches super.finish, so
        // the activity closes anyway.
        try {
            if (mFramesView != null) {
                mFramesView.setFinished(true);
            }
            disableAllControls();
            pause(null);
            if (mMainControlsDialog != null) {
                // The isDismissed check keeps a second finish from hiding and dismissing the
                // dialog again.
                if (!mMainControlsDialog.isDismissed()) {
                    mMainControlsDialog.hide();
                    mMainControlsDialog.dismiss();
                }
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
        } finally {
            Log.i("finish: call super.finish");
            super.finish();
            Log.i("finish finished");
        }
    }

    public void closeActivity() {
        Log.i("closeActivity started");
        try {
            Log.i("closeActivity: call saveSettings");
            // Settings are saved before setResult and finish, while the activity state is still
            // whole.
            saveSettings();
            Log.i("closeActivity: call setResult");
            setResult(RESULT_OK);
            Log.i("closeActivity: call finish");
            finish();
        } catch (Throwable e) {
            Log.e("closeActivity: exception \"" + e.toString() + "\" occured");
            ExHelper.processException(e);
        } finally {
            Log.i("closeActivity finished");
        }
    }

    protected void closeApplication() {
        Log.i("closeApplication started");
        Log.i("closeApplication: get homeIntent");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // This only brings the home screen to the front; this activity is not finished here.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.i("closeApplication: call startActivity(" + homeIntent.toString() + ")");
        startActivity(homeIntent);
        Log.i("closeApplication finished");
    }

    private boolean refreshIntentData() {
        boolean result = false;
        // The old URI is cleared first, so a stale value never survives. The method returns true
        // only when the current intent carries a data URI.
        mIntentData = null;
        mIntent = getIntent();
        if (mIntent != null) {
            mIntentData = mIntent.getData();
            if (mIntentData != null) {
                if (isAdvancedLogging()) {
                    Helpers.showToast(this, mIntentData.getPath(), false);
                }
                result = true;
            }
        }
        return result;
    }

    public void showMessage(String iTitle, int iTitleImageId, String iMessage) {
        AppHelper.showMessage(this, iTitle, iTitleImageId, iMessage, null);
    }

    public void showErrorMessage(String iTitle, Throwable e) {
        showErrorMessage(iTitle, e, "", null);
    }

    public void showErrorMessage(String iTitle, Throwable e, String iMessage) {
        showErrorMessage(iTitle, e, iMessage, null);
    }

    public void showErrorMessage(String iTitle, Throwable e, String iMessage,
                                 BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showErrorMessage(this, iTitle, e, iMessage, onCloseDialogListener);
    }

    public void showWarningMessage(String iTitle, String iMessage,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showWarningMessage(this, iTitle, iMessage, onCloseDialogListener);
    }

    public void showWarningMessage(String iMessage,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        AppHelper.showWarningMessage(this, iMessage);
    }

    public void showWarningMessage(String iMessage) {
        AppHelper.showWarningMessage(this, iMessage);
    }

    public void showWarningMessage(int iMessageId,
                                   BaseDialog.OnCloseDialogListener onCloseDialogListener) {
        showWarningMessage(getString(iMessageId), onCloseDialogListener);
    }

    public void showWarningMessage(int iMessageId) {
        showWarningMessage(iMessageId, null);
    }

    public int getScreenWidth() {
        return Helpers.getScreenWidth(this);
    }

    public int getScreenHeight() {
        return Helpers.getScreenHeight(this);
    }

    private void updateScreenSize() {
        mScreenWidth = getScreenWidth();
        mScreenHeight = getScreenHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setAdvancedLogging(isAdvancedLogging());
        Log.i("onCreate started");
        super.onCreate(savedInstanceState);
        try {
            mContext = getWindow().getContext();
            // Touch slop is read from the window context, so it is scaled for this display's
            // density.
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            initAccelHelper();
            Intent intent = getIntent();
            // The launch intent goes through onNewIntent, so the first intent and later ones share
            // one path.
            onNewIntent(intent);
            updateScreenSize();
            // Gesture distance is a third of the shorter screen side, so 1080x1920 gives 360 px.
            // It overrides the static default of 150 and needs updateScreenSize to have run first.
            mGestureDistance = Math.min(mScreenWidth, mScreenHeight) / 3;
            // This static field is set again on every create, so a value changed by an earlier
            // instance does not carry over.
            mGestureVelocity = 3500.00f;
            Log.TAG = getClass().getName();
            AppHelper.initFullscreenLayout(getWindow());
            initControls();
            Log.i("onCreate finished");
        } catch (Throwable e) {
            // If setup fails, the error is shown and the activity closes, saving settings on the
            // way.
            showErrorMessage("onCreate", e);
            closeActivity();
        }
    }

    @Override
    public void onStart() {
        Log.i("onStart started:" + (mVisible ? "Visible" : "Invisible"));
        super.onStart();
        getPrefs();
        Log.i("onStart finished:" + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    public void onResume() {
        Log.i("onResume started:" + (mVisible ? "Visible" : "Invisible"));
        App.activated();
        try {
            super.onResume();
            if (mFramesView != null) {
                // The frames view is hidden before its onResume and stays hidden until later code
                // shows it.
                mFramesView.setVisibility(View.INVISIBLE);
                mFramesView.onResume();
            }
        } finally {
            // message 2 is posted to the handler shortly after resuming
            AppHelper.sendMessageDelayed(getHandler(), 2, this, 50L);
        }
        Log.i("onResume finished:" + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    protected void onPostResume() {
        Log.i("onPostResume started: " + (mVisible ? "Visible" : "Invisible"));
        super.onPostResume();
        // Layouts are updated only once the controls dialog exists.
        if (mMainControlsDialog != null) {
            updateWindowLayout();
            mMainControlsDialog.updateWindowLayout();
        }
        Log.i("onPostResume finished: " + (mVisible ? "Visible" : "Invisible"));
    }

    @Override
    public void onPause() {
        Log.i("onPause started");
        // The activity is marked invisible before the view and sensors are paused.
        mVisible = false;
        if (mFramesView != null) {
            mFramesView.onPause();
        }
        Log.i("onPause: call releaseSensors");
        // Sensors are released before super.onPause, so no sensor events arrive once the activity
        // has paused.
        releaseSensors();
        Log.i("onPause: call super.onPause");
        super.onPause();
        App.deactivated();
        Log.i("onPause: updatePrefs");
        updatePrefs();
        Log.i("onPause: get preferences");
        // These preferences are private to this activity, and instance state is saved on every
        // pause.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        Log.i("onPause: call saveInstanceState");
	        saveInstanceState(new SharedPreferencesWriter(prefs));
        }
        Log.i("onPause finished");
    }

    @Override
    public void onStop() {
        Log.i("onStop started");
        Log.i("onStop: call pause");
        pause(null);
        Log.i("onStop: call super.onStop");
        super.onStop();
        Log.i("onStop: call Helpers.stopWakeLock");
        Helpers.stopWakeLock();
        Log.i("onStop: call setOrientationLock(" + PreferencesActivity.getData().isLockOrientation() + ")");
        setOrientationLock(PreferencesActivity.getData().isLockOrientation());
        Log.i("onStop: call pause");
        pause(null);
        Log.i("onStop finished");
    }

    @Override
    public void onRestart() {
        Log.i("onRestart started");
        super.onRestart();
        Log.i("onRestart finished");
    }

    @Override
    public void onDestroy() {
        // As in finish, super.onDestroy always runs even if the cleanup above throws.
        try {
            Log.i("onDestroy started");
            pause(null);
            if (mFramesView != null) {
                mFramesView.callBooleanMethod("setActivated", false);
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
        } finally {
            Log.i("onDestroy: call super.onDestroy");
            super.onDestroy();
            Log.i("onDestroy finished");
        }
    }

    private void createMainControlDialog() {
        // The dialog is created and shown once; later calls do nothing while it exists.
        if (mMainControlsDialog == null) {
            mMainControlsDialog = new MainControlsDialog(this);
            mMainControlsDialog.show();
        }
    }

	/**
	 * Builds the output view and wires every control, creating each only once across calls. It
	 * then resets progress, enablement, saved state, wake lock and mode on every call.
	 */
	@SuppressLint("InflateParams")
	private void initControls()
	{
		try
		{
			boolean
					isEmulatorFlag,
					isCorrectGlFlag = true,
					isOpenGlFlag;
			View outputView = null;

			// The list is reset to exactly ten empty entries, so entries 0 to 9 can be replaced by
			// index without growing it.
			mOutputStrings.clear();
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");
			mOutputStrings.add("");

			// The output view and FramesView are created only on the first call. Later calls reuse
			// them.
			if (mFramesView == null)
			{
				// The GL preference read below needs loaded preferences, so they are loaded here
				// unless that has already happened.
				if (!mPreferencesFirstLoadFlag)
				{
					loadPreferences();
				}

				// create FramesView
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					isEmulatorFlag = Helpers.isEmulator();

					// Any result below 0x00020000 forces the canvas path, even when OpenGL output
					// is enabled in preferences.
					if (GlHelper.initVersion(getContext()) < 0x00020000)
					{
						isCorrectGlFlag = false;
					}
					isOpenGlFlag = PreferencesActivity.getData().isOpenGlOutput();

					// GL output is used only on a real device with the preference on and an
					// adequate GL version. Every other combination falls back to canvas drawing.
					if (!isEmulatorFlag && isOpenGlFlag && isCorrectGlFlag)
					{
						outputView = new GlOutputView(getContext(), true);
					}
					else
					{
						outputView = new CanvasOutputView(getContext());
					}
				}
				else
				{
					outputView = new CanvasOutputView(getContext());
				}
				if (outputView != null)
				{
					// The id comes from the runtime class name, so all instances of this activity
					// share one value, while a subclass gets a different one.
					mFramesView = new FramesView(outputView, MovesExplorerActivity.this.getClass().getName().hashCode());
					if (mFramesView != null)
					{
						// With canvas output the controls come from the activity layout. With
						// surface or GL output the controls live in the main controls dialog, and
						// the output view becomes the whole content.
						if (outputView instanceof CanvasOutputView)
						{
							// set drawView into outputView
							((CanvasOutputView)outputView).setDrawView(mFramesView);

							// init contentView
							setContentView(R.layout.moves_explorer_activity);
						}
						else if (outputView instanceof SurfaceOutputView)
						{
							createMainControlDialog();

							((SurfaceOutputView)outputView).setDrawView(mFramesView);

							setContentView(outputView);
						}
						else if (outputView instanceof GlOutputView)
						{
							createMainControlDialog();

							// set drawView into outputView
							((GlOutputView)outputView).setDrawView(mFramesView);
							((GlOutputView)outputView).init();

							setContentView(outputView);
						}
						// The id lets later lookups by R.id.framesView find this view whichever
						// output type was chosen.
						outputView.setId(R.id.framesView);
						// The view must draw itself, otherwise its onDraw would be skipped.
						outputView.setWillNotDraw(false);

						mFramesView.setOwnerHandler(mHandler);

						if (mMainControlsDialog != null)
						{
							// This branch runs only when a controls dialog exists, that is, for
							// surface or GL output.
							if (!(outputView instanceof GlOutputView))
							{
								if (mBackgroundView == null)
								{
									mBackgroundView = new View(getContext());
									if (mBackgroundView != null)
									{
										RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

										// addContentView places the plain background view above
										// the output view, so bringToFront is needed to put the
										// output view back on top.
										addContentView(mBackgroundView, params);
										outputView.bringToFront();
									}
								}
							}
							else
							{
								// In GL mode the output view itself serves as the background view,
								// so no extra view is added.
								mBackgroundView = outputView;
							}
						}
					}
				}
			}

			// Controls are looked up and wired only once. Everything after this block runs on
			// every call.
			if (mMainLayout == null)
			{
				// init MainLayout
				mMainLayout = (mMainControlsDialog != null) ? (MainRelativeLayout) mMainControlsDialog.findViewById(R.id.mainLayout) : (MainRelativeLayout) findViewById(R.id.mainLayout);
				if (mMainLayout != null)
				{
					mMainLayout.setOnLayoutListener(new MainRelativeLayout.OnLayoutListener()
					{
						@Override
						public void onLayout(MainRelativeLayout iLayout, boolean changed, int l, int t, int r, int b)
						{
							// Screen size is refreshed on every layout pass, and a quick action
							// that is still shown is resized to match.
							updateScreenSize();

							if ((mQuickAction != null) && !mQuickAction.isDismissed())
							{
								mQuickAction.resize(mScreenWidth, mScreenHeight);
							}
						}
					});
					mMainLayout.setFramesView(mFramesView);

					if (mDragProcessor == null)
					{
						// Drag handling attaches to the main layout when controls are inline, and
						// to the activity when they sit in a dialog.
						mDragProcessor = new DragProcessor((mMainControlsDialog == null) ? mMainLayout : MovesExplorerActivity.this, false);
						mDragProcessor.setDragProcessorListener(mDragProcessorListener);
					}

					if ((mMainControlsDialog != null) && (mMainLayout != null) && (mMainLayout.getVisibility() != View.VISIBLE))
					{
						mMainLayout.setVisibility(View.VISIBLE);
					}
				}

				// init GestureArea
				mGestureDetector = new NewGestureDetector(MovesExplorerActivity.this, new GestureListener());

				mGestureArea = (GestureArea) mMainLayout.findViewById(R.id.gestureArea);
				if (mGestureArea != null)
				{
					mGestureArea.addOnGesturePerformedListener(MovesExplorerActivity.this);
					// The gesture area starts disabled, and its touch listener returns false for
					// every event.
					mGestureArea.setEnabled(false);

					mGestureArea.setOnTouchEventListener(new GestureArea.OnTouchEventListener()
					{
						@Override
						public boolean onTouch(GestureArea iOwner, MotionEvent me)
						{
							return false;
						}
					});

					// Only for canvas output is the output view placed inside the gesture area,
					// filling it in both directions.
					if ((mMainControlsDialog == null) && (outputView != null) && (mGestureArea != null))
					{
						mGestureArea.addView(outputView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					// When no background view was set above, the gesture area takes that role.
					if (mBackgroundView == null)
					{
						mBackgroundView = mGestureArea;
					}
				}

				// init SlideLayout
				mSlideLayout = (ViewGroup) mMainLayout.findViewById(R.id.slideLayout);

				// init OutputView
				mOutputView = (MyTextView) mMainLayout.findViewById(R.id.outputView);
				mOutputView.setBackgroundColor(Color.TRANSPARENT);

				// init FramesProgress
				mFramesProgress = (RangeScrollBar) mMainLayout.findViewById(R.id.frames_progress);
				mFramesProgress.setVisibility(View.VISIBLE);
				mFramesProgress.setValueChangeListener(new FramesProgressListener(MovesExplorerActivity.this));
				mFramesProgress.setDrawTitleListener(new ZoomSpeedDrawTitleListener(false)
				{
					@Override
					public BasicFramesView getFramesView()
					{
						return mFramesView;
					}
				});
				CommonHelper.setLayerTypeToSoftware(mFramesProgress);

				// init FramesRange
				mFramesRange = (RangePanel) mMainLayout.findViewById(R.id.framesRange);
				mFramesRange.setMode(RangePanel.Mode.PROGRESS);
				mFramesRange.setValueChangeListener(new RangeValueChangeListener());
				mFramesRange.setRangeChangeListener(new RangeChangeListener());

				mTopTextLayout = (ViewGroup) mMainLayout.findViewById(R.id.topTextLayout);
				mButtonsLayout = (LinearLayout) mMainLayout.findViewById(R.id.buttonsLayout);

				// init Range mode components
				mRangeModeLayout = (ViewGroup) mMainLayout.findViewById(R.id.rangeModeLayout);
				mRangeModeLayout.setVisibility(View.GONE);
				mRangeModeLayout.setBackgroundColor(mShadingColor);
				mRangeTopButtonsLayout = (ViewGroup) mMainLayout.findViewById(R.id.rangeTopButtonsLayout);
				mRangeTopButtonsLayout.setBackgroundColor(mShadingColor);
				mRangeBottomButtonsLayout = (ViewGroup) mMainLayout.findViewById(R.id.rangeBottomButtonsLayout);
				mRangeBottomButtonsLayout.setBackgroundColor(mShadingColor);

				// init FramesRangeLayout
				mFramesRangeLayout = (AdvancedLinearLayout) mMainLayout.findViewById(R.id.framesRangeLayout);
				mFramesRangeLayout.setOnLayoutChangedListener(new AdvancedLinearLayout.OnLayoutChangedListener()
				{
					@Override
					public void onLayout(AdvancedLinearLayout v, boolean changed, int l, int t, int r, int b)
					{
					}
				});

				// init FramesChangeLayout
				mFramesChangeLayout = (ViewGroup) mMainLayout.findViewById(R.id.framesChangeLayout);

				// init CropView
				mCropLayout = (CropLayout) mMainLayout.findViewById(R.id.cropLayout);
				mCropLayout.setVisibility(View.INVISIBLE);

				mCropView = (CropRectView) mMainLayout.findViewById(R.id.cropRect);
				mCropView.setVisibility(View.INVISIBLE);
				mCropView.setChangeListener(new CropRectView.ChangeListener()
				{
					@Override
					public void onSizeChanged(CropRectView control, int w, int h, int oldw, int oldh)
					{
					}

					@Override
					public void onCropRectResize(CropRectView iControl, Rect iCropRect)
					{
						// The crop rectangle arrives in CropRectView coordinates and is shifted by
						// the view's left and top into its parent's coordinates. For example, a
						// crop left of 10 inside a view placed at left 40 becomes 50.
						RectF CropRect = new RectF(iCropRect.left + iControl.getLeft(), iCropRect.top + iControl.getTop(), iCropRect.right + iControl.getLeft(), iCropRect.bottom + iControl.getTop());
						mFramesView.setCropRect(CropRect);

						if (mOperationalMode == OperationalMode.OM_SAVE)
						{
							Point sz = getCropImageSize(mFramesView.getImageWidth(), mFramesView.getImageHeight());

							mCropView.setTopModeText(String.format(" %dx%d ", sz.x, sz.y));

							// The ratio text is requested with true when the frame is not at its
							// normal angle. This tells the crop view that width and height are
							// swapped relative to the image.
							if (mFramesView.isNormalAngle())
							{
								mCropView.setBottomModeText(mCropView.getRatioText(false));
							}
							else
							{
								mCropView.setBottomModeText(mCropView.getRatioText(true));
							}
						}
						else if (mOperationalMode == OperationalMode.OM_ZOOM)
						{
							CropZoomRect zoomRect = AppHelper.getCropZoomRect(mFramesView);

							// The scale is shown as a whole percentage, so 1.5 is displayed as "
							// 150% ". When no zoom rectangle is available, " 0% " is shown.
							mCropView.setTopModeText(String.format(" %.0f%% ", (zoomRect != null) ? (float) zoomRect.getScale() * 100 : 0));
						}
					}
				});
				mCropView.setHitTestListener(new CropRectView.HitTestListener()
				{
					@Override
					public void onHitResize(CropRectView iControl, Rect iCropRect)
					{
						showInputCropRectSizeDialog();
					}

					@Override
					public void onHitMode(CropRectView iControl, Rect iCropRect)
					{
					}
				});

				getWindow().setFormat(PixelFormat.UNKNOWN);

				mMirrorModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.mirrorModeBtn);
				mMirrorModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapMirrorMode();
					}
				});

				mPanModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.panModeBtn);
				mPanModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PreferencesActivity.getData().setPanMode(!PreferencesActivity.getData().isPanMode());
						updatePanModeButtonState();
						vibrate();

						if (PreferencesActivity.getData().isShowModeChangeMessages())
						{
							Helpers.showToast(MovesExplorerActivity.this, getString(PreferencesActivity.getData().isPanMode() ? R.string.pan_mode_is_on_message : R.string.pan_mode_is_off_message), false);
						}
					}
				});

				mRepeatModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.repeatModeBtn);
				mRepeatModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapRepeatMode();
					}
				});

				mRotationModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.rotateModeBtn);
				mRotationModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapRotateMode();
					}
				});

				mColorModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.colorModeBtn);
				mColorModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapColoredMode();
					}
				});

				mStatisticsShowBtn = (OfdImageButton) mMainLayout.findViewById(R.id.statisticsShowBtn);
				mStatisticsShowBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapStatisticsVisibility();
					}
				});

				mSensorsModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.sensorsModeBtn);
				mSensorsModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapSensorsMode();
					}
				});

				mGestureModeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.gestureModeBtn);
				mGestureModeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						swapGestureMode();
					}
				});

				mScrollMinSignView = (ColoredImage) mMainLayout.findViewById(R.id.scrollMinSignImg);
				mScrollMaxSignView = (ColoredImage) mMainLayout.findViewById(R.id.scrollMaxSignImg);
				mTopButtonsScrollView = (HorzScrollView) mMainLayout.findViewById(R.id.topButtonsScrollView);
				mTopButtonsScrollView.setOnScrollListener(new HorzScrollView.OnScrollListener()
				{
					@Override
					public void onScrolled(View v, int min, int max, int range)
					{
						int maxScrollWidth = mTopButtonsScrollView.getMeasuredWidth();

						// The min sign shows while content extends past the view's measured width,
						// and the max sign shows once the content is scrolled away from zero.
						mScrollMinSignView.setVisibility((max > maxScrollWidth) ? View.VISIBLE : View.INVISIBLE);
						mScrollMaxSignView.setVisibility((min > 0) ? View.VISIBLE : View.INVISIBLE);
					}
				});

				mZoomBtn = (OfdImageButton) mMainLayout.findViewById(R.id.zoomBtn);
				mZoomBtn.setClickable(true);
				mZoomBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showZoomQuickAction();
					}
				});

				mRangeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.rangeModeBtn);
				mRangeBtn.setClickable(true);
				mRangeBtn.setLongClickable(true);
				mRangeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showRangeModeBaseQuickAction(v);
					}
				});
				mRangeBtn.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						resetOperationalMode();
						// The mode is read after resetOperationalMode has run, so the argument
						// reflects the mode the reset leaves behind, not the mode before the long
						// press.
						setRangeMode(mOperationalMode != OperationalMode.OM_RANGE);
						// Returning false leaves the long press unconsumed, so the platform still
						// delivers the normal click on release and the range quick action can open
						// as well.
						return false;
					}
				});

				mFrameBtn = (OfdImageButton) mMainLayout.findViewById(R.id.frameBtn);
				mFrameBtn.setClickable(true);
				mFrameBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showFrameBaseQuickAction(v);
					}
				});

				mSpeedBtn = (OfdImageButton) mMainLayout.findViewById(R.id.speedBtn);
				mSpeedBtn.setClickable(true);
				mSpeedBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ItemsChecker
								ItemsChecker = new ItemsChecker()
						{
							@Override
							public boolean getEnableState(BaseQuickAction qa, int index)
							{
								boolean ResultFlag;

								// Indexes 0, 1 and 2 must match the order of the icon array and
								// the click listener array below (decrease, increase, reset).
								// Reordering one without the others enables the wrong button.
								switch (index)
								{
									case 0:
										// A 1e-05 tolerance keeps float rounding from enabling a
										// step at the limit. With a minimum of 0.25, a speed of
										// 0.250001 counts as already at the minimum and disables
										// decrease.
										ResultFlag = !mLockSpeedChangeFlag && (mFramesView.getSpeedScale() > mMinSpeedScale + 1e-05);
										break;

									case 1:
										ResultFlag = !mLockSpeedChangeFlag && (mFramesView.getSpeedScale() < mMaxSpeedScale - 1e-05);
										break;

									case 2:
										// Reset is enabled only when the speed differs from normal
										// and the speed lock is off.
										ResultFlag = !mLockSpeedChangeFlag && !mFramesView.isNormalSpeed();
										break;

									default:
										ResultFlag = super.getEnableState(qa, index);
								}
								return ResultFlag;
							}
						};

						showButtonsBaseQuickAction(v, getString(R.string.speed_text), !mLockSpeedChangeFlag, false, ItemsChecker, new int[3], new int[]
										{
												R.drawable.btn_decrease_light, R.drawable.btn_increase_light, R.drawable.btn_dismiss_light
										}, null,
								new BaseQuickAction.OnActionClickListener[]
										{
												new BaseQuickAction.OnActionClickListener()
												{
													@Override
													public void onClick(BaseQuickAction iBaseQuickAction, View iView)
													{
														decreaseSpeed();
													}
												},

												new BaseQuickAction.OnActionClickListener()
												{
													@Override
													public void onClick(BaseQuickAction iBaseQuickAction, View iView)
													{
														increaseSpeed();
													}
												},

												new BaseQuickAction.OnActionClickListener()
												{
													@Override
													public void onClick(BaseQuickAction iBaseQuickAction, View iView)
													{
														resetSpeed();
													}
												}
										}, new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Toggling the lock changes the enable state of all three
										// speed actions on the next check.
										mLockSpeedChangeFlag = !mLockSpeedChangeFlag;
									}
								});
					}
				});

				mNegativeButton = (OfdImageButton) mMainLayout.findViewById(R.id.cancelButton);
				mNegativeButton.setVisibility(View.GONE);
				mNegativeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetOperationalMode();
					}
				});

				mPositiveButton = (OfdImageButton) mMainLayout.findViewById(R.id.okButton);
				mPositiveButton.setVisibility(View.GONE);
				mPositiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The mode is copied once, so exactly one branch runs even if a handler
						// changes mOperationalMode. Any other mode does nothing.
						OperationalMode operationalMode = mOperationalMode;

						if (operationalMode == OperationalMode.OM_SAVE)
						{
							showSaveDialog();
						}
						else if (operationalMode == OperationalMode.OM_ZOOM)
						{
							applyZoomRect();
						}
						else if (operationalMode == OperationalMode.OM_RANGE)
						{
							applyRange();
						}
					}
				});

				mPrevNextLayout = (ViewGroup) mMainLayout.findViewById(R.id.prevNextLayout);

				mPrevFrameBtn = (TimerImageButton) mMainLayout.findViewById(R.id.prevFrameBtn);
				mPrevFrameBtn.setActive(true);
				mPrevFrameBtn.setClickable(true);
				mPrevFrameBtn.setDelay(mFramesChangeButtonsDelay);
				// Ticks and clicks each get their own listener instance with the same step, -1
				// going back and 1 going forward.
				mPrevFrameBtn.setTicksEventListener(new FrameTimerEventListener(-1));
				mPrevFrameBtn.setOnClickListener(new FrameTimerEventListener(-1));

				mNextFrameBtn = (TimerImageButton) mMainLayout.findViewById(R.id.nextFrameBtn);
				mNextFrameBtn.setActive(true);
				mNextFrameBtn.setClickable(true);
				mNextFrameBtn.setDelay(mFramesChangeButtonsDelay);
				mNextFrameBtn.setTicksEventListener(new FrameTimerEventListener(1));
				mNextFrameBtn.setOnClickListener(new FrameTimerEventListener(1));

				mMinRangeDecreaseBtn = (TimerImageButton) mMainLayout.findViewById(R.id.minRangeDecreaseBtn);
				mMinRangeDecreaseBtn.setActive(true);
				mMinRangeDecreaseBtn.setClickable(true);
				mMinRangeDecreaseBtn.setDelay(mDefaultButtonsDelay);
				mMinRangeDecreaseBtn.setTicksEventListener(new MinRangeTimerEventListener(-1));
				mMinRangeDecreaseBtn.setOnClickListener(new MinRangeTimerEventListener(-1));

				mMinRangeIncreaseBtn = (TimerImageButton) mMainLayout.findViewById(R.id.minRangeIncreaseBtn);
				mMinRangeIncreaseBtn.setActive(true);
				mMinRangeIncreaseBtn.setClickable(true);
				mMinRangeIncreaseBtn.setDelay(mDefaultButtonsDelay);
				mMinRangeIncreaseBtn.setTicksEventListener(new MinRangeTimerEventListener(1));
				mMinRangeIncreaseBtn.setOnClickListener(new MinRangeTimerEventListener(1));

				mMinRangeFitBtn = (OfdImageButton) mMainLayout.findViewById(R.id.minRangeFitBtn);
				mMinRangeFitBtn.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// The panel is updated first, then the progress bar is rebuilt from the
						// panel's min, value and max, so both controls show the same range. Frames
						// are counted from 1.
						mFramesRange.setMinValue(1.0F);

						mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

						updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
						return false;
					}
				});

				mMinRangeFlagBtn = (OfdImageButton) mMainLayout.findViewById(R.id.minRangeFlagBtn);
				mMinRangeFlagBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The current position becomes the lower bound of the range.
						mFramesRange.setMinValue(mFramesRange.getValue());

						mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

						updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
					}
				});

				mBothRangeFitBtn = (OfdImageButton) mMainLayout.findViewById(R.id.bothRangeFitBtn);
				mBothRangeFitBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Both bounds are reset to the full span, from 1 to the frame count, with
						// the position at frame 1.
						mFramesRange.init(1.0F, 1.0F, mFramesView.getFramesAmount());

						mFramesProgress.init(1.0F, 1.0F, mFramesView.getFramesAmount());

						updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
					}
				});

				mMaxRangeFlagBtn = (OfdImageButton) mMainLayout.findViewById(R.id.maxRangeFlagBtn);
				mMaxRangeFlagBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The current position becomes the upper bound of the range.
						mFramesRange.setMaxValue(mFramesRange.getValue());

						mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

						updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
					}
				});

				mMaxRangeFitBtn = (OfdImageButton) mMainLayout.findViewById(R.id.maxRangeFitBtn);
				mMaxRangeFitBtn.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						mFramesRange.setMaxValue(mFramesView.getFramesAmount());

						mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

						updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
						return false;
					}
				});

				mSaveRangeBtn = (OfdImageButton) mMainLayout.findViewById(R.id.saveRangeBtn);
				mSaveRangeBtn.setVisibility(View.INVISIBLE);
				mSaveRangeBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						applyRange();
					}
				});

				mMaxRangeDecreaseBtn = (TimerImageButton) mMainLayout.findViewById(R.id.maxRangeDecreaseBtn);
				mMaxRangeDecreaseBtn.setActive(true);
				mMaxRangeDecreaseBtn.setClickable(true);
				mMaxRangeDecreaseBtn.setDelay(mDefaultButtonsDelay);
				mMaxRangeDecreaseBtn.setTicksEventListener(new MaxFrameIndexTimerEventListener(-1));
				mMaxRangeDecreaseBtn.setOnClickListener(new MaxFrameIndexTimerEventListener(-1));

				mMaxRangeIncreaseBtn = (TimerImageButton) mMainLayout.findViewById(R.id.maxRangeIncreaseBtn);
				mMaxRangeIncreaseBtn.setActive(true);
				mMaxRangeIncreaseBtn.setClickable(true);
				mMaxRangeIncreaseBtn.setDelay(mDefaultButtonsDelay);
				mMaxRangeIncreaseBtn.setTicksEventListener(new MaxFrameIndexTimerEventListener(1));
				mMaxRangeIncreaseBtn.setOnClickListener(new MaxFrameIndexTimerEventListener(1));

				mPrevFileButton = (OfdImageButton) mMainLayout.findViewById(R.id.prevFileButton);
				// File switching reacts only to a long press. A plain tap does nothing.
				mPrevFileButton.setClickable(false);
				mPrevFileButton.setLongClickable(true);
				mPrevFileButton.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						openPrevFile();
						return false;
					}
				});

				mPlayButton = (SlideButton) mMainLayout.findViewById(R.id.playBtn);
				mPlayButton.setClickable(true);
				mPlayButton.setDragMode(SlideButton.DragMode.DM_BOTH);
				mPlayButton.setChangeEventListener(new PlayChangeEventListener());
				mPlayButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onPlayBtnClick(v);
					}
				});

				mNextFileButton = (OfdImageButton) mMainLayout.findViewById(R.id.nextFileButton);
				mNextFileButton.setClickable(false);
				mNextFileButton.setLongClickable(true);
				mNextFileButton.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						openNextFile();
						return false;
					}
				});

				mTopToolbarBtn = (OfdImageButton) mMainLayout.findViewById(R.id.topToolbarBtn);
				mTopToolbarBtn.setClickable(true);
				mTopToolbarBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (PreferencesActivity.getData().isRadialToolbar())
						{
							showRadialCommonToolbar();
						}
						else
						{
							showTopToolbarBaseQuickAction(v, false);
						}
					}
				});

				mLeftToolBtn = (OfdImageButton) mMainLayout.findViewById(R.id.leftToolBtn);
				mLeftToolBtn.setClickable(true);
				mLeftToolBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (PreferencesActivity.getData().isRadialToolbar())
						{
							showRadialCommonToolbar();
						}
						else
						{
							showTopToolbarBaseQuickAction(v, true);
						}
					}
				});

				mRightToolBtn = (OfdImageButton) mMainLayout.findViewById(R.id.rightToolBtn);
				mRightToolBtn.setClickable(true);
				mRightToolBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (PreferencesActivity.getData().isRadialToolbar())
						{
							showRadialCommonToolbar();
						}
						else
						{
							showTopToolbarBaseQuickAction(v, true);
						}
					}
				});

				mOpenBtn = (OfdImageButton) mMainLayout.findViewById(R.id.left_top_btn);
				mOpenBtn.setClickable(true);
				mOpenBtn.setLongClickable(true);
				mOpenBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (PreferencesActivity.getData().isRadialToolbar())
						{
							showRadialOpenToolbar();
						}
						else
						{
							showGalleryBaseQuickAction(v);
						}
					}
				});
				mOpenBtn.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						showOpenFileDialog();
						return false;
					}
				});

				mClockBtn = (ClockButton) mMainLayout.findViewById(R.id.right_top_btn);
				mClockBtn.setClickable(true);
				mClockBtn.setLongClickable(false);
				mClockBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showTime();
					}
				});

				mMessagesScrollView = (NewHorizontalScrollView) mMainLayout.findViewById(R.id.messagesScrollView);
				mMessagesScrollView.setVisibility(View.GONE);
				mMessagesTextView = (MyTextView) mMainLayout.findViewById(R.id.messagesTextView);
				mMessagesTextView.setText("");

				mFilenameScrollView = (NewHorizontalScrollView) mMainLayout.findViewById(R.id.filenameScrollView);
				mFilenameScrollView.setVisibility(View.GONE);
				mFilenameTextView = (DynamicTextView) mMainLayout.findViewById(R.id.filenameTextView);
				mFilenameTextView.setText("");
				// The filename text copies the messages text size, and the status text copies the
				// filename size, so all three match.
				mFilenameTextView.setTextSize(mMessagesTextView.getTextSize());

				mStatusScrollView = (NewHorizontalScrollView) mMainLayout.findViewById(R.id.statusScrollView);
				mStatusTextView = (DynamicTextView) mMainLayout.findViewById(R.id.statusTextView);
				mStatusTextView.setText("");
				mStatusTextView.setTextSize(mFilenameTextView.getTextSize());

				mProgressLayout = new ProgressLayout(mMainLayout, Helpers.convertDpToPixels(70, getContext()), Helpers.convertDpToPixels(70, getContext()));

				// check not null and Update DragProcessorListener
				if ((mDragProcessorListener != null) && (mFramesView != null))
				{
					mDragProcessorListener.setFramesView(mFramesView);
				}

				mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
			}
			// From here on the steps run on every call, including calls where controls already
			// exist.
			hideProgress();
			// Controls start disabled on each call.
			setControlsEnabled(false);

			SharedPreferences
					Settings = getPreferences(MODE_PRIVATE);
			// State is restored from the activity's private preferences only after all controls
			// exist.
			restoreInstanceState(new SharedPreferencesReader(Settings));

			// init wake lock
			Helpers.initWakeLock(mContext);

			// disable screen dimming
			Helpers.disablePhoneSleep(this);

			// reset operational mode
			resetOperationalMode();

			PreferencesActivity.getData().setDialogBorderOffset(0);

			// update controls acceleration
			resetControlsAcceleration(mMainLayout);

			// initialize MainBackground
			initMainBackground();
		}
		catch (Throwable e)
		{
			// Any Throwable, including errors, is reported and then closes the activity, so a
			// partial initialisation never stays on screen.
			ExHelper.processException(e);
			showErrorMessage("initControls", e);
			closeActivity();
		}
	}
	
	private void initGestureLibrary()
	{
		// The library is created and loaded only once. A later call does nothing.
		if (mGestureLibrary == null) {
			mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
			if (mGestureLibrary != null) {
				mGestureLibrary.load();
			}
		}
	}
	
	/**
	 * Null quick actions are ignored.
	 */
	private void dismissBaseQuickAction(BaseQuickAction iBaseQuickAction)
	{
		if (iBaseQuickAction != null)
			iBaseQuickAction.dismiss();
	}
	
	private void addBaseQuickActionItem(BaseQuickAction iBaseQuickAction, ActionItem iItem)
	{
		if (iBaseQuickAction != null)
			iBaseQuickAction.addActionItem(iItem);
	}
	
	@Override
	public void onNewIntent(Intent iNewIntent)
	{
		super.onNewIntent(iNewIntent);
		// Keeps getIntent() returning the latest intent. mUpdatedFlag is cleared for each new
		// intent.
		setIntent(iNewIntent);
		mUpdatedFlag = false;
	}
	
	@Override
    public void onAttachedToWindow() {
		Log.i("onAttachedToWindow started");
		super.onAttachedToWindow();
		Log.i("onAttachedToWindow finished");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("onConfigurationChanged started");
		super.onConfigurationChanged(newConfig);
		if (mAccelHelper != null)
			mAccelHelper.setOrientation(newConfig.orientation);
		updateScreenSize();
		if (mMainControlsDialog != null)
			mMainControlsDialog.onOrientationChanged(newConfig.orientation);
		if (mFramesView != null)
			mFramesView.requestLayout();
		updateOutputView();
		BaseDialog.updateOrientationChangeListeners(
				getWindowManager());
		Log.i("onConfigurationChanged finished");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i("onSaveInstanceState started");
		super.onSaveInstanceState(outState);
		saveInstanceState(new BundleWriter(outState));
		Log.i("onSaveInstanceState finished");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("onRestoreInstanceState started");
		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(new BundleReader(savedInstanceState));
		Log.i("onRestoreInstanceState finished");
	}
	
	
	private boolean initMenu(Menu menu)
	{
		boolean result = false;
		if (menu != null)
		{
			try
			{
				// A missing item or resource throws, and then false is returned. The menu is then
				// not shown.
				menu.findItem(R.id.preferences_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.preferences_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				menu.findItem(R.id.save_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.save_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.shortcut_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_shortcut_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.help_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.ofd_help_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				menu.findItem(R.id.exit_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_exit_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				menu.findItem(R.id.exit_item).setVisible(true);

				menu.findItem(R.id.find_file_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_find_file_light, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));						
				menu.findItem(R.id.open_file_item).setIcon(HelpersNew.getBlendDrawable(getResources(),
					Helpers.getResourseIdByName(getPackageName(), "drawable", "btn_open_menu"),
					HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				menu.findItem(R.id.range_mode_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_range_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));

				// The test and add items are always hidden.
				menu.findItem(R.id.test_item).setVisible(false);
				menu.findItem(R.id.test_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_test_menu, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				menu.findItem(R.id.add_item).setVisible(false);
				
				menu.findItem(R.id.info_submenu_item).setIcon(HelpersNew.getBlendDrawable(getResources(), R.drawable.btn_info_light, HelpersNew.getFilterPaint(getBaseQuickActionFaceColor())));
				
				result = true;
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
				result  = false;
			}
		}

		return result;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		if (result)
		{
			MenuInflater menu_inflater = getMenuInflater();
			if (menu_inflater != null)
			{
				menu_inflater.inflate(R.menu.moves_explorer_menu, menu);

				result = initMenu(menu);
			}
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = initMenu(menu);
		if (result)
		{
			MenuItem RangeModeItem = menu.findItem(R.id.range_mode_item);
			if (RangeModeItem != null)
			{
				RangeModeItem.setChecked(mOperationalMode == OperationalMode.OM_RANGE);
				RangeModeItem.setTitle(getString(mOperationalMode == OperationalMode.OM_RANGE ? R.string.range_mode_off_text : R.string.range_mode_on_text));				
				// Range mode, zoom, shortcut and save are disabled while the frames view is empty.
				// mFramesView must already exist here.
				RangeModeItem.setEnabled(!mFramesView.isEmpty());
			}

			MenuItem ZoomDecreaseItem = menu.findItem(R.id.zoom_decrease_item);
			if (ZoomDecreaseItem != null)
			{
				ZoomDecreaseItem.setIcon(R.drawable.btn_zoom_decrease_light_1);
				ZoomDecreaseItem.setTitle(getString(R.string.zoom_decrease));
				ZoomDecreaseItem.setVisible(isAdvancedLogging());
				ZoomDecreaseItem.setEnabled(!mFramesView.isEmpty());
			}

			MenuItem ZoomIncreaseItem = menu.findItem(R.id.zoom_increase_item);
			if (ZoomIncreaseItem != null)
			{
				ZoomIncreaseItem.setIcon(R.drawable.btn_zoom_increase_light_1);
				ZoomIncreaseItem.setTitle(getString(R.string.zoom_increase));
				ZoomIncreaseItem.setVisible(isAdvancedLogging());
				ZoomIncreaseItem.setEnabled(!mFramesView.isEmpty());
			}

			Helpers.setEnabled(menu.findItem(R.id.shortcut_item), !mFramesView.isEmpty());
			Helpers.setEnabled(menu.findItem(R.id.save_item), !mFramesView.isEmpty());

			result = super.onPrepareOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		OperationalMode oldOperationalMode = mOperationalMode;
		// The mode is reset before dispatch, and the old mode is kept so that picking the range
		// item while already in range mode leaves it switched off.
		resetOperationalMode();

		if (item.getItemId() == R.id.open_file_item)
			showOpenFileDialog();
		else if (item.getItemId() == R.id.find_file_item)
			showFindFilesDialog();
		else if (item.getItemId() == R.id.folders_manager_item)
			showFoldersManager();
		else if (item.getItemId() == R.id.files_manager_item)
			showFilesManager();
		else if (item.getItemId() == R.id.save_item)
			startSaveMode();
		else if (item.getItemId() == R.id.help_item)
			showHelpDialog();
		else if (item.getItemId() == R.id.zoom_decrease_item)
			decreaseZoom(1);
		else if (item.getItemId() == R.id.zoom_increase_item)
			increaseZoom(1);
		else if (item.getItemId() == R.id.add_item)
			;
		else if (item.getItemId() == R.id.range_mode_item)
		{
			if (!mFramesView.isEmpty())
				if (oldOperationalMode != OperationalMode.OM_RANGE)
					setRangeMode(true);
		}
		else if (item.getItemId() == R.id.capture_frame_item)
		{
			if (!mFramesView.isEmpty())
				captureFrame();
		}
		else if (item.getItemId() == R.id.shortcut_item)
		{
			if (!mFramesView.isEmpty())
				makeShortcut();
		}
		else if (item.getItemId() == R.id.test_item)
		{
			if (!mFramesView.isEmpty())
			{
				if (!mTestFlag)
				{
					// The daemon thread does not keep the process alive. mTestFlag is checked here
					// but never set in this method.
					Thread test_thread = new Thread(new BasicRunnable()
					{
						@Override
						public void run()
						{
							MovesExplorerActivity.this.test();
						}
					});
		        	if (test_thread != null)
		        	{
		        		test_thread.setDaemon(true);
		        		test_thread.start();
		        	}
				}
			}
		}
		else if (item.getItemId() == R.id.exit_item)
		{
			showExitDialog();
		}
		else if (item.getItemId() == R.id.preferences_item)
		{
			showSettings();
		}
		else if (item.getItemId() == R.id.release_submenu_item)
		{
			showReleaseContextMenuDialog();
		}
		else if (item.getItemId() == R.id.info_submenu_item)
		{
			showInfoContextMenuDialog(); 
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	public void cancelActivity(KeyEvent event)
	{
		// From target SDK 5 on, the key is only tracked here, and onKeyUp() calls onBackPressed()
		// on release. Older targets go back at once on key down.
		if (getApplicationInfo().targetSdkVersion >= 5)
			event.startTracking();
		else
			onBackPressed();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		Log.i("start onKeyDown(" + keyCode + ")");

		boolean playingFlag = isPlaying();

		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			showFindFilesDialog();
			result  = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// BACK always stops playback and releases background tasks, whatever happens to the
			// event afterwards.
			pause(null);
			BaseAsyncTask.releaseAllTasks(null);

			if (mOperationalMode != OperationalMode.OM_UNDEFINED)
			{
				resetOperationalMode();
				result = true;
			}
			else
			{
				// BACK is consumed when it had something to close: playback, which was just
				// paused, the radial toolbar, or a visible quick action.
				result = playingFlag || mRadialToolbar != null || (mQuickAction != null && !mQuickAction.isDismissed()) ? true : false; 
			}
		}
	  	// This second pass runs only if the event is still unhandled and mIntent is set.
	  	if (!result && mIntent != null)
	  	{
	  		if (keyCode == KeyEvent.KEYCODE_HOME)
	  		{
				pause(null);
	  			if (mOperationalMode != OperationalMode.OM_UNDEFINED)
				{
					resetOperationalMode();
					result = true;
				}
	  		}
	  		else if (keyCode == KeyEvent.KEYCODE_BACK)
	  		{
				pause(null);
	  			if (PreferencesActivity.getData().isLockBackButton())
	  				// BACK button disabled
	  				result = true; 
	  			else if (mMainControlsDialog != null)
	  			{
	  				cancelActivity(event);
					result = true;
	  			}
	  		}
	  	}
		if (!result)
		{
			Log.i("before super.onKeyDown(" + keyCode + ")= " + (result ? "true" : "false"));
			result = super.onKeyDown(keyCode, event);
		}

		Log.i("finish onKeyDown(" + keyCode + ")= " + (result ? "true" : "false"));

		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result;

		// The same condition as in cancelActivity(). A release that was cancelled or not tracked
		// goes to the default handling.
		if (mMainControlsDialog != null && getApplicationInfo().targetSdkVersion >= 5)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
			{
				onBackPressed();
				result = true;
			}
			else
				result = super.onKeyUp(keyCode, event);			
		}
		else
			result = super.onKeyUp(keyCode, event);
		return result;
	}

	/**
	 * Wraps the caller's listener so the forward lock covers the whole change. The caller's
	 * onEndChange runs before the lock is released, so a forward() call made from it is still
	 * refused.
	 */
	public void forward(final int amount, final boolean isCycling,
			final BasicFramesView.OnChangeListener onChangeListener)
	{
		if (mFramesView != null && !isForwardLocked())
		{
			try
			{
				final BasicFramesView.OnChangeListener forwardOnChangeListener =
					new BasicFramesView.OnChangeListener()
					{
						@Override
						public void onStartChange(BasicFramesView bfv, int value)
						{
							mForwardLockFlag = true;
							if (onChangeListener != null)
								onChangeListener.onStartChange(bfv, value);
						}

						@Override
						public void onEndChange(BasicFramesView bfv, int value, Frame frame, long time) {
							if (onChangeListener != null)
								onChangeListener.onEndChange(bfv, value, frame, time);
							mForwardLockFlag = false;
						}
				};
			
				mFramesView.forward(amount, isCycling, forwardOnChangeListener);
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
				// Clears the lock here because onEndChange may never arrive after a failure, and
				// every later forward() would be refused.
				mForwardLockFlag = false;
			}
		}
	}
	   
	private void disableAllControls()
	{
		// Saves the enabled states only when no snapshot exists. A second call before
		// restoreControlsEnabled() would otherwise replace the saved states with all-disabled
		// ones.
		if (mChildsEnabled.size() <= 0)
		{
			mChildsEnabled.clear();

			Helpers.setControlsEnabled(mMainLayout, false, mChildsEnabled);

			// The open and clock buttons stay usable while everything else is disabled.
			if (mOpenBtn != null)
				mOpenBtn.setEnabled(true);
			if (mClockBtn != null)
				mClockBtn.setEnabled(true);
		}
	}
	   
	private void restoreControlsEnabled()
	{
		Helpers.restoreControlsEnabled(mMainLayout, mChildsEnabled);
	}
	
	
	public void resetOperationalMode()
	{
		// Any running file search is dropped before controls are restored. setRangeMode(false)
		// then pauses playback and hides the range controls.
		BaseAsyncTask.releaseTasks(FindFilesTask.class, null);

		stopCropRectMode();
		restoreControlsEnabled();
		mOperationalMode = OperationalMode.OM_UNDEFINED;
		setRangeMode(false);
	}
	
	private void setRangeMode(boolean iEnabled)
	{
		pause(null);
		if (mFramesView != null)
		{
			// RangeMode always equals iEnabled. The mode is set before any animation starts.
			mOperationalMode = iEnabled ? OperationalMode.OM_RANGE : OperationalMode.OM_UNDEFINED;
			boolean RangeMode = (mOperationalMode == OperationalMode.OM_RANGE);

			// change controls visibility...
			if (iEnabled)
			{
				showAcceptControls();
			}
			else
			{
				hideAcceptControls();
			}

			if (RangeMode)
			{
				Helpers.viewAnimation(getApplication(), mFramesRangeLayout, Helpers.AnimationStyle.ARRIVE_UP_FADE_IN, 500, true, new EndAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						mRangeModeLayout.setVisibility(View.VISIBLE);
					}
				});
			}
			else
			{
				// Animates out only if the range layout is showing. The frames change layout fades
				// back in only after the range layout is gone.
				if (mRangeModeLayout.getVisibility() == View.VISIBLE)
				{
					Helpers.viewAnimation(getApplication(), mFramesRangeLayout, Helpers.AnimationStyle.FADE_OUT, 500, true, new EndAnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							mRangeModeLayout.setVisibility(View.GONE);

							Helpers.viewAnimation(getApplication(), mFramesChangeLayout, Helpers.AnimationStyle.FADE_IN, 500, true, null);
						}
					});
				}
			}

			// update range...
			mFramesRange.setMode(RangePanel.Mode.RANGE);
			mFramesRange.setBackgroundColor(mShadingColor);

			mFramesView.setRangeEdit(iEnabled);
			// The panel counts frames from 1 and the view from 0. For example, view indices min 0,
			// current 9, max 99 become 1, 10 and 100.
			mFramesRange.init(1.0f, mFramesView.getMinFrameIndex() + 1, mFramesView.getFrameIndex() + 1, mFramesView.getMaxFrameIndex() + 1, mFramesView.getFramesAmount());

			// update progress...
			mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());

			updateOutputView();
		}
	}
	
	private void createSensorTimer()
	{
		if (PreferencesActivity.getData().isSensorsMode())
		{
			// An existing timer is released first, so repeated calls never leave two timers
			// ticking.
			releaseSensorTimer();
			if (mSensorTimer == null)
			{
				// The tick period in milliseconds shrinks as the speed scale grows: scale 2.0
				// gives 50 ms and scale 0.5 gives 200 ms. The cast drops any fraction.
				int delay = (int)(100.0f / mFramesView.getSpeedScale());
				mSensorTimer = new Timer();
				mSensorTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Timer tasks run on a background thread, so the helper and the views are
						// touched only on the UI thread. Each tick checks the mode again and stops
						// sensor mode once it is off or the helper is missing.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (PreferencesActivity.getData().isSensorsMode() && mAccelHelper != null)
								{
									mAccelHelper.performChange();
									updateOutputView();   										
								}
								else
									stopSensorsMode();
							}});
					}
				}, 0, delay);
			}
		}
	}
	
	private void releaseSensorTimer()
	{
		if (mSensorTimer != null)
		{
			mSensorTimer.purge();
			// Cancelling discards any pending ticks. A tick already posted to the UI thread still
			// runs its own mode check.
			mSensorTimer.cancel();
			mSensorTimer = null;
		}
	}

	private void initAccelHelper()
	{
		if (mAccelHelper == null)
		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				mAccelHelper = new AccelHelper(wm);
				mAccelHelper.setUpdateThreshold(0.2f);
				mAccelHelper.setLockListener(true);
				mAccelHelper.setChangeListener(new AccelHelper.AccelerometerChangeListener()
				{
					@Override
					public void onChanged(AccelHelper iInstance, float iGravity[])
					{
						// Accelerometer changes are ignored unless sensor mode is on.
						if (PreferencesActivity.getData().isSensorsMode())
						{
							applyAccelerometerData();
						}
					}
				});
			}
		}
	}
	
	private void swapSensorsMode()
	{
		setSensorsMode(!PreferencesActivity.getData().isSensorsMode());
	}
	
	private void setSensorsMode(boolean value)
	{
		setSensorsMode(value, true);

		if (value)
			vibrate();

		updateSensorsModeBtnState();
	}
	
	private void setSensorsMode(boolean iSensorsMode, boolean showToast)
	{
		if (iSensorsMode)
			startSensorsMode();
		else
			stopSensorsMode();

		// The toast text comes from the preference, which the start or stop call has just updated.
		if (showToast && PreferencesActivity.getData().isShowModeChangeMessages())
			Helpers.showToast(MovesExplorerActivity.this, getString(PreferencesActivity.getData().isSensorsMode() ? R.string.accelerometer_is_on_message : R.string.accelerometer_is_off_message), false);
	}

	private void startSensorsMode()
	{
		// The preference is written first, so the button state and the timer's per-tick check see
		// the new mode.
		PreferencesActivity.getData().setSensorsMode(true);
		updateSensorsModeBtnState();

		initSensors();
		createSensorTimer();
		updateOutputView();
		// Manual playback buttons are hidden while the sensors drive the frames.
		if (mPlayButton != null)
			mPlayButton.setVisibility(View.INVISIBLE);
		if (mPrevFrameBtn != null)
			mPrevFrameBtn.setVisibility(View.INVISIBLE);
		if (mNextFrameBtn != null)
			mNextFrameBtn.setVisibility(View.INVISIBLE);
	}
	
	private void stopSensorsMode()
	{
		PreferencesActivity.getData().setSensorsMode(false);
		updateSensorsModeBtnState();

		releaseSensorTimer();
		releaseSensors();
		updateOutputView();
		if (mPlayButton != null)
			mPlayButton.setVisibility(View.VISIBLE);
		if (mPrevFrameBtn != null)
			mPrevFrameBtn.setVisibility(View.VISIBLE);
		if (mNextFrameBtn != null)
			mNextFrameBtn.setVisibility(View.VISIBLE);
	}

        /**
         * Converts the device tilt into a signed frame step and moves playback by it. Nothing
         * moves while the absolute gravity value is below the helper's update threshold. The angle
         * comes from tilt X when the orientation is 1 and from tilt Y otherwise.
         */
        private void applyAccelerometerData()
          {
            if (mAccelHelper != null)
              {
                final float MinStepThreshold = mAccelHelper.getUpdateThreshold();
                mFramesStepF = mAccelHelper.getGravity();
                mAngle = mAccelHelper.getOrientation() == 1 ? mAccelHelper.getTiltX() : mAccelHelper.getTiltY();
                if (Math.abs(mFramesStepF) >= MinStepThreshold)
                  {
                    // Convert tilt into a frames step (at least one frame in the tilt direction)
                    mFramesStep = 0;
                    // Steps of one or more are truncated toward zero, so 2.7 gives 2 and -2.7
                    // gives -2. Below 1 the value still passes the threshold, so with a threshold
                    // of 0.2 a value of -0.4 gives -1. Inside this block the step is never 0.
                    if (Math.abs(mFramesStepF) >= 1.0f)
                        mFramesStep = (int)mFramesStepF;
                      else if (mFramesStepF >= MinStepThreshold)
                        mFramesStep = 1;
                      else if (mFramesStepF <= -MinStepThreshold)
                        mFramesStep = -1;
                    forward(mFramesStep, false, null);
                  }
              }
          }

        /**
         * Reset runs before the assignment, so OM_SHORTCUT is the mode afterwards. Playback is
         * paused before the controls are disabled.
         */
        private void startShortcutMode()
          {
            resetOperationalMode();
            mOperationalMode = OperationalMode.OM_SHORTCUT;
            pause(null);
            disableAllControls();
            updateOutputView();
            if (isAdvancedLogging())
                Helpers.showToast(this, getString(R.string.shortcut_message), false);
          }

        /**
         * Does nothing without a frames view. It shows the crop overlay and clears both mode
         * texts, so callers must set their texts after this call, not before.
         */
        private void startCropRectMode()
          {
            if (mFramesView != null)
              {
                mCropLayout.setVisibility(View.VISIBLE);
                mCropView.setEnabled(true);
                mCropView.setVisibility(View.VISIBLE);
                mCropView.setTopModeText("");
                mCropView.setBottomModeText("");
                // The crop rect covers the whole frame only when both image sides are at most 352
                // pixels, and half of it otherwise. Zoom mode always uses 0.7, which is why
                // startZoomMode must set the mode before calling here.
                float cropScale = (mFramesView.getImageWidth() <= 352 && mFramesView.getImageHeight() <= 352 ? 1.0f : 0.5f);
                if (mOperationalMode == OperationalMode.OM_ZOOM)
                    cropScale = 0.7f;
                updateCropBounds(true, cropScale, cropScale);
                updateOutputView();
                showAcceptControls();
              }
          }

        /**
         * Tasks are released and playback paused first. The ratio, the bounds at scale 1.0 and the
         * crop rect are then reset, so the next crop mode starts from the full frame.
         */
        private void stopCropRectMode()
          {
            // Stop all threads & tasks
            BaseAsyncTask.releaseAllTasks(null);
            pause(null);
            mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
            mCropView.setEnabled(false);
            mCropView.setVisibility(View.INVISIBLE);
            mCropView.setTopModeText("");
            mCropView.setBottomModeText("");
            updateCropBounds(true, 1.0f, 1.0f);
            mCropView.resetCropRect(true);
            mCropLayout.setVisibility(View.INVISIBLE);
            // Enabling controls
            enableMainButtons();
            hideAcceptControls();
          }

        /**
         * Swaps the prev/next file buttons for the accept buttons with 250 ms animations.
         * hideAcceptControls reverses it, except that it leaves the enabled state alone.
         */
        private void showAcceptControls()
          {
            Helpers.showView(getApplication(), mPrevFileButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mNegativeButton, Helpers.AnimationStyle.ARRIVE_RIGHT_FADE_IN, 250, View.VISIBLE);
            Helpers.showView(getApplication(), mNextFileButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mPositiveButton, Helpers.AnimationStyle.ARRIVE_LEFT_FADE_IN, 250, View.VISIBLE);
            mNegativeButton.setEnabled(true);
            mPositiveButton.setEnabled(true);
          }

        private void hideAcceptControls()
          {
            Helpers.showView(getApplication(), mNegativeButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mPrevFileButton, Helpers.AnimationStyle.ARRIVE_RIGHT_FADE_IN, 250, View.VISIBLE);
            Helpers.showView(getApplication(), mPositiveButton, Helpers.AnimationStyle.FADE_OUT, 250, View.GONE);
            Helpers.showView(getApplication(), mNextFileButton, Helpers.AnimationStyle.ARRIVE_LEFT_FADE_IN, 250, View.VISIBLE);
          }

        /**
         * Commits the range edit before leaving range mode.
         */
        private void applyRange()
          {
            mFramesView.applyRangeEdit();
            resetOperationalMode();
          }

        /**
         * Without a frames view the result is an empty rect at the origin.
         */
        private RectF getCropFrameRect(RectF iViewRect, RectF iCropScreenRect)
          {
            return mFramesView != null ? mFramesView.calculateFrameRect(iViewRect, iCropScreenRect) : new RectF(0, 0, 0, 0);
          }

        private RectF getCropFrameRect()
          {
            // An empty rect results if either view is missing, so getCropImageSize then works from
            // a zero-sized area.
            return mFramesView != null && mCropView != null ? getCropFrameRect(mFramesView.getViewRect(), mCropView.getCropRectScreen()) : new RectF(0, 0, 0, 0);
          }

        private Point getCropImageSize(int max_x, int max_y)
          {
            final RectF cropFrameRect = getCropFrameRect();
            return BasicFramesView.getCropImageSize(max_x, max_y, cropFrameRect);
          }

        private void applyZoomRect()
          {
            AppHelper.applyZoomRect(mFramesView);
            resetOperationalMode();
          }

        private void startZoomMode()
          {
            if (mFramesView != null)
              {
                pause(null);
                resetOperationalMode();
                // The mode is assigned after the reset and before startCropRectMode, because the
                // crop scale is chosen from the mode.
                mOperationalMode = OperationalMode.OM_ZOOM;
                disableAllControls();
                // update progress layout
                hideProgress();
                mCropView.setTopModeText(getString(R.string.zoom_text));
                mCropView.setModeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_zoom_light));
                mCropView.setModeDrawable(null);
                mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
                startCropRectMode();
              }
          }

        private void startSaveMode()
          {
            // An empty frames view leaves the mode unchanged.
            if (!mFramesView.isEmpty())
              {
                pause(null);
                resetOperationalMode();
                mOperationalMode = OperationalMode.OM_SAVE;
                mCropView.setTopModeText(getString(R.string.save_name));
                mCropView.setModeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_save_light));
                mCropView.setSizeDrawable(Helpers.getBitmapDrawable(this, R.drawable.btn_size_light));
                mCropView.setRatioMode(Helpers.ERatioMode.RM_Free);
                startCropRectMode();
              }
          }

        private boolean hasShortCut()
          {
            return ShortcutHelpers.hasShortCut(this, getShortcutName());
          }

        /**
         * The file name, then the default resource description, then "MovesExplorer". The same
         * name is the key used to look up, update or remove the shortcut.
         */
        private String getShortcutName()
          {
            return String.format(Locale.getDefault(), "%s", !Helpers.isEmpty(mFileName) ? mFileName : !Helpers.isEmpty(getDefaultResourceDescription()) ? getDefaultResourceDescription() : "MovesExplorer");
          }

        /**
         * Returns true only when a shaded bitmap was built and the shortcut was updated or
         * created. Any Throwable is reported and gives false. A missing frames view, decoder or
         * bitmap also gives false, with no message.
         */
        private boolean createShortcut()
          {
            boolean result = false;
            Log.i("createShortcut: started");
            Bitmap shortcutBitmap = null;
            try
              {
                if (getFramesView() != null)
                  {
                    final BasicDecoderInterface decoder = getFramesView().getDecoder();
                    if (decoder != null)
                      {
                        Bitmap frameBitmap = BasicDecoderData.getCurrentFrameBitmap(decoder);
                        mFramesView.loadCurrentFrame(false);
                        shortcutBitmap = Helpers.getShadedBitmap(96, 96, 4, 4.0f, frameBitmap, mFramesView.isMirrored(), mFramesView.isColored());
                        if (shortcutBitmap != null)
                          {
                            // Indices go into the shortcut 1-based, so frame index 0 is stored as
                            // "1".
                            final int minFrameIndex = mFramesView.getMinFrameIndex() + 1;
                            final int frameIndex = mFramesView.getFrameIndex() + 1;
                            final int maxFrameIndex = mFramesView.getMaxFrameIndex() + 1;
                            // Update shortcut
                            final String extension = Helpers.extractFileExtension(mFileName);
                            String type;
                            if (extension.compareToIgnoreCase("GIF") == 0)
                                type = "image/*";
                              else
                                type = "video/*";
                            String shortcutName = getShortcutName();
                            ArrayList<StringsPair> shortcutExtras = new ArrayList<StringsPair>();
                            shortcutExtras.add(new StringsPair("shortcut", "true"));
                            shortcutExtras.add(new StringsPair("shortcut_name", shortcutName));
                            shortcutExtras.add(new StringsPair("extension", extension));
                            shortcutExtras.add(new StringsPair("type", type));
                            shortcutExtras.add(new StringsPair("mirrored", mFramesView.isMirrored() ? "true" : "false"));
                            // The speed scale is stored as an integer in thousandths, truncated,
                            // so 1.25 becomes "1250". Zoom scale uses the same encoding, and the
                            // offsets are truncated to whole pixels.
                            shortcutExtras.add(new StringsPair("speed_scale", String.format(Locale.getDefault(), "%d", (int)(1000.0f * mFramesView.getSpeedScale()))));
                            shortcutExtras.add(new StringsPair("zoom_scale", String.format(Locale.getDefault(), "%d", (int)(1000.0 * mFramesView.getZoomScale()))));
                            shortcutExtras.add(new StringsPair("zoom_offset_x", String.format(Locale.getDefault(), "%d", (int)mFramesView.getZoomCenterOffsetX())));
                            shortcutExtras.add(new StringsPair("zoom_offset_y", String.format(Locale.getDefault(), "%d", (int)mFramesView.getZoomCenterOffsetY())));
                            shortcutExtras.add(new StringsPair("path", mPath));
                            shortcutExtras.add(new StringsPair("file", mFileName));
                            shortcutExtras.add(new StringsPair("default_resource_index", String.valueOf(getDefaultResourceIndex())));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_text_field), mFindText));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_root), mFindFilesRoot));
                            shortcutExtras.add(new StringsPair(getString(R.string.find_pattern), mFindFilesPattern));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_video_id), mDownloadVideoId));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_url), mDownloadFileUrl));
                            shortcutExtras.add(new StringsPair(getString(R.string.screenshots_path), mScreenShotsPath));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_path), mDownloadFilePath));
                            shortcutExtras.add(new StringsPair(getString(R.string.download_file_name), mDownloadFileName));
                            shortcutExtras.add(new StringsPair(getString(R.string.save_file_path), mSaveFilePath));
                            shortcutExtras.add(new StringsPair(getString(R.string.save_file_name), mSaveFileName));
                            shortcutExtras.add(new StringsPair("index_min", String.format(Locale.getDefault(), "%d", minFrameIndex)));
                            shortcutExtras.add(new StringsPair("index", String.format(Locale.getDefault(), "%d", frameIndex)));
                            shortcutExtras.add(new StringsPair("index_max", String.format(Locale.getDefault(), "%d", maxFrameIndex)));
                            final int W = Helpers.convertDpToPixels(72.0f, this);
                            final int H = Helpers.convertDpToPixels(72.0f, this);
                            // If updating an existing shortcut fails, any old shortcut with this
                            // name is removed and a new one is created. This path shows no toast.
                            if (ShortcutHelpers.updateShortCut(this, shortcutName, shortcutBitmap, W, H, "R.drawable.ic_launcher", shortcutExtras))
                              {
                                String toastMessage = String.format(Locale.getDefault(), getString(R.string.shortcut_was_updated_successfully_format_text), shortcutName);
                                Helpers.showToast(this, toastMessage, false);
                              }
                            else
                              {
                                // Remove previous (existing) shortcut
                                final File file = new File(Helpers.makePath(mPath, mFileName));
                                ShortcutHelpers.removeFileShortcut(this, shortcutName, file, type);
                                // Create new shortcut
                                ShortcutHelpers.createFileShortcut(this, file, shortcutName, type, shortcutBitmap, W, H, shortcutExtras, R.drawable.ic_launcher);
                              }
                            // Additionally add file to favourite's list (if it not exists)
                            if (ListHelpers.findPathItem(mFavouriteFilesList, new FileItemData(Helpers.makePath(mPath, mFileName))) < 0)
                                addFavouriteFile(Helpers.makePath(mPath, mFileName));
                            result = true;
                          }
                      }
                  }
              }
            catch (Throwable e)
              {
                ExHelper.processException(e);
                showErrorMessage("createShortcut", e);
                result = false;
              }
            finally
              {
                // Release temporary bitmap
                if (shortcutBitmap != null && !shortcutBitmap.isRecycled())
                    shortcutBitmap.recycle();
                Log.i(String.format("createShortcut: finished. result=%s", result ? "true" : "false"));
              }
            return result;
          }

        public void disableMainButtons()
          {
            mOpenBtn.setEnabled(false);
            mFrameBtn.setEnabled(false);
            mRangeBtn.setEnabled(false);
          }

        public void enableMainButtons()
          {
            mOpenBtn.setEnabled(true);
            mFrameBtn.setEnabled(true);
            mRangeBtn.setEnabled(true);
          }

        public void enableControls()
          {
            setControlsEnabled(true);
          }

        public void disableControls()
          {
            setControlsEnabled(false);
          }

        public void setControlsEnabled(final boolean state)
          {
            setControlsEnabled(state, ProgressLayout.ProgressMode.PM_DECODING);
          }

        /**
         * The work is posted, so callers return before controls change, and state and progressMode
         * are captured as finals. Disabling shows progress, and enabling restores the earlier
         * enabled states and hides it. The drag processor follows the state either way.
         */
        public void setControlsEnabled(final boolean state, final ProgressLayout.ProgressMode progressMode)
          {
            post(new BasicRunnable()
            {
                @Override
                public void run()
                  {
                    if (!state)
                      {
                        MovesExplorerActivity.this.disableAllControls();
                        MovesExplorerActivity.this.showProgress(progressMode);
                      }
                    else
                      {
                        MovesExplorerActivity.this.restoreControlsEnabled();
                        MovesExplorerActivity.this.hideProgress();
                      }
                    if (mDragProcessor != null)
                        mDragProcessor.setEnabled(state);
                  }
            });
          }

        /**
         * Writes nothing unless mUpdatedFlag is set. Null strings are written as "", so a later
         * read finds an empty value rather than a missing key.
         */
        private void saveInstanceState(WriterInterface iWriter)
          {
            if (iWriter != null)
              {
                if (mUpdatedFlag)
                  {
                    try
                      {
                        iWriter.putString(getString(R.string.find_text_field), mFindText != null ? mFindText : "");
                        iWriter.putString(getString(R.string.find_root), mFindFilesRoot != null ? mFindFilesRoot : "");
                        iWriter.putString(getString(R.string.find_pattern), mFindFilesPattern != null ? mFindFilesPattern : "");
                        iWriter.putString(getString(R.string.download_video_id), mDownloadVideoId != null ? mDownloadVideoId : "");
                        iWriter.putString(getString(R.string.download_file_url), mDownloadFileUrl != null ? mDownloadFileUrl : "");
                        iWriter.putString(getString(R.string.screenshots_path), mScreenShotsPath != null ? mScreenShotsPath : "");
                        iWriter.putString(getString(R.string.path_field), mStoredPath != null ? mStoredPath : "");
                        iWriter.putString(getString(R.string.filename_field), mStoredFileName != null ? mStoredFileName : "");
                        iWriter.putString("default_resource_index", String.valueOf(getDefaultResourceIndex()));
                        // The stored range is refreshed from the view before the same three
                        // indices are written. Here they stay 0-based, unlike in shortcut extras.
                        setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
                        iWriter.putInteger(getString(R.string.min_frame_index), mFramesView.getMinFrameIndex());
                        iWriter.putInteger(getString(R.string.frame_index), mFramesView.getFrameIndex());
                        iWriter.putInteger(getString(R.string.max_frame_index), mFramesView.getMaxFrameIndex());
                        // Same thousandths encoding as the shortcut extras, so 1.5 is stored as
                        // 1500.
                        iWriter.putInteger("zoom_scale", (int)(1000.0 * mFramesView.getZoomScale()));
                        iWriter.putInteger("zoom_offset_x", (int)mFramesView.getZoomCenterOffsetX());
                        iWriter.putInteger("zoom_offset_y", (int)mFramesView.getZoomCenterOffsetY());
                        // The playing flag is refreshed from the view so the saved value matches
                        // what is on screen.
                        mIsPlaying = mFramesView.isPlaying();
                        iWriter.putBoolean(getString(R.string.is_played), mIsPlaying);
                        iWriter.putBoolean("zoom_lock_flag", mLockZoomChangeFlag);
                        iWriter.putBoolean("speed_lock_flag", mLockSpeedChangeFlag);
                        iWriter.putBoolean(getString(R.string.is_default_delay), FramesView.isDefaultDelay());
                        // The default delay is stored multiplied by 1000 and truncated, so 0.0415
                        // is stored as 41.
                        iWriter.putInteger(getString(R.string.default_delay), (int)(1000.0 * FramesView.getDefaultDelay()));
                        // Recent and favourite lists are saved only by writers that can handle
                        // item lists. Other writers skip them.
                        if (iWriter instanceof ItemDataWriterInterface)
                          {
                            ((ItemDataWriterInterface)iWriter).putList(getString(R.string.recent_files), mRecentFilesList, ";", null);
                            ((ItemDataWriterInterface)iWriter).putList(getString(R.string.favourite_files), mFavouriteFilesList, ";", null);
                          }
                        // A null segment list throws here and is caught below, so nothing is
                        // committed.
                        Log.i("saveInstanceState: segments amount" + mSaveSegmentsList.size());
                        // Each segment becomes one string with its fields joined by "&", and
                        // segments are separated by ";".
                        iWriter.putList(getString(R.string.save_segments), ListHelpers.segmentsToStrings(mSaveSegmentsList, "&"), ";");
                        // The commit comes last, so a failure in any put above leaves this save
                        // uncommitted. Errors are only printed and never rethrown.
                        iWriter.commit();
                      }
                    catch (Throwable err)
                      {
                        System.err.println(String.format("saveInstanceState failed! %s.\n", err));
                      }
                  }
              }
          }
	
	/**
	 * Restores state from saved values. Each lookup that has a field default keeps the current
	 * value when the key is missing. A null reader leaves the state unchanged.
	 */
	private void restoreInstanceState(ReaderInterface iReader) {
		
		if (iReader != null) {
			String path = iReader.getString(getString(R.string.path_field), "");
			// With no saved path, the external storage root plus a separator is used. If that
			// lookup throws, the path is left empty.
			if (Helpers.isEmpty(path)) {
				try {					
					String sdPath = Helpers.notNullString(FileData.createExternalRootPath());
					if (Helpers.isEmpty(sdPath)) {
						sdPath = FileData.createExternalRootPath();
					}
					mPath =  sdPath + File.separator;
				} catch (Throwable e) {
					mPath = "";
					ExHelper.processException(e);
				}
				
			} else {
				mPath = path;
			}
			// This records the restored location so update() can tell whether the file it opens is
			// a different one; mStoredFileName follows below.
			mStoredPath = mPath; 
			mFolderFiles.clear();
			mFileName = iReader.getString(getString(R.string.filename_field), ""); 
			mStoredFileName = mFileName;
			
			mFindText = iReader.getString(getString(R.string.find_text_field), mFindText);
			mFindFilesRoot = iReader.getString(getString(R.string.find_root), mFindFilesRoot);
			mFindFilesPattern = iReader.getString(getString(R.string.find_pattern), mFindFilesPattern);
			
			mDownloadVideoId = iReader.getString(getString(R.string.download_video_id), mDownloadVideoId);
			mDownloadFileUrl = iReader.getString(getString(R.string.download_file_url), mDownloadFileUrl);
			mScreenShotsPath = iReader.getString(getString(R.string.screenshots_path), mScreenShotsPath);
			try {
				// The index is stored as text. A value that does not parse falls back to index 0.
				String resourceIndexText = iReader.getString("default_resource_index", "0");
				if (!Helpers.isEmpty(resourceIndexText)) {
					updateResourceIndexAndId(Integer.valueOf(resourceIndexText));	
				}
				
			} catch (Throwable e) {
				updateResourceIndexAndId(0);
			}
			try {
				// The scale is stored as an integer in thousandths. For example, 1000 becomes 1.0f
				// and 1500 becomes 1.5f. Any failure resets the zoom.
				mFramesView.setZoomData(iReader.getInteger("zoom_scale", 1000)/1000f, iReader.getInteger("zoom_offset_x", 0), iReader.getInteger("zoom_offset_y", 0), true);
			} catch(Throwable e) {
				resetToDefaultZoom();
			}
			restoreFramesRange(iReader);
			mLockZoomChangeFlag = iReader.getBoolean ("zoom_lock_flag", false);
			mLockSpeedChangeFlag = iReader.getBoolean ("speed_lock_flag", false);
			if (iReader instanceof ItemDataReaderInterface) {
				String RecentFiles = getString(R.string.recent_files);
				mRecentFilesList = ((ItemDataReaderInterface) iReader).getList(RecentFiles, mRecentFilesList, ";", null);
			    correctFilesList(mRecentFilesList);
			    String FavouriteFiles  = getString(R.string.favourite_files); 
			    mFavouriteFilesList = ((ItemDataReaderInterface) iReader).getList(FavouriteFiles, mFavouriteFilesList, ";", null);
			    correctFilesList(mFavouriteFilesList);
			}
			String saveSegments = getString(R.string.save_segments);
			List<String> segmentsStrings = new ArrayList<String>();
			segmentsStrings = iReader.getList(saveSegments, segmentsStrings, ";");
			List<VideoSegment> saveSegmentsList = ListHelpers.stringsToSegments(segmentsStrings, null, "&");
			// The segment list is replaced only when parsing gives a list. Otherwise the current
			// segments are kept.
			if (saveSegmentsList != null) {
				mSaveSegmentsList.clear();
				mSaveSegmentsList = saveSegmentsList;
			}			
			Log.i("restoreInstanceState: segments amount" + mSaveSegmentsList.size());
			if (mAccelHelper != null) {
				mAccelHelper.updateOrientation();
			}
			updateOutputView();
		}
	}
	
	/**
	 * This runs once per activity instance, because mUpdatedFlag is never cleared here.
	 */
	private void update() {
		if (!mUpdatedFlag) {
			mUpdatedFlag = true;
			
			resetOperationalMode();
			pause(null);
			
			mSaveFilePath = Helpers.notNullString(FileData.getExternalStorageDirectory());
			mSaveFileName = "";
			if (mIntentData != null) {
				try {
					Uri uri = mIntentData;
					String scheme = Helpers.notNullString(uri.getScheme());
					// A content URI is resolved through AppHelper.getUriPath. Any other scheme
					// uses the URI path as it is.
					if ("content".equals(scheme)) {
						String filePath = AppHelper.getUriPath(this, uri);				
						initPathAndFileName(filePath);				
					} else {
						initPathAndFileName(uri.getPath());
					}	
					mFolderFiles.clear();
					OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions,  true, mSortFilesFlag,  mFolderFiles);
				} catch (Throwable e) {
					ExHelper.processException(e);
					// Clearing the path and name on failure makes the start-up fall through to the
					// default resource below.
					mPath = "";
					mFileName = "";
				}
			}
			getIntentExtras(mIntent);	
			
			boolean isShortcutIntentFlag = ShortcutHelpers.isShortcutIntent(mIntent);
			FramesRange frames_range = null;
			// A frames range is read from the intent only for shortcut launches.
			if(isShortcutIntentFlag) {
				frames_range = getIntentFramesRange(mIntent);
			}
			if (FramesRange.isValid(frames_range)) {
				setStoredFramesRange(frames_range);
				resetIntentFramesRange();
			}
			boolean isStoredRangeFlag;
			// The stored range counts only when a stored name and path exist and equal the
			// current path and file name.
			if (!Helpers.isEmpty(mStoredFileName) && !Helpers.isEmpty(mStoredPath) && 
					Helpers.isEqual(mStoredPath, mPath, true) && Helpers.isEqual(mStoredFileName, mFileName, true)) {
				isStoredRangeFlag = true;
			} else {
				isStoredRangeFlag = false;
			}
			// Outside shortcut launches, a stored range that does not meet that rule is reset.
			if (!isShortcutIntentFlag && !isStoredRangeFlag && mStoredFramesRange != null) {
				mStoredFramesRange.reset();		
			}
			// A valid range from the shortcut takes priority over the stored range. With neither,
			// playback starts at frame 0.
			FramesRange fr = null;
			if (FramesRange.isValid(frames_range)) {
				fr = frames_range;
			} else if (FramesRange.isValid(mStoredFramesRange)) {
				fr = mStoredFramesRange;
			}
			
			int frame_index = 0;
			if (FramesRange.isValid(fr)) {
				frame_index = fr.getIndex();
			}		
			
			if(mFileName != null && mPath != null && mFileName.compareToIgnoreCase("" ) != 0 &&
					mPath.compareToIgnoreCase("") != 0) {
				
				// If opening fails, the open dialog is flagged for later and the method returns
				// early, which skips the zoom setup below.
				if(!openFile(Helpers.makePath(mPath, mFileName), frame_index, false, true)) {
					mIsNeedToShowOpenFileDialogAfterStart = true;
					return;
				}
			} else {
				// The open dialog is suppressed only when a shortcut supplied a valid range.
				mIsNeedToShowOpenFileDialogAfterStart = !FramesRange.isValid(frames_range);
				openResource(getDefaultResourceId(), frame_index, getDefaultResourceDescription(), false);
			}	
			if (FramesRange.isValid(fr)) {
				mFramesView.setFramesRange(fr, false);
				getIntentZoomData();				
			} else {
				resetToDefaultZoom();
			}
		}
	}

	private void showExitDialog() {
		closeActivity();
	}
	
	public void onPlayBtnClick (View iView) {
		if(mFramesView != null) {
			if(mFramesView.isPlaying()) {
				pause(null);
				
				if (PreferencesActivity.getData().isShowPlaybackPerformance()) {
				
					showPlayStatistics();				
				}
			} else {
				play(false, BasicOutputView.EThreadMode.TM_PLAY);
			}
		}
	}

	public void cancelFilesDialog() {
		if (mFilesDialog != null) {
			// The field is cleared before cancel() so a dismiss callback, or a re-entrant call,
			// finds nothing left to cancel.
			BaseDialog dummyFilesDialog = mFilesDialog;
			mFilesDialog = null;
			dummyFilesDialog.cancel(); 
		}		
	}

	protected void cancelRadialToolbar() {
		if (mRadialToolbar != null) {
			BaseDialog dummyDialog = mRadialToolbar;
			mRadialToolbar = null;
			dummyDialog.cancel();
		}		
	}

	private void cancelSaveDialog() {
		if (mSaveDialog != null) {
			BaseDialog dummyDialog = mSaveDialog;
			mSaveDialog = null;
			dummyDialog.cancel();
		}		
	}
	
	private void cancelSaveFilesDialog() {
		if (mSaveFilesDialog != null) {
			BaseDialog dummyDialog = mSaveFilesDialog;
			mSaveFilesDialog = null;
			dummyDialog.cancel();
		}		
	}
	
	
	protected void showOpenFileDialog() {
		// No dialog is shown while mTestFlag is set.
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			// Any dialog that is already open is cancelled first, so only one files dialog is
			// tracked at a time.
			cancelFilesDialog();
			mFilesDialog = new OpenFileDialog(this, getString(R.string.open_file_dialog_title),
					R.drawable.btn_box_small_light, mPath, mFileName,
					PreferencesActivity.SupportedExtensions, mFindText,
					PreferencesActivity.getData().getDialogColors(),
					new FilesDialogListener(), null,
					AppHelper.CreateDrawablesListener,
					getOnRenamedFileProcessListener(),
					getFileSelectedListener(),
					PreferencesActivity.getData().isFilePreview() ?  (getGetFileImageListener()) : null, false, false, !PreferencesActivity.getData().isFilePreview()) {
				
				@Override
				protected void initContextMenuItems(ContextMenuDialog dlg,
						int selectedIndex, float itemTextSize, int[] textColors,
						int[] buttonsColors) {
					super.initContextMenuItems(dlg, selectedIndex, itemTextSize, textColors, buttonsColors);
					
					// The extra save entries are added only when the list has more than one entry.
					if (!Helpers.isEmpty(getList()) && getList().size() > 1) { 
						String selectedText = null; 
						if (selectedIndex >= 0) {
							selectedText = getItemText(selectedIndex);
						} else {
							selectedText = getTitle();
						}						
						// A negative index means no item is selected, and file stays null.
						final File file = 
								 (selectedIndex >= 0) ? 
										 new File(getCurrentPath() + File.separator + selectedText) : null; 
						
						if (isReadable(file)) {
							if (file.isDirectory()) {
								dlg.addItem(
										dlg.createEntry(R.drawable.btn_save_folder_light, 
												buttonsColors, new ItemText(R.string.save_folder,
														itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
															@Override
															public void onClick(BaseItemsDialog<?> dialog,
																	ItemText it, int index) {
																MovesExplorerActivity.this.showSaveFolderDialog(file, getExtensions());
															}															
															
														})));
							} else {	
								dlg.addItem(
										dlg.createEntry(R.drawable.btn_save_file_light, 
												buttonsColors, new ItemText(R.string.save_file_text,
														itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {

															@Override
															public void onClick(BaseItemsDialog<?> dialog,
																	ItemText it, int index) {
																dialog.dismiss();
																 // Readability is checked again at click time,
																 // because the file may have changed since the menu
																 // was built.
																 if (isReadable(file)) {
																			List<ItemData> filesList = new ArrayList<ItemData>();
																			String absolutePath = file.getAbsolutePath();
																			filesList.add(new FileItemData(absolutePath));
																			MovesExplorerActivity.this.showSaveFilesDialog(R.drawable.btn_save_file_light, 
																			String.valueOf(getString(R.string.save_file_text)) + ": " + file.getName(),
																			getCurrentPath(), filesList);
																}
															}
															
														})));								
							}
						} 

						dlg.addItem(
								dlg.createEntry(R.drawable.btn_save_all_light, 
										buttonsColors, new ItemText(R.string.save_all_files,
												itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {

													@Override
													public void onClick(BaseItemsDialog<?> dialog,
															ItemText it, int index) {
														dialog.dismiss();
														List<ItemData> filesList = getFiles();
														if (!Helpers.isEmpty(filesList)) {	
																// When the only file is not readable, the dialog
																// gets image id 0 and an empty title.
																int image_id = 0;
																String title = "";
																if (filesList.size() == 1) {
																	ItemData item_data = filesList.get(0);
																	if (item_data != null) {
																		String path = item_data.getText();
																		if (path == null) {
																			path ="";
																		}
																		File file = new File(path);
																		if (isReadable(file)) {
																			image_id = R.drawable.btn_save_file_light;
																			title = String.valueOf(getString(R.string.save_file_text)) + 
																					": " + file.getName();
																		}
																	}
																} else {
																	image_id = R.drawable.btn_save_all_light;
																	// With more than one file, the title comes from the
																	// format string and the file count.
																	title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), 
																			filesList.size());
																}
																MovesExplorerActivity.this.showSaveFilesDialog(image_id, title,  getCurrentPath(), filesList);
														}
													}
													
												})));								
					}
				}
			};
			((BaseFilesDialog) mFilesDialog).setIndeterminateDrawable(getResources().getDrawable(R.drawable.ofd_gray_progress));
			// The dialog is shown through post() instead of immediately.
			post(new Runnable() {
					@Override
					public void run() {
						mFilesDialog.show();
					}
			});
		}				
	}
	
	protected void showOpenFavouritesDialog() {
		showFilesListDialog(getResources().getString(R.string.open_favourite_files_dialog_title),
				R.drawable.btn_open_favourites_light, mFavouriteFilesList, true);
	}
	
	protected void showVideoSegmentsDialog() {
		if (!mTestFlag) {
			// Nothing happens when there are no saved segments.
			if (!Helpers.isEmpty(mSaveSegmentsList)) {
				pause(null);
				resetOperationalMode();
				cancelFilesDialog();
				VideoSegmentsDialog.SaveListener saveListener = new VideoSegmentsDialog.SaveListener() {
					
					@Override
					public void onSaveAll(VideoSegmentsDialog  dlg, List<VideoSegment> iSegmentsList) {						
						saveFiles(new SaveSegmentsListener(dlg));			
					}
					
					@Override
					public void onSave(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, VideoSegment iVs) {					
						List<Integer> intexes = ListHelpers.findItems(iSegmentsList, iVs);			
						// A segment that is not found in the list is passed as null in the first
						// argument. The same segment is always passed as the second.
						saveFile(Helpers.isEmpty(intexes) ? null : iVs,  iVs, new SaveSegmentsListener(dlg));
					}
						
					
					@Override
					public boolean onLoad(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, VideoSegment iVs) {
						cancelFilesDialog();
						return openSegment(iVs);
					}

					@Override
					public void onChange(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, final VideoSegment iVs) {
						List<Integer> intexes = ListHelpers.findItems(iSegmentsList, iVs);						
						// An empty result from findItems marks the segment as not yet in the list.
						showSaveDialog(iVs, Helpers.isEmpty(intexes),  false, new SaveSegmentsListener(dlg));
					}							
				};							
				mFilesDialog = new VideoSegmentsDialog(this, mSaveSegmentsList, saveListener, new FilesDialogListener(), null);			
				mFilesDialog.show();				
			}
		}
		
	}

	protected void showOpenRecentsDialog() {
		showFilesListDialog(getResources().getString(R.string.open_recent_files_dialog_title),
				R.drawable.btn_open_recent_files_light, mRecentFilesList, true);
	}

	public BaseFilesListDialog createFilesListDialog(String title, int titleImageId, final List<ItemData> filesList, String findText, 
			BaseDialog.DialogListener dialogListener, boolean removeItemsFlag, boolean renameItemsFlag, boolean moveItemsFlag) {
		BaseFilesListDialog result = null;
		// This returns null for a null or empty list; callers check for null before show.
		if (filesList != null && !filesList.isEmpty()) {
			result = new FilesListDialog(MovesExplorerActivity.this, title, titleImageId, mPath, mFileName, findText, filesList, 
	        		PreferencesActivity.getData().getDialogColors(), dialogListener, 
	        		null, AppHelper.CreateDrawablesListener, null, getFileSelectedListener(), 
					PreferencesActivity.getData().isFilePreview() ? getGetFileImageListener() : null, 
	        		removeItemsFlag, renameItemsFlag, moveItemsFlag, false, !PreferencesActivity.getData().isFilePreview()) {
	        	
				@Override
				protected void init(int iContentViewId, String dir, String file, List<ItemData> iFiles, OnRenamedFileProcessListener iOnRenamedFileProcessListener,
						OnFileSelectedListener iOnFileSelectedListener, OnGetFileImageListener iOnGetFileImageListener) {
					super.init(iContentViewId, dir, file, iFiles, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);
					//Extended menu buttons
					ViewGroup ofd_menu_buttons_layout = (ViewGroup)findViewById(R.id.ofd_menu_buttons_layout);
					if (ofd_menu_buttons_layout != null) {
						createButton(ofd_menu_buttons_layout, R.drawable.btn_save_all_light, convertDpToPixels(3.5f), new View.OnClickListener() {
						    public void onClick(View v) {
						    	int image_id = R.drawable.btn_save_all_light;
						    	// The title is formatted with the number of files to be saved.
						    	String title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), filesList.size());
						    	String src_path = "";
						    	MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
						    }
						});
						ofd_menu_buttons_layout.setVisibility(View.VISIBLE);
					}
				}

				@Override
				protected void initContextMenuItems(ContextMenuDialog dlg, int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors) {
					super.initContextMenuItems(dlg, selectedIndex, itemTextSize, textColors, buttonsColors);
					if (!Helpers.isEmpty(getList())) {
						final File file = getItemFile(selectedIndex);
						// The "save file" entry is offered only for readable files.
						if (isReadable(file)) {
							dlg.addItem(dlg.createEntry(R.drawable.btn_save_file_light, buttonsColors, new ItemText(R.string.save_file_text, itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
									dialog.dismiss();
									// This is a single-item list holding the selected file's
									// absolute path.
									List<ItemData> filesList = new ArrayList<ItemData>();
									String absolutePath = file.getAbsolutePath();
									filesList.add(new FileItemData(absolutePath));
									int image_id = R.drawable.btn_save_file_light;
									String title = new StringBuilder(String.valueOf(getString(R.string.save_file_text))).append(": ").append(file.getName()).toString();
									String src_path = getCurrentPath();
									MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
								}
							})));
						}
						// "Save all" appears only with more than one item; a single file is
						// covered by the entry above.
						if (getList().size() > 1) {
							dlg.addItem(dlg.createEntry(R.drawable.btn_save_all_light, buttonsColors, new ItemText(R.string.save_all_files, itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
							    	int image_id = R.drawable.btn_save_all_light;
							    	String title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), filesList.size());
							    	String src_path = "";
							    	MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
								}
							})));
						}						
					}
				}
				
			};

			result.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ofd_gray_progress));
        }
		return result;
	}	

	
	public void showFilesListDialog(String title, int titleImageId, List<ItemData> filesList, boolean removeItemsFlag) {
		// While mTestFlag is set, no files dialog is shown.
		if (!mTestFlag) {
			// Playback is paused and any current files dialog is cancelled before a new one is
			// assigned, so mFilesDialog tracks one dialog at a time.
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			correctFilesList(filesList);
			// Removing is up to the caller; renaming and moving are always enabled.
			mFilesDialog = createFilesListDialog(title, titleImageId, filesList, mFindText, new FilesDialogListener(), removeItemsFlag, true, true);
			if (mFilesDialog != null)
				mFilesDialog.show();
		}
	}
	
	private void showGalleryDialog() {
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			mFilesDialog = new GalleryDialog(MovesExplorerActivity.this, mFindText, new FilesDialogListener());
			if (mFilesDialog != null)
				mFilesDialog.show();
		}
	}
	
	private void showFindFilesDialog() {
		pause(null);
		// Existing FindFilesTask instances are released before a new search can be started.
		BaseAsyncTask.releaseTasks(FindFilesTask.class, null);
		FileInputDialog dlg = new FileInputDialog(this, getString(R.string.find_files_title_text), R.drawable.btn_find_file_light, mFindFilesRoot, mFindFilesPattern, "",
				true, PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener, new FileInputDialog.OnFileInputListener() {
					
					public boolean onFileInput(FileInputDialog dlg, String root, String findPattern, String fileExtension) {
						boolean result = true;
						try {
							// A search starts only with a non-empty root and a pattern of at least
							// two characters.
							if (!Helpers.isEmpty(root) && !Helpers.isEmpty(findPattern) && (findPattern.length() > 1)) {
								mFindFilesRoot = root;
								mFindFilesPattern = findPattern;
								new FindFilesTask(MovesExplorerActivity.this, mFindFilesRoot, mFindFilesPattern, mMainCancelTasksRunnable).execute();
							} else {
								Helpers.showToast(MovesExplorerActivity.this, getString(R.string.find_files_non_empty_pattern_warning_text), true);
							}
						} catch (Throwable e) {
							showErrorMessage(getString(R.string.find_files_title_text), e);
						}
						// False is returned for a null or one-character pattern. An empty root
						// with a longer pattern shows the toast but still returns true.
						if ((findPattern == null) || (findPattern.length() <= 1))
							result = false;
						return result;
					}
				}, new SimpleDialogListener(), getOnRenamedFileProcessListener(), getOnGetFileInfoListener(), getOnGetFilePreviewListener(), getGetFileImageListener()) {
					@Override
					public boolean checkFileNameField() {
						return true;
					}						
				};
		if (dlg != null)
			dlg.show();
	}	
	
	private void showOpenDemoDialog() {
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			// A new demo dialog is created only when no files dialog is still held after
			// cancelFilesDialog.
			if (mFilesDialog == null) {
                mFilesDialog = new BaseItemsDialog<ItemText>(this, getString(R.string.demo_title_text), R.drawable.btn_open_pkg_light, getDefaultResourceIndex(), 
        				Helpers.convertDpToPixels(70, this), Helpers.convertDpToPixels(3 * 17.5f, this), 
        				PreferencesActivity.getData().getDialogColors(), true, AppHelper.CreateDrawablesListener, mOnDemoItemSelectedListener, mOnGetDemoItemImageListener, null, new FilesDialogListener(), !PreferencesActivity.getData().isFilePreview()) {
                	
                	@Override
                	protected void doShow() {
        				// This iterates the shorter of the two parallel arrays, so an unmatched
        				// entry in either array is skipped.
        				for (int i=0; (i<mDefaultResources.length) && (i<mDefaultResourcesDescriptions.length); i++) {
        					BaseItemsDialog.addDialogItem(this, mDefaultResources[i], mDefaultResourcesDescriptions[i], 20);
        				}
        				// Items are added before super.doShow() so they exist when the dialog is
        				// shown.
        				super.doShow();
                	}    				
				};
				if (mFilesDialog != null)
					mFilesDialog.show();
			}
		}
	}
	
	@Override
	public void play(boolean playing, BasicOutputView.EThreadMode thread_mode) {
		// Without a handler nothing happens, not even starting the frames view.
		if (getHandler() != null) {
			// drop a pending delayed play/stop message
			getHandler().removeMessages(5);
			if (mFramesView != null)
				mFramesView.play(thread_mode);
			updatePlayControls();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see ua.taltetec.movesexplorer.misc.IFramesViewActivity#pause(java.lang.Runnable)
	 */
	@Override
	public void pause(Runnable runnable) {
		if (mFramesView != null) 
			mFramesView.pause(runnable);
	}

	private void stop() {
		pause(null);
		if (mFramesView != null) 
			mFramesView.stop();
	}

	/*
	 * (non-Javadoc)
	 * @see ua.taltetec.movesexplorer.misc.IFramesViewActivity#updatePlayControls()
	 */
	@Override
	public void updatePlayControls() {
		// Updating play/pause button image and status text
		if (mFramesView != null) {
			if (mFramesView.isPlaying()) { 
  		    	// The status shadow is removed while playing and restored when stopped.
  		    	mStatusTextView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
				// In seek mode the button shows the slide image instead of pause.
				if (mFramesView.getThreadMode() == BasicOutputView.EThreadMode.TM_SEEK)
					mPlayButton.setImageResource(R.drawable.btn_slide_light);
				else
					mPlayButton.setImageResource(R.drawable.btn_pause_light);
			} else {
	  		    mStatusTextView.setShadowLayer(Helpers.ShadowRadius, 1, 1, PreferencesActivity.getData().getTextShadowColor());
	  		    mPlayButton.setImageResource(R.drawable.btn_play_light);
			}
		}
	}
	
	private void updateOutputText() {
		if (mOutputView != null ) {
			String ResultText = "";
			for (int Ndx = 0; Ndx < mOutputStrings.size(); Ndx++)
				if (mOutputStrings.get(Ndx).compareToIgnoreCase("") != 0)
					ResultText += mOutputStrings.get(Ndx) + "\n";
			mOutputView.setText(ResultText);
		}
	}
	
	protected void applySegmentFramesRange(VideoSegment vs) {
		if ((mFramesView != null) && VideoSegment.isValid(vs)) {
			FramesRange frames_range = new FramesRange(vs.getMinFrameIndex(), vs.getFrameIndex(), vs.getMaxFrameIndex());
			if (FramesRange.isValid(frames_range)) {
				setStoredFramesRange(frames_range);
				applyStoredFramesRange();
			} else
				applyStoredFramesRange();
			// The view's indexes are 0-based, but the range panel shows 1-based frame numbers, so
			// index 0 is shown as frame 1.
			int minFrameNumber = mFramesView.getMinFrameIndex() + 1;
			int frameNumber = mFramesView.getFrameIndex() + 1;
			int maxFrameNumber = mFramesView.getMaxFrameIndex() + 1;
			mFramesRange.init(1f, minFrameNumber, frameNumber, maxFrameNumber, mFramesView.getFramesAmount());
			// The progress bar is initialised from the panel's values, so it must run after
			// mFramesRange.init.
			mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
		}
	}
	
	protected void updateSegmentZoom(VideoSegment vs) {
		try {
			// The zoom uses measured sizes, so it is meaningful only after layout. Failures are
			// passed to ExHelper instead of propagating.
			if ((mFramesView != null) && VideoSegment.isValid(vs))
				mFramesView.zoomToArea(mFramesView.getMeasuredWidth(), mFramesView.getMeasuredHeight(), vs.getSourceWidth(), vs.getSourceHeight(), vs.getCropArea());
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	protected boolean openSegment(final VideoSegment vs) {
		boolean result = false;
		String warning_message = "";
		if (VideoSegment.isValid(vs)) {
			Log.i("openFile started: (" + vs.getSourceFilePath() + ")");
			try {
				if (Helpers.isFileExists(vs.getSourceFilePath())) {
					setControlsEnabled(false);
					mFramesView.setListener(this);
					// The listener is registered before open so that the first decode is seen.
					mFramesView.registerOnAfterDecodeListener(new BasicFramesView.OnAfterDecodeListener() {
						public void onAfterDecode(BasicFramesView control) {
							if (control != null) {
								// Unregistering makes this run once, so later decodes do not
								// reapply the segment range and zoom.
								control.unregisterOnAfterDecodeListener(this);
								applySegmentFramesRange(vs);
								updateSegmentZoom(vs);
							}
						}
					});
					// Path, file name and recent-file state change only when open succeeds;
					// otherwise a warning is shown below.
					if (mFramesView.open(vs.getSourceFilePath(), vs.getFrameIndex(), true, true)) {
						mPath = vs.getSourceFolder();
						mFileName = vs.getSourceFileName();
						mStoredPath = mPath;
						// A segment is not a shortcut, so the shortcut name is cleared.
						mShortcutName = "";
						// Visibility follows mVisible here, unlike openFile, which always shows
						// the view.
						mFramesView.setVisibility(!mVisible ? View.GONE : View.VISIBLE);
						addRecentFile(vs.getSourceFilePath());
						mFolderFiles.clear();
						OpenFileDialog.fillListView(vs.getSourceFolder(), PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);						
						resetOperationalMode();
						updateOutputView();
						Log.i("openFile finished: true");
						result = true;
					}
				}
	        } catch (Throwable e) {
	            warning_message = "The exception " + e.toString() + " was occured during file " + vs.getSegmentFileName() + " processing!";
	        }
			Log.i("openFile finished: false");
		}
		if (!result) {
			// The generic warning is used only when no exception text was captured.
			if (Helpers.isEmpty(warning_message))
				warning_message = getString(R.string.cannot_load_segment_warning_message);
			showWarningMessage(warning_message);
		}
        return result;
	}
	
	private boolean openFile(String iFilePath, int frame_index, boolean resetZoomFlag, boolean iDecodeThreadFlag) {
		boolean result = false;
		Log.i("openFile started: (" + iFilePath + ", " + iDecodeThreadFlag);
		try {
			if ((mFramesView != null) && Helpers.isFileExists(iFilePath)) {
				setControlsEnabled(false);
				mFramesView.setListener(this);
				mFramesView.open(iFilePath, frame_index, true, iDecodeThreadFlag);
				mFramesView.setVisibility(View.VISIBLE);
				if (resetZoomFlag)
					resetToDefaultZoom();
				addRecentFile(iFilePath);
				mFolderFiles.clear();
				// The folder list is filled from mPath, so mPath must already name the opened
				// file's folder.
				OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);
				result = true;
				Log.i("openFile finished: " + result);
				return result;
			}
        } catch (Throwable e) {
            String Message = "The exception " + e.toString() + " was occured during file " + iFilePath + " processing!";
            showErrorMessage("openFile", e, Message);
        }
		// This is reached only on failure, because success returns early.
		Log.i("openFile finished: " + result);
        return result;
	}
	
	private boolean openResource(int iResId, int frame_index, String iResDecription, boolean resetZoomFlag) {
		boolean result = false;
		try {
			setControlsEnabled(false);
			mFramesView.setListener(this);
			mFramesView.open(iResId, frame_index, iResDecription, true, true);
			mFramesView.setVisibility(mVisible ? View.VISIBLE : View.GONE);
			if (resetZoomFlag)
				updateFramesIndexes(resetZoomFlag);
			// A resource has no folder, so the folder file list is emptied.
			mFolderFiles.clear();
			result = true;
        } catch (Throwable e) {
            String Message = "The exception " + e.toString() + " was occured during resource " + iResId + " processing!";
            showErrorMessage("openResource", e, Message);
        }
        return result;
	}
	
	// Finishing cadr index progress dragging with storing current frames range
	private void updateFramesRange(float iMinValue, float iMaxValue) {
		pause(null);
		if ((mFramesView != null) && mFramesView.isDecoded()) {
	        // The slider reports 1-based frame numbers as floats. Adding 0.5 rounds the bounds to
	        // the nearest frame, and subtracting 1 makes them 0-based indexes, so 3.6 gives
	        // (int)3.1 = 3, which is frame 4. The current value is only truncated, not rounded.
	        mFramesView.setFramesRange(((int)(iMinValue + 0.5f - 1)), ((int)(mFramesRange.getValue() - 1)), ((int)(iMaxValue + 0.5f - 1)), true);
	        // The stored range is read back from the frames view, so it holds the indexes the view
	        // actually accepted.
	        setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
		}
	}
	
	private void resetIntentFramesRange() {
		if (mIntent != null) {
			// Values are stored as strings under the same keys that getIntentFramesRange reads;
			// "-1" marks each index as unset.
			mIntent.putExtra("shortcut", "false");
			mIntent.putExtra("index_min", "-1");
			mIntent.putExtra("index", "-1");
			mIntent.putExtra("index_max", "-1");
		}
	}
	
	/**
	 * A null intent yields a default FramesRange, and a failed read yields a reset one.
	 */
	private static FramesRange getIntentFramesRange(final Intent intent) {
		FramesRange result = new FramesRange();
		if (intent != null) {
			try {
				result.set(intent, "index_min", "index", "index_max");
			} catch (final Throwable e) {
				result.reset();
			}
		}
		return result;
	}
	
	/**
	 * The range from the intent is used only when its "file" extra matches mFileName, ignoring
	 * case. Otherwise the full range is used, e.g. 120 frames gives min 0, current 0, max 119.
	 */
	protected boolean getIntentFramesRange(int iFramesAmount) {
		boolean result = false;
		try {
			if (mIntent != null) {
				String fileName = mIntent.getStringExtra("file");
				if ((fileName != null) && fileName.equalsIgnoreCase(mFileName)) {
					// If the view rejects the range from the intent, the full range is used
					// instead.
					if (!mFramesView.setFramesRange(getIntentFramesRange(mIntent), false))
						mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
				} else
					mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
				// This returns true whenever an intent exists, even when the fallback range was
				// applied.
				result = true;
			}
		} catch (final Throwable e) {
			mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
		}
		// This always runs, with or without an intent, so the stored range matches the view.
		setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
		
		return result;
	}
	
	/**
	 * Applies zoom from the intent only when its "file" extra matches the current file name,
	 * ignoring case. The result is true only if "zoom_scale" was parsed and no zoom extra failed
	 * to parse; offsets alone never make it true. Zoom is applied even when the result is false,
	 * using 1, 0, 0 for missing extras.
	 */
	private boolean getIntentZoomData() {
		boolean result = false;
		if (mIntent != null) {
			final String FileName = mIntent.getStringExtra("file");
			if (FileName != null && FileName.equalsIgnoreCase(mFileName)) {
				float zoom_scale = 1;
				int zoom_offset_x = 0;
				int zoom_offset_y = 0;
				try { 
					if (mIntent.hasExtra("zoom_scale")) {
						final String ZoomScaleText = mIntent.getStringExtra("zoom_scale");
						if (ZoomScaleText != null && !ZoomScaleText.isEmpty()) {
							// The scale is sent in thousandths, so "1500" gives 1.5.
							zoom_scale = Integer.valueOf(ZoomScaleText)/1000f;
							result = true;
						}
					}
				} catch (Throwable e) {
					ExHelper.processException(e);
					result = false;
				}
				try { 
					if (mIntent.hasExtra("zoom_offset_x")) {
						final String ZoomOffsetXText = mIntent.getStringExtra("zoom_offset_x");
						if (ZoomOffsetXText != null && !ZoomOffsetXText.isEmpty()) {
							zoom_offset_x = Integer.valueOf(ZoomOffsetXText);
							// This leaves result unchanged, so a parsed offset cannot turn it true
							// on its own.
							result &= true;
						}
					}
				} catch (Throwable e) {
					ExHelper.processException(e);
					result = false;
				}
				try {
					if (mIntent.hasExtra("zoom_offset_y")) {
						final String ZoomOffsetYText = mIntent.getStringExtra("zoom_offset_y");
						if (ZoomOffsetYText != null && !ZoomOffsetYText.isEmpty()) {
							zoom_offset_y = Integer.valueOf(ZoomOffsetYText);
							result &= true;
						}
					}
				} catch (Throwable e) {
					ExHelper.processException(e);
					result = false;
				}
				mFramesView.setZoomData(zoom_scale, zoom_offset_x, zoom_offset_y, false);
			}
		}
		return result;
	}
	
	/**
	 * A valid range from a shortcut intent replaces the stored range. It is then cleared from the
	 * intent so it is not applied again, and intent zoom is read only after the range is in place.
	 */
	protected void applyIntentFramesRange() {
		final FramesRange frames_range;
		if (ShortcutHelpers.isShortcutIntent(mIntent)) {
			frames_range = getIntentFramesRange(mIntent);
		} else {
			frames_range = null;
		}
		if (FramesRange.isValid(frames_range)) {
			setStoredFramesRange(frames_range);
			applyStoredFramesRange();
			resetIntentFramesRange();
			getIntentZoomData();
		} else {
			applyStoredFramesRange();
		}
		// Frame indices are 0-based and the range controls are 1-based, so indices 0..99 show as
		// 1..100.
		final int minFrameNumber = mFramesView.getMinFrameIndex()+1;
		final int frameNumber = mFramesView.getFrameIndex()+1;
		final int maxFrameNumber = mFramesView.getMaxFrameIndex()+1;
		mFramesRange.init(1.0f, minFrameNumber, frameNumber, maxFrameNumber, mFramesView.getFramesAmount());
		// Must follow mFramesRange.init because the progress bar copies its bounds.
		mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
	}
	
	@Override
	public void onDecoded(final int iFrameIndex, final int iFramesAmount, final long iTime) {
		try {
			Log.i("MovesExplorerActivity.onDecoded");
			final long Time = iTime;
			final int FramesAmount = iFramesAmount;
			MovesExplorerActivity.this.post(new BasicRunnable() {
				public void run() {
					if (mFramesView != null && FramesAmount != 0) {
						// Time is in milliseconds: 6500 shows as 6.5 seconds. The toast appears
						// only for decodes of at least 5 seconds unless advanced logging is on.
						if (Time >= 5000 || MovesExplorerActivity.isAdvancedLogging()) {
							Helpers.showToast(MovesExplorerActivity.this, new StringBuilder().append(getString(R.string.get_text)).append(FramesAmount).append(" ").append(getString(R.string.frames_per_text)).append(" ").append(Time/1000f).append(" ").append(getString(R.string.sec_small_text)).toString(), false);
						}
						applyIntentFramesRange();
						// The path is remembered only after a decode produced frames.
						mStoredPath = mPath;
						mStoredFileName = mFileName;
						updateOutputView();
						if (mIsNeedToShowOpenFileDialogAfterStart) {
							// Cleared before showing, so the start dialog appears at most once
							// even if showing it throws.
							mIsNeedToShowOpenFileDialogAfterStart = false;
							try {
								showGalleryDialog();
							} catch (Throwable e) {
								ExHelper.processException(e);
								// Falls back to the plain file dialog when the gallery cannot be
								// shown.
								showOpenFileDialog();
							}
						}
						vibrate();
						setControlsEnabled(true);
						if (mFramesView.getVisibility() != View.VISIBLE) {
							mFramesView.setVisibility(View.VISIBLE);
						}
						mFramesView.refresh();
					}
				}
			});
		} catch (Throwable e) {
			showErrorMessage("onDecoded", e);
		}
	}

	@Override
	public void onDecodeFinished(int framesAmount, int minFrameIndex, int frameIndex, int maxFrameIndex) {
	}

	@Override
	public void onDecodeException(Throwable e, String iMessage) {
		showErrorMessage("onDecodeException", e, iMessage);
	}

	@Override
	public void onPlayException(Throwable e, String iMessage) {
		showErrorMessage("onPlayException", e, iMessage);
	}

	@Override
	public void onDecodeError(Throwable e, String iMessage) {
		showErrorMessage("onError", e, iMessage);
	}

	@Override
	public void onPlayModeChange(BasicFramesView bfv, boolean old_state, boolean new_state) {
		if (!new_state) {
			updatePlayControls();
		}
	}

	@Override
	public void onFrameIndexChanged(int iFrameIndex) {
		// While playing, the latest frame is the end of the played span used for play statistics.
		if (getFramesView().isPlaying()) {
			mEndPlayFrame = iFrameIndex;
		}
		if (mFramesRange != null) {
			mFramesRange.setValue(iFrameIndex+1, true);
		}
		if (mFramesProgress != null) {
			mFramesProgress.setValue(iFrameIndex+1, true);
		}
		if (PreferencesActivity.getData().isStatisticsVisible()) {
			updateStatusTextView();
		}
		BasicFramesView.updateOnFrameIndexChangedListeners(iFrameIndex);
	}

	@Override
	public void onBeforeFrameLoad(BasicFramesView v, int frameIndex) {
	}

	@Override
	public void onAfterFrameLoad(final BasicFramesView v, final int frameIndex, Frame frame) {
		// Posted because frame loading reports from outside the UI thread. Loads that finish while
		// the activity is hidden are dropped, and errors are only logged.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					if (mVisible) {
						onFrameIndexChanged(frameIndex);
						if (!mStatusTextView.isPaintLocked() && PreferencesActivity.getData().isStatisticsVisible()) {
							mStatusTextView.invalidate();
						}
						v.refresh();
						BasicFramesView.updateOnAfterFrameLoadListener(v, frameIndex, frame);
					}
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}
		});
	}

	@Override
	public void onFrameIndexReset(int iOldFrameIndex, int iNewFrameIndex) {
		// A reset during playback means the play wrapped around, so another loop is counted.
		if (mFramesView.isPlaying()) {
			mPlayLoopCounter++;
			mEndPlayFrame = iNewFrameIndex;
		}
	}

	@Override
	public void onPlay(BasicFramesView iControl, BasicOutputView.EThreadMode threadMode) {
		// The file name is hidden only for real playback, not for other thread modes.
		if (mFramesView != null && threadMode == BasicOutputView.EThreadMode.TM_PLAY) {
			Helpers.setVisibility(mFilenameScrollView, View.GONE);
		}
		// The whole layout switches to simplified drawing during play, except the play button,
		// which must still show its state.
		setSimplyfiedDraw(mMainLayout, true);
		mPlayButton.setSimplyfiedDraw(false);
		mStartPlayTime = System.currentTimeMillis();
		// End equals start until a pause, so the measured span starts at zero time, zero frames
		// and zero loops.
		mEndPlayTime = mStartPlayTime;
		mPlayLoopCounter = 0;
		mStartPlayFrame = mFramesView.getFrameIndex();
		mEndPlayFrame = mStartPlayFrame;
	}

	@Override
	public void onPause(BasicFramesView iControl) {
		final boolean isPlaying = mFramesView.isPlaying();
		// If playback had already stopped, the span collapses to its start and gives zero
		// duration.
		mEndPlayTime = isPlaying ? System.currentTimeMillis() : mStartPlayTime;
		mEndPlayFrame = isPlaying ? mFramesView.getFrameIndex() : mStartPlayFrame;
		updateOutputView();
		Helpers.setVisibility(mPrevFileButton, mOperationalMode==OperationalMode.OM_UNDEFINED?View.VISIBLE:View.GONE);
		Helpers.setVisibility(mNextFileButton, mOperationalMode==OperationalMode.OM_UNDEFINED?View.VISIBLE:View.GONE);
		setPaintLocked(mMainLayout, false);
		setSimplyfiedDraw(mMainLayout, false);
	}

	@Override
	public void onZoomChange(BasicFramesView iControl) {
	}

	@Override
	public void onViewRectChange(BasicFramesView iControl, final RectF iViewRect) {
		// Posted so crop bounds and listeners update on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				updateCropBounds(true, 1.0f, 1.0f);
				BasicFramesView.updateOnViewRectChangeListeners(iControl, iViewRect);
			}
		});
	}

	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
		// Only the best prediction is used, and only with a score above 1.0. Unknown names do
		// nothing beyond the advanced logging toast.
		if (mGestureLibrary != null) {
			final ArrayList<Prediction> predictions = mGestureLibrary.recognize(gesture);
			if (predictions.size() > 0) {
				final Prediction prediction = predictions.get(0);
				// We want at least some confidence in the result
				if (prediction.score > 1.0) {
					if (prediction.name.compareToIgnoreCase("measure")==0) {
						// Any active mode is left before entering range mode.
						resetOperationalMode();
						setRangeMode(true);
					} else if (prediction.name.compareToIgnoreCase("media_first")==0) {
						firstFrame();
					} else if (prediction.name.compareToIgnoreCase("media_last")==0) {
						lastFrame();
					} else if (prediction.name.compareToIgnoreCase("media_prev")==0) {
						openPrevFile();
					} else if (prediction.name.compareToIgnoreCase("media_next")==0) {
						openNextFile();
					} else if (prediction.name.compareToIgnoreCase("document")==0) {
						showOpenRecentsDialog();
					} else if (prediction.name.compareToIgnoreCase("heart")==0) {
						// An empty favourites list gives a message instead of an empty dialog.
						if (mFavouriteFilesList.size()>0) {
							showOpenFavouritesDialog();
						} else {
							Helpers.showToast(this, getString(R.string.no_favourities_message_text), false);
						}
					} else if (prediction.name.compareToIgnoreCase("rect")==0) {
						showOpenFileDialog();
					} 
					if (isAdvancedLogging()) {
						Helpers.showToast(this, prediction.name, false);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// A null event is reported as not consumed.
		boolean z = me != null;
		if (z) {
			// The drag processor sees every event, whether or not anything later consumes it.
			if (mDragProcessor != null) {
				mDragProcessor.onTouchEvent(me);
			}
			z = super.onTouchEvent(me);
			// In shortcut mode the first touch ends the mode and creates the shortcut.
			if (mOperationalMode == OperationalMode.OM_SHORTCUT) {
				resetOperationalMode();
				createShortcut();
			}
			// The gesture detector and then the scale detector get the event only if nothing
			// earlier consumed it.
			if (!z && mGestureDetector != null) {
				z = mGestureDetector.onTouchEvent(me);
			}
			if (!z && mScaleGestureDetector != null) {
				z = mScaleGestureDetector.onTouchEvent(me);
			}
		}
		return z;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = super.dispatchTouchEvent(event);
		return result;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings are ignored while hidden or when sensors mode is off.
		if (mVisible) {
			if (mSensorManager != null && PreferencesActivity.getData().isSensorsMode()) {
				switch (event.sensor.getType()) {
					case Sensor.TYPE_ACCELEROMETER:
						if (mAccelHelper != null) {
							mAccelHelper.update(event);
						}
						break;
					case Sensor.TYPE_MAGNETIC_FIELD:
						// Only x, y and z are kept; mGeomagnetic must hold at least 3 values or
						// arraycopy throws.
						System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
						break;
					default:
				}
			}
		}
	}
	
	private void updateMirrorModeButtonState() {
		if (mFramesView != null) {
			mFramesView.setMirrored(PreferencesActivity.getData().isMirrorMode());
			if (mButtonsBorderFlag) {
				mMirrorModeBtn.setBorderDrawable(PreferencesActivity.getData().isMirrorMode() ? AppHelper.createDialogBackgroundDrawable(0, 48) : null);
			}
			// The flag is passed inverted, so mirror mode on gives the "not" state.
			applyStateColors(mMirrorModeBtn, !PreferencesActivity.getData().isMirrorMode());
			if (PreferencesActivity.getData().isMirrorMode()) {
				mMirrorModeBtn.setImageResource(R.drawable.btn_unmirror_light);
			} else {
				mMirrorModeBtn.setImageResource(R.drawable.btn_mirror_light);
			}
		}
	}

	private void updateGestureModeControls() {
		final boolean gestureEnabled = PreferencesActivity.getData().isGestureMode();
		updateButtonsDrawable(mGestureModeBtn, !gestureEnabled, R.drawable.btn_palm_on_light, R.drawable.btn_palm_off_light);
		if (mGestureArea != null) {
			if (gestureEnabled) {
				// The gesture library is loaded only when gestures are turned on.
				initGestureLibrary();
			}
			mGestureArea.setEnabled(gestureEnabled);
		}
	}
	
	private void updateSensorsModeBtnState() {
		if (mButtonsBorderFlag) {
			mSensorsModeBtn.setBorderDrawable(PreferencesActivity.getData().isSensorsMode() ? AppHelper.createDialogBackgroundDrawable(0, 48) : null);
		}
		applyStateColors(mSensorsModeBtn, !PreferencesActivity.getData().isSensorsMode());
		if (PreferencesActivity.getData().isSensorsMode()) {
			mSensorsModeBtn.setImageResource(R.drawable.btn_sensors_on_light);
		} else {
			mSensorsModeBtn.setImageResource(R.drawable.btn_sensors_off_light);
		}
	}
	
	private void updateFramesProgress() {
		if (mVisible && mFramesProgress != null) {
			post(new BasicRunnable() {
				public void run() {
					mFramesProgress.invalidate();
				}
			});
		}
	}
	
	@Override
	public void updateOutputView() {
		// Posted and skipped while hidden, so it is callable from any thread.
		post(new BasicRunnable() {
			public void run() {
				if (mVisible) {
					mPrevNextLayout.setVisibility(mAccelHelper.getOrientation()==Configuration.ORIENTATION_PORTRAIT?View.VISIBLE:getVisibilityInRangeMode());
					mLeftToolBtn.setVisibility(getVisibilityInRangeMode());
					mRightToolBtn.setVisibility(getVisibilityInRangeMode());
					// The slide layout follows the previous/next layout but is then forced off
					// outside portrait.
					mSlideLayout.setVisibility(mPrevNextLayout.getVisibility());
					mRangeBtn.setEnabled(getVisibilityInRangeMode()==View.VISIBLE);
					if (mSlideLayout.getVisibility() == View.VISIBLE) {
						if (mAccelHelper != null) {
							mSlideLayout.setVisibility(mAccelHelper.getOrientation()==Configuration.ORIENTATION_PORTRAIT?View.VISIBLE:View.GONE);
						}
					}
					updateSensorsModeBtnState();
					updateMirrorModeButtonState();
					updateGestureModeControls();
					updateFilenameTextView();
					updateStatusTextView();
					updateZoomControls();
					updateSpeedControls();
					int Index = 0;
					if (mFramesView != null && mTestFlag) {
						final int FilesCount = mFolderFiles.size();
						final int FileIndex = mTestFileIndex + 1;
						// With 40 files and index 9 this gives 10/40, shown as "40:10 (25.0%)
						// file". Zero files gives 0 and avoids dividing by zero.
						final float f = FilesCount>0?(float)(FileIndex * 100)/FilesCount:0;
						mOutputStrings.set(Index++, String.format(Locale.getDefault(), "%d:%d (%.1f%%) file", FilesCount, FileIndex, f));
					}
					// The output text is refreshed only when at least one line was written.
					if (Index>0) {
						updateOutputText();
					}
					updatePlayControls();
				}
			}
		});
	}

	/**
	 * Resets to the full file: stored indices 0..n-1 and controls 1..n, so 120 frames give indices
	 * 0..119 and controls 1..120.
	 */
	private void updateFramesIndexes(boolean isResetToDefaultZoom) {
		int framesAmount = mFramesView.getFramesAmount();
		mFramesView.resetFramesRange();
		if (isResetToDefaultZoom) {
			resetToDefaultZoom();
		}
		setStoredFramesRange(0, 0, framesAmount-1);
		mFramesRange.init(1.0f, 1.0f, framesAmount);
		mFramesProgress.init(1.0f, 1.0f, framesAmount);
	}

	/**
	 * Stops any playback before opening. Success clears the shortcut name and resets range and
	 * zoom. Failure clears the view, warns and disables the controls. The mode is reset either
	 * way.
	 */
	public boolean processSelectedFile(int frame_index, final boolean iDecodeThreadFlag) {
		final String path = Helpers.makePath(mPath, mFileName);
		Log.i("processSelectedFile started: ("+mPath+", "+mFileName+", "+iDecodeThreadFlag);
		stop();
		final boolean Status = openFile(path, frame_index, true, iDecodeThreadFlag);
		if (Status) {
			mShortcutName = "";
			updateFramesIndexes(true);
		} else {
			mFramesView.clear();
			showWarningMessage(getString(R.string.open_file_title_text), new StringBuilder(getString(R.string.cannot_open_file_warning_text)).append(" \"").append(path).append("\"").toString(), null);
			disableAllControls();
		}
		resetOperationalMode();
		updateOutputView();
		Log.i("processSelectedFile finished: "+Status);
		return Status;
	}

	private boolean openPrevFile() {
		pause(null);

		resetOperationalMode();

		class CustomAnimationListener extends EndAnimationListener {
			/**
			 * The target is chosen when the slide starts and opened when it ends; with no folder
			 * list, the built-in resource index moves instead.
			 */
			@Override public void onAnimationStart(Animation animation) {
				setControlsEnabled(false); 
				if (mFolderFiles.size() > 0) {
					// If the current name is not in the list, indexOf gives -1, which wraps to the
					// last file here.
					int FileIndex = mFolderFiles.indexOf(mFileName);
					if (--FileIndex < 0) FileIndex = mFolderFiles.size() - 1;
					mFileName = mFolderFiles.get(FileIndex);
				} else decreaseResourceIndex();
			}

			@Override public void onAnimationEnd(Animation animation) {
				if (mFolderFiles.size() > 0)
					setResult(processSelectedFile(0, true));
				else {
					openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
				}
			}
		}

		CustomAnimationListener Listener = new CustomAnimationListener();
		Helpers.viewAnimation(getApplication(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_RIGHT, 500, true, Listener);
		return Listener.getResult();
	}

	private synchronized void firstFrame() {
		if (getHandler() == null || mFramesView == null) return;
		// Queued handler messages with code 5 are removed first, so none posted earlier is handled
		// after the jump.
		getHandler().removeMessages(5);
		updateFrameIndex(mFramesView.getMinFrameIndex(), true, true);
	}

	private synchronized void lastFrame() {
		if (getHandler() == null || mFramesView == null) return;
		getHandler().removeMessages(5);
		updateFrameIndex(mFramesView.getMaxFrameIndex(), true, true);
	}

	private boolean openNextFile() {
		pause(null);

		resetOperationalMode();

		class CustomAnimationListener extends EndAnimationListener {
			@Override public void onAnimationStart(Animation animation) {
				setControlsEnabled(false); 
				if (mFolderFiles.size() > 0) {
					// If the current name is not in the list, indexOf gives -1, which becomes 0,
					// so the first file opens.
					int FileIndex = mFolderFiles.indexOf(mFileName);
					if (++FileIndex >= mFolderFiles.size()) FileIndex = 0;
					mFileName = mFolderFiles.get(FileIndex);
				} else increaseResourceIndex();
			}

			@Override public void onAnimationEnd(Animation animation) {
				if (mFolderFiles.size() > 0)
					setResult(processSelectedFile(0, true));
				else {
					openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
				}
			}
		}

		CustomAnimationListener Listener = new CustomAnimationListener();
		Helpers.viewAnimation(getApplication(), mFramesView.getOutputView(), Helpers.AnimationStyle.SLIDE_LEFT, 500, true, Listener);
		return Listener.getResult();
	}
	
	// Opens every file of the folder, steps twice through all of its frames and reports the elapsed time
	private void test() {
		pause(null);

		final String StoredFileName = mFileName;
		final long StartTime = System.currentTimeMillis();
		mTestFlag = true;
		mTestFileIndex = 0;
		
		final boolean defaultDelayFlag = FramesView.isDefaultDelay();
		final double defaultDelay = FramesView.getDefaultDelay();
		mFramesView.setDefaultDelay(0);
		mFramesView.setIsDefaultDelay(true);

		try {
			// An empty list is filled from the folder first; if it is still empty, the loop does
			// nothing and the report says 0 files.
			if (mFolderFiles.isEmpty())
				OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);

			for (String FileName : mFolderFiles) {
				class FileOpenRunnable extends BasicRunnable {
					public FileOpenRunnable(String iFileName) {
						mFileName = iFileName;
					}
					@Override public void run() {
						setStatus(processSelectedFile(0, false));
						if (getStatus()) {
							setControlsEnabled(false);
						}
						super.run();
					}
				}
				
				// The file name is assigned when the runnable is built, on this thread, before it
				// is posted, so the handler opens the file for this iteration.
				if (BasicRunnable.postAndWait(getHandler(), new FileOpenRunnable(FileName))) {
					// wait until the file is decoded
					while (!mFramesView.isDecoded()) {}
					
					final int FramesAmount = mFramesView.getFramesAmount();
					// Each file is stepped through twice, from frame 0, one frame per posted
					// runnable.
					for (int i=0; i<2; i++) {
						class FirstFrameRunnable extends BasicRunnable {
							@Override public void run() {
								mFramesView.setFrameIndex(0);
								refreshView();
								setStatus(true);
								super.run();
							}
						}
						
						BasicRunnable.postAndWait(getHandler(), new FirstFrameRunnable());
						
						for (int j=0; j<FramesAmount; j++) {
							class NextFrameRunnable extends BasicRunnable {
								@Override public void run() {
									mFramesView.nextFrame(mFramesView.isCycling());
									mFramesView.getCurrentFrameDelay();
									refreshView();
									setStatus(true);
									super.run();
								}
							}
							
							BasicRunnable.postAndWait(getHandler(), new NextFrameRunnable());
						}
					}
				}
				
				// Counts every file of the list, including ones that failed to open, and the final
				// message reports this count.
				mTestFileIndex++;
			}
		} catch (Throwable e) {
			showErrorMessage("test", e);
		}
		
		mFramesView.setDefaultDelay(defaultDelay);
		mFramesView.setIsDefaultDelay(defaultDelayFlag);
		
		class FinishTestRunnable extends BasicRunnable {
			private float mEndTime = 0;

			FinishTestRunnable(long iStartTime) {
				// The elapsed time is taken when the runnable is built, before it is posted, so
				// reopening the stored file is not timed; 2500 ms is shown as 2.50 sec.
				mEndTime = (System.currentTimeMillis() - iStartTime) / 1000.0f;
			}

			@Override public void run() {
				showMessage("test", 0, String.format(Locale.getDefault(), "Succesfully tested %d files for %.2f sec", mTestFileIndex, mEndTime));
				mFileName = StoredFileName;
				processSelectedFile(0, true);
				setControlsEnabled(true);
				setStatus(true);
				super.run();
			}
		}

		BasicRunnable.postAndWait(getHandler(), new FinishTestRunnable(StartTime));
		mTestFlag = false;
		mTestFileIndex = 0;
	}

	public void showFileInfoDialog() {
		if (mFramesView.isEmpty()) return;
		// The text is built and shown from a daemon thread, so building it does not run on the UI
		// thread and does not keep the process alive.
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				if (mFramesView != null)
					InfoText += mFramesView.getMediaInfo();
				else if (mPath != null && mPath != "") {
					InfoText += String.format(Locale.getDefault(), (getString(R.string.path_title_text) + ": %s"), mPath);
					if (mFileName != null && mFileName != "")
						InfoText += String.format(Locale.getDefault(), "%s" + getString(R.string.file_title_text) + ": %s", (InfoText.length() > 0 ? "\n\n" : ""), mFileName);
				} else
					InfoText += String.format(Locale.getDefault(), (getString(R.string.file_title_text) + ": %s"), mFileName);
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.file_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showLibraryInfoDialog() {
		if (mFramesView.isEmpty()) return;
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				InfoText += "\t--- " + getString(R.string.file_decoder_info_text) + "----\n";
				if (mFramesView != null)
					InfoText += mFramesView.getLibraryInfo();
				InfoText += "\n\t--- " + getString(R.string.supported_extensions_title_text) + " ----\n";
				InfoText += Helpers.stringsToString(PreferencesActivity.SupportedExtensions, " ", 14);
				InfoText += "\n\t--- " + getString(R.string.available_formats_text) + " ----\n";
				// GIF is always listed, whether or not the FFmpeg libraries are loaded.
				InfoText += "gif [GIF / Gif89a]\n";
				// Encoder formats are listed only if the encoder library is already loaded; the
				// decoder library is loaded on demand below.
				if (FFMpegEncodeUtils.isLibraryLoaded()) {
					FFMpegEncodeUtils.init(isSilentMode());
					String Formats[] = FFMpegEncodeUtils.getFormats();
					if (!Helpers.isEmpty(Formats)) {
						for (int i=0; i<Formats.length; i++)
							InfoText += Formats[i];
					}
				}
				InfoText += "\t--- " + getString(R.string.available_encoders_text) + " ----\n";
				InfoText += "gif [GIF / Gif89a]\n";
				if (FFMpegEncodeUtils.isLibraryLoaded()) {
					String Encoders[] = FFMpegEncodeUtils.getEncoders();
					if (!Helpers.isEmpty(Encoders)) {
						for (int i=0; i<Encoders.length; i++)
							InfoText += Encoders[i] + "\n";
					}
				}
				InfoText += "\t--- " + getString(R.string.available_decoders_text) + " ----\n";
				InfoText += "gif [GIF / Gif89a]\n";
				if (!FFMpegDecodeUtils.isLibraryLoaded())
					FFMpegDecodeUtils.loadFFMpeg();
				if (FFMpegDecodeUtils.isLibraryLoaded()) {
					String Decoders[] = FFMpegDecodeUtils.getDecoders();
					if (!Helpers.isEmpty(Decoders)) {
						for (int i=0; i<Decoders.length; i++)
							InfoText += Decoders[i] + "\n";
					}
				}
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.library_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showSystemInfoDialog() {
		if (mFramesView.isEmpty()) return;
		Thread info_thread = new Thread(new Runnable() {
			@Override public void run() {
				String InfoText = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFramesView.isAccelerated()) InfoText += getString(R.string.hardware_accelerated_controls_text) + "\n";
				InfoText += "Application: " + AppHelper.getApplicationVersion(MovesExplorerActivity.this) + "\n";
				InfoText += SystemUtils.getSystemInfo();
				InfoText += "\n\t--- " + getString(R.string.memory_title_text) + " -------------\n";
				InfoText += SystemUtils.getMemoryInfo(MovesExplorerActivity.this);
				InfoText += "\n\t--- " + getString(R.string.cpu_info_title_text) + " ----------------\n";
				InfoText += SystemUtils.getCpuInfo();
				AppHelper.showMessage(MovesExplorerActivity.this, getString(R.string.system_info_title_text), R.drawable.btn_info_light, InfoText, true, false, null);
			}
		});
		if (info_thread != null) {
			info_thread.setDaemon(true);
			info_thread.start();
		}
	}

	public void showHelpDialog() {
		// Help is refused while the test runs or when nothing is loaded; any open files dialog is
		// cancelled before the help dialog replaces it.
		if (mTestFlag)  return;
		if (mFramesView.isEmpty()) return;
		pause(null); 
		resetOperationalMode();
		cancelFilesDialog();
		mFilesDialog = new MainHelpDialog(this, PreferencesActivity.getData().getDialogColors());
		mFilesDialog.show();
	}

	private void dumpEvent(MotionEvent event) {
		// Indexed by the masked action code, so it names codes 0 to 9.
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE",
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" }; 
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			// The bits above ACTION_POINTER_ID_SHIFT hold the pointer index; action 0x0105 gives
			// POINTER_DOWN with pid 1.
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		} sb.append("[" );
		for (int i=0; i<event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append((int) event.getX(i));
			sb.append("," ).append((int) event.getY(i));
			if (i+1 < event.getPointerCount()) sb.append(";" );
		}
		sb.append("]" );
		Log.d(sb.toString());
	}

	private void releaseSlideModeThread() {
		if (mSlideModeThread != null) {
			Thread Dummy = mSlideModeThread;
			// The field is cleared before the interrupt, so later calls see no slide thread while
			// the old one is still stopping.
			mSlideModeThread = null;
			if (Dummy != null) Dummy.interrupt();
		}
	}

	public boolean createVideoSegmentDataTask(VideoSegment vs, BaseAsyncTask.OnTaskListener listener)
	{	
		boolean result = false;
		
		// Earlier segment data tasks are released before a new one starts.
		BaseAsyncTask.releaseTasks(GetVideoSegmentDataTask.class, null);

		BaseAsyncTask task = new GetVideoSegmentDataTask(MovesExplorerActivity.this, App.getTid(), vs, listener, mMainCancelTasksRunnable);
	    if (task != null) {
	    	task.execute();
	    	result = true;
	    }
	    
	    return result;
	}
	
	private void startSlideModeThread() {
		releaseSlideModeThread();
	}

	public void initDynamicTextView(final NewHorizontalScrollView sv, final DynamicTextView tv, final String text) {
		if (sv != null && tv != null && text != null) {
			if (tv.setText(text, false)) {
				// The width is fixed to the measured text width only when not playing and the view
				// is visible; otherwise it keeps its previous layout width.
				if (!isPlaying() && Helpers.isVisible(tv)) {
					Helpers.measureView(tv);
					int w = tv.getMeasuredWidth();
					tv.getLayoutParams().width = w;
				}
			}
		}
	}

	protected void setFilenameText(final String filenameText) {
		initDynamicTextView(mFilenameScrollView, mFilenameTextView, filenameText);
	}

	protected void setStatusText(final String statusText) {
		initDynamicTextView(mStatusScrollView, mStatusTextView, statusText);
	}

	private void updateFilenameTextView() {
		final String filenameText;
		// An empty file name means a built-in demo resource is shown.
		if (!Helpers.isEmpty(mFileName))
			filenameText = mFileName;
		else
			filenameText = getString(R.string.demo_file_text) + ": " + getDefaultResourceDescription();
		setFilenameText(filenameText);
		// The file name row is hidden during playback or when its text is empty.
		boolean visibleFlag = ((mFilenameTextView.getText().length() > 0) && (!mFramesView.isPlaying()));
		mFilenameScrollView.setVisibility((visibleFlag) ? View.VISIBLE : View.GONE);
	}

	public String getStatusText(int frameIndex) {
		if (mFramesView == null || mStatusTextView == null || mFramesProgress == null)
			return "";

		String TimeText;
		if (mFramesView.isDecoded() && mFramesView.getVisibility() == View.VISIBLE) {
			final int allFramesAmount = mFramesView.getFramesAmount();
			final int minFrameIndex = mFramesView.getMinFrameIndex();
			final int maxFrameIndex = mFramesView.getMaxFrameIndex();
			final int RangeFramesAmount = maxFrameIndex - minFrameIndex + 1;
			// A negative index means the current frame; any index is then clamped into the
			// selected range.
			frameIndex = frameIndex < 0 ? mFramesView.getFrameIndex() : frameIndex;
			frameIndex = Math.min(Math.max(frameIndex, minFrameIndex), maxFrameIndex);

			// With frames 10..29 of 100 selected and index 5 requested, the index clamps to 10 and
			// the text ends in "100 (20):[11:11:30]"; silent mode shows only "11".
			final int frameNumber = frameIndex + 1;
			final String indexText = (isSilentMode()) ?
					String.format(Locale.getDefault(), "%d", frameNumber) :
					String.format(Locale.getDefault(), "[%d:%d:%d]", 1 + minFrameIndex, frameNumber, 1 + maxFrameIndex);

			String timeText = "";
			if (mFramesView.getDecoder() != null) {
				// The decoder is locked while the time is looked up.
				synchronized (mFramesView.getDecoder()) {
					double indexTime = mFramesView.getDecoder().getTimeByFrameIndex(frameIndex);
					timeText = TimeHelper.getTimeText(indexTime);
				}
			}
						
			TimeText = String.format(Locale.getDefault(), "%s %d%s:%s%s",
					timeText, allFramesAmount, (RangeFramesAmount != allFramesAmount) ? (" (" + RangeFramesAmount + ")") : "", indexText,
					(PreferencesActivity.getData().isSensorsMode() && isAdvancedLogging()) ? String.format(" [%.2f]", mAngle) : "");
		} else {
			// Until frames are decoded and the view is visible, only the time for 0.0 is shown.
			TimeText = TimeHelper.getTimeText(0.0);
		}
		return TimeText;
	}

	public void updateStatusTextView() {
		updateStatusTextView(-1, false, null);
	}

	/**
	 * Refreshes the statistics line. The listener is called even when the views are missing or
	 * statistics are hidden, so callers can rely on the callback.
	 */
	@Override
	public void updateStatusTextView(int frameIndex, boolean forceRefreshFlag
			, AppHelper.OnUpdateFinishedListener listener) {
		if (	((mFramesView != null) && (mStatusScrollView != null) && (mStatusTextView != null))
			&&  (PreferencesActivity.getData().isStatisticsVisible())
	    ) {
			// Painting of the status views stays locked while the text is rebuilt during playback.
			// It is always unlocked again before the method returns.
			mStatusScrollView.setPaintLocked(mFramesView.isPlaying());
			mStatusTextView.setPaintLocked(mFramesView.isPlaying());
			// Shortcut mode replaces the frame statistics with a fixed yellow message. Otherwise
			// the preference text color is restored.
			if (mOperationalMode == OperationalMode.OM_SHORTCUT) {
				if (mStatusTextView.getTextColor() != Color.YELLOW) {
					mStatusTextView.setTextColor(Color.YELLOW);
				}
				String statusText = getString(R.string.shortcut_message);
				setStatusText(statusText);
	    	} else {
	    		if (mStatusTextView.getTextColor() != PreferencesActivity.getData().getTextColor()) {
	    			mStatusTextView.setTextColor(PreferencesActivity.getData().getTextColor());
	    		}
				String statusText = getStatusText(frameIndex);
				setStatusText(statusText);
				// The accumulated fractional and whole frame step starts again from zero once a
				// normal status line is shown.
				mFramesStepF = 0;
				mFramesStep = 0;
	    	}
	    	mStatusScrollView.setPaintLocked(false);
			mStatusTextView.setPaintLocked(false);
			mFramesView.setOnRedrawListener(
					mStatusTextView.isPaintLocked() ? mFramesViewOnRedrawListener : null);
    	}
		if (listener != null) {
			listener.onUpdate();
		}
		if (forceRefreshFlag) {
	    	// postInvalidate is used because it may be called off the UI thread.
	    	mStatusTextView.postInvalidate();
		}
	}

	/**
	 * Visibility is fixed at VISIBLE, so state colors are always applied. The active look follows
	 * the opposite of the zoom lock.
	 */
	private void updateZoomControls() {
		int Visibility = View.VISIBLE;
		mZoomBtn.setVisibility(Visibility);
		if (Visibility == View.VISIBLE) {
			applyStateColors(mZoomBtn, !mLockZoomChangeFlag);
		}
	}

	private void updateSpeedControls() {
		int Visibility = View.VISIBLE;
		mSpeedBtn.setVisibility(Visibility);
		if (Visibility == View.VISIBLE) {
			applyStateColors(mSpeedBtn, !mLockSpeedChangeFlag);
		}
	}

	private void swapMirrorMode() {
		PreferencesActivity.getData().setMirrorMode(PreferencesActivity.getData().isMirrorMode() ? false : true);
		updateMirrorModeButtonState();
		vibrate();
		if (PreferencesActivity.getData().isShowModeChangeMessages()) {
			Helpers.showToast(this, getString(PreferencesActivity.getData().isMirrorMode()
					? R.string.mirrored_mode_is_on_text : R.string.mirrored_mode_is_off_text), false);
		}
	}

	private void swapGestureMode() {
		setGestureMode(PreferencesActivity.getData().isGestureMode() ? false : true);
	}

	private void setGestureMode(boolean value) {
		PreferencesActivity.getData().setGestureMode(value);
		updateGestureModeControls();
		if (PreferencesActivity.getData().isShowModeChangeMessages()) {
			Helpers.showToast(this, getString(PreferencesActivity.getData().isGestureMode()
											? R.string.gesture_mode_is_on_text : R.string.gesture_mode_is_off_text), false);
		}
	}

	private void swapRepeatMode() {
		PreferencesActivity.getData().setRepeatMode(PreferencesActivity.getData().isRepeatMode() ? false : true);
		vibrate();
		updateRepeatModeButtonState();
		if (PreferencesActivity.getData().isShowModeChangeMessages()) {
			Helpers.showToast(this, getString(PreferencesActivity.getData().isRepeatMode()
												? R.string.repeat_mode_is_on_text : R.string.repeat_mode_is_off_text), false);
		}
	}

	/**
	 * updateFramesProgress runs even without a frames view.
	 */
	private void applyRotateMode() {
		if (mFramesView != null) {
			if (PreferencesActivity.getData().isRotateMode()) {
				mFramesView.rotateViewCW();
			} else {
				mFramesView.rotateViewCCW();
			}
		}
		updateFramesProgress();
	}

	private void swapRotateMode() {
		PreferencesActivity.getData().setRotateMode(PreferencesActivity.getData().isRotateMode() ? false : true);
		vibrate();
		updateRotateModeButtonState();
		applyRotateMode();
		if (PreferencesActivity.getData().isShowModeChangeMessages()) {
			Helpers.showToast(this, getString(PreferencesActivity.getData().isRotateMode()
												? R.string.rotate_view_ccw_text : R.string.rotate_view_cw_text), false);
		}
	}

	private void swapColoredMode() {
		PreferencesActivity.getData().setColoredMode(PreferencesActivity.getData().isColoredMode() ? false : true);
		vibrate();
		updateColoredModeButtonState();
		if (PreferencesActivity.getData().isShowModeChangeMessages()) {
			Helpers.showToast(this, getString(PreferencesActivity.getData().isColoredMode()
												? R.string.colored_mode_is_on_text : R.string.grayscale_mode_is_on_text), false);
		}
	}

	private void calculateSpeedScale(float iDistance) {
		if (iDistance < 0) increaseSpeed();
		else if (iDistance > 0) decreaseSpeed();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void resetControlsAcceleration(ViewGroup iViewGroup) {
		try {
			if (Build.VERSION.SDK_INT >= 11) {
				if (iViewGroup != null) {
					if (iViewGroup instanceof ViewGroup) {
					}
				}
			}
		} catch (Throwable e) {
		}
	}
	
	private void updatePanModeButtonState() {
		if (mButtonsBorderFlag) {
			// A border is shown while pan mode is on. The statistics button below has the opposite
			// rule and shows a border while statistics are hidden.
			mPanModeBtn.setBorderDrawable(PreferencesActivity.getData().isPanMode()
								? AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48) : null);
		}
		if (PreferencesActivity.getData().isPanMode()) {
			mPanModeBtn.setImageResource(R.drawable.btn_zoom_pan_light);
		} else {
			mPanModeBtn.setImageResource(R.drawable.btn_slide_frames_light);
		}
		// State colors are inverted against pan mode.
		applyStateColors(mPanModeBtn, !PreferencesActivity.getData().isPanMode());
	}
	
	private void updateRepeatModeButtonState() {
		updateButtonsDrawable(mRepeatModeBtn, PreferencesActivity.getData().isRepeatMode()
												, R.drawable.btn_repeat_light, R.drawable.btn_play_forward_light);
		if (mFramesView != null) {
			mFramesView.setCycling(PreferencesActivity.getData().isRepeatMode());
		}
	}
	
	private void updateRotateModeButtonState() {
		// The flag is negated, so the CW icon shows while rotate mode is off.
		updateButtonsDrawable(mRotationModeBtn, !PreferencesActivity.getData().isRotateMode()
				, R.drawable.btn_rotate_cw_light, R.drawable.btn_rotate_ccw_light);
	}

	private void updateColoredModeButtonState() {
		updateButtonsDrawable(mColorModeBtn, PreferencesActivity.getData().isColoredMode()
				, R.drawable.btn_palette_light, R.drawable.btn_gradient_light);
		if (mFramesView != null) {
			mFramesView.setColored(PreferencesActivity.getData().isColoredMode());
		}
	}

	private void updateStatisticsShowButtonState() {
		if (mButtonsBorderFlag) {
			mStatisticsShowBtn.setBorderDrawable(PreferencesActivity.getData().isStatisticsVisible()
					? null : AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
		}
		updateButtonsDrawable(mStatisticsShowBtn, PreferencesActivity.getData().isStatisticsVisible()
				, R.drawable.btn_statistics_on_light, R.drawable.btn_statistics_off_light);
		Helpers.setVisibility(mTopTextLayout, PreferencesActivity.getData().isStatisticsVisible());
	}

	private void updateSettings() {
		if (mFramesView != null) {
			updateModes();
			updateControlsColors();
			if (mClockBtn != null) {
				mClockBtn.setShowSeconds(PreferencesActivity.getData().isShowSeconds());
			}
		}
	}

	/**
	 * Pushes stored mode flags into the frames view. It does nothing until mFramesView exists.
	 */
	private void updateModes() {
		if (mFramesView != null) {
			// GIF export size bounds are reset to 32..320 on every mode update, not read from
			// preferences.
			NativeFFMpegEncoder.MinGifWidth = 32;
			NativeFFMpegEncoder.MinGifHeight = 32;
			NativeFFMpegEncoder.MaxGifWidth = 320;
			NativeFFMpegEncoder.MaxGifHeight = 320;
		
			mFramesView.setMirrored(PreferencesActivity.getData().isMirrorMode());
			mFramesView.setCycling(PreferencesActivity.getData().isRepeatMode());
			setSensorsMode(PreferencesActivity.getData().isSensorsMode(), false);
			mFramesView.setColored(PreferencesActivity.getData().isColoredMode());
			applyRotateMode();
		}
	}

	/**
	 * Reapplies every color preference. It must run after the views exist, because most fields
	 * here are used without null checks.
	 */
	private void updateControlsColors() {
		int ButtonsFaceColor = PreferencesActivity.getData().getButtonsFaceColor();
		// Button back color is the face color scaled by 0.5, a darker shade of the same hue.
		int ButtonsBackColor = Helpers.scaleColor(0.5f, PreferencesActivity.getData().getButtonsFaceColor());
        int TextColor = PreferencesActivity.getData().getTextColor();
       	int TextShadowColor = PreferencesActivity.getData().getTextShadowColor();

       	if (mGestureArea != null) {
       		mGestureArea.setGestureColor(PreferencesActivity.getData().getGestureColor());
       		mGestureArea.setUncertainGestureColor(ButtonsBackColor);
       	}

		initMainBackground();
		updateCropBounds(false, 1, 1);
		if (mFramesView != null) {
			mFramesView.setShadeColor(PreferencesActivity.getData().getShadeColor());
		}

		AppHelper.updateButtonsColors(mMainLayout);

		if (mClockBtn != null) {
			// Clock hands use the face color scaled by 1.1; the seconds hand uses the menu button
			// color.
			mClockBtn.setHoursColor(Helpers.scaleColor(1.1f, PreferencesActivity.getData().getButtonsFaceColor()));
			mClockBtn.setMinutesColor(Helpers.scaleColor(1.1f, PreferencesActivity.getData().getButtonsFaceColor()));
			mClockBtn.setSecondsColor(PreferencesActivity.getData().getMenuButtonsFaceColor());
		}

		if (mButtonsBorderFlag) {
			mNegativeButton.setBorderDrawable(
					AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
			mPositiveButton.setBorderDrawable(AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
			mPrevFrameBtn.setBorderDrawable(AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
			mNextFrameBtn.setBorderDrawable(AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
		}

		initScrollSignsImages();

		updateMirrorModeButtonState();
		updatePanModeButtonState();
		updateRepeatModeButtonState();
		updateRotateModeButtonState();
		updateColoredModeButtonState();
		updateStatisticsShowButtonState();
		updateSensorsModeBtnState();
		updateGestureModeControls();

        mOutputView.setTextColor(TextColor);
		if (mProgressLayout != null) {
			mProgressLayout.updateColors();
		}
        mFilenameTextView.setTextColor(TextColor);
        mFilenameTextView.setShadowLayer(Helpers.ShadowRadius
        		, 1, 1, TextShadowColor);
        mStatusTextView.setTextColor(TextColor);
        mStatusTextView.setShadowLayer(Helpers.ShadowRadius
        		, 1, 1, TextShadowColor);
        mMessagesTextView.setTextColor(TextColor);
        mMessagesTextView.setShadowLayer(Helpers.ShadowRadius
                , 1, 1, TextShadowColor);

        mFramesProgress.setTextColor(TextColor);
        mFramesProgress.setShadowColor(TextShadowColor);
        mFramesProgress.setFaceColor(ButtonsFaceColor);

        mFramesRange.setTextColor(ButtonsFaceColor);
        mFramesRange.setShadowColor(TextShadowColor);
        mFramesRange.setFaceColor(ButtonsFaceColor);

        mCropView.setColor(PreferencesActivity.getData().getCropRectColor());
        mCropView.setButtonsFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
        mCropView.setDragColor(PreferencesActivity.getData().getCropRectDragColor());
        mCropView.setTextBkgColor(PreferencesActivity.getData().getTextBkColor());

        Drawable g = Helpers.getTextBkDrawable(PreferencesActivity.getData().getTextBkColor());

        // Each scroll view gets its own drawable instance from the shared constant state.
        // Drawables created this way do not share bounds or state with each other.
        mFilenameScrollView.setBackgroundDrawable(g.getConstantState().newDrawable());
        mStatusScrollView.setBackgroundDrawable(g.getConstantState().newDrawable());
        mMessagesScrollView.setBackgroundDrawable(g.getConstantState().newDrawable());
	}
	
	/**
	 * mPreferencesFirstLoadFlag is set only when loading does not throw. Failures are printed only
	 * and never shown to the user.
	 */
	private void loadPreferences() {
		try {
			SharedPreferences	Prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			PreferencesActivity.getData().getPreferences(this, Prefs);

			mPreferencesFirstLoadFlag = true;
		}  catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settings are applied after loading, so views see the fresh values. updateSettings does
	 * nothing while mFramesView is null.
	 */
	private void getPrefs() {
		try {
			loadPreferences();
			updateSettings();
		} catch (Throwable e) {
			showErrorMessage("getPrefs", e);
		}
	}
	
	private void updatePrefs() {
		try {
			SharedPreferences	Prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Falls back to this activity's private preferences if no default preferences are
			// returned.
			if (Prefs == null) {
				Prefs = getPreferences(MODE_PRIVATE);
			}
			if (Prefs == null) {
				Prefs = getPreferences(MODE_PRIVATE);
			}
			PreferencesActivity.getData().setPreferences(this, Prefs);
		} catch (Throwable e) {
			showErrorMessage("updatePrefs", e);
		}
	}

	private void vibrate() {
		if (PreferencesActivity.getData().isVibration()) {
			Helpers.vibrate(this, new long[]{0, 25});	
		}
	}
	
	/**
	 * Each factor unit changes zoom by 0.1. For example, scale 1.0 with factor 2 gives 0.8. No
	 * bounds are applied here, and mFramesView must be non-null.
	 */
	private void decreaseZoom(float iFactor) {
		mDragProcessorListener.applyZoom((float) mFramesView.getZoomScale()
				 - 0.1f*iFactor);
	}

	private void increaseZoom(float iFactor) {
		mDragProcessorListener.applyZoom((float) mFramesView.getZoomScale()
				+ 0.1f*iFactor);
	}

	/**
	 * Ignores mLockZoomChangeFlag, unlike resetToNormalZoom.
	 */
	public void resetToDefaultZoom() {
		if (mFramesView != null) {
		    mFramesView.setZoomData(PreferencesActivity.getData().getDefaultZoom()
					, 0, 0, false);
		}
	}

	/**
	 * The zoom reset is skipped while zoom is locked, but progress and the view are refreshed
	 * either way.
	 */
	public void resetToNormalZoom() {
		if (!mLockZoomChangeFlag) {
			if (mFramesView != null) {
				mFramesView.resetZoom(1);
			}
			updateOutputView();
		}
	    updateFramesProgress();

		refreshView();
	}

	public void doExpandZoom(float iFactor) {
        mFramesView.setZoomData(iFactor, 0, 0, false);
		refreshView();
	}

	/**
	 * Picks the next lower step, assuming iScales is sorted from highest to lowest. With {2, 1,
	 * 0.5, 0.25} and iScale 1 it returns 0.5. The 1e-05f tolerance keeps a scale that equals a
	 * step up to float error from counting as above it. If no step is lower, the last (smallest)
	 * step is returned. If iScales is empty, iScale comes back unchanged.
	 */
	private static float getDecreaseSpeedScale(float iScale, float[] iScales) {
		float result = iScale;
		if (!Helpers.isEmpty(iScales)) {
			result = iScales[iScales.length - 1];
			for (int ndx = 0; ndx < iScales.length - 1; ndx++) {
				if (iScale > iScales[ndx] + 1e-05f) {
					result = iScales[ndx];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of getDecreaseSpeedScale over the same highest-to-lowest order: it scans from the
	 * smallest step upward. With {2, 1, 0.5, 0.25} and iScale 1 it returns 2. The same 1e-05f
	 * tolerance stops a step equal to iScale from being chosen.
	 */
	private static float getIncreaseSpeedScale(float iScale, float[] iScales) {
		float result = iScale;
		if (!Helpers.isEmpty(iScales)) {
			result = iScales[iScales.length - 1];
			for (int ndx = iScales.length - 1; ndx  >= 0; ndx--) {
				if (iScale < iScales[ndx] - 1e-05f) {
					result = iScales[ndx];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Does nothing while speed changes are locked. After the new scale is set, the sensor timer is
	 * rebuilt and the output, progress and view are refreshed.
	 */
	private void decreaseSpeed() {
		if (!mLockSpeedChangeFlag) {
			float scale = mFramesView.getSpeedScale();
			scale = getDecreaseSpeedScale(scale, mSpeedSteps);
			mFramesView.setSpeedScale(scale);

			createSensorTimer();

			updateOutputView();

            updateFramesProgress();

			refreshView();
		}
	}
	
	private void increaseSpeed() {
		if (!mLockSpeedChangeFlag) {
			float scale = mFramesView.getSpeedScale();
			scale = getIncreaseSpeedScale(scale, mSpeedSteps);
			mFramesView.setSpeedScale(scale);

			createSensorTimer();

			updateOutputView();

            updateFramesProgress();

			refreshView();
		}
	}
	
	/**
	 * Restores speed scale 1.0 under the same lock and refresh steps as the step changes.
	 */
	private void resetSpeed() {
		if (!mLockSpeedChangeFlag) {
			mFramesView.setSpeedScale(1.0f);

			createSensorTimer();
			
			updateOutputView();

            updateFramesProgress();

			refreshView();
		}
	}
	
	public static int getBaseQuickActionFaceColor() {
		return PreferencesActivity.getData().getMenuButtonsFaceColor();
	}

	/**
	 * Quick action back color is the menu face color scaled by 0.7.
	 */
	public static int getBaseQuickActionBackColor() {
		return Helpers.scaleColor(0.7f, getBaseQuickActionFaceColor());
	}

	/**
	 * Alpha is forced to 255, so the quick action background is always opaque whatever the
	 * preference alpha.
	 */
	public static int getBaseQuickActionBackgroundColor() {
		return Helpers.alphaColor(255, PreferencesActivity.getData().getBackgroundColor());
	}

	public static ActionItem createActionItem(Drawable iIcon, String iTitle, int iW, int iH, boolean iEnabled, int iIterantPeriod, View.OnClickListener iOnClickListener) {
		ActionItem Result = new ActionItem();
        Result.setTitle(iTitle);
        Result.setIcon(iIcon);
        Result.setWidth(iW);
        Result.setHeight(iH);
        Result.setFaceColor(getBaseQuickActionFaceColor());
        Result.setBackColor(getBaseQuickActionBackColor());
        Result.setBackgroundColor(getBaseQuickActionBackgroundColor());
        Result.setEnabled(iEnabled);
        Result.setIterantPeriod(iIterantPeriod);
        Result.setOnClickListener(iOnClickListener);
		return Result;
	}
	
	/**
	 * Controls using this are hidden in range mode and shown in every other mode.
	 */
	private int getVisibilityInRangeMode() {
		return (mOperationalMode == OperationalMode.OM_RANGE) ? View.GONE : View.VISIBLE;
	}
	
	private void showFrameBaseQuickAction(View v) {
        // The frame tools menu opens only when frames are loaded.
        if (!mFramesView.isEmpty()) {
			// Items 0 to 3 are the four frame actions. They are enabled only while frames are
			// present, and any other index uses the default state.
			ItemsChecker ItemsChecker = new ItemsChecker() {
				@Override
				public boolean getEnableState(BaseQuickAction qa, int index) {
					boolean Result;
					switch (index) {
						case 0: case 1: case 2: case 3:
							Result = !mFramesView.isEmpty();
							break;
						default:
							Result = super.getEnableState(qa, index);
							break;
					}
					return Result;
				};
			};
            // The order of these listeners must match the icon array below and the indexes 0 to 3
            // in ItemsChecker. Reordering one without the others binds icons to the wrong actions.
            BaseQuickAction.OnActionClickListener onClickListeners[] = {
		            new BaseQuickAction.OnActionClickListener() {
			            @Override
			            public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
				            // Each action dismisses the menu before starting its own dialog or
				            // capture.
				            dismissBaseQuickAction(iBaseQuickAction);
				            showMoveToFrameDialog();                
			            }
		            },
		            new BaseQuickAction.OnActionClickListener() {
			            @Override
			            public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
				            dismissBaseQuickAction(iBaseQuickAction);
				            showMoveToTimeDialog();                
			            }
		            },
		            new BaseQuickAction.OnActionClickListener() {
			            @Override
			            public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
				            dismissBaseQuickAction(iBaseQuickAction);
				            captureFrame();
			            }
		            },
		            new BaseQuickAction.OnActionClickListener() {
			            @Override
			            public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
				            dismissBaseQuickAction(iBaseQuickAction);
							showFrameInfoDialog();
			            }
		            },
		            };

			showButtonsBaseQuickAction(v, getString(R.string.frame_tools_text), false, false
                    , ItemsChecker
                    , null
                    , new int[] {
							R.drawable.btn_frame_num_light
							, R.drawable.btn_frame_time_light
							, R.drawable.btn_capture_frame_light
							, R.drawable.btn_frame_info_light
					}
	                , null
                    , onClickListeners
                    , null
        	);
        }
    }

   //----------------------------------------------------------------------------------------------
   protected void showTopToolbarBaseQuickAction(final View iAnchor, boolean iIsHorizontal)
   {
      final ItemsChecker itemsChecker = new ItemsChecker()
         //*------------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean result = false;

               // Without a quick action to check, every item reports disabled.
               if (iQuickAction != null)
                  switch (i)
                  {
                     // Preferences, shortcut, find file, info and help are always available.
                     case 0:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        result = true;
                     break;
                     case 1:
                        // Saving needs loaded frames.
                        result = !mFramesView.isEmpty();
                     break;
                     case 2:
                     case 3:
                     case 4:
                        // The web, download and YouTube items need a network connection, checked
                        // against the menu's context.
                        result = AppHelper.isInternetAvailable(iQuickAction.getContext());
                     break;
                     default:
                        // Indices past the nine known items fall back to the base checker.
                        result = super.getEnableState(iQuickAction, i);
                     break;
                  }

               return result;
            }
         };

      // The icon order must match the listener order and the index cases in the checker above.
      // Arrays of unequal length stop the menu from appearing at all.
      showButtonsBaseQuickAction(
         iAnchor, "", false, iIsHorizontal, itemsChecker, null,
         new int[]{R.drawable.btn_preferences_light, R.drawable.btn_save_light,
                   R.drawable.btn_web_light, R.drawable.btn_download_light, R.drawable.btn_youtube_light,
                   R.drawable.btn_shortcut_light, R.drawable.btn_find_file_light, R.drawable.btn_info_light,
                   R.drawable.ofd_btn_help_light,
                  },
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showSettings();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     startSaveMode();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showWebDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showDownloadFileDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showDownloadYoutubeDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     makeShortcut();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showFindFilesDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showInfoContextMenuDialog();
                  }
               },
            new BaseQuickAction.OnActionClickListener()
               //*------------------------------------------------------------------*
               {
                  @Override
                  public void onClick(BaseQuickAction iQuickAction, View iView)
                  {
                     dismissBaseQuickAction(iQuickAction);
                     showHelpDialog();
                  }
               }}, null);
   }

   //----------------------------------------------------------------------------------------------
   protected void showLeftToolbarBaseQuickAction(final View iAnchor)
   {
      final ItemsChecker itemsChecker = new ItemsChecker()
         //*--------------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled;

               switch (i)
               {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     // Every encoding format needs loaded frames.
                     enabled = !mFramesView.isEmpty();
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

      showButtonsBaseQuickAction(
         iAnchor, "", false, true, itemsChecker, null,
         new int[]{R.drawable.btn_3gp_light, R.drawable.btn_avi_light,
                   R.drawable.btn_flv_light, R.drawable.btn_mov_light, R.drawable.btn_mp4_light},
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
            //*------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("3gp");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("avi");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("flv");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("mov");
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*--------------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  encodeTest("mp4");
               }
            }}, null);
   }

   //----------------------------------------------------------------------------------------------
   protected void showRightToolbarBaseQuickAction(final View iAnchor)
   {
      // The right toolbar shows exactly the same format menu as the left one.
      showLeftToolbarBaseQuickAction(iAnchor);
   }

   //----------------------------------------------------------------------------------------------
   private void showGalleryBaseQuickAction(final View iAnchor)
   {
      ItemsChecker itemsChecker = new ItemsChecker()
         //*-----------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled = false;

               switch (i)
               {
                  case 0:
                     // Every gallery item needs a frames view. The list-based items also need a
                     // non-empty list.
                     enabled = mFramesView != null;
                  break;
                  case 1:
                     enabled = mFramesView != null && !mFavouriteFilesList.isEmpty();
                  break;
                  case 2:
                     enabled = mFramesView != null && !mRecentFilesList.isEmpty();
                  break;
                  case 3:
                     // Adding to favourites depends on isAddEnabled in addition to the frames
                     // view.
                     enabled = mFramesView != null && isAddEnabled();
                  break;
                  case 4:
                     enabled = mFramesView != null;
                  break;
                  case 5:
                     // The saved-segments item needs at least one saved segment.
                     enabled = mFramesView != null && !Helpers.isEmpty(mSaveSegmentsList);
                  break;
                  case 6:
                     enabled = mFramesView != null;
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

      showButtonsBaseQuickAction(
         iAnchor, getString(R.string.open_text), false, true, itemsChecker,
         null,
         new int[]{R.drawable.btn_open_light, R.drawable.btn_open_favourites_light,
            R.drawable.btn_open_recent_files_light, R.drawable.btn_favourite_light,
            R.drawable.btn_open_pkg_light, R.drawable.btn_open_save_segments_light,
            R.drawable.btn_open_videos_light},
         null,
         new BaseQuickAction.OnActionClickListener[]
           {new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenFileDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenFavouritesDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenRecentsDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  // The current file is looked up by its full path, built from mPath and
                  // mFileName. A negative index means it is not in the favourites.
                  final int ndx = ListHelpers.findPathItem(mFavouriteFilesList,
                                                           new FileItemData(Helpers.makePath(mPath, mFileName)));

                  // The current file is added only if it is not among the favourites yet
                  if (ndx < 0)
                     if (addFavouriteFile(Helpers.makePath(mPath, mFileName)))
                        dismissBaseQuickAction(iQuickAction);
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showOpenDemoDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showVideoSegmentsDialog();
               }
            },
            new BaseQuickAction.OnActionClickListener()
            //*-----------------------------------------------------------------*
            {
               @Override
               public void onClick(BaseQuickAction iQuickAction, View iView)
               {
                  dismissBaseQuickAction(iQuickAction);
                  showGalleryDialog();
               }
            }}, null);
   }

   //----------------------------------------------------------------------------------------------
   private void showRangeModeBaseQuickAction(final View iAnchor)
   {
      // The range menu opens only when a frames view exists and the anchor is visible, because
      // every checker case and listener below reads mFramesView.
      if (mFramesView != null && (iAnchor.getVisibility() == View.VISIBLE))
      {
         ItemsChecker itemsChecker = new ItemsChecker()
         //*-----------------------------------------------------------------*
         {
            @Override
            public boolean getEnableState(BaseQuickAction iQuickAction, int i)
            {
               boolean enabled = true;

               switch (i)
               {
                  case 0:
                     // Placing the min flag is pointless when the current frame already is the
                     // minimum, so the item is disabled then.
                     enabled = mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex();
                  break;
                  case 1:
                     enabled = mFramesView.getFrameIndex() != mFramesView.getMaxFrameIndex();
                  break;
                  case 2:
                     // Slot 2 has no icon and no listener, so it is always disabled.
                     enabled = false;
                  break;
                  case 3:
                     // Enabled unless the range already starts at the current frame and ends at
                     // the last one. With 100 frames the last index is 99, so the item is disabled
                     // only when min equals the current frame and max equals 99.
                     enabled = !(mFramesView.getFrameIndex() == mFramesView.getMinFrameIndex() &&
                                 mFramesView.getMaxFrameIndex() == mFramesView.getFramesAmount() - 1);
                  break;
                  case 4:
                     enabled = mFramesView.getMinFrameIndex() != 0;
                  break;
                  case 5:
                     // Enabled unless the range already spans every frame, from 0 to
                     // getFramesAmount() - 1. With 100 frames that is min 0 and max 99.
                     enabled = !(mFramesView.getMinFrameIndex() == 0 &&
                                 mFramesView.getMaxFrameIndex() == (mFramesView.getFramesAmount() - 1));
                  break;
                  case 6:
                     // The last valid index is one below the frame count, so max 99 of 100 frames
                     // disables fitting the maximum.
                     enabled = mFramesView.getMaxFrameIndex() != (mFramesView.getFramesAmount() - 1);
                  break;
                  default:
                     enabled = super.getEnableState(iQuickAction, i);
                  break;
               }

               return enabled;
            }
         };

         String rangeCaption = getString(R.string.range_text);

         // Slot 2 stays empty: no icon and no listener
         int[] icons = new int[7];

         icons[0] = R.drawable.btn_range_min_flag_light;
         icons[1] = R.drawable.btn_range_max_flag_light;
         icons[3] = R.drawable.btn_range_from_current_to_max_light;
         icons[4] = R.drawable.btn_range_min_light;
         icons[5] = R.drawable.btn_range_min_max_light;
         icons[6] = R.drawable.btn_range_max_light;

         BaseQuickAction.OnActionClickListener[] listeners = new BaseQuickAction.OnActionClickListener[7];

         listeners[0] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               // Each range action reuses the click or long-click handler of the matching
               // on-screen range button, so both paths edit the range the same way. The edit is
               // then applied once at the end.
               mMinRangeFlagBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[1] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMaxRangeFlagBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[3] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               // Same effect as pressing the min-flag button and then long-pressing the max-fit
               // button. Both edits happen before the single applyRangeEdit call.
               mMinRangeFlagBtn.performClick();
               mMaxRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[4] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMinRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[5] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mBothRangeFitBtn.performClick();
               mFramesView.applyRangeEdit();
            }
         };

         listeners[6] = new BaseQuickAction.OnActionClickListener()
         //*-----------------------------------------------------------------*
         {
            @Override
            public void onClick(BaseQuickAction iQuickAction, View iView)
            {
               mMaxRangeFitBtn.performLongClick();
               mFramesView.applyRangeEdit();
            }
         };

         // The menu is horizontal and has a caption, so createQuickAction is told to keep its
         // arrows.
         showButtonsBaseQuickAction(iAnchor, rangeCaption, false, false,
                                    itemsChecker, null, icons, null, listeners, null);
      }
   }

   //----------------------------------------------------------------------------------------------
   public static BaseQuickAction createQuickAction(final View iAnchor, final String iCaption, int screenWidth, int screenHeight,
                                  Drawable iBottomLabel, boolean iIsVertical, boolean iToHideArrows)
   {
      // The popup colours come from the shared preferences data. The caption shadow is the button
      // face colour scaled by 0.5.
      BaseQuickAction quickAction = null;
      final int color1 = PreferencesActivity.getData().getScrollSignColor();

      // Vertical menus use VertQuickAction and horizontal menus use HorzQuickAction. Both take the
      // same arguments.
      if (iIsVertical)
         quickAction = new VertQuickAction(getHandler(), iAnchor, screenWidth, screenHeight,
                                           color1, iToHideArrows, iBottomLabel);
      else
         quickAction = new HorzQuickAction(getHandler(), iAnchor, screenWidth, screenHeight,
                                           color1, iToHideArrows, iBottomLabel);

      quickAction.setCaption(iCaption);
      quickAction.setCaptionColor(PreferencesActivity.getData().getButtonsFaceColor());

      final int color2 = Helpers.scaleColor(0.5f, PreferencesActivity.getData().getButtonsFaceColor());
      quickAction.setCaptionShadowColor(color2);

      return quickAction;
   }

   //----------------------------------------------------------------------------------------------
   private void showButtonsBaseQuickAction(final View iAnchor, final String iCaption,
           final boolean iMainLockFlag, final boolean iIsVertical, final ItemsChecker itemsChecker,
           final int[] iIterantPeriods, final int[] iImagesIdentifiers, final Drawable iBottomLabel,
           final BaseQuickAction.OnActionClickListener[] iOnActionClickListeners,
           final View.OnClickListener iLockListener)
   {
      // A menu opens only when the icon and listener arrays are both given and have equal length,
      // and when neither a quick action nor the radial toolbar is already showing. Otherwise the
      // call does nothing, so only one menu is ever open at a time.
      if (iOnActionClickListeners != null && iImagesIdentifiers != null &&
          iImagesIdentifiers.length == iOnActionClickListeners.length &&
          mQuickAction == null && mRadialToolbar == null)
      {
         // Arrows are hidden exactly when the caption is empty. The menu is sized from the static
         // screen dimensions.
         mQuickAction = createQuickAction(iAnchor, iCaption, mScreenWidth, mScreenHeight, iBottomLabel, iIsVertical, Helpers.isEmpty(iCaption));

         // Nothing is shown when no quick action was created or it was already dismissed.
         if (mQuickAction == null || mQuickAction.isDismissed())
            return;

         final List<ActionItem> actionItems = new ArrayList<>();
         // Buttons are square, 56 dp on each side, converted for the anchor's display.
         final int btnWidth = Helpers.convertDpToPixels(56.0f, iAnchor.getContext());
         final int btnHeight = btnWidth;

         // The same show listener is attached to every quick action this activity opens.
         mQuickAction.setOnShowListener(mOnQuickActionShowListener);

         int ndx = 0;

         for (int identifier : iImagesIdentifiers)
         {
            // Each click listener needs its own final copy of the slot index, because ndx keeps
            // changing for the rest of the loop.
            final int ndx2 = ndx++;
            // An identifier of 0 leaves the slot without an image. The range menu uses this for
            // its empty slot 2.
            final Drawable img = identifier != 0 ? Helpers.getBitmapDrawable(this, identifier) : null;

            // The enable state is taken once here, when the item is built. After that it is
            // refreshed only by itemsChecker.run after a click, or by the lock item.
            final ActionItem actionItem = createActionItem(
                    img, "", btnWidth, btnHeight,
                    itemsChecker != null ? itemsChecker.getEnableState(mQuickAction, ndx2) : true,
                    iIterantPeriods != null ? iIterantPeriods[ndx2] : 0,
                    new View.OnClickListener()
                       //*------------------------------------------------------------------*
                       {
                          @Override
                          public void onClick(View v)
                          {
                             // Slots without a listener do nothing when clicked and do not trigger
                             // a refresh of the enable states.
                             if (ndx2 < iOnActionClickListeners.length && iOnActionClickListeners[ndx2] != null)
                             {
                                iOnActionClickListeners[ndx2].onClick(mQuickAction, v);

                                // An action can change the state the checker reads, such as frames
                                // or lists, so the enable states are evaluated again after it
                                // runs.
                                if (itemsChecker != null)
                                    itemsChecker.run(mQuickAction);
                             }
                          }
                       });

            actionItems.add(actionItem);
            addBaseQuickActionItem(mQuickAction, actionItem);
         }

         if (iLockListener != null)
         {
            // The lock item toggles all other items between enabled and disabled
            final Drawable lockBmp = Helpers.getBitmapDrawable(this, iMainLockFlag ? btn_unlock_light_id : btn_lock_light_id);
            final ActionItem lockActionItem = createActionItem(
              lockBmp, "", btnWidth, btnHeight, true, 0,
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View iView)
                  {
                     if (iLockListener != null)
                     {
                        iLockListener.onClick(iView);

                        // Item 0 serves as the reference for the lock state: the new state is the
                        // opposite of its current one. This needs at least one item to exist.
                        final boolean enabled = !actionItems.get(0).isEnabled();

                        // Locking also closes the menu. Unlocking leaves it open.
                        if (!enabled)
                           dismissBaseQuickAction(mQuickAction);

                        // The icon shows the state just reached: the unlock icon while items are
                        // enabled, the lock icon while they are disabled.
                        BaseQuickAction.setChildIcon(iView, Helpers.getBitmapDrawable(MovesExplorerActivity.this, enabled ? btn_unlock_light_id : btn_lock_light_id));

                        if (mQuickAction != null)
                           for (int ndx = 0; ndx < mQuickAction.getItemsAmount(); ndx++)
                           {
                              ActionItem ai = mQuickAction.getItem(ndx);

                              // Unlocking never enables an item the checker rejects. Without a
                              // checker, every item simply follows the new state.
                              if (ai != null)
                                 ai.setEnabled(enabled && (itemsChecker != null ? itemsChecker.getEnableState(mQuickAction, ndx) : enabled));
                           }

                        vibrate();
                        updateOutputView();
                        iAnchor.invalidate();
                     }
                  }
              });

            addBaseQuickActionItem(mQuickAction, lockActionItem);
         }

         if (mQuickAction != null)
            mQuickAction.show(0, 0);
      }
   }


	protected boolean addRecentFile(String iFilePath) {
		// Recent paths are stored as given, not canonicalised. A negative result means the insert
		// failed.
		return ListHelpers.insertPathItem(mRecentFilesList, iFilePath, mMaxRecentFilesAmount, 0) >= 0;
	}

	protected boolean addFavouriteFile(String iFilePath) {
		boolean res = false;
		try {
			// The canonical path lets different spellings of the same file collapse to one
			// favourite. Any failure returns false.
			iFilePath = new File(iFilePath).getCanonicalPath();
			if (ListHelpers.insertPathItem(mFavouriteFilesList, iFilePath, mMaxFavouriteFilesAmount, 0)>=0)
				res = true;
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return res;
	}

	public List<Integer> findVideoSegments(VideoSegment vs) {
		List<Integer> result = ListHelpers.findItems(mSaveSegmentsList, vs);
		return result;
	}

	public boolean addVideoSegment(VideoSegment initialVideoSegment, VideoSegment resultVideoSegment) {
		return addVideoSegment(mSaveSegmentsList, initialVideoSegment, resultVideoSegment);
	}

	/**
	 * Replaces initialVideoSegment with resultVideoSegment at the same position when the initial
	 * one is in the list. Otherwise it appends resultVideoSegment under the size cap. Returns
	 * false when resultVideoSegment is null.
	 */
	public static boolean addVideoSegment(List<VideoSegment> saveSegmentsList, VideoSegment initialVideoSegment, VideoSegment resultVideoSegment) {
		boolean result = false;
		int index;
		// Drops every existing copy of the result first, so the replacement cannot leave a
		// duplicate elsewhere in the list.
		if(initialVideoSegment!=null && resultVideoSegment!=null && !initialVideoSegment.equals(resultVideoSegment))
			removeVideoSegment(saveSegmentsList, resultVideoSegment, true);
		// The index is looked up after that removal, so it already reflects the shifted positions.
		if(initialVideoSegment!=null)
			index = ListHelpers.findItem(saveSegmentsList, 0, initialVideoSegment);
		else
			index = -1;
		if(index>=0 && resultVideoSegment!=null) {
			// All matches sit at or after the first match, so removing them keeps index within
			// 0..size and the insert lands where the initial segment was.
			removeVideoSegment(saveSegmentsList, initialVideoSegment, true);
			saveSegmentsList.add(index, resultVideoSegment);
			// Succeeds only if no equal segment precedes the inserted one, since findItem returns
			// the first match from 0.
			result = ListHelpers.findItem(saveSegmentsList, 0, resultVideoSegment)==index;
		} else if(resultVideoSegment!=null)
			result = addVideoSegment(saveSegmentsList, resultVideoSegment);
		return result;
	}

	public boolean addVideoSegment(VideoSegment vs, boolean isSaveSettingsFlag) {
		boolean res = false;
		if(addVideoSegment(mSaveSegmentsList, vs)) {
			res = true;
			if(isSaveSettingsFlag)
				saveSettings();
		}
		return res;
	}

	public static boolean addVideoSegment(List<VideoSegment> saveSegmentsList, VideoSegment vs) {
		// A null list returns false. The list size is capped by mMaxSaveSegmentsAmount.
		return saveSegmentsList!=null && ListHelpers.addItem(saveSegmentsList, vs, mMaxSaveSegmentsAmount, false);
	}

	public boolean removeVideoSegment(VideoSegment vs, boolean isSaveSettingsFlag) {
		boolean res = false;
		// Removes only the first match.
		if(removeVideoSegment(mSaveSegmentsList, vs, false)) {
			res = true;
			if(isSaveSettingsFlag)
				saveSettings();
		}
		return res;
	}

	public static boolean removeVideoSegment(List<VideoSegment> saveSegmentsList, VideoSegment vs, boolean isRemoveAllMatchesFlag) {
		// A null or empty list returns false without searching.
		return !Helpers.isEmpty(saveSegmentsList) && ListHelpers.removeItem(saveSegmentsList, vs, isRemoveAllMatchesFlag);
	}

	private void resumeFramesView() {

		// When refreshIntentData returns true, any open files dialog is cancelled.
		if(refreshIntentData()) {
			cancelFilesDialog();
		}

		mFramesRange.setDrawTextFlag(false);
		mFramesView.setSynchronizedTime(false);

		// Preferences are loaded before update() so the update works with current values.
		getPrefs();
		update();

		if(PreferencesActivity.getData().isAvailLockWake())
			Helpers.startWakeLock();
		setOrientationLock(PreferencesActivity.getData().isLockOrientation());
		updateOutputView();
		mVisible = true;

		showModesToast();

		if (mFramesView.getVisibility() != View.VISIBLE)
			mFramesView.setVisibility(View.VISIBLE);

		// A save task still running from earlier puts the UI back into the disabled saving state.
		if(SaveFilesTask.isRunning())
			startSaveFile();

		// Runs last so the crop rect matches the frames view as it was just set up.
		correctCropRect();

	}

	protected void correctCropRect() {
		if(mCropView!=null) {
			// Scales of 1 make the crop rect cover the whole visible frame.
			updateCropBounds(true, 1, 1);
			if(mFramesView!=null) {
				RectF scale = mFramesView.getViewRect();
				mFramesView.setCropRect(scale);
			}
		}
	}

	private void showSettings() {
		try {
			updatePrefs();
			PreferencesActivity.getData().setPreferenceChangeListener(this);
			PreferencesActivity.getData().setColorPreferenceChangeListener(mColorPreferenceChangeListener);
			PreferencesActivity.setOnStartListener(new PreferencesActivity.OnStartListener() {
				@Override
				public void onStart(PreferencesActivity pa) {
				}
			});
			PreferencesActivity.setOnPostResumeListener(new PreferencesActivity.OnPostResumeListener() {				
				@Override
				public void onPostResume(PreferencesActivity pa) {
				}
			});
			PreferencesActivity.setOnPauseListener(new PreferencesActivity.OnPauseListener() {				
				@Override
				public void onPause(PreferencesActivity pa) {
				}
			});
			PreferencesActivity.setOnStopListener(new PreferencesActivity.OnStopListener() {				
				@Override
				public void onStop(PreferencesActivity pa) {
				}
			});
			Intent settingsIntent = new Intent(this, PreferencesActivity.class);
			startActivity(settingsIntent);
		} catch (Throwable e) {
			ExHelper.processException(e);
			showErrorMessage("Show settings activity", e);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key;
		if (preference!=null)
			key = preference.getKey();
		else
			key = "";
		// newValue must be a Boolean for these keys, otherwise the cast throws. Orientation
		// changes skip the refresh.
		if (key.equalsIgnoreCase("lockOrientationPref"))
			setOrientationLock((Boolean)newValue);
		else {
			if (key.equalsIgnoreCase("advancedLoggingPref")) {
				boolean newAdvancedLogging = (Boolean)newValue;
				// Advanced logging means "not silent", so the setter is called only when the
				// requested state differs from the current one.
				if (newAdvancedLogging != !Log.isSilentMode())
					setAdvancedLogging(newAdvancedLogging);
			}
			PreferencesActivity.getData().refresh();
		}
		// Always accepts the change.
		return true;
	}

	private void setOrientationLock(boolean iLockFlag) {
		if (iLockFlag)
			Helpers.lockScreenOrientation(this);
		else
			Helpers.unlockScreenOrientation(this);
	}

	/**
	 * Clears the dialog reference and locks the controls for the duration of saving.
	 */
	private void startSaveFile() {
		mSaveDialog = null;
		setControlsEnabled(false, ProgressLayout.ProgressMode.PM_SAVING);
		disableMainButtons();
	}

	public boolean saveFile(VideoSegment initialVideoSegments, VideoSegment saveVideoSegments, SaveFilesTask.OnSaveFileListener onSaveFileListener) {
		List<VideoSegmentsPair> segmentsPairs = new ArrayList<VideoSegmentsPair>();
		segmentsPairs.add(new VideoSegmentsPair(initialVideoSegments, saveVideoSegments));
		return saveFiles(segmentsPairs, onSaveFileListener);
	}

	public boolean saveFiles(List<VideoSegmentsPair> segmentsPairs, SaveFilesTask.OnSaveFileListener onSaveFileListener) {
		boolean start = false;
		// An empty or null list starts nothing and returns false.
		if(!Helpers.isEmpty(segmentsPairs)) {
			// The controls are disabled before the task is started.
			startSaveFile();
			File cacheDir = AppHelper.getCacheDirectory(this);			
			start = SaveFilesTask.start(this, cacheDir, segmentsPairs, onSaveFileListener, mMainCancelTasksRunnable);
		}
		return start;
	}

	public boolean saveFiles(SaveFilesTask.OnSaveFileListener onSaveFileListener) {
		boolean result = false;
		if(!Helpers.isEmpty(mSaveSegmentsList)) {
			List<VideoSegmentsPair> segmentsPairs = VideoSegmentsPair.create(mSaveSegmentsList);
			if(!Helpers.isEmpty(segmentsPairs))
				result = saveFiles(segmentsPairs, onSaveFileListener);
		}
		return result;
	}

	protected VideoSegment createVideoSegment(String savePath, String saveFileName, String ext, String encoderType, String mimeType, float quality, float fps) {
		VideoSegment segment = null;
		// Returns null while a save dialog is open or when the path, name or extension is empty.
		if (mSaveDialog==null && mFramesView!=null && !Helpers.isEmpty(savePath) && !Helpers.isEmpty(saveFileName) && !Helpers.isEmpty(ext)) {
			RectF frameRect = getCropFrameRect();
			Point sz = getCropImageSize(mFramesView.getImageWidth(), mFramesView.getImageHeight());
			// The source is the opened file when path and name are known, otherwise the default
			// resource.
			if(!Helpers.isEmpty(mPath) && !Helpers.isEmpty(mFileName))
				segment = new VideoSegment(Helpers.makePath(mPath, mFileName));
			else
				segment = new VideoSegment(getDefaultResourceId(), getDefaultResourceDescription());
			// Example: "clip" with ext "mp4" gives the file name "clip.mp4".
			AppHelper.initVideoSegment(segment, mFramesView, frameRect, savePath, saveFileName + "." + ext, encoderType, mimeType, sz.x, sz.y, quality, fps);
		}
		return segment;
	}

	private void showSaveDialog() {
		try {
			if(Helpers.isEmpty(mFileName))
				mFileName = Helpers.extractFileName(mFramesView!=null? mFramesView.getFilePath(): "");
			String savePath;
			if(!Helpers.isEmpty(mSaveFilePath))
				savePath = mSaveFilePath;
			else
				savePath = FileData.getExternalStorageDirectory();
			String fileName = Helpers.extractFileName(mFileName);
			// The last used save name wins. Otherwise the default is "<name> - Test", or just
			// "Test" when there is no name.
			String saveFileName = Helpers.extractFileName(!Helpers.isEmpty(mSaveFileName)? mSaveFileName: (Helpers.isEmpty(fileName)? "": fileName + " - ") + "Test");
			VideoSegment vs = createVideoSegment(savePath, saveFileName, "mp4", "h264", "application/mp4", 1, mFramesView!=null? (float)mFramesView.getSaveFps(): 0);
			List<Integer> intexes = ListHelpers.findItems(mSaveSegmentsList, vs);
			// The segment counts as new only when no equal segment is already queued.
			showSaveDialog(vs, Helpers.isEmpty(intexes), true, null);
		} 
		catch(Throwable e) {
			ExHelper.processException(e);
		}        
	}

	private void showSaveDialog(final VideoSegment vs, final boolean isNewVideoSegment, final boolean isCloseFilesDialog, final SaveFilesTask.OnSaveFileListener onSaveFileListener) {
		try {
			if(mSaveDialog==null && mFramesView!=null && VideoSegment.isValid(vs)) {
				// Other tasks are released, dialogs closed and playback paused before the save
				// dialog is built.
				BaseAsyncTask.releaseAllTasks(null);
				if(isCloseFilesDialog)
					cancelFilesDialog();
				cancelSaveDialog();
				pause(null);
				SaveDialog.createSaveDialog(this, R.drawable.btn_save_light, vs, true, AppHelper.CreateDrawablesListener, null, new SaveDialog.DialogListener() {
					
					@Override
					public void onShow(BaseDialog iDialog) {
					}
					
					@Override
					public void onDismissed(BaseDialog iDialog) {					
						SaveDialog saveDialog;						
						// Cleared first, so a new save dialog can be opened even if saving is
						// skipped.
						mSaveDialog = null;
						if(iDialog!=null && iDialog instanceof SaveDialog) {
							saveDialog = (SaveDialog)iDialog;
						} else
							saveDialog = null;						
						if(saveDialog!=null && saveDialog.getResult()) {
							VideoSegment initialVideoSegment = saveDialog.getInitialVideoSegment();
							VideoSegment resultVideoSegment = saveDialog.getResultVideoSegment();
							saveFile(initialVideoSegment, resultVideoSegment, onSaveFileListener);
						}						
					}					
					
					@Override
					public void onEditFocusChanged(BaseDialog iDialog, EditText editText, boolean hasFocus) {						
					}

					@Override
					public boolean onAddSegment(BaseDialog iDialog) {
						boolean result = false;
						VideoSegment initialVideoSegment;
						SaveDialog saveDialog;
						if(iDialog!=null && iDialog instanceof SaveDialog) {
							saveDialog = (SaveDialog)iDialog;
						} else
							saveDialog = null;
						if(saveDialog!=null) {
							// With a new segment there is nothing to replace, so the result is
							// appended.
							if(isNewVideoSegment)
								initialVideoSegment = null;
							else
								initialVideoSegment = saveDialog.getInitialVideoSegment();
							VideoSegment resultVideoSegment = saveDialog.getResultVideoSegment();
							String dirString = resultVideoSegment.getSegmentFolder();
							File dir = new File(dirString);
							if(AppHelper.isDirCanWrite(dir) && AppHelper.isFileCanWrite(resultVideoSegment.getSegmentFilePath())) {						
								if(addVideoSegment(mSaveSegmentsList, initialVideoSegment, resultVideoSegment)) {								
									// The caller's segment takes the saved values and is flagged
									// as stored.
									vs.set(resultVideoSegment);
									vs.setStored(true);
									closeSaveDialog(iDialog);
									if(onSaveFileListener!=null) {
										if(!Helpers.isEmpty(mSaveSegmentsList) && onSaveFileListener instanceof SaveSegmentsListener && ((SaveSegmentsListener)onSaveFileListener).checkSegmentDialog()) {
											int index = ListHelpers.findItem(mSaveSegmentsList, 0, resultVideoSegment);
											BaseItemsDialog<?> segmentsDialog = ((SaveSegmentsListener)onSaveFileListener).getSegmentsDialog();
											segmentsDialog.setInitialIndex(index >= 0 ? index: 0);
										}
										onSaveFileListener.onFinish(null, SaveFilesTask.OnSaveFileListener.EFinishState.FS_FINISHED);
									}
									String message = String.format(Locale.getDefault(), getString(R.string.save_segment_message_format_text), resultVideoSegment.getSegmentFileName());
									Helpers.showToast(iDialog.getContext(), message, false);
									// Remembered so the next save dialog proposes the same folder
									// and name.
									mSaveFilePath = Helpers.notNullString(resultVideoSegment.getSegmentFolder());
									mSaveFileName = Helpers.notNullString(resultVideoSegment.getSegmentFileName());
									result = true;
								}
							} else {								
								String message = String.format(Locale.getDefault(), getString(R.string.save_directory_check_warning_format_message), dirString);
								showWarningMessage(message);
							}
						}
						return result;
					}

					@Override
					public boolean onOk(BaseDialog iDialog) {
						try {
							SaveDialog saveDialog;
							boolean result = false;
							if(iDialog!=null && iDialog instanceof SaveDialog) {
								saveDialog = (SaveDialog)iDialog;
							} else
								saveDialog = null;
							if(saveDialog!=null) {
								VideoSegment resultVideoSegment = saveDialog.getResultVideoSegment();
								if(VideoSegment.isValid(resultVideoSegment)) {
									String dirString = resultVideoSegment.getSegmentFolder();
									File dir = new File(dirString);
									// The folder and the target file must both be writable.
									// Otherwise a warning is shown and false is returned.
									if(AppHelper.isDirCanWrite(dir) && AppHelper.isFileCanWrite(resultVideoSegment.getSegmentFilePath())) {
										mSaveDialog = null;								
										Helpers.hideKeyboard(iDialog.getContext(), iDialog.getWindow().getDecorView());
										result = true;
									} else {								
										String message = String.format(Locale.getDefault(), getString(R.string.save_directory_check_warning_format_message), dirString);
										showWarningMessage(message);
									}
								}							
							}
							return result;
						} catch (Throwable e) {
							ExHelper.processException(e);
							return false;
						}
					}

					@Override
					public void onCancel(BaseDialog iDialog) {
						closeSaveDialog(iDialog);
					}

					private void closeSaveDialog(BaseDialog iDialog) {
						mSaveDialog = null;
						Helpers.hideKeyboard(iDialog.getContext(), iDialog.getWindow().getDecorView());
						// Closing without saving resets the crop rect and the operational mode.
						mCropView.resetCropRect(true);
						resetOperationalMode();
					}


				}, new SaveDialog.OnDialogCreatedListener() {
					@Override
					public void onCreated(SaveDialog saveDialog) {
						// mSaveDialog is set only when the dialog passes the frames range check
						// and is shown.
						mSaveDialog = null;
						if(saveDialog!=null && saveDialog.checkFramesRange()) {
							mCropLayout.setVisibility(View.INVISIBLE);
							mCropView.setVisibility(View.INVISIBLE);
							stopCropRectMode();						
							mSaveDialog = saveDialog;
							saveDialog.show();
						} else
							mSaveDialog = null;
					}
				});
			} else
				showWarningMessage(R.string.cannot_show_save_segment_dialog_warning_message);
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}

	protected void updateCropBounds(final boolean iForceUpdateFlag, final float scaleW, final float scaleH) {
		// Posted rather than run inline, so the layout and bounds are read when the runnable
		// executes.
		post(new Runnable() {
			@Override
			public void run() {
				// Without the force flag, a hidden crop view is left untouched.
				if(iForceUpdateFlag || mCropView.getVisibility() == View.VISIBLE) {
					mCropLayout.layout(0, 0, mScreenWidth, mScreenHeight);
					Rect visibleFrameRect = mFramesView.calcVisibleFrameRect();
					mCropView.setBounds(visibleFrameRect, iForceUpdateFlag);
					// Scales outside (0, 1] keep the crop rectangle as it is
					if(scaleW <= Helpers.CompEps + 1 && scaleW >= Helpers.CompEps
							&& scaleH <= Helpers.CompEps + 1 && scaleH >= Helpers.CompEps) {
						float hW = visibleFrameRect.width() * scaleW / 2f;
						float hH = visibleFrameRect.height() * scaleH / 2f;
						float cX = (visibleFrameRect.left + visibleFrameRect.right) / 2f;
						float cY = (visibleFrameRect.top + visibleFrameRect.bottom) / 2f;
						// Subtracting the crop view's left and top converts screen coordinates
						// into the crop view's own coordinates.
						mCropView.setCropRect(new RectF(
								cX - hW - mCropView.getLeft(),
								cY - hH - mCropView.getTop(),
								cX + hW - mCropView.getLeft(),
								cY + hH - mCropView.getTop()));
					}
				}
			}
		});
	}

	private boolean goToFrame(String iInputValue) {
		pause(null);
		boolean res;
		try {
			// Input is 1-based and moveTo is 0-based, so "5" moves to index 4. Non-numeric input
			// throws here and is reported as an error.
			mFramesView.moveTo(Integer.parseInt(iInputValue) - 1);
			res = true;
		} catch (Throwable e) {
			showErrorMessage(getString(R.string.move_to_frame_title_text), e);
			res = false;
		}
		return res;
	}

	/**
	 * Returns the horizontal offset that keeps the pinch centre fixed while zooming. Example: view
	 * width 1000, image left 100 and width 800, pinch x 300, zoom 2 gives c=400, b=100, new width
	 * 1600 and offset 400. A pinch at the image centre (x 500) gives 0.
	 */
	public int getPitchCenterX(BasicFramesView iFramesView, MotionEvent startEvent, MotionEvent currentEvent, double iZoomScale) {
		RectF imgRt = iFramesView.getViewRect();
		float c = getCenterX(currentEvent);
		c = (float)((c - imgRt.left) * iZoomScale);
		double b = iFramesView.getWidth()/2.0-c;
		double newImageWidth = iZoomScale*imgRt.width();
		double o = b + (newImageWidth-iFramesView.getWidth())/2.0; 
		// The fractional part is truncated toward zero.
		return (int)o;
	}

	public int getPitchCenterY(BasicFramesView iFramesView, MotionEvent startEvent, MotionEvent currentEvent, double iZoomScale) {
		RectF imgRt = iFramesView.getViewRect();
		float c = getCenterY(currentEvent);
		c = (float)((c - imgRt.top) * iZoomScale);
		double b = iFramesView.getHeight()/2.0-c;
		double newImageHeight = iZoomScale*imgRt.height();
		double o = b + (newImageHeight-iFramesView.getHeight())/2.0;
		return (int)o;
	}

	/**
	 * Averages the x of all pointers, so a two-finger pinch uses the midpoint between the fingers.
	 */
	private float getCenterX(MotionEvent event) {
		float x = event.getX(0);
		for (int ndx = 1; ndx < event.getPointerCount(); ndx++) { 
			x+=event.getX(ndx);
		}
		return x/event.getPointerCount();
	}
    
    // Average Y coordinate of all pointers of the event
    private float getCenterY(MotionEvent e1) {
        float y;
        y = e1.getY(0);
    	for(int ndx = 1; ndx < e1.getPointerCount(); ndx++) {
    		y += e1.getY(ndx);
    	}
    	// Example: pointers at y 100 and 300 give 200.
    	return y / e1.getPointerCount();
    } 
    
    public static Handler getHandler() {
    	return mHandler;
    }
    
    private boolean showMoveToTimeDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			pause(null);
			TimeSelectDialog dlg = new TimeSelectDialog(mFramesView, R.drawable.btn_frame_time_light, AppHelper.CreateDrawablesListener, new SimpleDialogListener() {
	            @Override
				public boolean onOk(BaseDialog iDialog) {
		       		try {
		       			if(iDialog instanceof TimeSelectDialog && mFramesView != null) {
		    	   			// The cast truncates any fractional index toward zero before the
		    	   			// inclusive range check.
		    	   			int frameIndex = (int)((TimeSelectDialog)iDialog).timeToIndex();
		    	   			if(frameIndex >= mFramesView.getMinFrameIndex() && frameIndex <= mFramesView.getMaxFrameIndex()) {
		    	   				mFramesView.moveTo(frameIndex);
		    	   				return true;
		    	   			}
		        			else {
		        				AppHelper.showMessage(iDialog.getContext(), MovesExplorerActivity.this.getString(R.string.time_select_warning_title_text), R.drawable.ofd_warning_light, MovesExplorerActivity.this.getString(R.string.time_select_warning_message_text), null);
		        			}
		    	   		}
		       		}
		       		catch(Throwable e) {
		       			ExHelper.processException(e);
		       		}
	        		return false;
		       	} 
	       });
			dlg.show();
		}
		return true;
	}
    
    private boolean showMoveToFrameDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			// The current, minimum and maximum values are all passed as index + 1 so the user sees
			// frames counted from 1.
			AppHelper.showInput(this, getString(R.string.go_to_frame_item), R.drawable.btn_frame_num_light, "", "", mFramesView.getFrameIndex() + 1, mFramesView.getMinFrameIndex() + 
					1, mFramesView.getMaxFrameIndex() + 1, new BasicInputBox.OnInputDialogListener() {
				@Override
				public boolean onInput(View v, String iInputValue) {
					boolean z_result = false;
					try {
	    	   			// The dialog shows frames counted from 1, so subtract 1 to get the index.
	    	   			// Example: typing "1" gives index 0. Text that is not a number is caught
	    	   			// below and leaves the result false.
	    	   			int frameIndex = Integer.parseInt(iInputValue) - 1;
	    	   			if(frameIndex >= mFramesView.getMinFrameIndex() && frameIndex <= mFramesView.getMaxFrameIndex()) {
	    	   				// The original 1-based text is passed on, not frameIndex.
	    	   				z_result = goToFrame(iInputValue);
	    	   			}
	        			else {
	        				AppHelper.showMessage(v.getContext(), getString(R.string.move_to_frame_title_text), R.drawable.ofd_warning_light, 
	        						getString(R.string.check_frame_number_warning_text));
	        			}
	    			}
	    			catch (Throwable e) {
					}
	    			return z_result;
		       	} 
	       	});
		}
		return true;
	}
    
    private void showFrameInfoDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			// Playback is paused before the dialog opens. The same applies to the other dialogs
			// here.
			pause(null);
			int w = Helpers.convertDpToPixels(350f, this); 
			int h = Helpers.convertDpToPixels(350f, this);
			FrameInfoDialog dlg = new FrameInfoDialog(mFramesView, R.drawable.btn_frame_info_light, w, h, AppHelper.CreateDrawablesListener, new SimpleDialogListener() {
	            @Override
				public void onShow(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnAfterFrameLoadListener) {
						// The listener is registered on the static BasicFramesView registry while
						// the dialog is shown. It must be removed in onDismissed, or the dialog
						// stays referenced and keeps getting frame-load callbacks.
						BasicFramesView.registerOnAfterFrameLoadListener((BasicFramesView.OnAfterFrameLoadListener)iDialog);
					}
				}
	        	@Override
				public void onDismissed(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnAfterFrameLoadListener) {
						BasicFramesView.unregisterOnAfterFrameLoadListener((BasicFramesView.OnAfterFrameLoadListener)iDialog);
					}
				}
	       });
			dlg.show();
		}
	}
    
    private Point getMaxCropSize() {
		// The method returns (0, 0) when there is no frames view.
		return mFramesView != null ? mFramesView.getMaxCropSize() : new Point(0, 0);
	}
    
    private boolean showInputCropRectSizeDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			pause(null);
			Point sz = getCropImageSize(mFramesView.getImageWidth(), mFramesView.getImageHeight());
			SizeInputDialog dlg = new SizeInputDialog(this, sz.x, sz.y, AppHelper.CreateDrawablesListener, new SizeInputDialog.DialogListener() {
	            @Override
				public void onShow(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnViewRectChangeListener) {
						// The registration is paired with the removal in onDismissed, as in
						// showFrameInfoDialog.
						BasicFramesView.registerOnViewRectChangeListener((BasicFramesView.OnViewRectChangeListener)iDialog);
					}
				}
	        	@Override
				public void onDismissed(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnViewRectChangeListener) {
						BasicFramesView.unregisterOnViewRectChangeListener((BasicFramesView.OnViewRectChangeListener)iDialog);
					}
				}
	        	@Override
				public void onCancel(BaseDialog iDialog) {
				}
	        	@Override
				public boolean onOk(BaseDialog iDialog) {
	        		boolean result = false;
		       		try {
		       			if(iDialog instanceof SizeInputDialog) {
		       				if(mFramesView != null) {
		    	   				SizeInputDialog dialog = (SizeInputDialog)iDialog;
		    	   				if(dialog.checkFields(false)) {
		    	            		int w = dialog.getInputWidth();
		    	            		int maxw = dialog.getMaxInputWidth();
		    	            		// The crop size is sent as a fraction of the maximum. Example:
		    	            		// width 200 with a maximum of 400 gives 0.5. Only values that
		    	            		// passed checkFields reach this point.
		    	            		float scaleW = (float)w / maxw;
		    	            		int h = dialog.getInputHeight();
		    	            		int maxh = dialog.getMaxInputHeight();
		    	            		float scaleH = (float)h / maxh;
		    	    				updateCropBounds(true, scaleW, scaleH);
		    	    				result = true;
		    	            	} 
		       				}
		            	}
		       		}
		       		catch(Throwable e) {
		       			ExHelper.processException(e);
		       		}
	        		return result;
		       	} 
	        	@Override
				public int onGetMaxWidth(BaseDialog iDialog) {
					return getMaxCropSize().x;
		        }
	        	@Override
				public int onGetMaxHeight(BaseDialog iDialog) {
					return getMaxCropSize().y;
		        }
	        	@Override
				public void onEditFocusChanged(BaseDialog iDialog, EditText editText, boolean hasFocus) {
				}
	       });
			dlg.show();
		}
		return true;
    }
    
    public void clearPreferences() {
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	SharedPreferences.Editor E = prefs.edit();
	    	// commit writes synchronously, so the stored values are cleared before the in-memory
	    	// data is reset and the settings are reapplied.
	    	E.clear();
	    	E.commit();
	    	PreferencesActivity.getData().reset();
	   		updateSettings();
	   		
	   		mPath = "";
	   		mStoredPath = "";
	   		mFileName = "";
	   		mStoredFileName = "";
	   		mFolderFiles.clear();
	   		
	   		// The static default index goes back to 0 before the default resource is opened, so
	   		// getDefaultResourceId returns the first resource.
	   		MovesExplorerActivity.updateResourceIndexAndId(0);
	   		openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
	    	resetToDefaultZoom();
    	}
    	catch(Throwable e){
    		// Failures are only logged. Any steps after the failing one are skipped.
    		System.err.println(String.format("clearPreferences failed! %s.\n", e));
    	}
    }
    
    public void clearColors() {
    	try {
	    	// The in-memory colors are reset first so updateColors writes the defaults to the
	    	// editor. updateSettings runs after commit.
	    	PreferencesActivity.getData().resetColors();
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	SharedPreferences.Editor E = prefs.edit();
	    	PreferencesActivity.getData().updateColors(this, E);
	    	E.commit();
	    	updateSettings();
    	}
    	catch(Throwable e){
    		System.err.println(String.format("clearColors failed! %s.\n", e));
    	}
    }
    
    public void showPlayStatistics() {
    	float Ratio = 0f;
    	float RealTime = (mEndPlayTime - mStartPlayTime) / 1000f;
    	float RealFps = (float)mFramesView.getFps();
    	float RealFramesRange = RealTime * RealFps;
    	float RealPlayRange = mFramesView.getMaxFrameIndex() - mFramesView.getMinFrameIndex();
    	// Each completed loop adds one full min-to-max span. Example: 4 s at 25 fps gives
    	// RealFramesRange 100; with min 0, max 49, start frame 10, end frame 30 and one loop, 20 +
    	// 49 = 69 frames, which shows as 69%.
    	float PlayedVideoFrames = mEndPlayFrame - mStartPlayFrame + mPlayLoopCounter * RealPlayRange;    	
    	// Share of the frames that should have been shown in real time which were actually played
    	if(RealFramesRange > 0) {
    		Ratio = PlayedVideoFrames / RealFramesRange;
    	}
	    // The resource text becomes part of the format string, so its first specifier receives
	    // RealTime, a float. Any literal percent sign in it must be written as %%, as the appended
	    // " (%d%%)" does.
	    Helpers.showToast(this, String.format(Locale.getDefault(), getString(R.string.playing_time_text) + " (%d%%)", RealTime, (int)(100f * Ratio)), true);
	}
    
    public void setPaintLocked(ViewGroup iViewGroup, boolean iState) {
    	// This walks the tree recursively. Button types are matched before ViewGroup, so their own
    	// children are never visited.
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setPaintLocked(iState);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setPaintLocked(iState);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setPaintLocked((ViewGroup)Child, iState); 
    			}
    		} 
    	}
    }

    /**
     * This works like setPaintLocked but also reaches RangeScrollBar.
     */
    public void setSimplyfiedDraw(ViewGroup iViewGroup, boolean iState) {
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setSimplyfiedDraw(iState);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setSimplyfiedDraw(iState);
	   			} 
    			else if (Child instanceof RangeScrollBar) {
    				((RangeScrollBar)Child).setSimplyfiedDraw(iState);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setSimplyfiedDraw((ViewGroup)Child, iState); 
    			}
    		} 
    	}
    }
    
    /**
     * GONE is used rather than INVISIBLE, so hidden buttons also give up their layout space.
     */
    public void setButtonsVisibility(ViewGroup iViewGroup, boolean iVisibility) {
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setVisibility(iVisibility ? View.VISIBLE : View.GONE);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setVisibility(iVisibility ? View.VISIBLE : View.GONE);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setButtonsVisibility((ViewGroup)Child, iVisibility); 
    			}
    		} 
    	}
    }
    
    private void initSensors() {
    	if(!Helpers.isEmulator()) {
    		// Releasing first keeps repeated calls from registering this listener twice.
    		releaseSensors();
    		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    		if(mSensorManager != null) {
    			mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    			if(mAccelerometerSensor != null) {  
    				// Each sensor is registered only if the device has it. A missing sensor just
    				// stays null.
    				mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    			}
    			mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    			if(mMagneticFieldSensor != null) {  
    				mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
    			}
    		}
    	}
    }
    
    private void releaseSensors() { 
    	// On an emulator both init and release do nothing, so the fields are never set there.
    	if(!Helpers.isEmulator()) {
	    	if(mSensorManager != null) { 
	    		// This removes this listener from every sensor it was registered for.
	    		mSensorManager.unregisterListener(this);
	    		mSensorManager = null;
	    	}
	    	mAccelerometerSensor = null;
	    	mMagneticFieldSensor = null;
    	}
    }
    
    protected void initScrollSignsImages() {
    	if(mScrollMinSignView != null) {
			// An alpha of 192 out of 255 keeps the sign partly transparent. A background of 0 is
			// fully transparent.
			mScrollMinSignView.setAlpha(192);
			mScrollMinSignView.setScaleType(ImageView.ScaleType.CENTER);
			mScrollMinSignView.setFaceColor(PreferencesActivity.getData().getScrollSignColor());
			mScrollMinSignView.setBackgroundColor(0);
		}
		if(mScrollMaxSignView != null) {
			mScrollMaxSignView.setAlpha(192);
			mScrollMaxSignView.setScaleType(ImageView.ScaleType.CENTER);
			mScrollMaxSignView.setFaceColor(PreferencesActivity.getData().getScrollSignColor());
			mScrollMaxSignView.setBackgroundColor(0);
		}
    }
    
	protected void applyStateColors(BasicImageButton iButton, boolean iFlag){
    	if(iButton != null){
	    	if(iFlag) {
	    		iButton.setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	    	}
	    	else {
	    		// The off-state color is derived again from the current preference on every call,
	    		// so it follows color changes.
	    		int faceColor = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getButtonsFaceColor());
	    		iButton.setFaceColor(faceColor);
	    	}
    	}
    }
	
	protected void applyStateColors(OfdImageButton iButton, boolean iFlag){
    	if(iButton != null && iButton != null){
	    	if(iFlag) {
	    		iButton.setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	    	}
	    	else {
	    		int faceColor = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getButtonsFaceColor());
	    		iButton.setFaceColor(faceColor);
	    	}
    	}
    }
    
    private void captureFrame() {
    	// The file name is built from the current file's name, or "test" when there is none, plus
    	// the time text.
    	String file_name = String.format("%s_%s", !Helpers.isEmpty(mFileName) ? Helpers.extractFileName(mFileName) : "test", Helpers.getTimeText());
    	FileInputDialog dlg = new FileInputDialog(this, getString(R.string.capture_frame_item), R.drawable.btn_capture_frame_light, mScreenShotsPath, file_name, "png", true, PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener, new FileInputDialog.OnFileInputListener() {
	    		@Override
	    		public boolean onFileInput(FileInputDialog dlg, String root, String fileName, String fileExtension) {
	    			boolean result = false;
	    			try {
		    			if(dlg.checkFileNameField() && !Helpers.isEmpty(root)) {
		    				// The chosen folder is remembered so the next capture starts there.
		    				mScreenShotsPath = root;
		    				if( !Helpers.isEmpty(fileName) && !Helpers.isEmpty(fileExtension)) { 
		                		// PNG is lossless, so Bitmap.compress ignores the quality value of
		                		// 90.
		                		result = Helpers.saveBitmap(mFramesView.getBitmap(), new File(Helpers.makePath(root, fileName + "." + fileExtension)), Bitmap.CompressFormat.PNG, 90);
		                	}
		    				// A toast is shown even when the name or extension is empty. In that
		    				// case result is still false and the error text appears.
		    				Helpers.showToast(MovesExplorerActivity.this, result ? MovesExplorerActivity.this.getString(R.string.capture_frame_success_text) : MovesExplorerActivity.this.getString(R.string.capture_frame_error_text), true);
		                }
	    			}
	    			catch(Throwable e){
	    				showErrorMessage(getString(R.string.find_files_title_text), e);
	    			}
	    			return result;
	    		}
	    	}, new SimpleDialogListener(), getOnRenamedFileProcessListener(), getOnGetFileInfoListener(), getOnGetFilePreviewListener(), new BaseFilesListDialog.OnGetFileImageListener() {
	    		@Override
	        	public Bitmap onGetFileImage(ItemData item_data, String iFilePath, int iWidth, int iHeight) {
	        		return AppHelper.getFileImage(iFilePath, iWidth, iHeight);
	        	}
	    })
	    {
	     	@Override
	        public boolean checkFileNameField() {
	     		// This override makes the check in onFileInput always pass, so only an empty root
	     		// blocks the save.
	     		return true;
	     	}
	     	@Override
	        public boolean isAllFolders() {
	     		return false;
	     	}
	    };
	     if(dlg != null) {
	     	dlg.showExtension();
	     	dlg.setPreview(true);
	     	dlg.show();
	     }
    }
    
    private void makeShortcut() {
    	resetOperationalMode();
    	pause(null);
    	// Confirmation is asked only when the preference is on and no shortcut exists yet.
    	// Otherwise the shortcut is created at once.
    	if(PreferencesActivity.getData().isShortcutConfirmation() && !hasShortCut()) {
    		AppHelper.showConfirm(this, getString(R.string.create_shortcut_title_text), getString(R.string.shortcut_confirm_message), R.drawable.btn_shortcut_light, new Runnable() {
				@Override
				public void run() {
					createShortcut();
				}
			}, null);
    	}
    	else {
    		createShortcut();
    	}
    }
    
    private void showProgress(final ProgressLayout.ProgressMode progressMode) {
		post(new Runnable() {
			@Override
			public void run() {
				// Only PM_DECODING mode shows the layout. Other modes are posted but do nothing,
				// while hideProgress hides in any mode.
				if(mProgressLayout != null && progressMode == ProgressLayout.ProgressMode.PM_DECODING) {
					mProgressLayout.show(progressMode);
				}
			}
		});
	}
    
    private void hideProgress() {
    	post(new Runnable() {
			@Override
			public void run() {
				if(mProgressLayout != null) {
					mProgressLayout.hide();
				}
			}
		});
	}
    
    public void showPreviewDialog(Context context, final BaseFilesListDialog dialog, final int index, File path) {
		final Context f_context = context;
		final int w = Helpers.convertDpToPixels(350f, context); 
		final int h = Helpers.convertDpToPixels(350f, context);
		post(new Runnable() {
			@Override
			public void run() {
				List<ItemEntry<Integer, File>> items = dialog.getPreviewItemsList(new BaseFilesListDialog.OnFileCheckListener(){
					@Override
					public boolean onCheck(BaseFilesListDialog dlg, File file) {
						// Null entries and files that fail checkExtension are left out of the
						// preview list.
						return file != null && AppHelper.checkExtension(file);
					}
				});
				
				PreviewDialog previewDialog = new PreviewDialog(mHandler, f_context, R.drawable.btn_preview_light, w, h, index, items, AppHelper.CreateDrawablesListener, new SimpleDialogListener(), new PreviewDialog.ClosePreviewListener() {
					@Override
					public void onClose(PreviewDialog pd, int openedItemIndex) {
						// A negative index means nothing was opened, so the list selection is left
						// unchanged.
						if(dialog != null && openedItemIndex >= 0) {
							dialog.setSelection(openedItemIndex, null);
						}
					}
				});
				previewDialog.show();
			}
		});
	}
    
    public void showPreviewDialog(Context context, final BaseItemsDialog<?> dialog, final int index, String iDescription) {
		// The index must fall within mDefaultResources, or no preview is shown at all.
		if(index >= 0 && index < mDefaultResources.length) {
			final Context f_context = context;
			final int w = Helpers.convertDpToPixels(350f, context); 
			final int h = Helpers.convertDpToPixels(350f, context);
			post(new Runnable() {
				@Override
				public void run() {
					List<ItemEntry<Integer, String>> items = dialog.getPreviewItemsList();
					List<ItemEntry<Integer, ItemEntry<Integer, String>>> previewItems = new ArrayList<ItemEntry<Integer, ItemEntry<Integer, String>>>();
					for(int i = 0; i < items.size(); i++) {
						ItemEntry<Integer, String> entry = items.get(i);
						if(entry.getKey() >= 0 && entry.getKey() < mDefaultResources.length) {
							ItemEntry<Integer, String> previewEntry = new ItemEntry<Integer, String>(mDefaultResources[entry.getKey()], entry.getValue());
							// The outer key is the item's position in the dialog list. Entries
							// with out-of-range keys are skipped, but the others keep their
							// original positions for setSelection on close.
							previewItems.add(new ItemEntry<Integer, ItemEntry<Integer, String>>(i, previewEntry));
						}
					}
					
					PreviewDialog previewDialog = new PreviewDialog(mHandler, f_context, R.drawable.btn_preview_light, w, h, index, previewItems, AppHelper.CreateDrawablesListener, new SimpleDialogListener(), new PreviewDialog.ClosePreviewListener() {
						@Override
						public void onClose(PreviewDialog pd, int openedItemIndex) {
							if(dialog != null && openedItemIndex >= 0) {
								dialog.setSelection(openedItemIndex, null);
							}
						}
					});
					previewDialog.show();
				}
			});
		}
	}
    
    private static int getDefaultResourceIndex() {
		return mDefaultResourceIndex;
	}
    
    private static int getDefaultResourceId() {
		return mDefaultResourceId;
	}

    private static void decreaseResourceIndex() {
        mDefaultResourceIndex--;
        // Wraps downward, so with the five entries below index 0 becomes 4. The id is refreshed on
        // the next line so that index and id always name the same entry.
        mDefaultResourceIndex = (mDefaultResourceIndex < 0) ? mDefaultResources.length-1 : mDefaultResourceIndex;
        mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];
    };

    private static void increaseResourceIndex() {
        mDefaultResourceIndex++;
        // Wraps upward through the modulo, so with five entries index 4 becomes 5 % 5 = 0.
        mDefaultResourceIndex = (mDefaultResourceIndex % mDefaultResources.length);
        mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];
    };

    public static int findDefaultResourceIndex(int iDefaultResourceId) {
        if (mDefaultResources != null && mDefaultResources.length > 0) {
            int ndx = 0;
            for (int res_id : mDefaultResources) {
                if (res_id == getDefaultResourceId()) {
                    mDefaultResourceIndex = ndx;
                    break;
                }
                ndx++;
            }
        }

        return mDefaultResourceIndex;
    }

    private static void updateResourceIndexAndId(int iFoundIndex) {
        // An index below zero or past the end falls back to the first entry, so -1 or 5 both
        // select index 0 instead of throwing.
        mDefaultResourceId = mDefaultResources[(iFoundIndex < 0 || iFoundIndex >= mDefaultResources.length) ? 0 : iFoundIndex];
        mDefaultResourceIndex = findDefaultResourceIndex(getDefaultResourceId());
    }

    public static String getDefaultResourceDescription()
    {
        return getDefaultResourceDescription(getDefaultResourceId());
    }

    public static String getDefaultResourceDescription(int iResourceId)
    {
        int found_index = findDefaultResourceIndex(iResourceId);
        // An index outside the descriptions array yields an empty description rather than an
        // exception.
        return (found_index < 0 || found_index >= mDefaultResourcesDescriptions.length) ?
                "" : mDefaultResourcesDescriptions[found_index];
    }

    public static String getResourceString(int iResourceId)
    {
        return App.ApplicationContext.getString(iResourceId);
    }

    private boolean checkDragCoords(MotionEvent e1, MotionEvent e2) {
        return mDragProcessorListener.checkDragCoords(e1, e2);
    }

    private void refreshView() {
        mDragProcessorListener.refreshView();
    }

    public boolean isCropMode() {
        // Both zoom and save modes count as crop mode.
        return (mOperationalMode == OperationalMode.OM_ZOOM || mOperationalMode == OperationalMode.OM_SAVE);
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

    protected void updateWindowLayout() {
        AppHelper.updateWindowLayout(getWindow(), -1, -1);
        // The main layout is made visible only after the window layout has been updated, and only
        // if it is not already visible.
        if (mMainLayout != null && (mMainLayout.getVisibility() != View.VISIBLE)) {
            mMainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("before onWindowFocusChanged: " + (hasFocus ? "true" : "false"));
        super.onWindowFocusChanged(hasFocus);
        // The layout is refreshed only when focus is gained, never when it is lost.
        if (hasFocus) {
            updateWindowLayout();
        }
        Log.i("after onWindowFocusChanged: " + (hasFocus ? "true" : "false"));
    }

    public boolean isPlaying() {
        // False when there is no frames view.
        return (getFramesView() != null && getFramesView().isPlaying());
    }

    public static boolean isAdvancedLogging() {
        return PreferencesActivity.isAdvancedLogging();
    }

    /**
     * Silent mode is exactly the inverse of advanced logging.
     */
    public static boolean isSilentMode() {
        return !isAdvancedLogging();
    }

    public static void setAdvancedLogging(boolean iValue) {
        // Both silent-mode switches are set to the inverse of the advanced-logging flag.
        Helpers.SilentMode = !iValue;
        Log.setSilentMode(!iValue);
        Log.i("Start setAdvancedLogging(" + (iValue?"true":"false") + ")");
        Log.setSilentMode(!iValue);
        Log.i("Finish setAdvancedLogging");
    }

    public BaseFilesListDialog.OnRenamedFileProcessListener getOnRenamedFileProcessListener() {
        return mOnRenamedFileProcessListener;
    }

    public BaseFilesListDialog.OnGetFileInfoListener getOnGetFileInfoListener() {
        return new BaseFilesListDialog.OnGetFileInfoListener() {

            @Override
            public boolean onGetFileInfo(BaseFilesListDialog iDialog, File iCurrentFile) {
                boolean result = true;
                // A null file becomes an empty name, so the extension check never receives null.
                String srcFileName = (iCurrentFile != null) ? iCurrentFile.getName() : "";
                if (AppHelper.checkExtension(srcFileName) && getFramesView() != null) {
                    // The second argument is the silent flag, that is, true when advanced logging
                    // is off.
                    String info = getFramesView().getMediaInfo(iCurrentFile.getAbsolutePath(), !MovesExplorerActivity.isAdvancedLogging());
                    AppHelper.showMessage(MovesExplorerActivity.this.getContext(),
                            getString(R.string.file_info_text), R.drawable.btn_info_light, info);
                }
                else {
                    // False when the name fails the extension check or there is no frames view.
                    result = false;
                }
                return result;
            }
        };
    }

    public BaseFilesListDialog.OnGetFilePreviewListener getOnGetFilePreviewListener() {
        return new BaseFilesListDialog.OnGetFilePreviewListener() {

            @Override
            public boolean onGetFilePreview(BaseFilesListDialog iDialog, int iSelectedFileIndex, File iCurrentFile) {
                boolean result = false;
                String srcFileName = (iCurrentFile != null) ? iCurrentFile.getName() : "";
                if (AppHelper.checkExtension(srcFileName)) {
                    showPreviewDialog(MovesExplorerActivity.this.getContext(), iDialog, iSelectedFileIndex, iCurrentFile);
                }
                return result;
            }
        };
    }

    public void saveSettings() {
        // These preferences are private to this activity, not the application-wide defaults.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferencesWriter sharedPrefectencesWriter = new SharedPreferencesWriter(prefs);
            saveInstanceState(sharedPrefectencesWriter);
        }
    }

    public void updateButtonsDrawable(BasicImageButton iBtnSave, boolean iIsPlayEnabled, int iResIdTrue, int iResIdFalse) {
        if (iBtnSave != null) {
            // The border is drawn only when the flag is set. Enabled buttons lose their border and
            // disabled ones get a transparent dialog background. This logic is duplicated in the
            // OfdImageButton overload below, so the two must be changed together.
            if (mButtonsBorderFlag) {
                iBtnSave.setBorderDrawable(iIsPlayEnabled ? null : AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
            }
            applyStateColors(iBtnSave, iIsPlayEnabled);
            if (iIsPlayEnabled) {
                iBtnSave.setFaceDrawable(iResIdTrue);
            }
            else {
                iBtnSave.setFaceDrawable(iResIdFalse);
            }
        }
    }

    /**
     * Same rules as the BasicImageButton overload, but the face is set through setImageResource.
     */
    public void updateButtonsDrawable(OfdImageButton iBtnSave, boolean iIsPlayEnabled, int iResIdTrue, int iResIdFalse) {
        if (iBtnSave != null) {
            if (mButtonsBorderFlag) {
                iBtnSave.setBorderDrawable(iIsPlayEnabled ? null : AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
            }
            applyStateColors(iBtnSave, iIsPlayEnabled);
            if (iIsPlayEnabled) {
                iBtnSave.setImageResource(iResIdTrue);
            }
            else {
                iBtnSave.setImageResource(iResIdFalse);
            }
        }
    }

    private void showModesToast() {
        if (PreferencesActivity.getData().isShowModeChangeMessages()) {
            String message = "";
            int modes_count = 0;
            if (PreferencesActivity.getData().isSensorsMode()) {
                // The separator is placed only between messages, and one final period is added
                // when the toast is shown. With the accelerometer and gesture modes on, the text
                // reads "A.\n\nB.".
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.accelerometer_is_on_message);
                modes_count++;
            }
            if (PreferencesActivity.getData().isGestureMode()) {
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.gesture_mode_is_on_text);
                modes_count++;
            }

            // Grayscale is reported when coloured mode is off, unlike the two checks above, which
            // report a mode that is on.
            if (!PreferencesActivity.getData().isColoredMode()) {
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.grayscale_mode_is_on_text);
                modes_count++;
            }

            if (modes_count > 0 && !Helpers.isEmpty(message)) {
                Helpers.showToast(this, message + ".", false);
            }
        }
    }

    public void showTime() {
        Time time = new Time();
        time.setToNow();
        Helpers.showToast(this, time.format(getString(R.string.time_format_text)), 28.0f, false);
    }

    public void encodeTest(final String iFileExtension) {
        // iFileExtension must not be null, because it is upper-cased here before the dialog
        // exists.
        FileInputDialog files_dialog = new FileInputDialog(this, getString(R.string.save_file_text) + ":" + iFileExtension.toUpperCase(),
                R.drawable.btn_save_light, FileData.getExternalStorageDirectory(), "ttt", iFileExtension, true,
                PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener,
                new FileInputDialog.OnFileInputListener() {

            @Override
            public boolean onFileInput(FileInputDialog iDialog, String iInputDir, String iInputName, String iInputExtension) {
                try {
                    // A name of one character is rejected the same way as an empty one.
                    if (!Helpers.isEmpty(iInputDir) && !Helpers.isEmpty(iInputName) && iInputName.length() > 1) {
                        mFilesDialog = null;
                        String encoder_type = NativeFFMpegEncoder.getEncoderType(iFileExtension, "");
                        String mime_type = NativeFFMpegEncoder.getMimeType(iFileExtension, encoder_type);
                        String encoder_description = NativeFFMpegEncoder.getDescription(iFileExtension, encoder_type);
                        // Encoding is attempted only when both an encoder type and a MIME type are
                        // known. The warning names the encoder description when there is one and
                        // otherwise the raw extension.
                        if (Helpers.isEmpty(encoder_type) || mime_type == null) {
                            String error_message = String.format(Locale.getDefault(),
                                    getString(R.string.cant_get_encoder_data_for_extension_format_warning_text),
                                    (!Helpers.isEmpty(encoder_description) ? encoder_description : iFileExtension));
                            Helpers.showToast(MovesExplorerActivity.this, error_message, true);
                        }
                        else {
                            String new_file_extension = iFileExtension;
                            // Saves at a scale of 1.0, with the frame rate taken from the frames
                            // view's save rate.
                            float save_scale = 1.0f;
                            float save_fps = (float)mFramesView.getSaveFps();
                            VideoSegment video_segment = createVideoSegment(iInputDir, iInputName, new_file_extension,
                                    encoder_type, mime_type, save_scale, save_fps);
                            if (VideoSegment.isValid(video_segment)) {
                                VideoSegment save_segment = video_segment;
                                // The same segment is passed both as the segment to encode and as
                                // the segment to save.
                                saveFile(video_segment, save_segment, null);
                            }
                        }
                    }
                    else {
                        Helpers.showToast(MovesExplorerActivity.this, getString(R.string.find_files_non_empty_pattern_warning_text), true);
                    }
                }
                catch(Throwable err) {
                    showErrorMessage(getString(R.string.find_files_title_text), err);
                }

                // Reports true exactly when the name has at least two characters, mirroring the
                // check above. This holds whether the encoder lookup failed, the save ran, or an
                // error was caught.
                return iInputName != null && iInputName.length() > 1;
            }
        },
                new SimpleDialogListener(), getOnRenamedFileProcessListener(),
                getOnGetFileInfoListener(), getOnGetFilePreviewListener(), getGetFileImageListener());
        if (files_dialog != null) {
            files_dialog.show();
        }
    };

    public void showReleaseContextMenuDialog() {
        // Only one context menu exists at a time. The field is shared with the info menu and reset
        // in onClosed, so while either menu is open, a request for either one does nothing.
        if (mContextMenuDialog == null) {
            mContextMenuDialog = new ContextMenuDialog(
                    MovesExplorerActivity.this, getString(R.string.release_submenu_item),
                    R.drawable.ofd_btn_context_menu_light,
                    -1, PreferencesActivity.getData().getContextMenuColors(), false,
                    new ContextMenuDialog.OnCloseMenuListener() {

                        @Override
                        public void onClosed(ContextMenuDialog dialog) {
                            mContextMenuDialog = null;
                        }

                        @Override
                        public void onCancelled(ContextMenuDialog dialog) {
                            // NOP
                        }
                    });
            float TEXT_SIZE = 18;
            int BACK_COLOR = PreferencesActivity.getData().getMenuButtonsFaceColor();
            int[] text_colors = new int[] { PreferencesActivity.getData().getTextColor(), PreferencesActivity.getData().getTextShadowColor() };
            // The second button colour is the face colour scaled by 0.7.
            int[] buttons_colors = new int[] { BACK_COLOR, OfdImageButton.scaleColor(0.7f, BACK_COLOR) };
            // With no frames loaded, no entries are added and the menu opens empty.
            if (!mFramesView.isEmpty()) {
                // A clear entry is offered only for a list that is non-empty when the menu is
                // built. The list is then cleared in place after confirmation, so every holder of
                // the same list object sees it emptied.
                if (!Helpers.isEmpty(mRecentFilesList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_recents_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            // Acts only on a non-negative id, and every
                                            // destructive entry asks for confirmation before
                                            // running.
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_recents_item),
                                                        getString(R.string.clear_recents_confirm),
                                                        R.drawable.btn_open_recent_files_light,
                                                        new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mRecentFilesList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                if (!Helpers.isEmpty(mFavouriteFilesList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_favourites_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_favourites_item),
                                                        getString(R.string.clear_favourites_confirm),
                                                        R.drawable.btn_open_favourites_light,
                                                        new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mFavouriteFilesList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                if (!Helpers.isEmpty(mSaveSegmentsList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_save_segments_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_save_segments_item),
                                                        getString(R.string.clear_save_segments_confirm),
                                                        R.drawable.btn_open_save_segments_light,
                                                        new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mSaveSegmentsList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.reset_colors_item), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            AppHelper.showConfirm(iItemsList.getContext(),
                                                    getString(R.string.reset_colors_item),
                                                    getString(R.string.clear_colors_confirm),
                                                    R.drawable.btn_palette_light,
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            clearColors();
                                                        }
                                                    }, null);
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.reset_preferences_item), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            AppHelper.showConfirm(iItemsList.getContext(),
                                                    getString(R.string.reset_preferences_item),
                                                    getString(R.string.clear_preferences_confirm),
                                                    R.drawable.btn_preferences_light,
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            clearPreferences();
                                                        }
                                                    }, null);
                                        }
                                    }

                        }
                )));
            }
            mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
        }
    }

    public void rotateViewCW() {
        if (getFramesView() != null) {
            getFramesView().rotateViewCW();
            // The output view is refreshed after every rotation so that it matches the new
            // orientation.
            updateOutputView();
        }
    };

    public boolean isOpenGl() {
        // OpenGL output is assumed exactly when the frames view has a renderer.
        return getFramesView() != null && getFramesView().getRenderer() != null;
    }

    public void rotateViewCCW() {
        if (getFramesView() != null) {
            getFramesView().rotateViewCCW();
            updateOutputView();
        }
    };

    public void showInfoContextMenuDialog() {
        // Shares the single-menu rule with the release menu through mContextMenuDialog.
        if (mContextMenuDialog == null) {
            // The title always carries the application version, and the OpenGL note is added only
            // when the frames view has a renderer.
            mContextMenuDialog = new ContextMenuDialog(
                    MovesExplorerActivity.this, getString(R.string.info_submenu_item) +
                            ": v" + AppHelper.getApplicationVersion(MovesExplorerActivity.this) + "." +
                            (isOpenGl() ? (" " + getString(R.string.opengl_output_flag_pref_title_text) + ".") : ""),
                    R.drawable.ofd_btn_context_menu_light,
                    -1, PreferencesActivity.getData().getContextMenuColors(), false,
                    new ContextMenuDialog.OnCloseMenuListener() {

                        @Override
                        public void onClosed(ContextMenuDialog dialog) {
                            mContextMenuDialog = null;
                        }

                        @Override
                        public void onCancelled(ContextMenuDialog dialog) {
                            // NOP
                        }
                    });
            float TEXT_SIZE = 18;
            int BACK_COLOR = PreferencesActivity.getData().getMenuButtonsFaceColor();
            int[] text_colors = new int[] { PreferencesActivity.getData().getTextColor(),
                    PreferencesActivity.getData().getTextShadowColor() };
            int[] buttons_colors = new int[] { BACK_COLOR, OfdImageButton.scaleColor(0.7f, BACK_COLOR) };
            // The info entries appear only when the frames view holds content.
            if (!mFramesView.isEmpty()) {
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.file_info_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showFileInfoDialog();
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.library_info_title_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showLibraryInfoDialog();
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.system_info_title_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showSystemInfoDialog();
                                        }
                                    }

                        }
                )));
            }
            mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
        }
    };

	private void showWebDialog() {
		pause(null);
		resetOperationalMode();
		cancelFilesDialog();
		// Earlier download tasks are released before browsing for a new download.
		BaseAsyncTask.releaseTasks(BaseDownloadTask.class, null);
		if (!AppHelper.isInternetAvailable(this)) {
			Helpers.showToast(this, getString(R.string.internet_connection_warning_text), true);
		}
		else {
			mDownloadFileUrl = AppHelper.correctUrl(mDownloadFileUrl);
			// An empty or uncorrectable URL falls back to the YouTube home page.
			mDownloadFileUrl = (!Helpers.isEmpty(mDownloadFileUrl) ? mDownloadFileUrl : "http://www.youtube.com");
			try {
				mFilesDialog = new WebDialog(this, mDownloadFileUrl, false, new FilesDialogListener() {
					@Override
					public boolean onOk(BaseDialog iDialog) {
						String _url = ((WebDialog) iDialog).getUrl();
						String _titlePart = ((WebDialog) iDialog).getTitle();
						boolean _result = downloadFromUrl(_url, _titlePart);
						return _result;
					}
				});
				if (mFilesDialog != null) {
					mFilesDialog.show();
				}
			}
			catch (Throwable e) {
				ExHelper.processException(e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * YouTube URLs go to format extraction by video id; any other URL goes to the destination
	 * dialog. Returns false, with a toast, only for an empty URL.
	 */
	private boolean downloadFromUrl(String iUrl, String iTitlePart) {
		boolean _result = false;
		if (!Helpers.isEmpty(iUrl)) {
			if (VideoFormat.isYouTubeUrl(iUrl)) {
				String _id = VideoFormat.extractId(iUrl);
				downloadFormatsFromYouTube(_id, iTitlePart);
				mDownloadVideoId = Helpers.notNullString(_id);
			}
			else {
				showDownloadDestinationDialog(iUrl, iTitlePart);
			}
			mDownloadFileUrl = Helpers.notNullString(iUrl);
			_result = true;
		}
		else {
			Helpers.showToast(this, getString(R.string.download_file_empty_input_warning_text), true);
		}
		return _result;
	}

	private void showDownloadDestinationDialog(final String url, String iTitlePart) {
		// The extension comes from the URL and is appended to whatever name the user enters.
		final String ext = Helpers.extractFileExtension(url);
		String _filename = Helpers.validString(Helpers.extractFileName(url), Helpers.extractFileName(mDownloadFileName));
		new FileInputDialog(this, new StringBuilder(getString(R.string.download_file_text)).append(!Helpers.isEmpty(iTitlePart) ? ": " + iTitlePart : "")
				.toString(), R.drawable.btn_web_light, mDownloadFilePath, _filename, ext, true, PreferencesActivity.getData().getDialogColors(),
				AppHelper.CreateDrawablesListener, new FileInputDialog.OnFileInputListener() {
					@Override
					public boolean onFileInput(FileInputDialog dlg, String root, String filename, String fileExtension) {
						boolean result = true;
						try {
							// Builds the target name as name plus extension, e.g. "clip" and "mp4"
							// give "clip.mp4".
							downloadFileFromUrl(url, root, new StringBuilder(String.valueOf(filename)).append(".").append(ext).toString());
							mDownloadFileName = Helpers.notNullString(filename);
							mDownloadFilePath = root;
						}
						catch (Throwable e) {
							ExHelper.processException(e);
						}
						// The result depends only on the name length, not on whether the call
						// above threw; a name of one character gives false.
						result = filename != null ? (filename.length() > 1) : false;
						return result;
					}
				}, new SimpleDialogListener(), getOnRenamedFileProcessListener(), getOnGetFileInfoListener(), getOnGetFilePreviewListener(),
				getGetFileImageListener()) {
			@Override
			protected void init(int iContentViewId, String iRoot, String iFileName, String iFileExtension) {
				super.init(iContentViewId, iRoot, iFileName, iFileExtension);

				findViewById(R.id.dotTextView).setVisibility(View.VISIBLE);
				findViewById(R.id.file_extension_layout).setVisibility(View.VISIBLE);
				mFileExtensionEdit.setEnabled(true);
				mPathNameEdit.setEnabled(true);
			}
		}.show();
	}

	private void showDownloadFileDialog() {
		pause(null);
		BaseAsyncTask.releaseTasks(BaseDownloadTask.class, null);
		if (!AppHelper.isInternetAvailable(this)) {
			Helpers.showToast(this, getString(R.string.internet_connection_warning_text), true);
		}
		else {
			mDownloadFileUrl = Helpers.validString(mDownloadFileUrl, "");
			// Download folder and name default to the last save folder and name when no download
			// has been made yet.
			mDownloadFilePath = Helpers.validString(mDownloadFilePath, mSaveFilePath);
			mDownloadFileName = Helpers.validString(mDownloadFileName, mSaveFileName);
			new UrlInputDialog(this, getString(R.string.download_file_text), R.drawable.btn_web_light, mDownloadFileUrl, AppHelper.CreateDrawablesListener,
					new UrlInputDialog.OnUrlInputListener() {
						@Override
						public boolean onInput(UrlInputDialog dlg, String input) {
							boolean result = downloadFromUrl(input, "");
							return result;
						}
					}, new SimpleDialogListener()).show();
		}
	}

	private void showDownloadYoutubeDialog() {
		pause(null);
		BaseAsyncTask.releaseTasks(BaseDownloadTask.class, null);
		if (!AppHelper.isInternetAvailable(this)) {
			Helpers.showToast(this, getString(R.string.internet_connection_warning_text), true);
		}
		else {
			mDownloadVideoId = Helpers.validString(mDownloadVideoId, "");
			mDownloadFilePath = Helpers.validString(mDownloadFilePath, mSaveFilePath);
			mDownloadFileName = Helpers.validString(mDownloadFileName, mSaveFileName);
			new VideoIdInputDialog(this, getString(R.string.download_from_youtube_text), R.drawable.btn_youtube_light, mDownloadVideoId,
					AppHelper.CreateDrawablesListener, new VideoIdInputDialog.OnVideoIdInputListener() {
						@Override
						public boolean onInput(VideoIdInputDialog dialog, String input) {
							boolean result = false;
							// An empty id is rejected with a toast, and the dialog gets false.
							if (!Helpers.isEmpty(input)) {
								downloadFormatsFromYouTube(input, "");
								mDownloadVideoId = Helpers.notNullString(input);
								result = true;
							}
							else {
								Helpers.showToast(MovesExplorerActivity.this, getString(R.string.download_file_empty_input_warning_text), true);
							}
							return result;
						}
					}, new SimpleDialogListener()).show();
		}
	}

	private void downloadFileFromUrl(final String url, final String iRoot, final String iFileName) {
		// The download starts only through the runnable passed to this check for the target path.
		AppHelper.callRunnableIfFileExistsChecked(this, Helpers.makePath(iRoot, iFileName), new Runnable() {
			@Override
			public void run() {
				// Releases earlier download tasks right before starting, so this download does not
				// run alongside them.
				BaseAsyncTask.releaseTasks(BaseDownloadTask.class, null);
				new DownloadFileTask(MovesExplorerActivity.this, App.getTid(), url, iRoot, iFileName, mMainCancelTasksRunnable).execute();
			}
		}, null);
	}

	private void downloadFormatsFromYouTube(String videoId, String iTitlePart) {
		BaseAsyncTask.releaseTasks(BaseDownloadTask.class, null);
		new DownloadFromYouTubeTask(this, App.getTid(), videoId, iTitlePart, mMainCancelTasksRunnable).execute();
	}

	/**
	 * Reloads the current file when the given path names it. Paths are compared canonically and
	 * without case. Returns true whenever both paths resolve, even with no match; returns false
	 * for an empty name or on an exception.
	 */
	public boolean checkLoadedFile(String iLoadedFileName) {
		boolean _result = false;
		if (!Helpers.isEmpty(iLoadedFileName)) {
			File _loadedFile = new File(Helpers.makePath(mPath, mFileName));
			File _srcFile = new File(iLoadedFileName);
			if ((_loadedFile != null) && (_srcFile != null)) {
				try {
					String _lowerFileName = _loadedFile.getCanonicalPath().toLowerCase();
					String _lowerSrcFileName = _srcFile.getCanonicalPath().toLowerCase();
					// The currently loaded file was replaced: reload it and reset the frame range
					if (_lowerFileName.compareToIgnoreCase(_lowerSrcFileName) == 0) {
						// Must be registered before processSelectedFile so it sees the decode that
						// call triggers.
						mFramesView.registerOnAfterDecodeListener(new BasicFramesView.OnAfterDecodeListener() {
							@Override
							public void onAfterDecode(BasicFramesView iControl) {
								if (iControl != null) {
									// Unregisters itself so the range reset runs only once.
									iControl.unregisterOnAfterDecodeListener(this);
									int _fAmount = iControl.getFramesAmount();
									iControl.setMinFrameIndex(0);
									iControl.setFrameIndex(0);
									// Resets the range to the whole file, e.g. 120 frames give
									// 0..119.
									iControl.setMaxFrameIndex(_fAmount - 1);
								}
							}
						});
						processSelectedFile(0, true);
					}
					_result = true;
				}
				catch (Throwable e) {
					ExHelper.processException(e);
					_result = false;
				}
			}
		}
		return _result;
	}

	public void showFoldersManager() {
		pause(null);
		resetOperationalMode();
		cancelFilesDialog();
		mFilesDialog = new OpenFolderDialog(this, getString(R.string.folders_manager_item), R.drawable.ofd_folder_light, Helpers.notNullString(mPath),
				new String[] { "" }, mFindText, PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener,
				new OpenFolderDialog.OnFolderSelectedListener() {
					@Override
					public void onFolderSelected(OpenFolderDialog dialog, File folder) {
						// Keeps the previous path when no folder is given.
						mPath = Helpers.notNullString(folder != null ? folder.getAbsolutePath() : mPath);
						mFolderFiles.clear();
						OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);
					}
				}, getOnRenamedFileProcessListener());
	}

	public void showFilesManager() {
		pause(null);
		resetOperationalMode();
		cancelFilesDialog();
		mFilesDialog = new OpenFileDialog(MovesExplorerActivity.this, getString(R.string.files_manager_item), R.drawable.btn_box_small_light,
				mPath, mFileName, null, mFindText, PreferencesActivity.getData().getDialogColors(), new FilesDialogListener(), null,
				AppHelper.CreateDrawablesListener, getOnRenamedFileProcessListener(), getFileSelectedListener(), null, false, false, true) {
			// File info is offered only for files whose extension AppHelper.checkExtension
			// accepts.
			@Override
			public boolean isFileInfoEnabled(File iFile) {
				boolean result = super.isFileInfoEnabled(iFile);
				result = result && AppHelper.checkExtension(iFile.getName());
				return result;
			}

			@Override
			public boolean isFolderDeleteEnabled() {
				return true;
			}

			@Override
			public boolean isFileDeleteEnabled() {
				return true;
			}
		};

		((BaseFilesDialog)mFilesDialog).setIndeterminateDrawable(getResources().getDrawable(R.drawable.ofd_gray_progress));

		mFilesDialog.show();
	}

	/**
	 * Removes entries whose path no longer exists or cannot be read. Entries may be path strings
	 * or ItemData; nulls and other types are kept.
	 */
	private void correctFilesList(List<?> iList) {
		try {
			if (!Helpers.isEmpty(iList)) {
				// Iterates backwards so remove(i) does not shift unvisited entries.
				for (int i = iList.size() - 1; i >= 0; i--) {
					Object _obj = iList.get(i);
					if (_obj != null) {
						String _path = null;
						if (_obj instanceof String) {
							_path = (String) _obj;
						}
						else if (_obj instanceof ItemData) {
							_path = ((ItemData) _obj).getText();
						}
						File _file = _path != null ? new File(_path) : null;
						if ((_file != null) && (!_file.exists() || !_file.canRead())) {
							iList.remove(i);
						}
					}
				}
			}
		}
		catch (Throwable e) {
			// Exceptions, e.g. from a list that cannot be modified, are reported and the list is
			// left partly filtered.
			ExHelper.processException(e);
		}
	}

	protected boolean isAddEnabled() {
		// Adding to favourites needs loaded frames, a path and a file name, and the file must not
		// already be in the favourites list.
		boolean result = !mFramesView.isEmpty() && !Helpers.isEmpty(mPath) && !Helpers.isEmpty(mFileName) && ListHelpers.findPathItem(mFavouriteFilesList, new FileItemData(Helpers.makePath(mPath, mFileName))) < 0;
		return result;
	}

	private RadialToolbarDialog createRadialToolbarDialog(List<BaseToolbarDialog.OnInitializeButtonListener> iInitializeButtonListeners, boolean iCenterButton) {
		// Returns null while a quick action or a radial toolbar exists. Dismissal clears
		// mRadialToolbar so a later call can create one again.
		return mQuickAction == null && mRadialToolbar == null ? new RadialToolbarDialog(this, iInitializeButtonListeners, true, iCenterButton) {
			@Override
			public void dismiss() {
				mRadialToolbar = null;

				super.dismiss();
			}
		} : null;
	}

	private void showZoomQuickAction() {
		ItemsChecker itemsChecker = new ItemsChecker() {
			@Override
			public boolean getEnableState(BaseQuickAction iBaseQuickAction, int iActionId) {
				boolean result = true;
				// Action ids are positions in the arrays passed below: 0 zoom mode, 1 an empty
				// slot that is always disabled, 2 decrease, 3 increase, 4 normal zoom.
				switch (iActionId) {
					case 0:
						// Zoom mode can start only when no other operational mode is active.
						result = !mLockZoomChangeFlag && mOperationalMode == OperationalMode.OM_UNDEFINED;
						break;
					case 1:
						result = false;
						break;
					case 2:
						// The 1e-5 margin treats a float scale within rounding of the limit as
						// being at the limit.
						result = !mLockZoomChangeFlag && (mFramesView.getZoomScale() > (mFramesView.getMinZoomScale() + 1e-5));
						break;
					case 3:
						result = !mLockZoomChangeFlag && (mFramesView.getZoomScale() < (mFramesView.getMaxZoomScale() - 1e-5));
						break;
					case 4:
						result = !mLockZoomChangeFlag && !mFramesView.isNormalZoom();
						break;
					default:
						result = super.getEnableState(iBaseQuickAction, iActionId);
				}
				return result;
			}
		};
		showButtonsBaseQuickAction(mZoomBtn, getString(R.string.zoom_text), !mLockZoomChangeFlag, false, itemsChecker, new int[] { 0,
				0, 100, 100, 0 }, new int[] { R.drawable.btn_scale_light, 0,
				R.drawable.btn_zoom_decrease_light_1, R.drawable.btn_zoom_increase_light_1, R.drawable.btn_zoom_collapse_light }, null,
				new BaseQuickAction.OnActionClickListener[] { new BaseQuickAction.OnActionClickListener() {
					@Override
					public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
						dismissBaseQuickAction(iBaseQuickAction);
						startZoomMode();
					}
				}, null, new BaseQuickAction.OnActionClickListener() {
					@Override
					public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
						decreaseZoom(1f);
					}
				}, new BaseQuickAction.OnActionClickListener() {
					@Override
					public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
						increaseZoom(1f);
					}
				}, new BaseQuickAction.OnActionClickListener() {
					@Override
					public void onClick(BaseQuickAction iBaseQuickAction, View iView) {
						resetToNormalZoom();
					}
				} }, new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Toggles the lock that every zoom action checks.
				mLockZoomChangeFlag = !mLockZoomChangeFlag;
			}
		});
	}

    private void showRadialCommonToolbar() {
        // Every toolbar builder stores its result in mRadialToolbar, so only one toolbar exists at
        // a time. A call made while any toolbar is still held does nothing, even if it is a
        // different kind of toolbar.
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Settings button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_preferences_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showSettings();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return true;
                }

            });
            // Save current clip
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_save_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    startSaveMode();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return !mFramesView.isEmpty();
                }

            });
            // Web button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_web_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showWebDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Network availability is checked each time the enabled state is queried, not
                    // once when the toolbar is built. The same applies to the download and YouTube
                    // buttons.
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // Download button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_download_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showDownloadFileDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // YouTube Download button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_youtube_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showDownloadYoutubeDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // Make shortcut button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_shortcut_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    makeShortcut();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Find Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_find_file_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFindFilesDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Info button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_info_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showInfoContextMenuDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Help button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.ofd_btn_help_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showHelpDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return true;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    private void showRadialOpenToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Open File button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenFileDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Open Favourites File button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_favourites_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenFavouritesDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The && short-circuits, so the favourites list is read only when a frames
                    // view exists.
                    return mFramesView != null && !mFavouriteFilesList.isEmpty();
                }

            });
            // Open Recent Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_recent_files_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenRecentsDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The recent files list is read only when a frames view exists, for the same
                    // reason.
                    return mFramesView != null && !mRecentFilesList.isEmpty();
                }

            });
            // Add File to Favourites button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_favourite_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The path is built from mPath and mFileName at click time, so it names
                    // whatever file is current then.
                    addFavouriteFile(Helpers.makePath(mPath, mFileName));
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null && isAddEnabled();
                }

            });
            // Open Demo Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_pkg_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenDemoDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Open Save Video Segments button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_save_segments_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showVideoSegmentsDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null && !Helpers.isEmpty(mSaveSegmentsList);
                }

            });
            // Gallery button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_videos_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showGalleryDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Folder manager
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.ofd_folder_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFoldersManager();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // File manager
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_file_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFilesManager();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    /**
     * The enable tests in this toolbar read frame indices from mFramesView without a null test, so
     * this toolbar is built only while a frames view exists.
     */
    protected void showRadialRangeToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Range button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetOperationalMode();
                    // The argument is read after resetOperationalMode() has run, so it reflects
                    // the mode that reset leaves behind, not the mode at click time. The button is
                    // only enabled in OM_UNDEFINED.
                    setRangeMode(mOperationalMode != OperationalMode.OM_RANGE);
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mOperationalMode == OperationalMode.OM_UNDEFINED;
                }

            });
            // Fit to frames
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The toolbar replays the on-screen range button, so the same handler runs as
                    // for a tap. applyRangeEdit() must follow it, or the edit made by the click is
                    // not applied. The range buttons return false, while the buttons that switch
                    // mode or open another screen return true.
                    mBothRangeFitBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled only while the range is narrower than the whole clip. With 100
                    // frames, min 0 and max 99 disable it; min 5 or max 90 enables it.
                    return mFramesView.getMinFrameIndex() > 0 || mFramesView.getMaxFrameIndex() < mFramesView.getFramesAmount() - 1;
                }

            });
            // Max Fit
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The fit buttons are driven by long click and the flag buttons by plain
                    // click. Swapping the two would trigger the other action of the on-screen
                    // button.
                    mMaxRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // With 100 frames, this is enabled for any max other than 99.
                    return mFramesView.getMaxFrameIndex() != mFramesView.getFramesAmount() - 1;
                }

            });
            // Max Flag BTN
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_max_flag_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMaxRangeFlagBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView.getFrameIndex() != mFramesView.getMaxFrameIndex();
                }

            });
            // Use from Current to Max
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_from_current_to_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The min flag is set before the max is fitted, and applyRangeEdit() runs once
                    // after both. With 100 frames, a current frame of 40, min 10 and max 60, the
                    // result is the range 40..99.
                    mMinRangeFlagBtn.performClick();
                    mMaxRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled if either end would change. With a current frame equal to min and
                    // max at the last frame, the edit is a no-op and the button is disabled.
                    return (mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex()) || (mFramesView.getMaxFrameIndex() != mFramesView.getFramesAmount() - 1);
                }

            });
            // Min Flag BTN
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_flag_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMinRangeFlagBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex();
                }

            });
            // Min Fit
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMinRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled for any min above frame 0.
                    return mFramesView.getMinFrameIndex() != 0;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    /**
     * Each zoom button's enable test combines the lock flag with a bound on the current zoom
     * scale.
     */
    protected void showEllipticZoomToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Lock Zoom button
            toolbarListeners.add(new BaseToolbarDialog.OnInitializeButtonListener() {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetToNormalZoom();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // mLockZoomChangeFlag disables every zoom button in this toolbar, including
                    // this one.
                    return !mLockZoomChangeFlag && !mFramesView.isNormalZoom();
                }

                public int getId() {
                    return -1;
                }

                public int getImageId() {
                    return btn_lock_light_id;
                }

            });
            // Scale button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_scale_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    startZoomMode();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Entering zoom mode is allowed only when no other operational mode is active.
                    return !mLockZoomChangeFlag && (mOperationalMode == OperationalMode.OM_UNDEFINED);
                }

            });
            // Zoom in 1x button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_increase_light_1) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    increaseZoom(1.0f);
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The 1e-05 margin keeps float rounding from leaving the button enabled at the
                    // limit. For example, with a max of 4.0 and a scale of 3.999999, the test is
                    // 3.999999 < 3.99999, which is false, so the button is disabled.
                    return !mLockZoomChangeFlag && (mFramesView.getZoomScale() < mFramesView.getMaxZoomScale() - 1e-05);
                }

            });
            // Normal Zoom button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_collapse_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetToNormalZoom();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return !mLockZoomChangeFlag && !mFramesView.isNormalZoom();
                }

            });
            // Zoom out 1x button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_decrease_light_1) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    decreaseZoom(1.0f);
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // This uses the same margin as zoom-in, mirrored. With a min of 1.0 and a
                    // scale of 1.000001, the test is 1.000001 > 1.00001, which is false, so the
                    // button is disabled.
                    return !mLockZoomChangeFlag && (mFramesView.getZoomScale() > mFramesView.getMinZoomScale() + 1e-05);
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    protected void showSaveFolderDialog(File src_folder, String[] filter_extensions) {
        // At most one save dialog is open at a time. Nothing is shown without a frames view or
        // when the folder cannot be read.
        if ((mSaveFilesDialog == null) && (mFramesView != null) && BaseFilesListDialog.isReadableFolder(src_folder)) {
            List<ItemData> filesList = BaseFilesListDialog.getFolderFiles(src_folder, filter_extensions, null);
            // An empty listing after extension filtering shows no dialog.
            if (!Helpers.isEmpty(filesList)) {
                int image_id = R.drawable.btn_save_folder_light;
                String title = getString(R.string.save_folder);
                // The dialog is opened at the parent folder but receives the files listed from
                // src_folder. For a folder with no parent, getParentFile() returns null, and that
                // null is what the readability check receives. Nothing is shown unless that check
                // passes.
                File src_parent_folder = src_folder.getParentFile();
                if (BaseFilesListDialog.isReadableFolder(src_parent_folder)) {
                    showSaveFilesDialog(image_id, title, src_parent_folder.getAbsolutePath(), filesList);
                }
            }
        }
    }
	
	protected void showSaveFilesDialog(
			int image_id,
			String title,
			String src_path,
			List<ItemData> filesList) {
		// Only one save dialog at a time. It also needs a frames view, a source path and a
		// non-empty file list.
		if (mSaveFilesDialog == null && mFramesView != null && src_path != null && !Helpers.isEmpty(filesList)) {
			// Playback and all background tasks stop before the dialog appears.
			pause(null);
			BaseAsyncTask.releaseAllTasks(null);
			cancelSaveFilesDialog();
			if (!Helpers.isEmpty(filesList)) {
				mSaveFilesDialog = new SaveFilesDialog(
						MovesExplorerActivity.this,
						image_id,
						title,
						src_path,
						filesList,
						mSaveFilePath,
						AppHelper.CreateDrawablesListener,
						null,
						new SaveFilesDialog.DialogListener() {
							
							@Override
							public void onShow(
									BaseDialog iDialog) {
							}
							
							@Override
							public void onDismissed(
									BaseDialog iDialog) {
								// Cleared before the task starts, so a new save dialog can be
								// opened afterwards.
								mSaveFilesDialog = null;
								if (iDialog != null && iDialog.getResult() && createSavePath(iDialog)) {
									if (iDialog instanceof SaveFilesDialog) {
										mSaveFilePath = ((SaveFilesDialog) iDialog).getPathName();
										GetVideoSegmentsTask.start(MovesExplorerActivity.this, (SaveFilesDialog) iDialog, true, null, mMainCancelTasksRunnable);
									}
								}
							}
							
							@Override
							public boolean onAddSegment(
									BaseDialog iDialog) {
								boolean Result = false;
								if (createSavePath(iDialog)) {
									if (iDialog instanceof SaveFilesDialog) {
										mSaveFilePath = ((SaveFilesDialog) iDialog).getPathName();
										// Same call as on dismiss, but with false instead of true.
										GetVideoSegmentsTask.start(MovesExplorerActivity.this, (SaveFilesDialog) iDialog, false, null, mMainCancelTasksRunnable);
										Result = true;
									}
								}
								return Result;
							}
							
							@Override
							public boolean onOk(
									BaseDialog iDialog) {
								mSaveFilesDialog = null;
								Helpers.hideKeyboard(iDialog.getContext(), iDialog.getWindow().getDecorView());
								return createSavePath(iDialog);
							}
							
							@Override
							public void onCancel(
									BaseDialog iDialog) {
								closeSaveFilesDialog(iDialog);
							}
							
							private void closeSaveFilesDialog(
									final BaseDialog iDialog) {
								// Posted, so the crop reset and mode reset run on the handler
								// thread after the cancel callback returns.
								post(new Runnable() {
									
									@Override
									public void run() {
										mSaveFilesDialog = null;
										Helpers.hideKeyboard(iDialog.getContext(), iDialog.getWindow().getDecorView());
										mCropView.resetCropRect(true);
										resetOperationalMode();
									}
								});
							}
							
							private boolean createSavePath(
									BaseDialog iDialog) {
								// Always returns true, so onOk always accepts. The other callbacks
								// then depend only on the dialog result and its type.
								return true;
							}
							
							@Override
							public void onEditFocusChanged(
									BaseDialog iDialog,
									EditText editText,
									boolean hasFocus) {
							}
							
						});
				mSaveFilesDialog.show();
			}
		}
	}
	
	public static void showToast(
			final Context context,
			final String message,
			final boolean long_Flag) {
		// Silently dropped when there is no handler, context or message.
		if (getHandler() != null && context != null && message != null)
			post(new Runnable() {
				
				@Override
				public void run() {
					Helpers.showToast(context, message, long_Flag);
				}
			});
	}
	
	private void swapStatisticsVisibility() {
		// The preference is flipped first, so the animation style and the toast below read the new
		// state.
		final boolean oldStatisticsVisible = PreferencesActivity.getData().isStatisticsVisible();
		PreferencesActivity.getData().setStatisticsVisible(!oldStatisticsVisible);
		Helpers.viewAnimation(getApplication(),
				mTopTextLayout,
				PreferencesActivity.getData().isStatisticsVisible() ?
						Helpers.AnimationStyle.ARRIVE_DOWN :
						Helpers.AnimationStyle.HIDE_UP,
				250,
				true,
				new EndAnimationListener() {
					
					@Override
					public void onAnimationStart(
							Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(
							Animation animation) {
						try {
							if (PreferencesActivity.getData().isStatisticsVisible()) {
								// The layout becomes visible only after the status text has been
								// updated.
								updateStatusTextView(-1, true, new AppHelper.OnUpdateFinishedListener() {
									
									@Override
									public void onUpdate() {
										mTopTextLayout.setVisibility(View.VISIBLE);
									}
								});
							} else
								mTopTextLayout.setVisibility(View.GONE);
							updateStatisticsShowButtonState();
							vibrate();
						} catch (Throwable e) {
							ExHelper.processException(e);
						}
					}
				});
		if (PreferencesActivity.getData().isShowModeChangeMessages())
			Helpers.showToast(this,
					getString(PreferencesActivity.getData().isStatisticsVisible() ?
							R.string.statistics_is_on_message :
							R.string.statistics_is_off_message),
					false);
	}
	
	public void readVideoSegmentData(
			final VideoSegment inputVideoSegment,
			final boolean isInUiOnRead,
			final VideoSegment.OnReadVideoSegmentListener listener) {
		if (VideoSegment.isValid(inputVideoSegment) && listener != null) {
			BaseAsyncTask.OnTaskListener onTaskListener = new BaseAsyncTask.OnTaskListener() {
				
				@Override
				public void onTaskFinished(
						BaseAsyncTask task) {
					if (task != null && task instanceof GetVideoSegmentDataTask) {
						final VideoSegment resultVideoSegment = ((GetVideoSegmentDataTask) task).getResultVideoSegment();
						if (VideoSegment.isValid(resultVideoSegment) && listener != null) {
							// The result segment takes the input segment's stored flag.
							resultVideoSegment.setStored(inputVideoSegment.isStored());
							if (isInUiOnRead) {
								// With no handler the listener is never called on this path.
								if (getHandler() != null)
									post(new Runnable() {
										
										@Override
										public void run() {
											listener.onRead(inputVideoSegment, resultVideoSegment);
										}
									});
							} else
								listener.onRead(inputVideoSegment, resultVideoSegment);
						}
					}
				}
				
				@Override
				public void onTaskAborted(
						BaseAsyncTask task) {
				}
			};
			createVideoSegmentDataTask(inputVideoSegment, onTaskListener);
		}
	}
	
	public void updateFrameIndex(
			float iValue,
			boolean isUpdateFramesRangeFlag,
			boolean isDisableControlsFlag) {
		try {
			try {
				if (isDisableControlsFlag)
					disableControls();
				if (mFramesView != null) {
					// The range panel takes a 1-based number and the frames view a 0-based index.
					// The cast truncates, so 4.7 gives panel value 5 and index 4.
					final int frameNumber = (int) (iValue + 1);
					// stop playback and wait until the current frame is loaded or drawing stops
					pause(null);
					while (!mFramesView.isFrameLoaded() && mFramesView.isDrawing()) {}
					mFramesView.setNeedToRefresh(false);
					if (isUpdateFramesRangeFlag && mFramesRange != null) {
						mFramesRange.setValue(frameNumber, true);
					}
					mFramesView.setForceOnFrameIndexChangeListener(isUpdateFramesRangeFlag);
					// Records the index being left before the jump to frameNumber - 1.
					mFramesView.setCurrentFrameIndex(mFramesView.getFrameIndex());
					mFramesView.setFrameIndex(frameNumber - 1, isUpdateFramesRangeFlag);
					updateStatusTextView();
				}
			} catch (Throwable e) {
				ExHelper.processException(e);
			}
		} finally {
			// Runs even when the body throws, so controls disabled above are always enabled again.
			if (isDisableControlsFlag)
				enableControls();
		}
	}
	
	public boolean selectFileItem(
			File f) {
		// Returns false for null, for the file already open, or for an unsupported extension. The
		// open dialog is cancelled only on true.
		boolean Result = false;
		if (f != null) {
			String SelectedPath = f.getParent();
			String SelectedFileName = f.getName();
			if (SelectedPath != "" && SelectedFileName != "") {
				// The folder list is cleared even when the same file is selected again.
				mFolderFiles.clear();
				if (!Helpers.isEqualPaths(SelectedPath, SelectedFileName, mPath, mFileName)) {
					// The path is taken even if the extension check then fails, while the file
					// name keeps its old value.
					mPath = SelectedPath;
					if (AppHelper.checkExtension(f)) {
						mFileName = SelectedFileName;
						Result = processSelectedFile(0, true);
					}
				}
			}
		}
		if (Result) {
			cancelFilesDialog();
			mFilesDialog = null;
		}
		return Result;
	}
	
	public boolean showFileInfo(
			File f) {
		try {
			if (f != null && mFramesView != null) {
				// A directory counts as handled and returns true without showing anything.
				if (!f.isDirectory()) {
					String mediaInfo = mFramesView.getMediaInfo(f.getAbsolutePath(), isSilentMode());
					showMessage(getString(R.string.file_info_text), R.drawable.btn_info_light, mediaInfo);
				}
				return true;
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
			// Read errors are shown to the user and reported as false.
			showErrorMessage(getString(R.string.file_info_text), e);
		}
		return false;
	}
	
	public void setBusy(
			final boolean value) {
		if (getHandler() != null)
			post(new Runnable() {
				
				@Override
				public void run() {
					if (mFramesProgress != null) {
						mFramesProgress.setBusy(value);
						mFramesProgress.invalidate();
					}
				}
			});
	}
	
	/**
	 * Returns false and drops the runnable when there is no handler or the runnable is null.
	 */
	public static boolean post(
			Runnable runnable) {
		boolean result = false;
		if (getHandler() != null && runnable != null) {
			getHandler().post(runnable);
			result = true;
		}
		return result;
	}
	
	protected void refreshFramesView() {
		post(new BasicRunnable() {
			
			@Override
			public void run() {
				try {
					if (mVisible && getFramesView() != null)
						getFramesView().refresh();
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}
		});
	}
	
	protected void initPathAndFileName(
			String path) {
		try {
			// A null path is treated as empty. For an empty or bare name, File.getParent gives
			// null.
			File f = new File(Helpers.notNullString(path == null ? "" : path));
			mPath = f.getParent();
			mFileName = f.getName();
		} catch (Throwable e) {
			ExHelper.processException(e);
			mPath = "";
			mFileName = "";
		}
	}
	
	protected void getIntentExtras(
			Intent intent) {
		try {
			if (intent != null) {
				mShortcutName = ShortcutHelpers.getStringExtra(intent, "shortcut_name");
				String Mirrored = ShortcutHelpers.getStringExtra(intent, "mirrored");
				String SpeedScaleText = ShortcutHelpers.getStringExtra(intent, "speed_scale");
				String Path = ShortcutHelpers.getStringExtra(intent, "path");
				String FileName = ShortcutHelpers.getStringExtra(intent, "file");
				//get resource index
				try {
					String resourceIndexText = ShortcutHelpers.getStringExtra(intent, "default_resource_index");
					// A non-numeric index falls back to resource index 0.
					if (!Helpers.isEmpty(resourceIndexText))
						updateResourceIndexAndId(Integer.valueOf(resourceIndexText));
				} catch (Throwable e) {
					updateResourceIndexAndId(0);
				}
				// Only an explicit value changes mirroring. Boolean.valueOf treats anything but
				// "true" (any case) as false.
				mFramesView.setMirrored(Mirrored != null && !Mirrored.isEmpty() ? Boolean.valueOf(Mirrored) : mFramesView.isMirrored());
				PreferencesActivity.getData().setMirrorMode(Mirrored != null && !Mirrored.isEmpty() ? Boolean.valueOf(Mirrored) : PreferencesActivity.getData().isMirrorMode());
				float f;
				// Speed scale arrives in thousandths: "1500" gives 1.5. A non-integer text throws,
				// and the outer catch then skips the rest of the extras.
				if (!Helpers.isEmpty(SpeedScaleText))
					f = Integer.valueOf(SpeedScaleText) / 1000.0f;
				else f = mFramesView.getSpeedScale();
				mFramesView.setSpeedScale(f);
				// Shortcut intents override the current file and the download and save settings,
				// reload the folder list, and switch sensor and gesture modes off.
				if (ShortcutHelpers.isShortcutIntent(intent)) {
					mPath = Path;
					mFileName = FileName;
					mDownloadVideoId = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.download_video_id)));
					mDownloadFileUrl = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.download_file_url)));
					//prepare save paths of files
					mScreenShotsPath = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.screenshots_path)));
					if (mScreenShotsPath == null)
						mScreenShotsPath = FileData.getExternalStorageDirectory();
					mDownloadFilePath = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.download_file_path)));
					mDownloadFileName = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.download_file_name)));
					mSaveFilePath = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.save_file_path)));
					if (mSaveFilePath == null)
						mSaveFilePath = FileData.getExternalStorageDirectory();
					mSaveFileName = Helpers.notNullString(ShortcutHelpers.getStringExtra(intent, getString(R.string.save_file_name)));
					
					mFolderFiles.clear();
					OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);
					setSensorsMode(false);
					setGestureMode(false);
				}
				// Path and name are only rebuilt into a file when the intent scheme is not
				// "content".
				if (!Helpers.isEmpty(Path) && !Helpers.isEmpty(FileName)) {
					String Scheme = intent.getScheme();
					if (!"content".equals(Scheme)) {
						File file = new File(Helpers.makePath(Path, FileName));
						mPath = file.getParent();
						mFileName = file.getName();
						mFolderFiles.clear();
						OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);
					}
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	protected void initViewLayoutParams(
			View view) {
		if (view != null) {
			if (view.getLayoutParams() == null) {
				// Sized to the static screen dimensions, which stay 0 until they are set.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
				view.setLayoutParams(params);
			} else {
				view.getLayoutParams().width = mScreenWidth;
				view.getLayoutParams().height = mScreenHeight;
			}
			view.requestLayout();
		}
	}
	
	// builds the main background and moves it onto the background view
	protected void initMainBackground() {
		try {
			AppHelper.createMainBackground(
					getContext(),
					mScreenWidth,
					mScreenHeight);
			// The layouts are made transparent only once per activity. The background drawable is
			// replaced on every call.
			if (!mMainLayoutBackgroundIsUpdatedFlag) {
				mMainLayoutBackgroundIsUpdatedFlag = true;
				if (mMainLayout != null) {
					mMainLayout.setBackgroundColor(Color.TRANSPARENT);
					mMainLayout.setBackgroundDrawable(null);
				}
				if (mFramesView != null)
					mFramesView.setBackgroundColor(Color.TRANSPARENT);
				if (mBackgroundView != null)
					mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (mBackgroundView != null)
				mBackgroundView.setBackgroundDrawable(new BitmapDrawable(AppHelper.getBackground()));
			// The main layout is shown only once the main controls dialog exists.
			if (mMainControlsDialog != null && mMainLayout != null && mMainLayout.getVisibility() != View.VISIBLE)
				mMainLayout.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	public void setStoredFramesRange(
			int min,
			int index,
			int max) {
		mStoredFramesRange.set(min, index, max);
	}
	
	public void setStoredFramesRange(
			FramesRange src) {
		mStoredFramesRange.set(src);
	}
	
	/**
	 * Clamps the range in place against the decoded clip. A reversed range first collapses to min
	 * == max, and that case resets it to the whole clip. With 100 frames, min 50, max 200 and
	 * index 10, the result is max 99, min 50, index 50. With min 80 and max 20, it becomes 0..99.
	 */
	private static void correctFramesRange(
			BasicFramesView frames_view,
			FramesRange frames_range) {
		if (frames_view != null && frames_view.isDecoded() && frames_range != null) {
			if (frames_range.getMaxIndex() < 0 || frames_range.getMaxIndex() > frames_view.getFramesAmount() - 1)
				frames_range.setMaxIndex(frames_view.getFramesAmount() - 1);
			if (frames_range.getMinIndex() < 0)
				frames_range.setMinIndex(0);
			if (frames_range.getMinIndex() > frames_range.getMaxIndex())
				frames_range.setMinIndex(frames_range.getMaxIndex());
			if (frames_range.getMinIndex() == frames_range.getMaxIndex()) {
				frames_range.setMinIndex(0);
				frames_range.setMaxIndex(frames_view.getFramesAmount() - 1);
			}
			if (frames_range.getIndex() < frames_range.getMinIndex())
				frames_range.setIndex(frames_range.getMinIndex());
			if (frames_range.getIndex() > frames_range.getMaxIndex())
				frames_range.setIndex(frames_range.getMaxIndex());
		}
	}
	
	private void applyStoredFramesRange() {
		// Applied only after decoding, since the clamp needs the frame count.
		if (mFramesView != null && mFramesView.isDecoded()) {
			correctFramesRange(mFramesView, mStoredFramesRange);
			mFramesView.setFramesRange(mStoredFramesRange, false);
		}
	}
	
	private void restoreFramesRange(
			ReaderInterface iReader) {
		try {
			if (iReader == null) {
				// Without a reader, the activity's private preferences are used.
				SharedPreferences Settings = MovesExplorerActivity.this.getPreferences(Activity.MODE_PRIVATE);
				iReader = new ua.taltetec.movesexplorer.MovesExplorerActivity.SharedPreferencesReader(Settings);
			}
			if (iReader != null)
				setStoredFramesRange(iReader.getInteger(getString(R.string.min_frame_index), 0),
						iReader.getInteger(getString(R.string.frame_index), 0),
						iReader.getInteger(getString(R.string.max_frame_index), mFramesView.getFramesAmount() - 1));
		} catch (Throwable e) {
			ExHelper.processException(e);
			setStoredFramesRange(0, 0, mFramesView.getFramesAmount() - 1);
		}
	}
	
	public Context
	getContext() {
		return this;
	}
	
	public String
	getDownloadFilePath() {
		// Never returns null. A null field is replaced by "" on first read.
		return this.mDownloadFilePath != null ? this.mDownloadFilePath : (this.mDownloadFilePath = "");
	}
	
	public void
	setDownloadFilePath(String value) {
		// Null becomes "", matching the getter.
		mDownloadFilePath = (value == null ? "" : value);
	}
	
	public String
	getDownloadFileName() {
		return this.mDownloadFileName != null ? this.mDownloadFileName : (this.mDownloadFileName = "");
	}
	
	public void
	setDownloadFileName(String value) {
		mDownloadFileName = (value == null ? "" : value);
	}
	
	public String
	getSaveFilePath() {
		return this.mSaveFilePath != null ? this.mSaveFilePath : (this.mSaveFilePath = "");
	}
	
	public void
	setSaveFilePath(String value) {
		mSaveFilePath = (value == null ? "" : value);
	}
	
	public String
	getSaveFileName() {
		return this.mSaveFileName != null ? this.mSaveFileName : (this.mSaveFileName = "");
	}
	
	public void
	setSaveFileName(String value) {
		mSaveFileName = (value == null ? "" : value);
	}
	
	public List<VideoSegment>
	getSaveSegmentsList() {
		return mSaveSegmentsList;
	}
	
	public BaseFilesListDialog.OnFileSelectedListener
	getFileSelectedListener() {
		return mFileSelectedListener;
	}
	
	public String
	getPath() {
		// Returns a copy of the current path.
		return new String(mPath);
	}

    /**
     * Sets path.
     */
    public void setPath(String value) {
        // A null path is stored as an empty string, so readers never see null after this call.
        mPath = value == null ? "" : value;
    }

    /**
     * Returns file name.
     */
    public String getFileName() {
        // Returns a copy. This throws NullPointerException if setFileName has never been called,
        // because mFileName starts as null.
        return new String(mFileName);
    }

    /**
     * Sets file name.
     */
    public void setFileName(String value) {
        mFileName = value == null ? "" : value;
    }

    /**
     * Returns forward status.
     */
    public boolean isForwardLocked() {
        return mForwardLockFlag;
    }

    /**
     * Base class for all range timer buttons
     */
    class BaseRangeTimerEventListener implements TimerImageButton.ITicksEventListener, View.OnClickListener {
        /**
         * Kept as a float because RangePanel takes float increments. The subclasses accept only
         * int steps.
         */
        protected float mStep = 0;

        public BaseRangeTimerEventListener(float iStep) {
            mStep = iStep;
        }

        @Override
        public void onStart(TimerImageButton iButton) {}

        @Override
        public void onTick(TimerImageButton iButton) {
            // Each repeat tick of a held button performs the same action as a single click.
            onClick(iButton == null ? null : iButton);
        }

        @Override
        public void onClick(View v) {}

        @Override
        public void onStop(TimerImageButton iButton) {}

        @Override
        public void onScroll(MotionEvent e1, MotionEvent e2, float iDistanceX, float iDistanceY) {}
    }

    /**
     * Range change listener
     */
    class RangeChangeListener implements RangePanel.RangeChangeListener {
        @Override
        public void onChange(RangePanel iControl, float iMinValue, float iMaxValue) {
            if (mFramesView != null) {
                // During a drag the bounds are rounded to whole frames, with 2.5 giving 3. onEnd
                // passes the raw floats instead.
                int MinValue = (int) (iMinValue + 0.5f);
                int Value = (int) (iControl.getValue() + 0.5f);
                int MaxValue = (int) (iMaxValue + 0.5f);
                mFramesProgress.init(MinValue, Value, MaxValue);
                updateFramesRange(MinValue, MaxValue);
            }
        }

        @Override
        public void onEnd(RangePanel iControl, float iMinValue, float iMaxValue) {
            if (mFramesView != null) {
                mFramesProgress.init(iMinValue, iControl.getValue(), iMaxValue);
                updateFramesRange(iMinValue, iMaxValue);
            }
        }

        @Override
        public void onDragModeChange(RangePanel iControl, RangePanel.DragMode oldDragMode,
                                     RangePanel.DragMode newDragMode) {}
    }

    /**
     * Min range timer event listener.
     */
    class MinRangeTimerEventListener extends BaseRangeTimerEventListener {
        public MinRangeTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                mFramesRange.increaseMinValue(mStep);
                float MinValue = mFramesRange.getMinValue();
                float Value = mFramesRange.getValue();
                float MaxValue = mFramesRange.getMaxValue();
                mFramesProgress.init(MinValue, Value, MaxValue);
                updateFramesRange(MinValue, MaxValue);
            }
        }
    }

    /**
     * Max frame index timer event listener.
     */
    class MaxFrameIndexTimerEventListener extends BaseRangeTimerEventListener {
        public MaxFrameIndexTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                mFramesRange.increaseMaxValue(mStep);
                mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
            }
        }
    }

    /**
     * Range fit timer event listener.
     */
    class RangeFitTimerEventListener extends BaseRangeTimerEventListener {
        public RangeFitTimerEventListener(int iStep) {
            super(iStep);
        }

        @Override
        public void onClick(View v) {
            if (mFramesView != null) {
                // The sign of the step picks the action. A negative step snaps the minimum to 1
                // and a positive step snaps the maximum to the frame count. Zero only reapplies
                // the current range. Range values are 1-based.
                if (mStep < 0) {
                    mFramesRange.setMinValue(1);
                    mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                } else if (mStep > 0) {
                    mFramesRange.setMaxValue(mFramesView.getFramesAmount());
                    mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
                }
                updateFramesRange(mFramesRange.getMinValue(), mFramesRange.getMaxValue());
            }
        }
    }

    /**
     * Progress bar value change listener.
     */
    class RangeValueChangeListener implements RangeScrollBar.ValueChangeListener {
        @Override
        public void onDown(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onUp(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onStart(RangeScrollBar iControl, float iValue) {}

        @Override
        public void onChange(RangeScrollBar iControl, float iValue) {
            try {
                if (mFramesView != null) {
                    // Playback is paused first so a running timer does not move the frame away
                    // from the position picked on the bar.
                    pause(null);

                    // Rounds to the nearest whole frame by adding 0.5 before the cast, so 3.4
                    // gives 3 and 3.5 gives 4. The cast truncates toward zero, so this rounding
                    // holds only for non-negative values.
                    int Value = (int) (iValue + 0.5f);
                    mFramesProgress.setValue(Value, true);
                    // Progress values are 1-based, frame indexes are 0-based
                    mFramesView.setFrameIndex(Value - 1);
                    mFramesView.postRefresh();
                }
            } catch (Throwable e) {
                ExHelper.processException(e);
            }
        }

        @Override
        public void onEnd(RangeScrollBar iControl, float iValue) {
            onChange(iControl, iValue);
        }

        @Override
        public void onCancel(RangeScrollBar iControl, float iValue) {}

        @Override
        public void onReset(RangeScrollBar iControl) {}
    }

    /**
     * Files dialog events listener
     */
    public class FilesDialogListener extends SimpleDialogListener {
        @Override
        public boolean onOk(BaseDialog iDialog) {
            boolean Result = true;

            return Result;
        }

        @Override
        public void onShow(BaseDialog iDialog) {
            // Keeps a reference to the input dialog only while it is shown. onDismissed clears it.
            if (iDialog != null && iDialog instanceof BaseInputDialog)
                mFilesDialog = (BaseInputDialog) iDialog;
        }

        @Override
        public void onDismissed(BaseDialog iDialog) {
            if (iDialog != null) {
                // Only the tracked dialog clears the reference. The find text is still taken from
                // any input dialog that closes.
                if (iDialog == mFilesDialog)
                    mFilesDialog = null;

                if (iDialog instanceof BaseInputDialog)
                    mFindText = ((BaseInputDialog) iDialog).getFindText();
            }
        }
    }

    /**
     * Frame timer event listener.
     */
    public class FrameTimerEventListener extends SimpleFrameTimerEventListener {
        public FrameTimerEventListener(int iStep) {
            super(MovesExplorerActivity.this.mFramesView, MovesExplorerActivity.this.mFramesProgress, iStep);
        }

        /**
         * On start handler
         */
        @Override
        public void onStart(TimerImageButton iButton) {
            // Timer starts and ticks are dropped while the activity is hidden or a scroll is being
            // handled.
            if (mVisible && !mOnScrolled)
                super.onStart(iButton);
        }

        /**
         * On tick handler.
         */
        @Override
        public void onTick(TimerImageButton iButton) {
            if (mVisible && !mOnScrolled)
                super.onTick(iButton);
        }

        @Override
        public void onStop(TimerImageButton iButton) {
            // The rotation is reset on every stop, even when the activity is hidden. The base stop
            // handler runs only while it is visible.
            setRotationAngle(0, false);

            if (mVisible)
                super.onStop(iButton);
        }
    }

    /**
     * Play slide button change listener.
     */
    public class PlayChangeEventListener implements SlideButton.ChangeEventListener {
        /**
         * Initial progress bar busy state
         */
        private boolean mBusyFlag = false;

        @Override
        public void onSlideStart(SlideButton iButton) {
            // Saves the bar's busy state before forcing it busy for the slide. onSlideReset puts
            // the saved state back.
            mBusyFlag = mFramesProgress != null ? mFramesProgress.isBusy() : false;

            if (mFramesProgress != null) {
                mFramesProgress.setBusy(true);
                mFramesProgress.invalidate();
            }

            pause(null);

            // mForwardLockFlag is static, so clearing it here affects every instance of this
            // activity.
            mForwardLockFlag = false;
        }

        @Override
        public void onSlideChange(SlideButton iButton, float iDragPercents) {
            // Maps the slide drag to a frame step truncated toward zero. For example, 0.37 gives 7
            // and -0.37 gives -7.
            forward((int) (20.0f * iDragPercents), false, null);
        }

        @Override
        public void onSlideStop(SlideButton iButton, float iDragPercents) {
            pause(null);
            updateOutputView();
        }

        @Override
        public void onSlideReset(SlideButton iButton) {
            if (mFramesProgress != null) {
                mFramesProgress.setBusy(mBusyFlag);
                mFramesProgress.invalidate();
            }

            mForwardLockFlag = false;
        }

        @Override
        public void onDragModeChange(SlideButton iButton, SlideButton.DragMode oldDragMode, SlideButton.DragMode newDragMode) {}
    }

    /**
     * Base class for all file selected listeners
     */
    public abstract class BaseFileSelectedListener implements BaseFilesListDialog.OnFileSelectedListener {
        @Override
        public boolean onFileSelected(BaseFilesListDialog iDialog, File f) {
            return selectFileItem(f);
        }

        @Override
        public boolean onGetFileInfo(BaseFilesListDialog iDialog, File f) {
            return showFileInfo(f);
        }

        @Override
        public boolean onGetFilePreview(BaseFilesListDialog iDialog, int index, File f) {
            boolean Result = false;

            // A preview is shown only for regular files, and true is returned only in that case.
            // Directories and null arguments return false.
            if (iDialog != null && f != null && !f.isDirectory()) {
                showPreviewDialog(getContext(), iDialog, index, f);
                Result = true;
            }

            return Result;
        }
    }

    /**
     * New gesture detector
     */
    public class NewGestureDetector extends GestureDetector {
        private VelocityTracker mVelocityTracker = null;
        private boolean mVelocityTrackerValidFlag = false;

        public NewGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        public VelocityTracker getVelocityTracker() {
            return mVelocityTracker;
        }

        public boolean isVelocityTrackerValid() {
            return mVelocityTrackerValidFlag;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev != null) {
                int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // One tracker is reused across gestures. It is obtained on the first down,
                        // cleared on later downs, and recycled on up or cancel.
                        if (mVelocityTracker == null)
                            mVelocityTracker = VelocityTracker.obtain();
                        else
                            mVelocityTracker.clear();

                        mVelocityTrackerValidFlag = true;

                        mVelocityTracker.addMovement(ev);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (isVelocityTrackerValid() && mVelocityTracker != null) {
                            mVelocityTracker.addMovement(ev);
                            // The units value of 1000 makes getXVelocity() return pixels per
                            // second, taken from the most recent move.
                            mVelocityTracker.computeCurrentVelocity(1000);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (isVelocityTrackerValid()) {
                            if (mVelocityTracker != null) {
                                mVelocityTracker.recycle();
                                mVelocityTracker = null;
                            }

                            mVelocityTrackerValidFlag = false;
                        }
                        break;
                }
            }

            // Every event, including null, still goes to the base detector so the scroll and fling
            // callbacks keep firing.
            return super.onTouchEvent(ev);
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float iDistanceX, float iDistanceY) {
            boolean Result = false;

            if (!mOnScrolled &&
                mFramesProgress.isEnabled() &&
                !mOnFlinged &&
                mFramesView.SlideDistance == 0 &&
                    e1 != null && e2 != null) {
                try {
                    float xvel = 0;
                    // The velocity is read only between ACTION_DOWN and ACTION_UP/CANCEL, while
                    // the tracker exists. Otherwise it stays 0.
                    if (mGestureDetector.isVelocityTrackerValid())
                        xvel = mGestureDetector.getVelocityTracker().getXVelocity();
                    float Velocity = Math.abs(xvel);

                    // Set while stepping so that nested scroll callbacks and
                    // FrameTimerEventListener ticks are ignored. It is cleared after the try
                    // block, so a thrown error cannot leave it stuck.
                    mOnScrolled = true;

                    // Frames step only when checkDragCoords accepts the touch points and either
                    // pan mode is off or crop mode is on.
                    if (checkDragCoords(e1, e2) && (!PreferencesActivity.getData().isPanMode() || isCropMode())) {
                        pause(null);

                        // The step is the speed scale truncated, but never less than one frame. A
                        // scale of 2.7 gives 2, and 0.5 gives 1. The 0.99999 threshold lets a
                        // scale that is a hair below 1 through float error still count as 1.
                        int FramesStep = (int) (mFramesView.getSpeedScale() >= 0.99999f ? mFramesView.getSpeedScale() : 1);
                        // GestureDetector reports distanceX as the previous x minus the current x.
                        // A positive value therefore means the finger moved left, which steps
                        // backward.
                        if (iDistanceX > 0)
                            forward(-FramesStep, false, null);
                        else
                            forward(FramesStep, false, null);
                    }

                    Result = true;
                } catch (Throwable e) {
                    showErrorMessage("GestureListener.onScroll", e);
                }

                mOnScrolled = false;
            }

            return Result;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mOnFlinged && !mOnScrolled &&
                e1 != null && mDragProcessorListener.getStartPosition() != null && mOperationalMode == OperationalMode.OM_UNDEFINED) {
                // This is a re-entrancy guard like mOnScrolled, and it is reset before returning.
                // Flings are handled only in OM_UNDEFINED and only when no scroll is in progress.
                mOnFlinged = true;

                // The distance is measured from the drag processor's start position to the fling's
                // first touch, not to its last event.
                float DistanceX = e1.getX(0) - mDragProcessorListener.getStartPosition().x;
                float DistanceY = e1.getY(0) - mDragProcessorListener.getStartPosition().y;

                // A mostly vertical fling of at least mGestureDistance pixels (150) changes the
                // speed scale. The start position then moves to this touch, so the next vertical
                // fling is measured from here.
                if (Math.abs(DistanceX) < Math.abs(DistanceY)) {
                    if (Math.abs(DistanceY) >= mGestureDistance) {
                        calculateSpeedScale(DistanceY);

                        mDragProcessorListener.setStartPosition(e1.getX(0), e1.getY(0));
                    }
                } else {
                    if (checkDragCoords(e1, e2)) {
                        DistanceX = e2.getX() - e1.getX();

                        if (mFramesView.getMaxFrameIndex() - mFramesView.getMinFrameIndex() > 100) {
                            if (Math.abs(DistanceX) >= mGestureDistance) {
                                float Velocity = Math.abs(velocityX);
                            }
                        }
                    }
                }

                mOnFlinged = false;
            }

            return false;
        }
    }

    /**
     * Shared preferences reader implementation
     */
    public class SharedPreferencesReader extends ua.taltetec.helpers.SharedPreferencesReader implements ItemDataReaderInterface {
        public SharedPreferencesReader(SharedPreferences iReader) {
            super(iReader);
        }

        @Override
        public List<ItemData> getList(String iName, List<ItemData> iDefaultValue, String separator, ItemData dummy) {
            List<ItemData> Result = iDefaultValue;
            List<String> List = getList(iName, null, separator);
            // When nothing is stored under the name, the caller's default comes back unchanged.
            // Otherwise each stored string becomes a FileItemData.
            if (List != null) {
                Result = new ArrayList<>();
                for (String item : List)
                    Result.add(new FileItemData(item));
            }

            return Result;
        }
    }

    /**
     * Shared preferences writer implementation
     */
    public class SharedPreferencesWriter extends ua.taltetec.helpers.SharedPreferencesWriter implements ItemDataWriterInterface {
        public SharedPreferencesWriter(SharedPreferences iWriter) {
            super(iWriter);
        }

        @Override
        public void putList(String iName, List<ItemData> iValue, String separator, ItemData dummy) {
            // Nothing is written for an empty name. A null list is written as an empty list.
            if (!Helpers.isEmpty(iName)) {
                List<String> List = new ArrayList<>();
                if (iValue != null)
                    for (ItemData item_data : iValue)
                        List.add(item_data.getText());

                putList(iName, List, separator);
            }
        }
    }

    /**
     * Save segments listener class
     */
    public class SaveSegmentsListener implements SaveFilesTask.OnSaveFileListener {
        private BaseItemsDialog<?> mSegmentsDialog = null;

        public SaveSegmentsListener(BaseItemsDialog<?> dialog) {
            mSegmentsDialog = dialog;
        }

        @Override
        public void onFinish(SaveFilesTask saveFilesTask, EFinishState finishState) {
            if (mSegmentsDialog != null) {
                // If no segments are left to save, the dialog closes. Otherwise it refreshes when
                // a task is given or the save has finished or aborted.
                if (Helpers.isEmpty(mSaveSegmentsList))
                    mSegmentsDialog.dismiss();
                else
                if (saveFilesTask != null || finishState == EFinishState.FS_ABORTED || finishState == EFinishState.FS_FINISHED)
                    mSegmentsDialog.update();
            }
        }

        public BaseItemsDialog<?> getSegmentsDialog() {
            return mSegmentsDialog;
        }

        public boolean checkSegmentDialog() {
            // The dialog counts as live only while it exists and has not been dismissed.
            return getSegmentsDialog() != null && !getSegmentsDialog().isDismissed();
        }
    }

}
