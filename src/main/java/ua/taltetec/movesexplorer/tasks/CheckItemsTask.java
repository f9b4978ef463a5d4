/*
 * Runs a caller-supplied check over every item of a list inside a progress-reporting task, walking
 * from the last element to the first. Instances come only from the static start methods, which
 * refuse a null activity, an empty list or a null listener. Before the run, the activity's
 * controls are disabled in checking mode and the listener's onStart is posted. Each item goes to
 * onCheckItem and then the percentage is republished. When the task finishes, controls are
 * re-enabled, onFinish gets the overall result and the progress dialog is released.
 */
package ua.taltetec.movesexplorer.tasks;

import java.util.List;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.misc.ProgressLayout;

public class CheckItemsTask<T> extends BaseAsyncTask {
	private MovesExplorerActivity mMovesExplorerActivity = null;
	private List<T> mItems = null;
	private OnCheckItemsListener<T> mOnCheckItemsListener = null;

	/**
	 * Protected, so callers go through start, which guarantees a non-null activity and listener
	 * and a non-empty list.
	 */
	protected CheckItemsTask(MovesExplorerActivity movesExplorerActivity,
			List<T> items, OnCheckItemsListener<T> onCheckItemsListener,
			Runnable cancelTasksRunnable) {
		super(App.getTid(), MovesExplorerActivity.getHandler(),
				movesExplorerActivity, cancelTasksRunnable);
		mMovesExplorerActivity = movesExplorerActivity;
		mItems = items;
		mOnCheckItemsListener = onCheckItemsListener;
		setProgressMode(ProgressLayout.ProgressMode.PM_CHECKING);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgress = 0.0f;
		// With an empty list, neither the controls are disabled nor onStart is called, although
		// finishThisTask still posts onFinish.
		if (!Helpers.isEmpty(mItems)) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mMovesExplorerActivity != null) {
						mMovesExplorerActivity.setControlsEnabled(false,
								getProgressMode());
					}
					if (mOnCheckItemsListener != null) {
						mOnCheckItemsListener.onStart(mItems);
					}
				}
			});
		}
	}

	@Override
	protected void run() {
		try {
			boolean finishedFlag = true;
			if (!Helpers.isEmpty(mItems) && (mOnCheckItemsListener != null)) {
				int itemsAmount = mItems.size();
				// items are checked from the last one to the first one
				for (int checkedIndex = mItems.size() - 1; checkedIndex >= 0; checkedIndex--) {
					// Stop conditions are tested only between items, so a cancel takes effect
					// after the current onCheckItem returns.
					if (isCancelled() || isAborted() || isFinished()) {
						break;
					}
					mOnCheckItemsListener.onCheckItem(mItems,
							mItems.get(checkedIndex), checkedIndex);
					// Progress counts the items done so far. With 4 items, index 3 gives
					// (4-3)/4*100 = 25 and index 0 gives 100.
					mProgress = itemsAmount > 0 ? ((float) (itemsAmount - checkedIndex) / itemsAmount) * 100
							: 0.0f;
					publishProgress((Void) null);
				}
			}
			// A loop that broke on cancellation alone still leaves mFinishedFlag true; only
			// mAbortedFlag turns it false.
			mFinishedFlag = mAbortedFlag ? false : finishedFlag;
		} catch (Exception e) {
			ExHelper.processException(e);
		}
	}

	@Override
	protected void finishThisTask() {
		if (mStartedFlag) {
			// The onFinish result is true only when the task started, finished and was not
			// aborted.
			mAbortedFlag = !mFinishedFlag;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mMovesExplorerActivity != null) {
					mMovesExplorerActivity.setControlsEnabled(true);
				}
				if (mOnCheckItemsListener != null) {
					mOnCheckItemsListener
							.onFinish(mItems, mStartedFlag && mFinishedFlag
									&& !mAbortedFlag);
				}
				releaseProgressDialog();
			}
		});
	}

	/**
	 * Returns true once execute has been called, and false without creating a task when any
	 * precondition fails.
	 */
	public static <T> boolean start(MovesExplorerActivity movesExplorerActivity,
			List<T> items,
			OnCheckItemsListener<T> onCheckItemsListener,
			Runnable cancelTasksRunnable) {
		boolean result = false;
		if ((movesExplorerActivity != null) && !Helpers.isEmpty(items)
				&& (onCheckItemsListener != null)) {
			BaseAsyncTask task = new CheckItemsTask<T>(movesExplorerActivity,
					items, onCheckItemsListener, cancelTasksRunnable);
			if (task != null) {
				task.execute();
				result = true;
			}
		}
		return result;
	}

	public static <T> boolean start(MovesExplorerActivity movesExplorerActivity,
			List<T> items,
			OnCheckItemsListener<T> onCheckItemsListener) {
		return start(movesExplorerActivity, items, onCheckItemsListener, null);
	}

	@Override
	protected String getProgressInfoText() {
		return "";
	}

	@Override
	protected String getProgressStatusText() {
		// %.0f rounds the percentage, so 33.33 becomes "33%", followed by the base status text.
		return String.format(Locale.getDefault(), "%.0f%% %s", mProgress,
				super.getProgressStatusText());
	}

	public interface OnCheckItemsListener<T> {
		void onStart(List<T> items);

		boolean onCheckItem(List<T> items, T item, int index);

		void onFinish(List<T> items, boolean result);
	}
}
