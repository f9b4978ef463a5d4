/*
 * Central exception sink: processException prints the stack trace, requests garbage collection for
 * an OutOfMemoryError, then passes the throwable to the single static OnException callback
 * installed with setOnException. Null input is ignored, and anything the gc request or callback
 * throws is printed instead of propagated.
 */
package ua.taltetec.common;

public class ExHelper {
    public static interface OnException {
        /**
         * processException ignores the returned boolean.
         */
        public boolean process(Throwable iException);
    }

    private static OnException mOnException = null;

    public static void processException(Throwable iException) {
        if (iException != null) {
            iException.printStackTrace();

            try {
                if (iException instanceof OutOfMemoryError) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Runtime.getRuntime().gc();
                        }
                    }).run();
                }

                if (getOnException() != null) {
                    getOnException().process(iException);
                }
            } catch (Throwable E) {
                E.printStackTrace();
            }
        }
    }

    public static OnException getOnException() {
        return mOnException;
    }

    public static void setOnException(OnException iValue) {
        mOnException = iValue;
    }
}
