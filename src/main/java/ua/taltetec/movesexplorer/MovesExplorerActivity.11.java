package ua.taltetec.movesexplorer;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import az.mecid.android.ActionItem;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.ItemsChecker;
import ua.taltetec.helpers.ClockButton;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.NativeFFMpegEncoder;

public class MovesExplorerActivity extends Activity 
					implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener,
	                            SensorEventListener, BasicFramesView.EventsListener,
	                            Preference.OnPreferenceChangeListener {
	/**
	 * OM_UNDEFINED is the starting mode. updateStatusTextView treats OM_SHORTCUT specially.
	 */
	public enum OperationalMode {
		OM_UNDEFINED,
		OM_RANGE,
		OM_SHORTCUT,
		OM_SLIDE,
		OM_ZOOM,
		OM_SAVE,
	}

	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;

	private boolean mPreferencesFirstLoadFlag = false;

	private FramesView mFramesView;
	private MainRelativeLayout mMainLayout;

	private OfdImageButton mPanModeBtn;
	private OfdImageButton mRepeatModeBtn;
	private OfdImageButton mRotationModeBtn;
	private OfdImageButton mColorModeBtn;
	private OfdImageButton mStatisticsShowBtn;

	private CropRectView mCropView;

	private OfdImageButton mZoomBtn;
	private boolean mLockZoomChangeFlag;
	private OfdImageButton mSpeedBtn;
	private boolean mLockSpeedChangeFlag;
	private OfdImageButton mNegativeButton;
	private OfdImageButton mPositiveButton;
	private TimerImageButton mPrevFrameBtn;
	private TimerImageButton mNextFrameBtn;
	private ClockButton mClockBtn;
	private NewHorizontalScrollView mFilenameScrollView;
	private NewHorizontalScrollView mStatusScrollView;
	private NewHorizontalScrollView mMessagesScrollView;
	private DynamicTextView mFilenameTextView;
	private DynamicTextView mStatusTextView;
	private MyTextView mMessagesTextView;
    private ProgressLayout mProgressLayout;

    private GestureArea mGestureArea;
    private float mFramesStepF;
    private int mFramesStep;

    private ViewGroup mTopTextLayout;
    private MyTextView mOutputView;
    private RangePanel mFramesRange;

    private RangeScrollBar mFramesProgress;

    /**
     * Speed steps consumed by getDecreaseSpeedScale and getIncreaseSpeedScale, which both expect
     * them in descending order.
     */
    private float[]  mSpeedSteps;

    private boolean mButtonsBorderFlag;

    private BasicFramesView.OnRedrawListener mFramesViewOnRedrawListener;

    private DragProcessorListener mDragProcessorListener;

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
}
