/*
 * Delivers a stored decode exception and message to a listener when run, so the report can be
 * posted to another thread; run does nothing when the listener or the exception is null.
 */
package ua.taltetec.viewutils;

public class OnDecodeExceptionRunnable implements Runnable {
    protected Throwable mException = null;
    protected String mMessage = null;
    protected BasicFramesView.EventsListener mListener = null;

    public OnDecodeExceptionRunnable(BasicFramesView.EventsListener iListener,
                                        Throwable iException,
                                        String iMessage){
        mException = iException;
        mMessage = iMessage;
        mListener = iListener;
    }

    @Override
    public void run() {
        if(mListener != null && mException != null){
            mListener.onDecodeException(mException, mMessage);
        }
    }
}
