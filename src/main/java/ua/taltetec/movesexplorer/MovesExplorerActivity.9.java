package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.DragProcessor;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.GestureArea;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.NewHorizontalScrollView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.ShortcutHelpers;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;

/**
 * Activity that hosts the frames view and reacts to its decode, play and frame events, to drawn
 * gestures, to sensor updates and to preference changes.
 */
public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * OM_UNDEFINED is the idle mode; the previous/next file buttons are shown after a pause only
	 * in this mode.
	 */
	public enum OperationalMode {
		OM_UNDEFINED,
		OM_RANGE,
		OM_SHORTCUT, 
		OM_SLIDE,
		OM_ZOOM, 
		OM_SAVE
	}

	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
	private boolean mVisible = false;
	private long mStartPlayTime, mEndPlayTime;
	private int mStartPlayFrame, mEndPlayFrame, mPlayLoopCounter;
	private AccelHelper mAccelHelper;
	private String mPath, mFileName, mStoredPath, mStoredFileName, mShortcutName;
	private boolean mTestFlag;
	private int mTestFileIndex;
	private ArrayList<String> mFolderFiles;
	private List<ItemData> mFavouriteFilesList;
	private FramesView mFramesView;
	private MainRelativeLayout mMainLayout;
	private OfdImageButton mMirrorModeBtn, mSensorsModeBtn, mGestureModeBtn;
	private ViewGroup mSlideLayout;
	private OfdImageButton mRangeBtn; 
	private ViewGroup mPrevNextLayout;
	private OfdImageButton mPrevFileButton;
	private SlideButton mPlayButton;
	private OfdImageButton mNextFileButton;
	private OfdImageButton mLeftToolBtn, mRightToolBtn;
	private NewHorizontalScrollView mFilenameScrollView;
	private DynamicTextView mStatusTextView;
	private GestureLibrary mGestureLibrary;
	private ScaleGestureDetector mScaleGestureDetector;
	private NewGestureDetector mGestureDetector;
	private GestureArea mGestureArea;
	private SensorManager mSensorManager;
	private RangePanel mFramesRange;
	private RangeScrollBar mFramesProgress;
	private float[] mGeomagnetic;
	private ArrayList<String> mOutputStrings;
	private Intent mIntent;
	private boolean mIsNeedToShowOpenFileDialogAfterStart, mButtonsBorderFlag;
	private DragProcessor mDragProcessor;
	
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

}
