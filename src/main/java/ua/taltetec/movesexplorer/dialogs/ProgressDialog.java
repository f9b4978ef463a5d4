/*
 * Shows a progress overlay in a dialog. init inflates progress_layout and wraps the window's decor
 * view in a ProgressLayout, which is shown and hidden together with the dialog. show and hide are
 * posted to a static Handler, so they run later on that Handler's looper, in the order they were
 * called. The mode passed to the overlay is the one stored when the posted show runs, so a
 * setProgressMode made just after show() still takes effect.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import ua.taltetec.helpers.MyTextView;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.BaseDialog;

public class ProgressDialog extends BaseDialog {
    private ProgressLayout mProgressLayout = null;
    private ProgressLayout.ProgressMode mProgressMode = ProgressLayout.ProgressMode.PM_UNDEFINED;

    public ProgressDialog(Context context, Map<String, Integer> colors, DialogListener dialogListener) {
        super(context, "", 0, colors, R.style.FadeAnimation, null, dialogListener, 0);
        mProgressMode = ProgressLayout.ProgressMode.PM_UNDEFINED;
        init();
    }

    protected void init() {
        init(R.layout.progress_layout);
        View decorView = getWindow().getDecorView();
        if (decorView != null && decorView instanceof ViewGroup) {
            // The overlay is built only if the decor view is a ViewGroup, sized 70 dp by 70 dp
            // converted to pixels. Otherwise mProgressLayout stays null and the getters below
            // return null.
            mProgressLayout = new ProgressLayout((ViewGroup) decorView, convertDpToPixels(70.0F), convertDpToPixels(70.0F));
        }

        setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but touches outside it cannot.
        setCancelable(true);
    }

    /**
     * It is created with no Looper argument, so it binds to the looper of the thread that first
     * loads this class; that thread must have one, or the Handler constructor throws.
     */
    private static final Handler mHandler = new Handler();

    @Override
    public void show() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doShow(mProgressMode);
            }
        });
    }

    protected void doShow(ProgressLayout.ProgressMode progressMode) {
        if (mProgressLayout != null) {
            mProgressLayout.show(progressMode);
        }

        super.show();
    }

    @Override
    public void hide() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doHide();
            }
        });
    }

    protected void doHide() {
        mProgressLayout.hide();

        super.hide();
    }

    public void updateColors() {
        if (mProgressLayout != null) {
            mProgressLayout.updateColors();
        }
    }

    public ViewGroup getProgressTextLayout() {
        return mProgressLayout != null ? mProgressLayout.getProgressTextLayout() : null;
    }

    public MyTextView getProgressModeTextView() {
        return mProgressLayout != null ? mProgressLayout.getProgressModeTextView() : null;
    }

    public MyTextView getProgressInfoTextView() {
        return mProgressLayout != null ? mProgressLayout.getProgressInfoTextView() : null;
    }

    public MyTextView getProgressStatusTextView() {
        return mProgressLayout != null ? mProgressLayout.getProgressStatusTextView() : null;
    }

    public ProgressLayout.ProgressMode getProgressMode() {
        return mProgressMode;
    }

    public void setProgressMode(ProgressLayout.ProgressMode value) {
        mProgressMode = value;
    }
}
