/*
 * Shows a toolbar whose buttons a RadialRelativeLayout lays out around a circle, and finds which
 * button a touch lands on. checkSize hands the button list and the center-button flag to that
 * layout before asking it to compute positions. hitTest asks the same layout for a button index.
 * The constructor shows the dialog right after storing the center flag.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.controls.RadialRelativeLayout;

public class RadialToolbarDialog extends BaseToolbarDialog {
    private boolean mIsCenterButton = false;

    public RadialToolbarDialog(Context iContext,
                               List<OnInitializeButtonListener> listeners,
                               boolean isCanceledOnTouchOutside,
                               boolean isCenterButton) {
        super(iContext,
                R.layout.radial_toolbar_layout,
                listeners,
                isCanceledOnTouchOutside,
                false);
        // Assigned after super(...) returns, so any use of isCenterButton() during the base
        // constructor sees false.
        mIsCenterButton = isCenterButton;
        show();
    }

    @Override
    public void checkSize() {
        super.checkSize();

        if (!Helpers.isEmpty(getButtons())) {
            ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
            if (toolbar_layout != null && toolbar_layout instanceof RadialRelativeLayout) {
                ((RadialRelativeLayout) toolbar_layout).setButtons(getButtons());
                ((RadialRelativeLayout) toolbar_layout).setCenterButton(isCenterButton());
                ((RadialRelativeLayout) toolbar_layout).initPositions();
            }
        }
    }

    @Override
    public View hitTest(MotionEvent event) {
        View result = null;

        if (event != null && !isDismissed() && isShowing() && !Helpers.isEmpty(getButtons())) {
            ViewGroup toolbar_layout = (ViewGroup) findViewById(R.id.toolbar_layout);
            if (toolbar_layout != null && toolbar_layout instanceof RadialRelativeLayout) {
                int itemIndex = ((RadialRelativeLayout) toolbar_layout).findButton(event);
                // findButton's index is range-checked against the button list. A negative or
                // too-large index, or any failed condition above, leaves result null and defers to
                // the base hitTest.
                if (itemIndex >= 0 && itemIndex < getButtons().size()) {
                    result = getButtons().get(itemIndex);
                }
            }
        }

        if (result == null) {
            result = super.hitTest(event);
        }

        return result;
    }

    public boolean isCenterButton() {
        return mIsCenterButton;
    }
}
