/*
 * Runs a background job that asks SaveFilesDialog to build video segments from the chosen source
 * files, then merges them into the activity's saved-segments list and saves settings. Progress
 * comes back through the listener field, which turns index/amount into a percentage and publishes
 * it. Controls are disabled before the run and re-enabled in finishThisTask. After execution, when
 * the save flag was passed, the raw result segments are paired and sent to the activity's handler
 * as a SaveFilesData message. run sets mFinishedFlag only after a merge that was not cancelled,
 * and finishThisTask derives mAbortedFlag from it.
 */
package ua.taltetec.movesexplorer.tasks;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.SaveFilesData;
import ua.taltetec.movesexplorer.misc.VideoSegmentsPair;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.FileType;
import ua.taltetec.viewutils.VideoSegment;

public class GetVideoSegmentsTask extends BaseAsyncTask {
	private String mDestinationPath = "";
	private String mSourceRootPath = "";
	private List<ItemData> mSourceFiles = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private float mQuality = 0.f;
	private FileType mFileType = null;
	private List<VideoSegment> mResultSegments = null;
	private List<VideoSegment> mResultSaveSegments = null;
	private boolean mIsSaveFilesFlag = false;
	private MovesExplorerActivity mMovesExplorerActivity = null;
	
	public GetVideoSegmentsTask(
			MovesExplorerActivity movesExplorerActivity,
			int thread_id,
			String dst_path,
			String src_root,
			List<ItemData> src_files,
			int w,
			int h,
			float quality,
			FileType ft,
			boolean isSaveFilesFlag,
			OnTaskListener onTaskListener,
			Runnable cancelTasksRunnable) {
		super(thread_id, MovesExplorerActivity.getHandler(), movesExplorerActivity, cancelTasksRunnable);
		this.mDestinationPath = dst_path;
		this.mSourceRootPath = src_root;
		this.mSourceFiles = src_files;
		this.mWidth = w;
		this.mHeight = h;
		this.mQuality = quality;
		this.mFileType = ft;
		this.mOnTaskListener = onTaskListener;
		this.mResultSegments = null;
		this.mProgress = 0.f;
		this.mIsSaveFilesFlag = isSaveFilesFlag;
		this.mMovesExplorerActivity = movesExplorerActivity;
		this.setProgressMode(ProgressLayout.ProgressMode.PM_LOADING);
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
			if (!mAbortedFlag) {
				// The returned list replaces anything the listener's onEnd stored in
				// mResultSegments. A null or empty result skips merging, so mFinishedFlag stays
				// unset and a started task ends up flagged aborted.
				mResultSegments = SaveFilesDialog.getVideoSegments(mDestinationPath, mSourceRootPath, mSourceFiles,
						mWidth, mHeight, mQuality, mFileType,							
						getOnGetVideoSegmentsListener());
				if (!Helpers.isEmpty(mResultSegments)) {
					// The merge goes into a copy so that the activity's list is only replaced when
					// addSegments was not cancelled.
					mResultSaveSegments = new ArrayList<VideoSegment>();
					mResultSaveSegments.addAll(mMovesExplorerActivity.getSaveSegmentsList());
					// A result of -1 means cancellation. Zero added segments still counts as
					// success, so the list is still rewritten and the settings are still saved.
					if ( addSegments(mResultSaveSegments, mResultSegments) >= 0 ) {
						mMovesExplorerActivity.getSaveSegmentsList().clear();
						mMovesExplorerActivity.getSaveSegmentsList().addAll(mResultSaveSegments);
						mMovesExplorerActivity.saveSettings();
						
						final String message = String.format(
								Locale.getDefault(),
								getString(R.string.save_segments_message_text));
						MovesExplorerActivity.showToast(getContext(), message, false);
						mFinishedFlag = !mAbortedFlag;
					}
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	@Override
	protected void doTaskAborted() {
		final String message = String.format(
				Locale.getDefault(),
				getString(R.string.save_segments_warning_text));
		MovesExplorerActivity.showToast(getContext(), message, false);
		super.doTaskAborted();
	}
	
	@Override
	protected void finishThisTask() {
		if(mStartedFlag) {
			// A task that started but did not set mFinishedFlag is marked aborted. A task that
			// never started keeps its current abort flag.
			mAbortedFlag = !mFinishedFlag;
		}
	    post(new Runnable() {
			@Override
			public void run() {
				mMovesExplorerActivity.enableControls();
				releaseProgressDialog();
			}
		});
    }
	
	@Override
	protected String getProgressInfoText() {
		return String.format(Locale.getDefault(),
				mMovesExplorerActivity.getString(R.string.get_segments_list_format_text),
				mSourceFiles != null ? mSourceFiles.size() : 0);
	}
	
	@Override
	protected String getProgressStatusText() {
		// The status shows a rounded percentage before the base text; for example, mProgress 42.7
		// shows as "43% " followed by that text.
		return String.format(Locale.getDefault(), "%.0f%% %s", mProgress, super.getProgressStatusText());
	}
	
	@Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	releaseProgressDialog();
    	// Only the segments found by this run are paired, not the merged saved list. The message
    	// is skipped when no pairs result, when SaveFilesData.create returns null, or when there
    	// is no handler.
    	if (mIsSaveFilesFlag) {
    		List<VideoSegmentsPair> segmentsPairs = VideoSegmentsPair.create(getResultSegments());
    		if (!Helpers.isEmpty(segmentsPairs)) {
    			SaveFilesData sfd = SaveFilesData.create(mMovesExplorerActivity, segmentsPairs);
    			if (sfd != null && MovesExplorerActivity.getHandler() != null) {
    				Message message = MovesExplorerActivity.getHandler().obtainMessage();
    				message.what = 3;
    				message.obj = sfd;
    				MovesExplorerActivity.getHandler().sendMessage(message);
    			}
    		}
    	}
    }
	
	public List<VideoSegment> getResultSegments() {
		return mResultSegments;
	}
	
	public List<VideoSegment> getResultSaveSegments() {
		return mResultSaveSegments;
	}
	
	public static void start(
			MovesExplorerActivity movesExplorerActivity,
			SaveFilesDialog sfd,
			boolean isSaveFilesFlag,
			OnTaskListener onTaskListener,
			Runnable cancelTasksRunnable) {
		if ( movesExplorerActivity != null && sfd != null ) {
			BaseAsyncTask task = new GetVideoSegmentsTask(
				movesExplorerActivity,
				App.getTid(),
				sfd.getPathName(),
				sfd.getSourcePath(),
				sfd.getFiles(),
				sfd.getImageWidth(),
				sfd.getImageHeight(),
				sfd.getQuality(),
				sfd.getFileType(),
				isSaveFilesFlag,
				onTaskListener,
				cancelTasksRunnable
			);
			if ( task != null ) {
				task.execute();
			}
		}
	}
	
	/**
	 * Walks the segments and skips invalid ones, adding each valid segment through
	 * MovesExplorerActivity.addVideoSegment. It counts only those for which that call returns
	 * true. For example, with 5 segments where 1 is invalid and 1 is refused, progress is reported
	 * 4 times and 3 is returned. If cancelled, it returns -1 even though saveSegmentsList may
	 * already hold some additions.
	 */
	public int addSegments(List<VideoSegment> saveSegmentsList, List<VideoSegment> segments) {
		int addedSegmentsAmount = 0;
		if (!Helpers.isEmpty(segments)) {
			for ( int i=0; !isCancelled() && i<segments.size(); i++ ) {
				VideoSegment vs = segments.get(i);
				if ( !isCancelled() && VideoSegment.isValid(vs) ) {
					final boolean isAdded = MovesExplorerActivity.addVideoSegment(saveSegmentsList, vs); 
					if ( getOnGetVideoSegmentsListener() != null ) {
						// The index is measured against the full size, invalid segments included.
						// The reported percentage therefore reaches 100 only if the last segment
						// is valid.
						getOnGetVideoSegmentsListener().onProgress(i+1, segments.size(), vs);
					}
					if ( isAdded ) {
						addedSegmentsAmount += 1;
					}
				}
			}
		}
		if ( isCancelled() ) {
			addedSegmentsAmount = -1;
		}
		return addedSegmentsAmount;
	}
	
	@Override
	public int getExecutorPriority() {
		return 10;
	}
	
	final SaveFilesDialog.OnGetVideoSegmentsListener mOnGetVideoSegmentsListener =
	new SaveFilesDialog.OnGetVideoSegmentsListener() {
	
		@Override
		public void onStart(int amount) {
			mProgress = 0.f;
			publishProgress(new Void[1]);
		}

		@Override
		public void onProgress(int index, int amount, VideoSegment vs) {
			// For example, index 3 of amount 4 gives 75.0. Amount 0 yields 0 instead of the NaN or
			// infinity that float division would give.
			mProgress = amount > 0 ? (float)index / (float)(amount)*100.f : 0.f;
			publishProgress(new Void[1]);
		}
		
		@Override
		public void onEnd(int amount, List<VideoSegment> segments) {
			mResultSegments = segments;
		}
	};

	public SaveFilesDialog.OnGetVideoSegmentsListener getOnGetVideoSegmentsListener() {
		return mOnGetVideoSegmentsListener;
	}
}
