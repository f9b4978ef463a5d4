package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.BasicRunnable;
import ua.taltetec.helpers.CropRectView;
import ua.taltetec.helpers.EndAnimationListener;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.ReaderInterface;
import ua.taltetec.helpers.ShortcutHelpers;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.dialogs.MainControlsDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.GetVideoSegmentDataTask;
import ua.taltetec.movesexplorer.tasks.GetVideoSegmentsTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataReaderInterface;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity
		extends Activity
		implements IFramesViewActivity,
		GestureOverlayView.OnGesturePerformedListener,
		SensorEventListener,
		BasicFramesView.EventsListener,
		Preference.OnPreferenceChangeListener {
	
	//window dimensions
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	//views
	private boolean mVisible = false;
	private Runnable mMainCancelTasksRunnable;
	private String mPath;
	private String mDownloadVideoId;
	private String mDownloadFileUrl;
	private String mDownloadFilePath;
	private String mDownloadFileName;
	private String mSaveFilePath;
	private String mSaveFileName;
	private String mScreenShotsPath;
	private String mFileName;
	private FramesRange mStoredFramesRange;
	private String mShortcutName;
	private ArrayList<String> mFolderFiles;
	private List<VideoSegment> mSaveSegmentsList;
	private MainControlsDialog mMainControlsDialog;
	private FramesView mFramesView;
	private View mBackgroundView;
	private MainRelativeLayout mMainLayout;
	private boolean mMainLayoutBackgroundIsUpdatedFlag;
	private CropRectView mCropView;
	
	//info text view;
	private ViewGroup mTopTextLayout;
	private RangePanel mFramesRange;
	private RangeScrollBar mFramesProgress;
	private boolean mSortFilesFlag;
	// file open and save dialogs
	private SaveFilesDialog mSaveFilesDialog;
	private BaseInputDialog mFilesDialog;
	private BaseFilesListDialog.OnFileSelectedListener mFileSelectedListener;
	
	public class SharedPreferencesReader extends ua.taltetec.helpers.SharedPreferencesReader implements ItemDataReaderInterface {
		
		public SharedPreferencesReader(
				SharedPreferences iReader) {
			super(iReader);
		}
		
		@Override
		public List<ItemData>
		getList(String iName,
				List<ItemData> iDefaultValue,
				String separator,
				ItemData dummy) {
			// Returns the default only when no list is stored. A stored list, even an empty one,
			// becomes a new list of FileItemData.
			List<ItemData> Result = iDefaultValue;
			List<String> List = getList(iName, null, separator);
			if (List != null) {
				Result = new ArrayList<ItemData>();
				for (String current_item : List) {
					Result.add(new FileItemData(current_item));
				}
				return Result;
			}
			return Result;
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
								Helpers.hideKeyboard(iDialog.getContext());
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
										Helpers.hideKeyboard(iDialog.getContext());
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
				// Path and name are only rebuilt into a file when the intent type is not
				// "content".
				if (Path != null && Path != "" && FileName != null && FileName != "") {
					String Scheme = intent.getType();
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
}
