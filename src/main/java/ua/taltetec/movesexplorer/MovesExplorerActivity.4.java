package ua.taltetec.movesexplorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.ColoredImage;
import az.mecid.android.HorzScrollView;
import az.mecid.android.ItemsChecker;
import java.util.ArrayList;

import ua.taltetec.common.CommonHelper;
import ua.taltetec.common.ExHelper;
import ua.taltetec.gl.GlHelper;
import ua.taltetec.helpers.AdvancedLinearLayout;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.CropZoomRect;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.FramesProgressListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.SimpleFrameTimerEventListener;
import ua.taltetec.movesexplorer.misc.ZoomSpeedDrawTitleListener;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.CanvasOutputView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.GlOutputView;
import ua.taltetec.viewutils.SurfaceOutputView;

/**
 * Main playback activity. It also acts as the listener for gestures, sensors, frame view events
 * and preference changes.
 */
public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener
{
	/**
	 * Static, so the size is shared by all instances. It is updated from the main layout's layout
	 * callback and used to resize quick actions.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
	private final int mShadingColor;
	private boolean mPreferencesFirstLoadFlag;
	private MainControlsDialog mMainControlsDialog;
	private FramesView mFramesView;
	private View mBackgroundView;
	private MainRelativeLayout mMainLayout;
	private OfdImageButton mMirrorModeBtn;
	private OfdImageButton mPanModeBtn;
	private OfdImageButton mRepeatModeBtn;
	private OfdImageButton mRotationModeBtn;
	private OfdImageButton mColorModeBtn;
	private OfdImageButton mStatisticsShowBtn;
	private OfdImageButton mSensorsModeBtn;
	private OfdImageButton mGestureModeBtn;
	HorzScrollView mTopButtonsScrollView;
	protected ColoredImage mScrollMinSignView;
	protected ColoredImage mScrollMaxSignView;
	private CropRectView mCropView;
	private CropLayout mCropLayout;
	private ViewGroup mSlideLayout;
	private OfdImageButton mZoomBtn;
	private OfdImageButton mRangeBtn;
	private OfdImageButton mFrameBtn;
	private OfdImageButton mSpeedBtn;
	private boolean mLockSpeedChangeFlag;
	private OfdImageButton mNegativeButton;
	private OfdImageButton mPositiveButton;
	private ViewGroup mPrevNextLayout;
	private TimerImageButton mPrevFrameBtn;
	private OfdImageButton mPrevFileButton;
	private SlideButton mPlayButton;
	private OfdImageButton mNextFileButton;
	private TimerImageButton mNextFrameBtn;
	private OfdImageButton mMinRangeFitBtn;
	private OfdImageButton mMinRangeFlagBtn;
	private OfdImageButton mBothRangeFitBtn;
	private OfdImageButton mMaxRangeFlagBtn;
	private OfdImageButton mMaxRangeFitBtn;
	private TimerImageButton mMinRangeDecreaseBtn;
	private TimerImageButton mMinRangeIncreaseBtn;
	private OfdImageButton mSaveRangeBtn;
	private TimerImageButton mMaxRangeDecreaseBtn;
	private TimerImageButton mMaxRangeIncreaseBtn;
	private OfdImageButton mTopToolbarBtn;
	private OfdImageButton mLeftToolBtn;
	private OfdImageButton mRightToolBtn;
	private OfdImageButton mOpenBtn;
	private ClockButton mClockBtn;
	private NewHorizontalScrollView mFilenameScrollView;
	private NewHorizontalScrollView mStatusScrollView;
	private NewHorizontalScrollView mMessagesScrollView;
	private DynamicTextView mFilenameTextView;
	private DynamicTextView mStatusTextView;
	private MyTextView mMessagesTextView;
	private ProgressLayout mProgressLayout;
	private ScaleGestureDetector mScaleGestureDetector;
	private NewGestureDetector mGestureDetector;
	private GestureArea mGestureArea;
	private ScaleGestureListener mScaleGestureListener;
	private Context mContext;
	private ViewGroup mTopTextLayout;
	private LinearLayout mButtonsLayout;
	private ViewGroup mRangeModeLayout;
	private ViewGroup mRangeTopButtonsLayout;
	private ViewGroup mRangeBottomButtonsLayout;
	private AdvancedLinearLayout mFramesRangeLayout;
	private ViewGroup mFramesChangeLayout;
	private MyTextView mOutputView;
	private RangePanel mFramesRange;
	private RangeScrollBar mFramesProgress;
	private final float mMinSpeedScale;
	private final float mMaxSpeedScale;
	private ArrayList<String> mOutputStrings;
	private int mFramesChangeButtonsDelay;
	private int mDefaultButtonsDelay;
	private BaseQuickAction mQuickAction;
	private DragProcessor mDragProcessor;
	private DragProcessorListener mDragProcessorListener;

	/**
	 * Frame-step timer for the previous and next frame buttons. Start and tick events are
	 * forwarded only while the activity is visible and no scroll is in progress, so holding a
	 * button cannot move frames during a scroll.
	 */
	public class FrameTimerEventListener extends SimpleFrameTimerEventListener
	{
		public FrameTimerEventListener(int iStep)
		{
			// The frames view and the progress bar are passed by value when the listener is built,
			// so it must be constructed after both fields are assigned. In initControls the frame
			// buttons are wired after mFramesProgress is looked up, which keeps this order.
			super(mFramesView, mFramesProgress, iStep);
		}

		@Override
		public void onStart(TimerImageButton iButton)
		{
			if (mVisible && !mOnScrolled)
			{
				super.onStart(iButton);
			}
		}

		@Override
		public void onTick(TimerImageButton iButton)
		{
			if (mVisible && !mOnScrolled)
			{
				super.onTick(iButton);
			}
		}

		@Override
		public void onStop(TimerImageButton iButton)
		{
			// The rotation angle is reset on every stop, even when the activity is not visible.
			// Only the base stop handling depends on mVisible. Unlike start and tick, the stop is
			// not skipped while mOnScrolled is set.
			setRotationAngle(0, false);

			if (mVisible)
			{
				super.onStop(iButton);
			}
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
					// filling it in both directions (-1 is MATCH_PARENT).
					if ((mMainControlsDialog == null) && (outputView != null) && (mGestureArea != null))
					{
						mGestureArea.addView(outputView, new ViewGroup.LayoutParams(-1, -1));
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

}
