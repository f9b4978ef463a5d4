/*
 * Loads the data for one video segment in a progress task and keeps it for getResultVideoSegment.
 * run passes the input segment's source and segment file paths to SaveFilesDialog.getVideoSegment.
 * The activity's controls are disabled in loading mode before the run and re-enabled, with the
 * progress dialog released, when the task finishes. The listener given to the constructor is
 * stored in the inherited mOnTaskListener.
 */
package ua.taltetec.movesexplorer.tasks;

import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.viewutils.VideoSegment;

public class GetVideoSegmentDataTask extends BaseAsyncTask {

	private VideoSegment mInputVideoSegment = null;
	private VideoSegment mResultVideoSegment = null;
	private MovesExplorerActivity mMovesExplorerActivity = null;

	public GetVideoSegmentDataTask(MovesExplorerActivity movesExplorerActivity,
								   int thread_id, VideoSegment vs, BaseAsyncTask.OnTaskListener onTaskListener, Runnable cancelTasksRunnable) {
		super(thread_id,
				MovesExplorerActivity.getHandler(), movesExplorerActivity,
				cancelTasksRunnable);
		mInputVideoSegment = vs;
		// This stays null when the input is invalid, the task is aborted, or the lookup throws.
		mResultVideoSegment = null;
		mOnTaskListener = onTaskListener;
		mProgress = 0.0f;
		mMovesExplorerActivity = movesExplorerActivity;
		setProgressMode(ProgressLayout.ProgressMode.PM_LOADING);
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
			// Work runs only for a started, non-aborted task with a valid input segment.
			if (mStartedFlag && !mAbortedFlag
					&& VideoSegment.isValid(getInputVideoSegment())) {
				mResultVideoSegment =
						SaveFilesDialog
								.getVideoSegment(getInputVideoSegment()
										.getSourceFilePath(),
										getInputVideoSegment()
												.getSegmentFilePath(),
										false);
			}
			// An invalid input still counts as finished with a null result, so callers must
			// null-check getResultVideoSegment.
			mFinishedFlag = !mAbortedFlag;
		} catch (Exception e) {
			ExHelper.processException(e);
		}
	}

	@Override
	protected void finishThisTask() {
		if (mStartedFlag) {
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
		// The info text is the segment's file name, or empty when there is no input segment.
		return mInputVideoSegment != null ? mInputVideoSegment
				.getSegmentFileName() : "";
	}

	@Override
	protected String getProgressStatusText() {
		// The percentage is rounded to a whole number and followed by the base status text.
		return String.format(Locale.getDefault(), "%.0f%% %s", mProgress,
				super.getProgressStatusText());
	}

	public VideoSegment getInputVideoSegment() {
		return mInputVideoSegment;
	}

	public VideoSegment getResultVideoSegment() {
		return mResultVideoSegment;
	}

}
