/*
 * Presents a list of text items as a popup menu that sizes to its content, with a menu background
 * and item images colored like the text. It builds on the items dialog base class, giving it
 * listeners that supply no button or line drawables, and turns the base class's context menu hooks
 * into no-ops. Setup happens in init, run from the constructor when initFlag is set and again from
 * show(int) each time the menu is shown. Closing and cancelling are reported to an
 * OnCloseMenuListener before the dialog goes away.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleGetItemImageListener;
import ua.taltetec.openfiledialog.misc.SimpleItemSelectedListener;

public class ContextMenuDialog extends BaseItemsDialog<ItemText> {

    protected OnCloseMenuListener mOnCloseMenuListener = null;

    public ContextMenuDialog(final Context iContext,
                             final String title,
                             final int iTitleImageId,
                             final Integer iInitialIndex,
                             final Map<String, Integer> colors,
                             boolean initFlag,
                             final OnCloseMenuListener onCloseMenuListener) {
        super(iContext, title, iTitleImageId, iInitialIndex, convertDpToPixels(iContext, 42.0f), convertDpToPixels(iContext, 42.0f), colors, false,
                new CreateDrawablesListener() {

                    @Override
                    public Drawable onCreateButtonsDrawable(BaseDialog iDialog) {
                        return null;
                    }

                    @Override
                    public Drawable onCreateLinesDrawable(BaseDialog iDialog) {
                        return null;
                    }

                    @Override
                    public Drawable onCreateBackgroundDrawable(BaseDialog iDialog) {
                        return iContext.getResources().getDrawable(R.drawable.menu);
                    }
                },
                new SimpleItemSelectedListener<ItemText>(),
                new SimpleGetItemImageListener<ItemText>() {
                    @Override
                    public Context getContext() {
                        return iContext;
                    }

                    @Override
                    public int getFaceColor() {
                        // Item images take their face color from the "TextColor" entry in colors,
                        // with white passed to getColor as the fallback.
                        return ContextMenuDialog.getColor(colors, "TextColor", Color.WHITE);
                    }
                },
                null, null, true);

        mOnCloseMenuListener = onCloseMenuListener;
        // When initFlag is false nothing is set up here; show(int) runs init before showing.
        if(initFlag) {
            init();
        }
    }

    private void init() {
        super.init(R.layout.ofd_layout);

        setCanceledOnTouchOutside(true);

        // The progress indicator gets the gray drawable and is then tinted with the border color
        // so it matches the menu frame.
        setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress), R.id.browseProgress);
        updateProgressColor(R.id.browseProgress, getBorderColor());

        // The window wraps its content in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show(final int animationId) {
        // init runs again on every call, so the layout, the outside-touch rule and the progress
        // tint are applied before the animation is set and the menu shown.
        init();
        setAnimationStyle(animationId);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        show();
    }

    /**
     * Left empty so this menu opens no nested context menu; registerForContextMenu below likewise
     * does nothing.
     */
    @Override
    public void showContextMenuDialog(int selectedIndex) {
    }

    @Override
    public int getLayoutWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void dismiss() {
        // The listener is told first, while the dialog is still showing. Android's Dialog.cancel()
        // ends by calling dismiss(), so a cancel reports onCancelled and then onClosed.
        if(mOnCloseMenuListener != null) {
            mOnCloseMenuListener.onClosed(this);
        }

        super.dismiss();
    }

    @Override
    public void cancel() {
        if(mOnCloseMenuListener != null) {
            mOnCloseMenuListener.onCancelled(this);
        }

        super.cancel();
    }

    @Override
    public void registerForContextMenu(View view) {
    }

    /**
     * Style resources for callers that create or animate a menu; the animation one fits the
     * animationId of show(int).
     */
    public static int getDialogAnimation() {
        return R.style.ofd_menu_dialog_animation;
    }

    public static int getDialogTheme() {
        return R.style.ofd_menu_dialog_theme;
    }


    public interface OnCloseMenuListener {
        void onClosed(ContextMenuDialog iContextMenu);
        void onCancelled(ContextMenuDialog iContextMenu);
    }
}
