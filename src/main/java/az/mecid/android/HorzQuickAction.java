/*
 * Horizontal quick action that passes the popup_h layout to BaseQuickAction and reports itself as
 * not vertical.
 */
package az.mecid.android;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

/**
 * HorzQuickAction
 */
public class HorzQuickAction extends BaseQuickAction {
    public HorzQuickAction(Handler handler, View anchor,
                           int ownerWidth, int ownerHeight,
                           int scrollSignColor,
                           boolean iHideArrows,
                           Drawable iBottomLabelDrawable)
    {
        super(handler, anchor, ownerWidth, ownerHeight,
                R.layout.popup_h, scrollSignColor,
                iHideArrows, iBottomLabelDrawable);
    }
    // -------------------------------------------------------------------------
    @Override
    public boolean isVertical() {
        return false;
    }
}
