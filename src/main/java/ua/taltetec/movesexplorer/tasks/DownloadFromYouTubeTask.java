/*
 * Downloads a YouTube video in two stages with user choices in between. doExecuteThisTask first
 * asks AppHelper for the available formats. The listener's onGetAvailableFormats stores the id,
 * file name and formats and posts a formats menu. Picking a format opens a file-input dialog.
 * Confirming a path sets the destination and mSelectedFormat, which releases the waiting loop so
 * the chosen format's URL is downloaded into the cache directory. Cancelling the menu or the
 * dialog sets mAbortedFlag and clears mShowMessageFlag so no final message is shown.
 */
package ua.taltetec.movesexplorer.tasks;

import android.view.View;

import com.github.obbelio.vgetold.OnYoutubeDownloadListener;
import com.github.obbelio.vgetold.VideoFormat;

import java.io.IOException;
import java.util.List;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

public class DownloadFromYouTubeTask extends BaseDownloadTask {

	private List<VideoFormat> mFormats = null;
	/**
	 * It is written by a UI callback and polled by the executing loop, and volatile guarantees the
	 * loop sees the write.
	 */
	private volatile VideoFormat mSelectedFormat = null;

	private String mVideoId = "";
	private String mTitle = "";

	/**
	 * Returned by isShowMessage. It is cleared only when the user cancels the menu or the dialog.
	 */
	private boolean mShowMessageFlag = true;

	public DownloadFromYouTubeTask(MovesExplorerActivity movesExplorerActivity, int thread_id, String videoId,
			String title, Runnable cancelTasksRunnable) {
		// The destination directory comes from the activity. The file name stays empty until
		// onGetAvailableFormats supplies one, and the download URL stays empty until a format is
		// chosen.
		super(movesExplorerActivity, thread_id,
				movesExplorerActivity.getDownloadFilePath(), "", cancelTasksRunnable);
		mVideoId = videoId != null ? videoId : "";
		mTitle = title != null ? title : "";
		setDownloadUrl("");
	}

	@Override
	protected boolean doExecuteThisTask() throws IOException {
		boolean result = AppHelper
				.downloadFormatsFromYouTube(getContext(), getVideoId(), mOnYoutubeDownloadListener);
		// If the format lookup fails, the method returns false at once without waiting.
		if (result) {
			// waits until a format is selected in the UI or the task is aborted
			while ((mSelectedFormat == null) && !mAbortedFlag && !isCancelled()) {
			}
			// The loop also exits on abort or cancel with no format chosen, so both conditions are
			// checked again here.
			if (!mAbortedFlag && (mSelectedFormat != null)) {
				setDownloadUrl(mSelectedFormat.getUrl());
				// The file goes into the cache directory under the chosen file name, not into the
				// chosen root.
				setDownloadPath(Helpers.makePath(mCacheDir.getCanonicalPath(), getDestinationFileName()));
				result = AppHelper.downloadFileFromUrl(getContext(), getDownloadUrl(), getDownloadPath(), 4096,
						mOnDownloadListener);
			}
		}
		return result;
	}

	protected void inputFilePath(final VideoFormat vf) {
		// A format without parameters makes no selection and aborts the task.
		if ((vf != null) && (vf
				.getParamers() != null)) {
			// The extension is lowercased, for example "MP4" becomes "mp4", and it is locked in
			// the dialog by init below.
			final String ext = vf.getParamers().getExtension().toLowerCase();
			final String destinationFileName = getDestinationFileName();
			new FileInputDialog(mMovesExplorerActivity, getString(R.string.download_from_youtube_text),
					R.drawable.btn_youtube_light,
					getDestinationPath(),
					destinationFileName,
					ext,
					true,
					PreferencesActivity.getData().getDialogColors(),
					AppHelper.CreateDrawablesListener,
					new FileInputDialog.OnFileInputListener() {

						@Override
						public boolean onFileInput(FileInputDialog dlg,
												   final String root,
												   final String fileName,
												   final String fileExt) {
							// Names shorter than two characters are rejected here, before any path
							// is built.
							if ((fileName == null) || (fileName.length() <= 1)) {
								return false;
							}
							try {
								// fileExt "mp4" gives ".mp4". An empty extension adds no dot.
								final String suffix = !Helpers.isEmpty(fileExt) ? "." + fileExt : "";
								String destinationPath = Helpers.makePath(root, fileName + suffix);
								final String suffixCopy = suffix;
								// The first runnable sets mSelectedFormat last, so the waiting
								// loop sees the root and file name already in place. The second
								// runnable shows the formats menu again.
								AppHelper.callRunnableIfFileExistsChecked(getContext(), destinationPath,
										new Runnable() {
											@Override
											public void run() {
												setDestinationPath(root);
												setDestinationFileName(fileName + suffixCopy);
												mSelectedFormat = vf;
											}
										},
										new Runnable() {

											@Override
											public void run() {
												showFormatsMenu();
											}
										}
								);
							} catch (Exception e) {
								ExHelper.processException(e);
							}

							// This is always true at this point, because the early return already
							// excluded short or null names.
							return (fileName != null) && (fileName.length() > 1);
						}
					},
					new SimpleDialogListener() {
						@Override
						public void onCancel(BaseDialog iDialog) {
							super.onCancel(iDialog);
							mAbortedFlag = true;
							mShowMessageFlag = false;
						}
					},
					mMovesExplorerActivity.getOnRenamedFileProcessListener(),
					mMovesExplorerActivity.getOnGetFileInfoListener(),
					mMovesExplorerActivity.getOnGetFilePreviewListener(),
					mMovesExplorerActivity.getGetFileImageListener()) {
				// The dialog shows the dot and the extension row, locks the extension field and
				// keeps the path editable.
				@Override
				protected void init(int iContentViewId,
									String dir, String file, String ext) {
					super.init(iContentViewId, dir, file, ext);
					findViewById(R.id.dotTextView).setVisibility(View.VISIBLE);
					findViewById(R.id.file_extension_layout).setVisibility(View.VISIBLE);
					mFileExtensionEdit.setEnabled(false);
					mPathNameEdit.setEnabled(true);
				}
			}
					.show();
		} else {
			// A null format, or one without parameters, ends the wait through mAbortedFlag.
			mAbortedFlag = true;
		}
	}

	/**
	 * Only the format list, progress and exceptions are acted on. onDownloadInit and
	 * onDownloadStart just return false.
	 */
	private OnYoutubeDownloadListener mOnYoutubeDownloadListener = new OnYoutubeDownloadListener() {

		@Override
		public boolean onGetAvailableFormats(String videoId, String filename,
											 String thumbnail_url,
											 List<VideoFormat> formats) {
			mVideoId = videoId;
			setDestinationFileName(filename);
			mFormats = formats;
			return showFormatsMenu();
		}

		@Override
		public boolean onDownloadInit(String download, String outputPath) {
			return false;
		}

		@Override
		public boolean onDownloadStart(long length, String type) {
			return false;
		}

		@Override
		public boolean onDownloadProgress(float progress) {
			return doDownloadProgress(progress);
		}

		@Override
		public void onDownloadException(final Throwable e) {
			doDownloadException(e);
		}
	};

	/**
	 * The menu is shown later through post. The returned value is computed immediately and reports
	 * only whether an id and formats are present.
	 */
	protected boolean showFormatsMenu() {
		post(new Runnable() {

			@Override
			public void run() {
				try {
					AppHelper.showVideoFormatsMenu(getContext(), getVideoId(),
							getDestinationFileName(),
							mFormats,
							new AppHelper.OnVideoFormatSelectionListener() {
								@Override
								public void onSelected(int position, VideoFormat vf) {
									inputFilePath(vf);
								}

								@Override
								public void onCancelled() {
									mAbortedFlag = true;
									mShowMessageFlag = false;
								}
							}
					);
				} catch (Throwable e) {
					ExHelper.processException(e);
				}
			}
		});
		return !Helpers.isEmpty(getVideoId())
				&& !Helpers.isEmpty(mFormats);
	}

	@Override
	public int getExecutorPriority() {
		return 0;
	}

	public String getVideoId() {
		return mVideoId;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	protected String getAddress() {
		return "https://www.youtube.com/watch?v="
				+ getVideoId();
	}

	@Override
	protected int getTitleId() {
		return R.string.download_from_youtube_text;
	}

	@Override
	protected int getTitleImageId() {
		return R.drawable.btn_youtube_light;
	}

	@Override
	protected boolean isShowMessage() {
		return mShowMessageFlag;
	}

}
