/*
 * Downloads a file in the background and then copies it to a chosen destination path and file
 * name. The constructor always enables the one-thread executor and a time counter. onPreExecute
 * resets download state and disables the activity's controls, and run() gets the cache directory
 * and calls the subclass's doExecuteThisTask. mOnDownloadListener feeds start, progress and error
 * events into the shared progress dialog. When stop() triggers finishThisTask, the file at
 * getDownloadPath is copied, the user is told the outcome, and the controls are re-enabled while
 * the dialog is released.
 */
package ua.taltetec.movesexplorer.tasks;

import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.OpenFileData;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.BaseFilesListDialog;

@SuppressWarnings("unused")
public abstract class BaseDownloadTask extends BaseAsyncTask {

    //region this_variables
    private String mDestinationPath = "";                                                           //	Path for destination file
    private String mDestinationFileName = "";                                                       //	Destination file for downloading
    /**
     * Set by subclasses to where the download landed; finishing copies from here and then deletes
     * that file.
     */
    private String mDownloadPath = "";                                                              //	Download path that was checked by task
    private String mDownloadUrl = "";                                                               //	Download url that was checked by task
    /**
     * In bytes, shown in Mb by getProgressStatusText.
     */
    protected long mContentLength = 0;                                                              //	Length of downloading file
    protected String mContentType = "";                                                             //	Type of downloading file
    /**
     * Last exception message from run() or the listener, appended to the final message when not
     * empty.
     */
    protected String mExceptionText = "";                                                           //	Exception text field
    protected File mCacheDir = null;                                                                //  Cache directory
    //endregion

    //region standard_variables
    protected MovesExplorerActivity mMovesExplorerActivity = null;                                  //	Link to activity
    //endregion

    //region abstract_methods
    protected abstract boolean doExecuteThisTask() throws IOException;

    protected abstract int getTitleImageId();

    protected abstract int getTitleId();

    protected abstract String getAddress();
    //endregion

    //region additional_methods
    protected AppHelper.OnDownloadListener mOnDownloadListener = new AppHelper.OnDownloadListener() {
        @Override
        public boolean onDownloadStart(long length, String type) {
            boolean result = false;
            try {
                result = BaseDownloadTask.this.doDownloadStart(length, type);
            } catch (Throwable e) {
                doDownloadException(e);
            }
            return result;
        }

        @Override
        public boolean onDownloadProgress(float progress) {
            return BaseDownloadTask.this.doDownloadProgress(progress);
        }

        @Override
        public void onDownloadException(Throwable e) {
            BaseDownloadTask.this.doDownloadException(e);
        }
    };

    protected boolean doDownloadStart(long length, String type) throws Exception {
        mProgress = 0;
        mContentLength = length;
        // A null type throws here, and the listener wrapper catches that like the check below.
        mContentType = type.toLowerCase();
        // Any type containing text/html, such as 'text/html; charset=utf-8', is refused with a
        // formatted warning; the wrapper records its message and returns false.
        if ((mContentType.compareToIgnoreCase("text/html") == 0) || mContentType.contains("text/html")) {
            throw new Exception(String.format(Locale.getDefault(), getString(R.string.incorrect_content_type_warning_format_text), mContentType));
        }

        // Refreshes the dialog with the new length and type.
        publishProgress(new Void[1]);

        return true;
    }

    protected boolean doDownloadProgress(float progress) {
        boolean result = false;
        if (!mAbortedFlag && !isCancelled()) {
            mProgress = progress;
            publishProgress(new Void[1]);
            // The flags are read again after publishing, so an abort during the update also
            // returns false.
            result = (!mAbortedFlag && !isCancelled());
        }
        return result;
    }

    protected void doDownloadException(Throwable e) {
        // Overwrites any earlier text, so only the latest error is reported.
        mExceptionText = e.getLocalizedMessage();
    }
    //endregion

    //region standard_methods
    public BaseDownloadTask(MovesExplorerActivity movesExplorerActivity, int thread_id, String destinationPath, String destinationFileName, Runnable cancelTasksRunnable) {
        // Always uses the executor and a time counter, and posts UI work through
        // MovesExplorerActivity's static handler.
        super(thread_id, MovesExplorerActivity.getHandler(), movesExplorerActivity, true, true, cancelTasksRunnable);

        setDestinationPath(destinationPath);
        setDestinationFileName(destinationFileName);
        setDownloadPath("");
        setDownloadUrl("");
        mMovesExplorerActivity = movesExplorerActivity;
        // Sets the mode on the shared dialog that the super constructor just created.
        setProgressMode(ProgressLayout.ProgressMode.PM_DOWNLOADING);
    }

    protected boolean doFinishThisTask() {
        boolean isOk = false;
        File dstFile;
        String message = "";
        final String destinationPath;

        destinationPath = Helpers.makePath(mDestinationPath, mDestinationFileName);

        // Copies only when the task started, was not aborted and the downloaded file exists. That
        // file is deleted after any copy attempt, whether or not it succeeded.
        if (mStartedFlag && (!mAbortedFlag)) {
            File tempFile = new File(getDownloadPath());

            if ((tempFile != null) && (tempFile.exists())) {
                dstFile = new File(destinationPath);

                if ((dstFile != null) && (Helpers.copyfile(tempFile, dstFile))) {
                    // On success the activity checks the new file and stores the destination
                    // folder and file name.
                    mMovesExplorerActivity.checkLoadedFile(dstFile.getAbsolutePath());
                    mMovesExplorerActivity.setDownloadFilePath(mDestinationPath);
                    mMovesExplorerActivity.setDownloadFileName(mDestinationFileName);
                    double seconds = getTaskSeconds();
                    // The message gets the destination, getAddress and the elapsed seconds from
                    // getTaskSeconds.
                    message = String.format(Locale.getDefault(), getString(R.string.file_was_successfully_downloaded_format_message), destinationPath, getAddress(), seconds);
                    isOk = true;
                }

                tempFile.delete();
            }
        }

        if (!isOk) {
            // The failure text quotes the destination path only when it is non-empty.
            message = String.format(Locale.getDefault(), getString(R.string.file_download_was_interrupted_format_message), !Helpers.isEmpty(destinationPath) ? "'" + destinationPath + "' " : "", getAddress());
        }

        // Subclasses can suppress messages by overriding isShowMessage. On success a confirm
        // dialog offers to open the file; otherwise a plain message is shown.
        if (isShowMessage()) {
            message = message + (!Helpers.isEmpty(mExceptionText) ? "\n\nError: '" + mExceptionText + "'" : "");
            if (isOk) {
                AppHelper.showConfirm(mMovesExplorerActivity, getString(getTitleId()), message, getTitleImageId(), new Runnable() {
                    @Override
                    public void run() {
                        openFile(destinationPath);
                    }
                }, null);
            } else {
                showMessage(getTitleImageId(), getTitleId(), message);
            }
        }
        return isOk;
    }

    protected void openFile(final String path) {
        // Nothing happens without a path, a handler, a readable file or an OpenFileData. The open
        // request is sent to the activity's handler as message 4 rather than handled here.
        if (!Helpers.isEmpty(path) && (MovesExplorerActivity.getHandler() != null)) {
            final File file = new File(path);
            if (BaseFilesListDialog.isReadable(file)) {
                OpenFileData ofd = OpenFileData.create(mMovesExplorerActivity, file);
                if (ofd != null) {
                    Message message = MovesExplorerActivity.getHandler().obtainMessage();
                    message.what = 4;
                    message.obj = ofd;
                    MovesExplorerActivity.getHandler().sendMessage(message);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Clears state from any earlier run, including mDownloadPath, so doFinishThisTask cannot
        // pick up an old download file.
        mCacheDir = null;
        mContentLength = 0;
        mContentType = "";
        mProgress = 0;
        mDownloadPath = "";
        post(new Runnable() {
            @Override
            public void run() {
                // Controls are disabled on the handler's thread, passing the current mode.
                mMovesExplorerActivity.setControlsEnabled(false, getProgressMode());
            }
        });
    }

    @Override
    protected void run() {
        try {
            mCacheDir = AppHelper.getCacheDirectory(getContext());
            if (Helpers.checkDirectory(mCacheDir)) {
                // The result counts only if no abort happened during the download; a cache
                // directory that fails the check leaves mFinishedFlag false.
                mFinishedFlag = doExecuteThisTask();
                mFinishedFlag &= (!mAbortedFlag);
            }
        } catch (Exception e) {
            // Exceptions are logged and their message kept for the final report; mFinishedFlag
            // stays as it was.
            ExHelper.processException(e);
            doDownloadException(e);
        }
    }

    @Override
    protected void finishThisTask() {
        if (mStartedFlag) {
            // Recomputes the abort flag from the finish flag, replacing what doInBackground set,
            // before doFinishThisTask reads it.
            mAbortedFlag = !mFinishedFlag;
        }
        doFinishThisTask();

        // UI cleanup is posted: the controls are re-enabled and the shared dialog is released.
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
        // The file name, followed by two spaces and the content type once it is known.
        return this.getDestinationFileName() + ((mContentType.length() > 0) ? "  " + this.mContentType : "");
    }

    @Override
    protected String getProgressStatusText() {
        // Length in Mb of 1,048,576 bytes, progress printed as a percent with no decimals, then
        // the base elapsed-seconds text. In an English locale, 3,145,728 bytes and progress 42.4
        // give '3.00 Mb, 42% ' plus the seconds text.
        return String.format(Locale.getDefault(), "%.2f Mb, %.0f%% %s", (float) mContentLength / 1048576.0f, mProgress, super.getProgressStatusText());
    }
    //endregion

    //region helper_methods
    protected boolean isShowMessage() {
        return true;
    }

    //region properties
    public String getDestinationPath() {
        // Getters turn a null field into an empty string and setters store an empty string for
        // null, so these properties never return null.
        return (mDestinationPath != null) ? mDestinationPath : (mDestinationPath = "");
    }

    public void setDestinationPath(String value) {
        mDestinationPath = (value != null) ? value : "";
    }

    public String getDestinationFileName() {
        return (mDestinationFileName != null) ? mDestinationFileName : (mDestinationFileName = "");
    }

    public void setDestinationFileName(String value) {
        mDestinationFileName = (value != null) ? value : "";
    }

    public String getDownloadPath() {
        return (mDownloadPath != null) ? mDownloadPath : (mDownloadPath = "");
    }

    public void setDownloadPath(String value) {
        mDownloadPath = (value != null) ? value : "";
    }

    public String getDownloadUrl() {
        return (mDownloadUrl != null) ? mDownloadUrl : (mDownloadUrl = "");
    }

    public void setDownloadUrl(String value) {
        mDownloadUrl = (value != null) ? value : "";
    }
    //endregion
    //endregion
}
