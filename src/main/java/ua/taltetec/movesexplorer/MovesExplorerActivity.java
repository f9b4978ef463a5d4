package ua.taltetec.movesexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.SparseBooleanArray;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.ColoredImage;
import az.mecid.android.CustomPopupWindow;
import az.mecid.android.HorzScrollView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.AdvancedLinearLayout;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.FrameIndexData;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.OpenFileData;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.SaveFilesData;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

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
	private boolean mVisible = false, mIsFullVersionFlag;

	/**
	 * This final field has no initialiser, so every constructor must assign it exactly once, or
	 * the class will not compile.
	 */
	private final float mColorScale;
	private final int mShadingColor;
	private boolean mIsPlaying, mOutOfMemoryErrorProcessignFLag;
	private long mStartPlayTime, mEndPlayTime;
	private int mStartPlayFrame, mEndPlayFrame, mPlayLoopCounter;
	private AccelHelper mAccelHelper;
	private int mTouchSlop;
	private Runnable mMainCancelTasksRunnable;
	private String mFindText, mFindFilesRoot, mFindFilesPattern;
	private Thread mSlideModeThread;
	private boolean mOnScrolled, mOnFlinged;
	private String mPath;
	private String mDownloadVideoId, mDownloadFileUrl, mDownloadFilePath,
			mDownloadFileName, mSaveFilePath, mSaveFileName;
	private String mScreenShotsPath;
	private String mFileName, mStoredPath, mStoredFileName;
	private FramesRange mStoredFramesRange;
	private String mShortcutName;
	private boolean mTestFlag, mPreferencesFirstLoadFlag;
	private int mTestFileIndex;
	private ArrayList<String> mFolderFiles;
	private int mMaxRecentFilesAmount;
	private List<ItemData> mRecentFilesList, mFavouriteFilesList;
	private int mMaxFavouriteFilesAmount;
	private List<VideoSegment> mSaveSegmentsList;
	private MainControlsDialog mMainControlsDialog;
	private FramesView mFramesView;
	private View mBackgroundView;
	private MainRelativeLayout mMainLayout;
	private boolean mMainLayoutBackgroundIsUpdatedFlag;
	private OfdImageButton mMirrorModeBtn, mPanModeBtn, mRepeatModeBtn,
			mRotationModeBtn, mColorModeBtn, mStatisticsShowBtn,
			mSensorsModeBtn, mGestureModeBtn;
	HorzScrollView mTopButtonsScrollView;
	protected ColoredImage mScrollMinSignView, mScrollMaxSignView;
	private CropRectView mCropView;
	private CropLayout mCropLayout;
	private ViewGroup mSlideLayout;
	private OfdImageButton mZoomBtn;
	private boolean mLockZoomChangeFlag;
	private OfdImageButton mRangeBtn, mFrameBtn;
	private OfdImageButton mSpeedBtn;
	private boolean mLockSpeedChangeFlag;
	private OfdImageButton mNegativeButton, mPositiveButton;
	private ViewGroup mPrevNextLayout;
	private TimerImageButton mPrevFrameBtn;
	private OfdImageButton mPrevFileButton;
	private SlideButton mPlayButton;
	private OfdImageButton mNextFileButton;
	private TimerImageButton mNextFrameBtn;
	private OfdImageButton mMinRangeFitBtn, mMinRangeFlagBtn, mBothRangeFitBtn,
			mMaxRangeFlagBtn, mMaxRangeFitBtn;
	private TimerImageButton mMinRangeDecreaseBtn, mMinRangeIncreaseBtn;
	private OfdImageButton mSaveRangeBtn;
	private TimerImageButton mMaxRangeDecreaseBtn, mMaxRangeIncreaseBtn;
	private OfdImageButton mTopToolbarBtn, mLeftToolBtn, mRightToolBtn,
			mOpenBtn;
	private ClockButton mClockBtn;
	private NewHorizontalScrollView mFilenameScrollView, mStatusScrollView,
			mMessagesScrollView;
	private DynamicTextView mFilenameTextView, mStatusTextView;
	private MyTextView mMessagesTextView;
	private ProgressLayout mProgressLayout;
	protected ContextMenuDialog mContextMenuDialog;
	private GestureLibrary mGestureLibrary;
	private ScaleGestureDetector mScaleGestureDetector;
	private NewGestureDetector mGestureDetector;
	private GestureArea mGestureArea;
	private ScaleGestureListener mScaleGestureListener;
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor, mMagneticFieldSensor;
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

}
