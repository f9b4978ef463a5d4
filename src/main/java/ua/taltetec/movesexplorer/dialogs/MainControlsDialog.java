/*
 * Shows a full-screen dialog that the user cannot cancel, hosting the moves_explorer_activity
 * layout, and routes its touch, key and options-menu callbacks to the Activity that created it.
 * The constructor records the owner Activity only when the Context is one. Every override then
 * asks that Activity first, and falls back to the dialog's own handling when there is no owner or
 * the owner returns false. Because the owner's answer wins, a true from the Activity means the
 * dialog's base handler is skipped for that event.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

public class MainControlsDialog extends BaseDialog {
    public MainControlsDialog(Context iContext) {
        super(iContext,
                "",
                0,
                PreferencesActivity.getData().getDialogColors(),
                0,
                null,
                new SimpleDialogListener(),
                R.style.OfdNotDimTheme);

        // Without this, getOwnerActivity() stays null and every forwarding override below goes
        // straight to the base dialog behaviour.
        if (iContext instanceof Activity) {
            setOwnerActivity((Activity) iContext);
        }

        // The window is set up for full screen before init inflates the layout, and
        // updateWindowLayout sizes it afterwards.
        AppHelper.initFullscreenLayout(getWindow());
        this.init(R.layout.moves_explorer_activity);

        // Neither an outside touch nor the back key can dismiss it, so closing it is left to code.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        updateWindowLayout();
    }

    /**
     * Stretches the window to match its parent in both width and height; it is public so it can be
     * applied again after construction.
     */
    public void updateWindowLayout() {
        AppHelper.updateWindowLayout(getWindow(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onTouchEvent(event);
        }

        if (!result) {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onCreateOptionsMenu(menu);
        }

        if (!result) {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onPrepareOptionsMenu(menu);
        }

        if (!result) {
            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onOptionsItemSelected(item);
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onMenuItemSelected(featureId, item);
        }

        if (!result) {
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    /**
     * Back and other keys go to the owner Activity first; only a false result lets the base
     * dialog, and its own key handling, see the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onKeyDown(keyCode, event);
        }

        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if (getOwnerActivity() != null) {
            result = getOwnerActivity().onKeyUp(keyCode, event);
        }

        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }
}
