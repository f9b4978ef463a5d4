package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.CropLayout;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.VideoSegmentsPair;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.SaveFilesTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {

	/**
	 * These values are static, so they are shared by every instance. updateCropBounds lays out the
	 * crop layout to this size.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;

	private static int mMaxSaveSegmentsAmount = 0;

	private boolean mVisible = false;

	private Runnable mMainCancelTasksRunnable;

	private String mPath;
	private String mSaveFilePath;
	private String mSaveFileName;
	private String mFileName;
	private int mMaxRecentFilesAmount;
	private List<ItemData> mRecentFilesList;
	private int mMaxFavouriteFilesAmount;
	private List<ItemData> mFavouriteFilesList;
	private List<VideoSegment> mSaveSegmentsList;

	private FramesView mFramesView;
	private CropRectView mCropView;
	private CropLayout mCropLayout;
	private RangePanel mFramesRange;

	private Preference.OnPreferenceChangeListener mColorPreferenceChangeListener;

	private SaveDialog mSaveDialog;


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
										Helpers.hideKeyboard(iDialog.getContext());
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
						Helpers.hideKeyboard(iDialog.getContext());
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
}
