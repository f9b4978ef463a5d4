/*
 * Runs one subclass-supplied run() off the UI thread while a single shared progress dialog shows
 * mode, info and elapsed-time text. Each instance joins a static registry when constructed and
 * replaces the shared dialog. onPreExecute shows the dialog, and doInBackground either submits
 * run() to a one-thread executor and polls for its end, or calls it directly after adjusting
 * thread priorities, then reports to an OnTaskListener. onPostExecute or onCancelled calls stop(),
 * which runs finishThisTask once and restores the owner thread's priority. Static releaseTasks
 * stops and cancels registered tasks by class, and dismissing the current dialog from elsewhere
 * releases all of them.
 */
package ua.taltetec.movesexplorer.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.movesexplorer.App;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.dialogs.ProgressDialog;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.movesexplorer.misc.TimeCounter;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.misc.RunnableWrapper;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

/**
 * The registry mTasks is private and loses entries only in releaseTasks. A task is listed from
 * construction, before it executes, and a finished task stays listed until it is released.
 */
@SuppressWarnings("unused")
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {

    //region this_variables
    private static List<BaseAsyncTask> mTasks = new ArrayList<>();                                  //	All free tasks list
    /**
     * Shared by every instance and replaced by each constructor, so the dialog-backed getters and
     * setters of an older task act on the newest task's dialog.
     */
    protected static ProgressDialog mProgressDialog = null;                                         //	Static link to this progress dialog
    /**
     * Set only on the executor path; its isFinished() is what the background thread polls.
     */
    private RunnableWrapper mTaskRunnable = null;                                                   //  Task running process
    //endregion

    //region standard_variables
    private int mOwnerThreadId = 0;                                                                 //	Task owner Id
    protected int mOwnerThreadPriority = 0;                                                         //	Task owner thread priority
    protected Activity mActivity = null;                                                            //	Link to activity
    protected Handler mHandler = null;                                                              //	Link to handler of this task
    /**
     * Run by cancelTask on every call, whether or not the cancel went through.
     */
    protected Runnable mCancelTasksRunnable = null;                                                 //	Callback for cancel all other tasks
    protected OnTaskListener mOnTaskListener = null;                                                //	Link to listener of this task
    //endregion

    //region process_variables
    protected boolean mStartedFlag = false;                                                         //	True if task was started
    /**
     * Guards stop() so finishThisTask runs at most once, whether stop comes from onPostExecute,
     * onCancelled or releaseTasks.
     */
    private boolean mFinishingFlag = false;                                                         //	True if task is in finishing mode
    /**
     * Subclasses set this inside run(); doInBackground treats a started run that ends with it
     * false as aborted.
     */
    protected boolean mFinishedFlag = false;                                                        //	True if task was successful finished
    /**
     * volatile, so a write on one thread is seen by threads that poll it, such as
     * doDownloadProgress in subclasses.
     */
    protected volatile boolean mAbortedFlag = false;                                                        //	True if task was aborted
    private boolean mIsRunFinishedFlag = false;                                                     //	True if run is finished
    /**
     * While true, cancelTask skips cancel(true); it is set only around listener callbacks.
     */
    private boolean mIsLockCancelTaskFlag = false;
    /**
     * Fixed by the constructor. It chooses between a one-thread executor and calling run()
     * directly on the AsyncTask thread.
     */
    private boolean mIsUseExecutorFlag = false;                                                     //	Uses thread pool
    private ExecutorService mTaskExecutor = null;                                                   //  Task executor
    /**
     * Set in onPreExecute; getTaskMillis reports 0 until then.
     */
    protected long mStartTaskTime = 0;                                                              //	Start task time
    protected TimeCounter mTimeCounter = null;                                                      //	Time counter
    protected float mProgress = 0.0f;                                                               //  Task progress
    //endregion

    // region abstract_methods
    abstract void run();

    /**
     * Called at most once per task, from stop(), after the run ends, is cancelled or is released.
     */
    protected abstract void finishThisTask();

    /**
     * Read on every progress update and shown in the info view; an empty result hides that view.
     */
    protected abstract String getProgressInfoText();
    //endregion

    //region additional_methods
    public interface OnTaskListener {
        /**
         * Both callbacks run on the AsyncTask's background thread when reached from
         * doInBackground, and on the UI thread when reached from onCancelled.
         */
        void onTaskFinished(final BaseAsyncTask task);

        void onTaskAborted(final BaseAsyncTask task);
    }

    /**
     * Detaches the executor from the field before releasing it, so a second call finds null and
     * does nothing. The release is given an empty callback.
     */
    protected void releaseExecutor() {
        ExecutorService executor = mTaskExecutor;
        mTaskExecutor = null;
        if (executor != null) {
            Helpers.releaseExecutor(executor, true, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
    // endregion

    //region constructors
    public BaseAsyncTask(int ownerThreadId, Handler handler, Activity activity, boolean isUseExecutor, boolean isUseTimeCounter, Runnable cancelTasksRunnable) {
        //  Init fields
        mOwnerThreadId = ownerThreadId;
        // Captured now so stop() can restore it later, because doInBackground may lower the owner
        // to background priority in the meantime.
        mOwnerThreadPriority = Process.getThreadPriority(mOwnerThreadId);
        mHandler = handler;
        mActivity = activity;
        mOnTaskListener = null;
        mCancelTasksRunnable = cancelTasksRunnable;

        //  Init new members
        mTasks.add(this);
        mStartedFlag = false;
        mFinishingFlag = false;
        mFinishedFlag = false;
        mAbortedFlag = false;
        mIsRunFinishedFlag = false;
        mIsLockCancelTaskFlag = false;
        mTaskExecutor = null;
        mIsUseExecutorFlag = isUseExecutor;

        // The time counter drives periodic progress updates once start() runs. Without it, the
        // status text refreshes only when something calls updateProgress or publishProgress.
        if (isUseTimeCounter) {
            mTimeCounter = new TimeCounter();
        }

        // Replaces the shared dialog of any earlier task. That dialog is released first, which
        // keeps its dismissal from triggering the release-all branch.
        createProgressDialog();
    }

    /**
     * Convenience form with no executor and no time counter.
     */
    public BaseAsyncTask(int ownerThreadId, Handler handler, Activity activity, Runnable cancelTasksRunnable) {
        this(ownerThreadId, handler, activity, false, false, cancelTasksRunnable);
    }
    //endregion

    //region custom_handlers
    @Override
    protected void onProgressUpdate(Void... progress) {
        //  Update widgets
        updateInfoText();
        // Runs on the UI thread after each publishProgress; both updates still go through
        // updateTextView, which posts again to the handler.
        updateStatusText();
    }

    @Override
    protected void onPreExecute() {
        // Recorded before the dialog is shown, so the elapsed-time text and getTaskMillis count
        // from here.
        mStartTaskTime = System.currentTimeMillis();
        //  Show dialog
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        //  Update text
        updateModeText();
        //  Update progress
        updateProgress();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Drops any executor left from before, so the one created below is fresh.
        releaseExecutor();

        // With an executor, thread priorities are left alone and run() gets getExecutorPriority
        // through the RunnableWrapper instead.
        if (mIsUseExecutorFlag) {
            mTaskExecutor = Executors.newFixedThreadPool(1);
        } else {
            // Priorities change only when the AsyncTask thread is not the owner thread; otherwise
            // lowering the owner would lower the thread doing the work.
            if ((mOwnerThreadId != Process.myTid())) {

                //  Lower the owner thread priority while the task runs
                if (mOwnerThreadPriority != Process.THREAD_PRIORITY_BACKGROUND)
                    Helpers.setThreadPriority(mOwnerThreadId, Process.THREAD_PRIORITY_BACKGROUND);

                // The call is skipped when the thread already has the getExecutorPriority value.
                if (Process.getThreadPriority(Process.myTid()) != getExecutorPriority()) {
                    Helpers.setThreadPriority(Process.myTid(), getExecutorPriority());
                }
            }
        }

        // start() sets mStartedFlag and starts the time counter before run(); the final report
        // below depends on that flag.
        start();

        if (getTaskExecutor() != null) {
            this.mTaskRunnable = new RunnableWrapper(mOwnerThreadId, 0, getExecutorPriority(), new Runnable() {
                @Override
                public void run() {
                    BaseAsyncTask.this.run();
                }
            });

            if (this.mTaskRunnable != null) {
                // The background thread then polls, without sleeping, until cancel() is called or
                // the wrapper reports the run finished.
                getTaskExecutor().submit(this.mTaskRunnable);
                while ((!isCancelled()) && (!mTaskRunnable.isFinished())) ;
            }
        } else {
            // Without an executor, run() executes on this AsyncTask thread and blocks it until
            // done.
            this.run();
        }

        mIsRunFinishedFlag = true;

        // A cancelled task reports through onCancelled instead. For a started task, run() leaving
        // mFinishedFlag true leads to doTaskFinished, and leaving it false sets mAbortedFlag and
        // leads to doTaskAborted.
        if (mStartedFlag && !isCancelled()) {
            mAbortedFlag = !isFinished();
            if (!mAbortedFlag) {
                doTaskFinished();
            } else {
                doTaskAborted();
            }
        }

        return null;
    }

    protected void updateModeText() {
        if (getActivity() != null) {
            updateTextView(getProgressModeTextView(), getProgressModeText());
        }
    }

    protected void updateInfoText() {
        if (getActivity() != null) {
            updateTextView(getProgressInfoTextView(), getProgressInfoText());
        }
    }

    protected void updateStatusText() {
        if (getActivity() != null) {
            updateTextView(getProgressStatusTextView(), getProgressStatusText());
        }
    }

    /**
     * Posts to the handler so the view is touched on the handler's thread, and does nothing when
     * the app is inactive or there is no handler. Empty text hides the view (GONE), any other text
     * shows it, and null text leaves the view unchanged.
     */
    protected void updateTextView(final TextView tv, final String text) {
        if (App.isActive() && (getHandler() != null)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if ((tv != null) && (text != null)) {
                        tv.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                        tv.setText(text);
                    }
                }
            });
        }
    }

    /**
     * Same behaviour as the TextView overload, for MyTextView.
     */
    protected void updateTextView(final MyTextView tv, final String text) {
        if (App.isActive() && (getHandler() != null)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if ((tv != null) && (text != null)) {
                        tv.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                        tv.setText(text);
                    }
                }
            });
        }
    }

    /**
     * Releases the executor, reports the abort to the listener, then lets stop() run
     * finishThisTask if it has not run yet. releaseTasks calls stop() before cancelling, so for
     * released tasks stop here only stops the counter and restores priority.
     */
    @Override
    protected void onCancelled() {
        this.releaseExecutor();
        super.onCancelled();
        doTaskAborted();
        stop();
    }

    /**
     * Normal completion: the listener was already informed in doInBackground, so only teardown
     * remains.
     */
    @Override
    protected void onPostExecute(Void result) {
        this.releaseExecutor();
        super.onPostExecute(result);
        stop();
    }
    //endregion

    //region standard_methods
    public void start() {
        mStartedFlag = true;
        mAbortedFlag = false;
        if (mTimeCounter != null) {
            // Counter callbacks refresh the mode text when counting starts. On each tick while the
            // app is active they publish progress, which refreshes the info and status text.
            mTimeCounter.setOnTimeCountListener(new TimeCounter.OnTimeCountListener() {
                @Override
                public void onStart() {
                    updateModeText();
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onChange(long ms) {
                    if (App.isActive()) {
                        updateProgress();
                    }
                }
            });
            mTimeCounter.start();
        }
    }

    public void stop() {
        try {
            if (!isFinishing()) {
                setFinishing(true);
                finishThisTask();
            }
        } finally {
            // Runs even if finishThisTask throws, so the counter stops and the owner's priority is
            // restored in every case.
            if (mTimeCounter != null) {
                mTimeCounter.stop();
            }
            //  Restore thread priority
            if (Process.getThreadPriority(mOwnerThreadId) != mOwnerThreadPriority) {
                Helpers.setThreadPriority(mOwnerThreadId, mOwnerThreadPriority);
            }
        }
    }

    protected void doTaskFinished() {
        try {
            // Stops cancelTask from cancelling this task while the listener runs. The lock is
            // cleared in finally even if the listener throws.
            this.setLockCancelTask(true);
            if (mOnTaskListener != null) {
                mOnTaskListener.onTaskFinished(this);
            }
        } finally {
            this.setLockCancelTask(false);
        }
    }

    protected void doTaskAborted() {
        try {
            this.setLockCancelTask(true);
            if (mOnTaskListener != null) {
                mOnTaskListener.onTaskAborted(this);
            }
        } finally {
            this.setLockCancelTask(false);
        }
    }
    //endregion

    //region helper_methods
    protected void post(final Runnable runnable) {
        // Drops the runnable silently when there is no handler.
        if ((getHandler() != null) && (runnable != null)) {
            getHandler().post(runnable);
        }
    }

    /**
     * Toasts are posted to the handler; an empty message or a null context produces nothing.
     */
    protected void showToast(final String message) {
        if ((getContext() != null) && (!Helpers.isEmpty(message))) {
            post(new Runnable() {
                @Override
                public void run() {
                    Helpers.showToast(getContext(), message, false);
                }
            });
        }
    }

    /**
     * A resource id of 0 is ignored.
     */
    protected void showToast(final int message_id) {
        if ((this.getContext() != null) && (message_id != 0)) {
            this.showToast(this.getString(message_id));
        }
    }

    protected void showMessage(final int title_image_id, final String title, final String message) {
        if ((this.getContext() != null) && !Helpers.isEmpty(message)) {
            post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.showMessage(getContext(), title, title_image_id, message, null);
                }
            });
        }
    }

    /**
     * The title id goes through getString, so an id of 0 yields an empty title.
     */
    protected void showMessage(final int title_image_id, final int title_id, final String message) {
        if ((getContext() != null)) {
            showMessage(title_image_id, getString(title_id), message);
        }
    }

    /**
     * Returns an empty string for id 0 or when there is no context.
     */
    public String getString(int id) {
        String result = "";
        if ((this.getContext() != null) && (id != 0)) {
            result = getContext().getString(id);
        }
        return result;
    }
    //endregion

    //region static_methods
    public static void releaseAllTasks(List<BaseAsyncTask> ignoredTasks) {
        // Every registered task is assignable to BaseAsyncTask.class, so only ignoredTasks limits
        // the release.
        releaseTasks(BaseAsyncTask.class, ignoredTasks);
    }

    public static void releaseTasks(Class<?> baseClass, List<BaseAsyncTask> ignoredTasks) {
        // The shared dialog is cleared and its dismissal posted first, so its onDismissed handler
        // sees a changed field and does not call back into this method.
        releaseProgressDialog();
        if ((baseClass != null) && (mTasks != null) && (mTasks.size() > 0)) {
            BaseAsyncTask task;
            // Walks backwards so removing index i never shifts entries not yet visited. With three
            // tasks, removing index 2 leaves indices 0 and 1 in place for the next steps.
            for (int i = (mTasks.size() - 1); i >= 0; i--) {
                task = mTasks.get(i);
                // A null or empty ignoredTasks list ignores nothing; tasks match by class or
                // subclass of baseClass.
                if ((task != null) && (Helpers.isEmpty(ignoredTasks) || (ignoredTasks.indexOf(task) < 0))) {
                    Class<?> taskClass = task.getClass();
                    if (taskClass != null) {
                        if (baseClass.isAssignableFrom(taskClass)) {
                            // The task leaves the registry before it is stopped, and an already
                            // cancelled task is only removed. A throwable is handled per task, so
                            // the loop keeps going.
                            try {
                                mTasks.remove(i);
                                if (!task.isCancelled()) {
                                    task.stop();
                                    cancelTask(task);
                                }
                            } catch (Throwable e) {
                                ExHelper.processException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void cancelTask(final BaseAsyncTask task) {
        if (task != null) {
            task.cancelTask();
        }
    }

    /**
     * Builds the dialog on getContext(), which is the constructor's activity, with the dialog
     * colours from PreferencesActivity data.
     */
    public void createProgressDialog() {
        if (mProgressDialog != null) {
            releaseProgressDialog();
        }
        mProgressDialog = new ProgressDialog(getContext(), PreferencesActivity.getData().getDialogColors(), new SimpleDialogListener() {
            @Override
            public void onDismissed(final BaseDialog dialog) {
                // releaseProgressDialog clears the field before dismissing, so a dismissal it
                // causes skips this branch, also when a newer task's dialog has taken the field
                // meanwhile. Only a dismissal of the current dialog from elsewhere releases every
                // task.
                if (mProgressDialog == dialog) {
                    releaseAllTasks(null);
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Clears the field before dismissing, so the dialog's onDismissed handler treats this as an
     * internal dismissal. The dismiss is posted to the dialog's own handler and skipped if the
     * dialog is already dismissed.
     */
    public static void releaseProgressDialog() {
        final ProgressDialog dummyProgressDialog;
        dummyProgressDialog = mProgressDialog;
        mProgressDialog = null;
        if (dummyProgressDialog != null) {
            dummyProgressDialog.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!dummyProgressDialog.isDismissed()) {
                        dummyProgressDialog.dismiss();
                    }
                }
            });
        }
    }
    //endregion

    //region additional_methods
    public boolean cancelTask() {
        // Returns true unless cancelling throws; a locked, already cancelled or FINISHED task also
        // returns true without being cancelled. mCancelTasksRunnable runs in finally on every
        // call.
        boolean result = true;
        final String className = this.getClass().getName();
        //  cancel task
        try {
            if ((!isLockCancel()) && (!isCancelled())) {
                Status taskStatus = this.getStatus();
                if (taskStatus != Status.FINISHED) {
                    // With true, cancel may interrupt the AsyncTask thread, and onCancelled then
                    // follows instead of onPostExecute.
                    this.cancel(true);
                }
            }
        } catch (final Throwable ie) {
            result = false;
            final String err = ie.toString();
            Log.w(className, "cancelTask FAILED! Error=" + err);
        } finally {
            if (mCancelTasksRunnable != null) {
                mCancelTasksRunnable.run();
            }
        }

        return result;
    }

    protected ProgressLayout.ProgressMode getProgressMode() {
        // Without a dialog the mode is PM_UNDEFINED, which getProgressModeText then shows.
        return (mProgressDialog != null) ? mProgressDialog.getProgressMode() : ProgressLayout.ProgressMode.PM_UNDEFINED;
    }

    protected void setProgressMode(ProgressLayout.ProgressMode value) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgressMode(value);
        }
    }
    //endregion

    //region Info_text_view
    protected TextView getProgressModeTextView() {
        return (mProgressDialog != null) ? mProgressDialog.getProgressModeTextView() : null;
    }

    protected String getProgressModeText() {
        return getProgressMode().toString();
    }
    //endregion

    //region Status_text_view
    protected TextView getProgressStatusTextView() {
        return (mProgressDialog != null) ? mProgressDialog.getProgressStatusTextView() : null;
    }

    protected String getProgressStatusText() {
        // Whole seconds since onPreExecute, truncated: 12,750 ms gives 12.75, cast to 12, then a
        // space and the sec_small_text resource.
        long ms = (System.currentTimeMillis() - mStartTaskTime);
        return String.format(Locale.getDefault(), "%d %s", (int) ((float) ms / 1000.0f), getString(R.string.sec_small_text));
    }
    //endregion

    //region Progress_methods
    protected void updateProgress() {
        // The one-element Void array only triggers onProgressUpdate on the UI thread; its content
        // is never read.
        Void[] progressParam = new Void[1];
        this.publishProgress(progressParam);
    }

    protected TextView getProgressInfoTextView() {
        return (mProgressDialog != null) ? mProgressDialog.getProgressInfoTextView() : null;
    }
    //endregion

    //region Get_methods
    public static boolean isRunning(Class<?> baseClass) {
        // True as soon as any registered task of baseClass or a subclass has status RUNNING; false
        // for a null class or an empty registry.
        boolean result = false;
        if ((baseClass != null) && (mTasks != null)) {
            BaseAsyncTask task;
            for (int i = 0; i < mTasks.size(); i++) {
                task = mTasks.get(i);
                result = ((task != null) && (baseClass.isAssignableFrom(task.getClass())) && isRunning(task));
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isRunning(BaseAsyncTask task) {
        return ((task != null) && (task.getStatus() == Status.RUNNING));
    }
    //endregion

    //region properties
    public Handler getHandler() {
        return mHandler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The context is the activity given to the constructor, so it is null when that activity was
     * null, and every helper that checks getContext then does nothing.
     */
    public Context getContext() {
        return mActivity;
    }

    public boolean isFinishing() {
        return mFinishingFlag;
    }

    public void setFinishing(boolean value) {
        mFinishingFlag = value;
    }

    public boolean isAborted() {
        return mAbortedFlag;
    }

    public boolean isFinished() {
        return mFinishedFlag;
    }

    public boolean isRunFinished() {
        return mIsRunFinishedFlag;
    }

    public boolean isLockCancel() {
        return mIsLockCancelTaskFlag;
    }

    public void setLockCancelTask(boolean value) {
        mIsLockCancelTaskFlag = value;
    }

    public ExecutorService getTaskExecutor() {
        return mTaskExecutor;
    }

    /**
     * Subclasses may override this. The value sets the AsyncTask thread's priority when no
     * executor is used, and is passed to the RunnableWrapper otherwise.
     */
    public int getExecutorPriority() {
        return -1;
    }

    public long getTaskMillis() {
        // 0 until onPreExecute sets the start time; afterwards it reads the current clock, so it
        // keeps growing after the task ends.
        return (mStartTaskTime > 0) ? (System.currentTimeMillis() - mStartTaskTime) : 0;
    }

    public double getTaskSeconds() {
        return (double) getTaskMillis() / 1000.0;
    }

    public BaseAsyncTask getThisTask() {
        return BaseAsyncTask.this;
    }
    //endregion
}
