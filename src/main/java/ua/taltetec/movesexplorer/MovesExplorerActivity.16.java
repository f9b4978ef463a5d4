package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;
import az.mecid.android.BaseQuickAction;
import az.mecid.android.ItemsChecker;

import com.github.obbelio.vgetold.VideoFormat;

import java.io.File;
import java.util.List;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.dialogs.BaseToolbarDialog;
import ua.taltetec.movesexplorer.dialogs.RadialToolbarDialog;
import ua.taltetec.movesexplorer.dialogs.UrlInputDialog;
import ua.taltetec.movesexplorer.dialogs.VideoIdInputDialog;
import ua.taltetec.movesexplorer.dialogs.WebDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.BaseDownloadTask;
import ua.taltetec.movesexplorer.tasks.DownloadFileTask;
import ua.taltetec.movesexplorer.tasks.DownloadFromYouTubeTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.OpenFolderDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener,
SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
	/**
	 * Tracks the open input dialog in mFilesDialog and keeps its find text in mFindText, so the
	 * next file or folder dialog starts with the same filter.
	 */
	public class FilesDialogListener extends SimpleDialogListener {
		@Override
		public void onShow(BaseDialog iDialog) {
			if (iDialog != null) {
				if ((iDialog != null) && (iDialog instanceof BaseInputDialog)) {
					mFilesDialog = (BaseInputDialog) iDialog;
				}
			}
		}

		@Override
		public void onDismissed(BaseDialog iDialog) {
			if (iDialog != null) {
				// Clears the field only when it still holds this dialog, so a late dismissal of an
				// older dialog does not drop a newer one.
				if (iDialog == mFilesDialog) {
					mFilesDialog = null;
				}
				if (iDialog instanceof BaseInputDialog) {
					mFindText = ((BaseInputDialog) iDialog).getFindText();
				}
			}
		}

		@Override
		public boolean onOk(BaseDialog iDialog) {
			// Accepts by default; the WebDialog listener overrides this to return the result of
			// downloadFromUrl.
			return true;
		}
	}

	public enum OperationalMode {
		OM_UNDEFINED, OM_RANGE, OM_SHORTCUT, OM_SLIDE, OM_ZOOM, OM_SAVE;
	}

	private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
	private Runnable mMainCancelTasksRunnable;
	private String mFindText;
	private String mPath;
	private String mDownloadVideoId;
	private String mDownloadFileUrl;
	private String mDownloadFilePath;
	private String mDownloadFileName;
	private String mSaveFilePath;
	private String mSaveFileName;
	private String mFileName;
	private List<ItemData> mFavouriteFilesList;
	private FramesView mFramesView;
	private OfdImageButton mZoomBtn;
	private boolean mLockZoomChangeFlag;
	private BaseDialog mRadialToolbar;
	private BaseQuickAction mQuickAction;
	private BaseInputDialog mFilesDialog;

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
		String _filename = Helpers.validString(Helpers.extractFileName(mDownloadFileUrl), Helpers.extractFileName(mDownloadFileName));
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
}
