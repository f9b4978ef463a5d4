/*
 * Reports elapsed time to a listener. start launches a background loop that calls onChange about
 * once a second with the milliseconds since start, and stop ends that loop. start always stops any
 * running count first, so after a run the listener sees onStop before the next onStart. onStart
 * and onStop run on the calling thread, while onChange runs on the executor's thread.
 */
package ua.taltetec.movesexplorer.misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.openfiledialog.misc.RunnableWrapper;

public class TimeCounter {
    /**
     * Non-null only while a count runs; the loop polls this field to know when to exit.
     */
    private ExecutorService mExecutor = null;
    private OnTimeCountListener mOnTimeCountListener = null;
    private long mStartTime = 0;
    private long mCurrentTime = 0;

    public TimeCounter() {
        super();

        mExecutor = null;
    }

    /**
     * Resets the times and detaches the executor before releasing it, so the running loop finds
     * mExecutor null and exits. onStop fires only if an executor was active, so calling stop twice
     * reports only once.
     */
    public void stop() {
        mCurrentTime = mStartTime = 0;
        ExecutorService executor = mExecutor;
        mExecutor = null;
        if ((executor != null) && (!executor.isShutdown())) {
            RunnableWrapper.releaseExecutor(executor, true, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            doStop();
        }
    }

    public void start() {
        try {
            stop();

            if (mExecutor == null) {
                mExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            if (mExecutor != null) {
                final long startTime = System.currentTimeMillis();
                mCurrentTime = mStartTime = startTime;
                doStart();
                // Elapsed time is measured from the local startTime captured above, so a tick
                // 3,000 ms after start reports onChange(3000). The first report is computed
                // immediately, near 0 ms.
                mExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Helpers.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);

                                try {
                                    while (mExecutor != null
                                           && !mExecutor.isShutdown() && !mExecutor.isTerminated()) {
                                        long now = System.currentTimeMillis();
                                        mCurrentTime = now;
                                        doChange(now - startTime);
                                        // Interrupting the sleep ends the loop through the catch
                                        // below.
                                        Thread.sleep(1000);
                                    }// while
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }//run
                        });
            }
        } catch (Throwable e) {
            // Failures while starting are passed to ExHelper instead of being thrown to the
            // caller.
            ExHelper.processException(e);
        }
    }

    protected void doStart() {
        if (getOnTimeCountListener() != null) {
            getOnTimeCountListener().onStart();
        }
    }

    protected void doStop() {
        if (getOnTimeCountListener() != null) {
            getOnTimeCountListener().onStop();
        }
    }

    protected void doChange(long ms) {
        if (getOnTimeCountListener() != null) {
            getOnTimeCountListener().onChange(ms);
        }
    }

    public TimeCounter.OnTimeCountListener getOnTimeCountListener() {
        return mOnTimeCountListener;
    }

    public void setOnTimeCountListener(TimeCounter.OnTimeCountListener value) {
        mOnTimeCountListener = value;
    }

    public interface OnTimeCountListener {
        void onStart();

        void onStop();

        void onChange(long ms);
    }
}
