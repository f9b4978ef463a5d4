/*
 * Shows a dialog with a toolbar of image buttons, one for each OnInitializeButtonListener, which
 * supplies the button's id, image, enabled state and click result. init sets up the base layout
 * and then adds buttons in listener order, and show sizes the toolbar before displaying it.
 * onTouchEvent matches touches to a button through hitTest and forwards them to it; the button's
 * touch listener recolours it and, on release, asks its listener whether to dismiss. Dismissal is
 * staged: the first call waits 100 ms on a worker thread, then posts the real dismiss to mHandler,
 * and only then does mDismissedFlag block further handling.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;

public class BaseToolbarDialog extends BaseDialog {
    private boolean mIsCanceledOnTouchOutsideFlag = false;
    /**
     * Listeners and buttons are paired by position, so checkEnableState relies on both lists
     * keeping the same order.
     */
    private List<OnInitializeButtonListener> mListeners = new ArrayList<>();
    private List<OfdImageButton> mButtons = new ArrayList<>();
    /**
     * Set only inside the posted dismissal; once it is true, touches, recolouring, redraws and
     * further dismiss calls are ignored.
     */
    private boolean mDismissedFlag = false;
    /**
     * False until the first delayed dismiss has waited its 100 ms; after that, dismiss goes
     * straight to the posted dismissal.
     */
    private boolean mCanDismissFlag = false;

    public BaseToolbarDialog(
            Context iContext,
            int layoutId,
            List<OnInitializeButtonListener> listeners,
            boolean isCanceledOnTouchOutside,
            boolean isShowImmediatellyFlag) {
        super(iContext, "", 0, PreferencesActivity.getData().getDialogColors(), R.style.ofd_input_dialog_animation, null, null, 0);
        mIsCanceledOnTouchOutsideFlag = isCanceledOnTouchOutside;
        // The list passed in must not be null, since addAll reads it, and its order sets the
        // button order.
        mListeners.addAll(listeners);
        init(layoutId);
        setCancelable(true);
        setCanceledOnTouchOutside(mIsCanceledOnTouchOutsideFlag);
        // Subclasses that must store fields before showing pass false and call show themselves.
        if (isShowImmediatellyFlag) {
            show();
        }
    }

    @Override
    protected void init(int layoutId) {
        super.init(layoutId);

        initListeners();
    }

    protected void initListeners() {
        for (OnInitializeButtonListener listener : getListeners()) {
            addButton(listener);
        }
    }

    /**
     * Makes the toolbar a square whose side is the larger of the preferred width and height,
     * capped by the shorter screen side less 7dp. At density 2 on a 600 by 1000 screen, width is
     * 600 and height is 700, so the max is 700. The cap is 600 - 14 = 586, so the side is 586.
     */
    protected void checkSize() {
        ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
        if (toolbar_layout != null) {
            int w = getToolbarWidth();
            int h = getToolbarHeight();

            int sz = Math.min(Math.max(w, h), Math.min(getScreenWidth(), getScreenHeight()) - Helpers.convertDpToPixels(7.0f, getContext()));

            toolbar_layout.getLayoutParams().width = sz;
            toolbar_layout.getLayoutParams().height = sz;
        }
    }

    protected void addButton(OnInitializeButtonListener listener) {
        if (listener != null) {
            ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
            if (toolbar_layout != null) {
                // A view already in the layout with the listener's id is reused. Only when none
                // exists is a new button created with wrap-content size, zero margins and zero
                // padding, then added to the toolbar.
                OfdImageButton button = (OfdImageButton) findViewById(listener.getId());
                if (button == null) {
                    button = createButton();
                    if (button != null) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        lp.setMargins(0, 0, 0, 0);
                        button.setLayoutParams(lp);
                        button.setId(listener.getId());
                        button.setPadding(0, 0, 0, 0);
                        toolbar_layout.addView(button);
                    }
                }
                // A null listener or a missing toolbar layout adds no button, which leaves the
                // button list shorter than the listener list.
                if (button != null) {
                    mButtons.add(button);
                    initButton(button, listener);
                }
            }
        }
    }

    /**
     * Clicks are handled only through the touch listener, so the regular click and long-click
     * listeners are cleared. Without a listener the button is disabled, hidden and loses its
     * image.
     */
    protected void initButton(final OfdImageButton button, final OnInitializeButtonListener onInitializeButtonListener) {
        if (button != null) {

            button.setFaceColor(getMenuButtonsFaceColor());
            if (onInitializeButtonListener != null) {
                button.setEnabled(onInitializeButtonListener.isEnabled(this, button));
                button.setVisibility(View.VISIBLE);
                button.setImageResource(onInitializeButtonListener.getImageId());
                button.setClickable(true);
                button.setLongClickable(false);
                button.setOnClickListener(null);
                button.setOnLongClickListener(null);

                // A press paints the pressed face colour. A release asks the listener, then
                // dismisses on true or restores the menu colour on false, and a cancel restores
                // the menu colour as well.
                button.setOnTouchEventListener(new OfdImageButton.IOnTouchEventListener() {
                    @Override
                    public void onTouchDown(View v, MotionEvent event) {
                        setButtonColor(button, getButtonsFaceColor());
                    }

                    @Override
                    public void onTouchUp(View v, MotionEvent event) {
                        if (onInitializeButtonListener.onClick(BaseToolbarDialog.this, v)) {
                            dismiss();
                        } else {
                            setButtonColor(button, getMenuButtonsFaceColor());
                        }
                    }

                    @Override
                    public void onTouchMove(View v, MotionEvent event) {
                    }

                    @Override
                    public void onTouchCancel(View v, MotionEvent event) {
                        setButtonColor(button, getMenuButtonsFaceColor());
                    }

                    @Override
                    public boolean onTouchEvent(View v, MotionEvent event) {
                        return false;
                    }

                });

                // Each button becomes a square of at least 49dp. At density 2, a measured 40 by 30
                // with no padding gives max(40, 30, 98) = 98 pixels per side.
                Point dims = measureView(button);
                int w = (dims.x + button.getPaddingLeft() + button.getPaddingRight());
                int h = dims.y + button.getPaddingTop() + button.getPaddingBottom();
                int size = Math.max(Math.max(w, h), getMinButtonSize());
                button.getLayoutParams().width = size;
                button.getLayoutParams().height = size;
            } else {
                button.setEnabled(false);
                button.setVisibility(View.INVISIBLE);
                button.setDrawable(null);
            }
        }
    }

    @Override
    public Drawable createButtonsDrawable() {
        // Buttons are backed by a translucent near-black fill with alpha 192 of 255, with
        // Color.DKGRAY as the second colour.
        return Helpers.createBackgroundDrawable(Color.argb(192, 4, 4, 4), Color.DKGRAY, 0);
    }

    /**
     * Describes one toolbar button. getId is the view id used to find or assign it, and getImageId
     * is its image resource. isEnabled is asked at setup and again by checkEnableState, and
     * onClick returning true dismisses the dialog.
     */
    public interface OnInitializeButtonListener {
        boolean isEnabled(BaseToolbarDialog dialog, View v);

        boolean onClick(BaseToolbarDialog dialog, View v);

        int getImageId();

        int getId();
    }

    /**
     * Returns the first visible child of the toolbar layout that contains the event's raw screen
     * point. It returns null when no child does, or when the layout is missing or not visible.
     */
    public View hitTest(MotionEvent event) {
        View result = null;

        ViewGroup vg = (ViewGroup) findViewById(R.id.toolbar_layout);

        if (vg == null || vg.getVisibility() != View.VISIBLE) {
            return result;
        }

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                if (OfdImageButton.hitTest(v, x, y)) {
                    result = v;
                    return result;
                }
            }
        }

        return  result;
    }

    public void checkEnableState() {
        // Runs only when there are no more buttons than listeners, so get(ndx) stays in range, and
        // button i takes its enabled state from listener i.
        if (getButtons().size() <= getListeners().size()) {
            int ndx = 0;
            for (View v : getButtons()) {
                if (v != null) {
                    v.setEnabled(getListeners().get(ndx).isEnabled(this, v));
                }
                ndx++;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // Touches are ignored once the dialog is dismissed or while it is not showing.
        if (event == null || isDismissed() || !isShowing()) {
            return result;
        }

        View b = hitTest(event);

        // With cancel-on-outside set, a touch that misses every button dismisses the dialog.
        // Otherwise an enabled hit button gets the event first, and the dialog's default handling
        // runs only if the button did not consume it.
        if (isCanceledOnTouchOutside() && b == null) {
            dismiss();
            result = true;
        } else {
            if (b != null && b.isEnabled()) {
                result = b.onTouchEvent(event);
            }

            if (!result) {
                result = super.onTouchEvent(event);
            }
        }

        return result;
    }

    @Override
    public void show() {
        checkSize();
        super.show();
    }

    public void invalidateToolbar() {
        if (!isDismissed()) {
            ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
            if (toolbar_layout != null) {
                toolbar_layout.invalidate();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes through the staged dismiss instead of the default cancel path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Posts the framework dismiss to mHandler so that it runs on that handler's thread, even when
     * it is called from the worker thread in dismiss; with no handler nothing is dismissed.
     */
    protected void super_dismiss() {
        if (!isDismissed() && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDismissedFlag = true;
                    BaseToolbarDialog.super.dismiss();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (isDismissed()) {
            return;
        }

        // Once the first delay has passed, later calls dismiss without waiting.
        if (isCanDismiss()) {
            super_dismiss();
            return;
        }

        // Delay the first dismiss briefly before allowing it
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
                setCanDismiss(true);
                super_dismiss();
            }
        };
        thread.start();
    }

    protected void setButtonColor(OfdImageButton button, int color) {
        // Invalidating the toolbar makes the new face colour appear; after dismissal nothing
        // changes.
        if (!isDismissed() && button != null) {
            button.setFaceColor(color);
            invalidateToolbar();
        }
    }

    /**
     * Subclasses can override this to supply another button type.
     */
    protected OfdImageButton createButton() {
        return new OfdImageButton(getContext());
    }

    protected List<OfdImageButton> getButtons() {
        return mButtons;
    }

    protected List<OnInitializeButtonListener> getListeners() {
        return mListeners;
    }


    public int getMinButtonSize() {
        return convertDpToPixels(49);
    }

    public boolean isCanceledOnTouchOutside() {
        return mIsCanceledOnTouchOutsideFlag;
    }

    /**
     * Returns 350dp limited to the screen width; getToolbarHeight does the same with the screen
     * height.
     */
    public int getToolbarWidth() {
        return Math.min(convertDpToPixels(350), getScreenWidth());
    }

    public int getToolbarHeight() {
        return Math.min(convertDpToPixels(350), getScreenHeight());
    }

    public boolean isCanDismiss() {
        return mCanDismissFlag;
    }

    public void setCanDismiss(boolean mCanDismissFlag) {
        this.mCanDismissFlag = mCanDismissFlag;
    }

    @Override
    public boolean isDismissed() {
        return mDismissedFlag;
    }
}
