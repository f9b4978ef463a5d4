/*
 * Searches a directory tree for files matching a user-typed pattern and presents the outcome. run
 * builds a FindFilesFilter from the pattern and the supported extensions, with filter callbacks
 * refreshing the progress display. It then lists matches from the root via
 * OpenFileDialog.fillListView and posts either a list dialog or a not-found message, each with the
 * elapsed seconds. Controls are disabled in finding mode before the run and re-enabled in
 * finishThisTask.
 */
package ua.taltetec.movesexplorer.tasks;

import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.misc.FindFilesFilter;
import ua.taltetec.openfiledialog.misc.ItemData;

public class FindFilesTask extends BaseAsyncTask {
	private String mRoot = "";
	private String mPatternString = "";
	private MovesExplorerActivity mMovesExplorerActivity = null;

	public FindFilesTask(MovesExplorerActivity movesExplorerActivity,
			String root, String patternText,
			Runnable cancelTasksRunnable) {
		super(App.getTid(),
				MovesExplorerActivity.getHandler(), movesExplorerActivity,
				false, false, cancelTasksRunnable);
		mRoot = root;
		mPatternString = patternText;
		mMovesExplorerActivity = movesExplorerActivity;
		setProgressMode(ProgressLayout.ProgressMode.PM_FINDING);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		post(new Runnable() {

			@Override
			public void run() {
				mMovesExplorerActivity.setControlsEnabled(false,
						getProgressMode());
			}
		});
	}

	@Override
	protected void run() {
		try {
			FindFilesFilter filter =
					FindFilesFilter
							.create(mPatternString,
									PreferencesActivity.SupportedExtensions,
									true,
									new FindFilesFilter.OnFilterProgressListener() {
										@Override
										public void onProgress(
												long processedAmount,
												long acceptedAmount) {
											// The processed and accepted counts are not read; each
											// callback only triggers updateProgress.
											updateProgress();
										}
									});
			if (FindFilesFilter.isValid(filter)) {
				// An empty root falls back to the external storage directory.
				final File root = !Helpers.isEmpty(mRoot) ? new File(mRoot)
						: Environment.getExternalStorageDirectory();
				final List<ItemData> filesList =
						OpenFileDialog
								.fillListView(root, filter,
										true, null, null);
				post(new Runnable() {
					@Override
					public void run() {
						// The abort check runs inside the posted runnable, so an abort that
						// arrives after the listing suppresses the result too.
						if (!mAbortedFlag) {
							// Milliseconds since mStartTaskTime, shown as seconds, for example
							// 2500 ms gives 2.5.
							long finishTime = System.currentTimeMillis()
									- mStartTaskTime;
							if ((filesList != null)
									&& (filesList.size() > 0)) {
								String titleText = String.format(
										Locale.getDefault(),
										mMovesExplorerActivity.getString(R.string.files_found_format_text),
										filesList.size(),
										(float) finishTime / 1000,
										mPatternString);
								mMovesExplorerActivity.showFilesListDialog(titleText,
										R.drawable.btn_find_file_light,
										filesList,
										false);
							} else {
								String message = String.format(
										Locale.getDefault(),
										mMovesExplorerActivity.getString(R.string.files_not_found_format_text),
										mPatternString,
										(float) finishTime / 1000);
								showMessage(R.drawable.btn_find_light,
										R.string.find_files_title_text,
										message);
							}
						}
					}
				});
				// This is set right after posting, before the result is displayed.
				mFinishedFlag = !mAbortedFlag;
			} else {
				// For an invalid pattern, only this message is shown, and mFinishedFlag is not set
				// on this path.
				String message = String.format(
						Locale.getDefault(),
						mMovesExplorerActivity.getString(R.string.incorrect_filter_format_text),
						mPatternString);
				showMessage(R.drawable.btn_find_light,
						R.string.find_files_title_text,
						message);
			}
		} catch (Exception e) {
			ExHelper.processException(e);
		}
	}

	@Override
	protected void finishThisTask() {
		if (mStartedFlag) {
			// A started task that did not reach mFinishedFlag is marked aborted here.
			mAbortedFlag = !mFinishedFlag;
		}
		post(new Runnable() {
			@Override
			public void run() {
				mMovesExplorerActivity.setControlsEnabled(true);
				releaseProgressDialog();
			}
		});
	}

	@Override
	protected String getProgressInfoText() {
		// The progress display shows the search pattern as its info text.
		return mPatternString;
	}
}
