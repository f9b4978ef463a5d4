/*
 * PopupWindow whose dismissal is deferred and marshalled through a Handler. A call to dismiss
 * closes at once only when allowed; otherwise a background thread waits 100 ms, allows it, and
 * posts the close. The dismissed flag is set inside the posted runnable, just before the base
 * dismissal.
 */
package az.mecid.android;

import android.content.Context;
import android.os.Handler;
import android.widget.PopupWindow;

/**
 * QuickActionPopupWindow
 */
public class QuickActionPopupWindow extends PopupWindow {
    /**
     * A Handler created here binds to the constructing thread's Looper, so the window must be
     * built on a thread that has one, usually the main thread.
     */
    private Handler mHandler = new Handler();
    private boolean mDismissedFlag = false;
    private boolean mCanDismissFlag = false;
    // -------------------------------------------------------------------------
    public QuickActionPopupWindow(Context context) {
        super(context);
    }
    // -------------------------------------------------------------------------
    protected void super_dismiss() {
        if((!isDismissed())&&(mHandler!=null)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set and outside touches are turned off before the base
                    // dismissal, so a touch arriving meanwhile cannot reopen the dismiss path.
                    mDismissedFlag = true;
                    setOutsideTouchable(false);
                    QuickActionPopupWindow.super.dismiss();
                }
            });
        }
    }
    @Override
    public void dismiss() {
        if(isDismissed()) return;
        if(isCanDismiss()) super_dismiss();
        else {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // An interrupted sleep is ignored and the close still goes ahead.
                    try { Thread.sleep(100); } catch (InterruptedException e) {/*ignore*/}
                    setCanDismiss(true);
                    super_dismiss();
                }
            };
            t.start();
        }
    }
    public boolean isCanDismiss() {
        return mCanDismissFlag;
    }
    public void setCanDismiss(boolean value) {
        mCanDismissFlag = value;
    }
    public boolean isDismissed() {
        return mDismissedFlag;
    }
    // -------------------------------------------------------------------------
}
