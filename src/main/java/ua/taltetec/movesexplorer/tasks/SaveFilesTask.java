/*
 * Saves a list of video segment pairs in the background. Each save segment is rendered to a
 * temporary file in the cache directory, copied to its destination, and the temporary file is then
 * deleted. run() walks the pairs in order and stops at the first failure. Each outcome is recorded
 * in a flag list kept the same length as the segment list. finish(), posted to the handler when
 * one exists, builds a result message, brings the activity's segment list up to date through
 * checkProcessedSegments, notifies the listener and re-enables the activity's controls.
 */
package ua.taltetec.movesexplorer.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.Pair;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.VideoSegmentsPair;
import ua.taltetec.viewutils.VideoSegment;

public class SaveFilesTask extends BaseAsyncTask {
	/**
	 * finish() calls onFinish with FS_ABORTED or FS_FINISHED, and only when the task had started
	 * and the segment and flag lists were consistent.
	 */
	public static interface OnSaveFileListener {
		public static enum EFinishState  {
			FS_UNDEFINED, FS_ABORTED, FS_FINISHED
		}
		public void onFinish(SaveFilesTask task, EFinishState state);
	}
	
	private String mCacheDir = null;
	private String mFileProgressText = "";
	/**
	 * Treated as a fraction of the current file, because getProgressStatusText multiplies it by
	 * 100.
	 */
	private float mSaveProgress = 0.0f;

	private List<VideoSegmentsPair> mSegmentsPairs = new ArrayList<VideoSegmentsPair>();
	/**
	 * Parallel to mSegmentsPairs by index. The key is true once that pair was saved and copied.
	 * The value holds the indexes of the initial segment found in the activity before saving.
	 * Every entry starts as (false, null).
	 */
	private List<Pair<Boolean, List<Integer>>> mProcessedSaveSegmentsFlags = new ArrayList<Pair<Boolean, List<Integer>>>();
	private String mProgressInfoText = "";
	private OnSaveFileListener mOnSaveFileListener = null; 
	
	/**
	 * Both flags are set in run() only after checkSegments passes. finish() uses them to choose
	 * the message and to decide whether to update the activity's list.
	 */
	private boolean mIsSingleFlag = false;
	private boolean mIsMultyFlag = false;
	/**
	 * Reset to true at the start of each saveSegment, so it is false only when the copy step ran
	 * and the folder was not writable or the copy failed. finish() then shows the copy warning.
	 */
	private boolean mIsFileCopied = false;
	
	/**
	 * The pair most recently attempted, which finish() uses for the single-file message and the
	 * copy warning.
	 */
	private VideoSegmentsPair mProcessedPair = null;
	
    private MovesExplorerActivity mMovesExplorerActivity = null;
	
	/**
	 * onProgress stores the value and publishes it to the UI. onCheckProgress reports true only
	 * while the task is not aborted and a SaveFilesTask is registered as running.
	 */
	private AppHelper.OnProgressListener mOnProgressListener = new AppHelper.OnProgressListener() {
		@Override
		public void onProgress(float progress) {
			mSaveProgress = progress;
			publishProgress(new Void[1]);
		}

		@Override
		public boolean onCheckProgress() {
			return (!mAbortedFlag && SaveFilesTask.isRunning());
		}
	};
	
	public SaveFilesTask(MovesExplorerActivity movesExplorerActivity, String cacheDir, 
			List<VideoSegmentsPair> segmentsPairs, OnSaveFileListener onSaveFileListener,
			Runnable cancelTasksRunnable) {
		super(App.getTid(), MovesExplorerActivity.getHandler(), movesExplorerActivity, cancelTasksRunnable);
		mOnSaveFileListener = onSaveFileListener;
		mMovesExplorerActivity = movesExplorerActivity;
		init(cacheDir, segmentsPairs);
	}

	/**
	 * Wraps the single initial/save pair in a one-element list, so init handles all three
	 * constructors the same way.
	 */
	public SaveFilesTask(MovesExplorerActivity movesExplorerActivity, String cacheDir, 
			VideoSegment initialVideoSegment, VideoSegment saveVideoSegment, OnSaveFileListener onSaveFileListener,
			Runnable cancelTasksRunnable) {
		super(App.getTid(), MovesExplorerActivity.getHandler(), movesExplorerActivity, cancelTasksRunnable);
		mOnSaveFileListener = onSaveFileListener;
		mMovesExplorerActivity = movesExplorerActivity;
		
		List<VideoSegmentsPair> segmentsPairs = new ArrayList<VideoSegmentsPair>();
		segmentsPairs.add(new VideoSegmentsPair(initialVideoSegment, saveVideoSegment));
		init(cacheDir, segmentsPairs);
	}
	
	public SaveFilesTask(MovesExplorerActivity movesExplorerActivity, String cacheDir, 
			VideoSegmentsPair[] segmentsPairs, OnSaveFileListener onSaveFileListener,
			Runnable cancelTasksRunnable) {
		super(App.getTid(), MovesExplorerActivity.getHandler(), movesExplorerActivity, cancelTasksRunnable);
		mOnSaveFileListener = onSaveFileListener;
		mMovesExplorerActivity = movesExplorerActivity;
		// Arrays.asList is only read here: initSegments copies the valid pairs into the task's own
		// list.
		init(cacheDir, Arrays.asList(segmentsPairs));
	}
	
	/**
	 * initSegments must run before initProcessedFlags, because the flag list is sized from the
	 * filtered segment list. Invalid pairs are dropped, so both lists end up with the same count.
	 */
	protected void init(String cacheDir, List<VideoSegmentsPair> segmentsPairs) { 
		mCacheDir = cacheDir;
		setProgressMode(ProgressLayout.ProgressMode.PM_SAVING);
		
		mFileProgressText = "";
		mSaveProgress = 0.0f;
		mProgressInfoText =  "";
		mProcessedSaveSegmentsFlags = new ArrayList<Pair<Boolean, List<Integer>>>();
		
		mIsSingleFlag = false;
		mIsMultyFlag = false;
		
		initSegments(segmentsPairs);
		initProcessedFlags(false);
	}
	
	@Override
	protected void run() {
		try {
			boolean isInterrupted = false;
			
			if (checkSegments()) {
				// For example, three pairs give mIsMultyFlag true and mIsSingleFlag false; one
				// pair gives the reverse.
				mIsSingleFlag = mSegmentsPairs != null && mSegmentsPairs.size() == 1;
				mIsMultyFlag = mSegmentsPairs != null && mSegmentsPairs.size() > 1;
				
				for (int i = 0; i < mSegmentsPairs.size(); i++) {
					if (!saveSegment(i)) {
						isInterrupted = true;
						break;
					}
				}
				
				// finish() derives mAbortedFlag from this. If an exception escapes, this line is
				// skipped and mFinishedFlag keeps its earlier value.
				mFinishedFlag = !isInterrupted;
			}
		} catch (final Exception ex) {
			ExHelper.processException(ex);
		}
	}

	/**
	 * Posting to the handler runs finish(), which touches the activity and shows messages, on the
	 * handler's thread. Without a handler it runs inline.
	 */
	@Override
	protected void finishThisTask() {
		if (getHandler() != null) {
			getHandler().post(new Runnable() {
			    @Override
			    public void run() {
			        finish();
			    }
			});
		} else {
			finish();
		}
	}

	/**
	 * Returns true only when rendering and copying both succeeded and the task was not aborted. A
	 * false result makes run() stop the loop.
	 */
	protected boolean saveSegment(int index) {
		boolean result = false;

		mProgressInfoText = "";
		int frameNum = index + 1;
		mProcessedPair = mSegmentsPairs.get(index);
		mIsFileCopied = true;

		// Only set when there are several pairs. For example, index 1 of 4 gives frameNum 2, and 2
		// / 4 * 100 = 50.0 is passed with the counts to the resource format, wrapped in
		// parentheses.
		mFileProgressText = mSegmentsPairs != null && mSegmentsPairs.size() > 1 ?
				String.format(Locale.getDefault(), "(" + getString(R.string.file_save_progress_format_text) + ")",
						frameNum, mSegmentsPairs.size(), (float) frameNum / mSegmentsPairs.size() * 100.0f) :
				"";

		try {
			long startTime = System.currentTimeMillis();
			
			if (!mAbortedFlag && checkSegments() && VideoSegmentsPair.isValid(mProcessedPair)) {
				VideoSegment initialVideoSegment = mProcessedPair.getInitialVideoSegment();
				VideoSegment saveVideoSegment = mProcessedPair.getSaveVideoSegment();
				
				// Looked up before saving, and stored in the flag list so checkProcessedSegments
				// knows whether the initial segment was listed.
				List<Integer> initialIndexes = mMovesExplorerActivity.findVideoSegments(initialVideoSegment);
				
				String segmentFilePath = saveVideoSegment.getSegmentFilePath();
				String segmentFolder = saveVideoSegment.getSegmentFolder();
				String segmentFileName = saveVideoSegment.getSegmentFileName();

				File dstFile = new File(segmentFilePath);
				mProgressInfoText = segmentFileName;
				mSaveProgress = 0.0f;
				
				// Rendering into the cache first means the destination is only written after a
				// complete save.
				String tempPath = Helpers.makePath(mCacheDir, segmentFileName);
				File tempFile = tempPath != null ? new File(tempPath) : null;
				boolean savedFlag = tempFile != null && AppHelper.saveVideo(getContext(), tempPath, saveVideoSegment, mOnProgressListener);
				
				// If the temporary file was never created, the result stays false and this index's
				// flag keeps (false, null).
				if (tempFile != null && tempFile.exists() && dstFile != null) {
					// Captured before the copy, so insertVideo is only called for a file that did
					// not exist before.
					boolean isFileExists = dstFile.exists();
					if (!mAbortedFlag && savedFlag) {
						File dstRoot = dstFile.getParentFile();
						if (dstRoot != null) {
							dstRoot.mkdirs();
							// The result of mkdirs is not checked; writability of the folder is
							// tested afterwards instead.
							mIsFileCopied = dstRoot.exists() && dstRoot.isDirectory() && dstRoot.canWrite();
							mIsFileCopied &= Helpers.copyfile(tempFile, dstFile);
							savedFlag &= mIsFileCopied;
						}
					}
					
					long tempFileSize = 0;
					
					// The temporary file is deleted whether or not the copy succeeded. Its size is
					// read first for the toast and for insertVideo.
					if (tempFile.exists()) {
						tempFileSize = tempFile.length();
						tempFile.delete();
					}
					
					result = savedFlag && !mAbortedFlag;
					
					mProcessedSaveSegmentsFlags.set(index, new Pair<Boolean, List<Integer>>(result, initialIndexes));
						
					if (result) {
						mMovesExplorerActivity.setSaveFilePath(segmentFolder);
						mMovesExplorerActivity.setSaveFileName(segmentFileName);
						
						if (!isFileExists) {
							AppHelper.insertVideo(getContext(), saveVideoSegment, tempFileSize);
						}
						
						if (!Helpers.isEmpty(initialIndexes)) {
							mMovesExplorerActivity.removeVideoSegment(initialVideoSegment, false);
						}
							
						// A per-file toast appears only when saving several files; a single file
						// is reported by finish(). The size is in KB, so 2048 bytes shows as 2.0.
						if (mSegmentsPairs != null && mSegmentsPairs.size() > 1) { // more than one file
							double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
							String message = String.format(
									getString(R.string.file_was_successfully_saved_format_message),
									segmentFileName, seconds);
							message += String.format("\n" + 
									getString(R.string.file_size_format_text),
									((float) tempFileSize / 1024));
							
							showToast(message);
						}
					}
				}
			}
		} catch (Throwable e) {
			result = false;
			ExHelper.processException(e);
		}
			
		return result;
	}
	
	/**
	 * For saved pairs, removes the initial segment (if it was listed before saving) and the save
	 * segment from the activity. For an unsaved single pair whose initial segment is not stored,
	 * adds the save segment if it is absent. After an abort, even pairs saved earlier take the
	 * else branch.
	 */
	protected void checkProcessedSegments() {
		for (int i = mSegmentsPairs.size() - 1; i >= 0; i--) {
			VideoSegmentsPair vsp = mSegmentsPairs.get(i);
			
			if (VideoSegmentsPair.isValid(vsp)) {
				VideoSegment initialVideoSegment = vsp.getInitialVideoSegment();
				VideoSegment saveVideoSegment = vsp.getSaveVideoSegment();
				
				Pair<Boolean, List<Integer>> processedPair = mProcessedSaveSegmentsFlags.get(i);
				Boolean processedState = processedPair != null ? processedPair.getKey() : null;
				List<Integer> initialIndexes = processedPair != null ? processedPair.getValue() : null;
				
				if (!mAbortedFlag && processedState != null && processedState) { // File has been copied to the new place
					List<Integer> saveIndexes = null;
					
					if (!Helpers.isEmpty(initialIndexes)) {
						mMovesExplorerActivity.removeVideoSegment(initialVideoSegment, false);
					}
					
					saveIndexes = mMovesExplorerActivity.findVideoSegments(saveVideoSegment);
					if (!Helpers.isEmpty(saveIndexes)) {
						mMovesExplorerActivity.removeVideoSegment(saveVideoSegment, false);
					}
				} else {
					if (mSegmentsPairs.size() == 1 && initialVideoSegment != null && !initialVideoSegment.isStored()) {
						List<Integer> saveIndexes = mMovesExplorerActivity.findVideoSegments(saveVideoSegment);
						if (Helpers.isEmpty(saveIndexes)) {
							mMovesExplorerActivity.addVideoSegment(saveVideoSegment, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * mAbortedFlag is recomputed from mFinishedFlag, so an interrupted loop counts as aborted. The
	 * finally block restores the activity even after an exception. The message is shown even when
	 * the guard fails, in which case it is empty.
	 */
	protected void finish() {
		String taskResultMessage = "";
		
		try {
			if (mStartedFlag && checkSegments()) {
				mAbortedFlag = !mFinishedFlag;
				
				if (mAbortedFlag) {
					// Chosen when the last attempted copy failed. It names the file and the
					// destination folder to check.
					if (!mIsFileCopied && VideoSegmentsPair.isValid(mProcessedPair)) {
						String format = getString(R.string.cannot_copy_saved_file_warning_format_message);
						taskResultMessage = String.format(Locale.getDefault(), format, mProgressInfoText);
						
						taskResultMessage += String.format(Locale.getDefault(), "\n" + 
								getString(R.string.save_directory_check_warning_format_message), mProcessedPair.getSaveVideoSegment().getSegmentFolder());
					} else {
						String format = getString(mIsMultyFlag ? 
								R.string.saving_fragments_interrupted_format_message : 
								R.string.saving_file_interrupted_format_message);
						taskResultMessage = String.format(Locale.getDefault(), format, mProgressInfoText);
					}
				} else {
					double seconds = getTaskSeconds();
						
					if (mIsMultyFlag) {  // more than one file
						taskResultMessage = String.format(Locale.getDefault(), 
								getString(R.string.fragments_were_successfully_saved_format_message), 
								seconds);
					} else if (mIsSingleFlag && VideoSegmentsPair.isValid(mProcessedPair)) { // single
						VideoSegment saveVideoSegment = mProcessedPair.getSaveVideoSegment();
						File file = new File(saveVideoSegment.getSegmentFilePath());
						// Size is taken from the destination file, because the temporary file has
						// already been deleted.
						long fileSize = file != null ? file.length() : 0;
						
						taskResultMessage = String.format(Locale.getDefault(), 
								getString(R.string.file_was_successfully_saved_format_message), 
								mProgressInfoText, seconds);
						taskResultMessage += String.format("\n" + 
								getString(R.string.file_size_format_text), 
								((float) fileSize / 1024));
					}
				}
					
				// Both flags are false when run() never reached the loop, so the activity's list
				// is left untouched.
				if (mIsSingleFlag || mIsMultyFlag) {
					checkProcessedSegments();
				}
				
				if (mOnSaveFileListener != null) {
					mOnSaveFileListener.onFinish(this, mAbortedFlag ? 
							OnSaveFileListener.EFinishState.FS_ABORTED : OnSaveFileListener.EFinishState.FS_FINISHED);
				}
			}
		} catch (Throwable ex) {
			ExHelper.processException(ex);
		} finally {
            mMovesExplorerActivity.resetOperationalMode();
            mMovesExplorerActivity.setControlsEnabled(true);
			mMovesExplorerActivity.enableMainButtons();
			mMovesExplorerActivity.saveSettings();
			releaseProgressDialog();
		}
		
		showMessage(R.drawable.btn_save_all_light, getContext().getResources().getString(R.string.save_all_segments), taskResultMessage);
	}

	@Override
	protected String getProgressInfoText() {
		return mProgressInfoText;
	}

	@Override
	protected String getProgressStatusText() {
		return String.format(Locale.getDefault(), "%.0f%%, %s%s", mSaveProgress * 100, 
				super.getProgressStatusText(),
				!Helpers.isEmpty(mFileProgressText) ? ", " + mFileProgressText : "");
	}
	
	/**
	 * The task works only when segments exist and each one has a matching flag entry.
	 */
	protected boolean checkSegments() {
		return !Helpers.isEmpty(mSegmentsPairs) &&
			   !Helpers.isEmpty(mProcessedSaveSegmentsFlags) &&
				mSegmentsPairs.size() == mProcessedSaveSegmentsFlags.size();
	}
	
	protected void initSegments(List<VideoSegmentsPair> segmentsPairs) {
		if (mSegmentsPairs == null) {
			mSegmentsPairs = new ArrayList<VideoSegmentsPair>();
		} else {
			mSegmentsPairs.clear();
		}
		
		if (!Helpers.isEmpty(segmentsPairs)) {
			for (VideoSegmentsPair vsp : segmentsPairs) {
				if (VideoSegmentsPair.isValid(vsp)) {
					mSegmentsPairs.add(vsp);
				}
			}
		}
	}
	
	/**
	 * Adds one (false, null) entry per segment.
	 */
	protected void initProcessedFlags(boolean state) {
		if (mProcessedSaveSegmentsFlags == null) {
			mProcessedSaveSegmentsFlags = new ArrayList<Pair<Boolean, List<Integer>>>();
		} else {
			mProcessedSaveSegmentsFlags.clear();
		}
		
		if (!Helpers.isEmpty(mSegmentsPairs)) {
			for (int i = 0; i < mSegmentsPairs.size(); i++) {
				mProcessedSaveSegmentsFlags.add(new Pair<Boolean, List<Integer>>(false, null));
			}
		}
	}
	
	/**
	 * Returns false without starting when the activity is null, the cache directory fails its
	 * check, or the list is empty. Invalid pairs are filtered later in init.
	 */
	public static boolean start(MovesExplorerActivity movesExplorerActivity, File cacheDir,
			List<VideoSegmentsPair> segmentsPairs, OnSaveFileListener onSaveFileListener, 
			Runnable cancelTasksRunnable) {
		boolean result = false;
		
		if (movesExplorerActivity != null && Helpers.checkDirectory(cacheDir) && 
				!Helpers.isEmpty(segmentsPairs)) {
			BaseAsyncTask task = new SaveFilesTask(movesExplorerActivity, cacheDir.getAbsolutePath(), 
					segmentsPairs, onSaveFileListener, cancelTasksRunnable);
			if (task != null) {
				task.execute(new Void[] { });
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Checked per class, so it reports any running SaveFilesTask, not this particular instance.
	 */
	public static boolean isRunning() {
		return BaseAsyncTask.isRunning(SaveFilesTask.class);
	}
	
	/**
	 * Returns the task's own list of valid pairs, not a copy.
	 */
	public List<VideoSegmentsPair> getSegmentsPairs() {
		return mSegmentsPairs;
	}
}
