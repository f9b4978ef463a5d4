/*
 * Optimizes one GIF file. The constructor turns the path into a File, and run posts a runnable
 * that calls AppHelper.optimizeGif. That call's callback records success in mResult and shows
 * either an info message or a warning. Controls are disabled in onPreExecute. finishThisTask logs
 * the outcome, resets the activity's operational mode, re-enables controls and releases the
 * progress dialog. mFinishedFlag is set as soon as the work is posted, so it reflects only whether
 * the task was aborted by then; the optimization outcome is held in mResult.
 */
package ua.taltetec.movesexplorer.tasks;

import java.io.File;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.viewutils.Log;

public class OptimizeGifTask extends BaseAsyncTask {
	private boolean mResult = false;
	private File mSrcFile = null;
	private int mOptimizeLevel = 0;
	private int mColors = 0;
	private boolean mIsUncompressedRead = false;
	private MovesExplorerActivity mMovesExplorerActivity = null;
	
	public OptimizeGifTask(
			MovesExplorerActivity movesExplorerActivity,
			int thread_id,
			String srcPath,
			int optimize_level,
			int colors,
			boolean isUncompressedRead,
			Runnable cancelTasksRunnable) {
		super(thread_id, MovesExplorerActivity.getHandler(), movesExplorerActivity, cancelTasksRunnable);
		this.mResult = false;
		// An empty path leaves mSrcFile null, so the optimization step is skipped and the progress
		// text reads "Undefined".
		this.mSrcFile = Helpers.isEmpty(srcPath) ? null : new File(srcPath);
		this.mOptimizeLevel = optimize_level;
		this.mColors = colors;
		this.mIsUncompressedRead = isUncompressedRead;
		this.mMovesExplorerActivity = movesExplorerActivity;
		this.setProgressMode(ProgressLayout.ProgressMode.PM_OPTIMIZING);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		post(new Runnable() {
			@Override
			public void run() {
				mMovesExplorerActivity.setControlsEnabled(false, getProgressMode());
			}
		});
	}
	
	@Override
	protected void run() {
		try {
			// The optimization is posted instead of called directly. The abort and null checks are
			// evaluated when the posted runnable executes, not when run is called.
			post(new Runnable() {
				@Override
				public void run() {
					if (!mAbortedFlag && mSrcFile != null) {
						Log.i(String.format(
								"OptimizeGifTask started for %s file, isUncompressedRead= %s",
								mSrcFile != null ? mSrcFile.getName() : "",
								mIsUncompressedRead ? "True" : "False") );
						AppHelper.optimizeGif(
							mMovesExplorerActivity,
							mSrcFile.getAbsolutePath(),
							mOptimizeLevel,
							mColors,
							mIsUncompressedRead,
							new AppHelper.OnFileOptimizedListener() {
								@Override
								public void onSuccess(String srcPath) {
									// mResult is read by the log line in finishThisTask.
									mResult = true;
									mMovesExplorerActivity.checkLoadedFile(srcPath);
									final String msg = String.format(
										Locale.getDefault(),
										mMovesExplorerActivity.getString(R.string.video_optimization_finished_format_text),
										srcPath).toString();
									showMessage(R.drawable.btn_video_optimization_light, R.string.file_info_text, msg);
								}
								@Override
								public void onFailed(String srcPath) {
									mResult = false;
									final String msg = String.format(
											Locale.getDefault(),
											mMovesExplorerActivity.getString(R.string.video_optimization_failed_format_text),
											srcPath).toString();
									mMovesExplorerActivity.showWarningMessage(
											mMovesExplorerActivity.getString(R.string.video_optimization_text),
											msg, null);
								}
							}
						);
					}
				}
			});
			// This is set right after posting, without waiting for the optimizer's callback.
			mFinishedFlag = !mAbortedFlag;
		} catch (Exception e) {
			ExHelper.processException(e);
		}
	}
	
	@Override
	protected void finishThisTask() {
		if(mStartedFlag) {
			// A started task counts as aborted only if run did not reach the mFinishedFlag
			// assignment, for example after an exception.
			mAbortedFlag = !mFinishedFlag;
		}
		post(new Runnable() {
			@Override
			public void run() {
				Log.i(String.format(
						"OptimizeGifTask finished. Aborted= %s, Result= %s",
						mAbortedFlag ? "True" : "False",
						mResult ? "True" : "False") );
				mMovesExplorerActivity.resetOperationalMode();
				mMovesExplorerActivity.setControlsEnabled(true);
				releaseProgressDialog();
			}
		});
	}
	
	@Override
	protected String getProgressInfoText() {
		return mSrcFile != null ? mSrcFile.getName() : "Undefined";
	}
}
