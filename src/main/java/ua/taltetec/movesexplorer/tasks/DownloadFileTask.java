/*
 * Downloads a single URL into the cache directory under the destination file name, reusing the
 * base download task's progress listener, titles and icons.
 */
package ua.taltetec.movesexplorer.tasks;

import java.io.IOException;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.R;

public class DownloadFileTask extends BaseDownloadTask {

    public DownloadFileTask(MovesExplorerActivity movesExplorerActivity,
            int thread_id, String downloadUrl, String destinationPath, String destinationFileName,
            Runnable cancelTasksRunnable) {
        super(movesExplorerActivity, thread_id, destinationPath, destinationFileName,
                cancelTasksRunnable);
        setDownloadUrl(downloadUrl);
    }

    @Override
    protected boolean doExecuteThisTask() throws IOException {
        // The path is built at execution time from the cache directory's canonical path.
        // getCanonicalPath can throw IOException, which propagates out of this method.
        setDownloadPath(Helpers.makePath(mCacheDir.getCanonicalPath(), getDestinationFileName()));
        // The boolean from downloadFileFromUrl becomes the task's result, and progress reaches
        // mOnDownloadListener.
        return AppHelper.downloadFileFromUrl(getContext(),
                getAddress(), getDownloadPath(), 4096,
                mOnDownloadListener);
    }

    @Override
    protected String getAddress() {
        return getDownloadUrl();
    }

    @Override
    protected int getTitleId() {
        return R.string.download_file_text;
    }

    @Override
    protected int getTitleImageId() {
        return R.drawable.btn_web_light;
    }
}
