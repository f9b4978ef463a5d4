/*
 * Vertical form of BaseQuickAction: it forwards every caller argument to the base constructor with
 * the popup_v layout id inserted, and overrides isVertical to return true.
 */
package az.mecid.android;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class VertQuickAction extends BaseQuickAction {
    public VertQuickAction(Handler iHandler, View iAnchorView, int iBodyWidth, int iBodyHeight,
                           int iScrollBlinkColor, boolean iHideArrowsIfSingleCaption,
                           Drawable iBottomLabelDrawable) {

        super(iHandler, iAnchorView, iBodyWidth, iBodyHeight, R.layout.popup_v, iScrollBlinkColor,
                iHideArrowsIfSingleCaption, iBottomLabelDrawable);
    }

    @Override
    public boolean isVertical() { return true; }
}
