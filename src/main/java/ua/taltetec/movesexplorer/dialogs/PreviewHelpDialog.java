/*
 * Builds the help list for a preview dialog: six fixed navigation and playback entries, then up to
 * four more for slideshow and zoom buttons that are currently visible in that preview dialog. The
 * constructor stores the preview dialog before calling initItems, so the lookups can see its
 * views. The entries therefore reflect the buttons' visibility at the moment the help is built,
 * not later changes.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.view.View;

import java.util.Map;

import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BasicHelpDialog;

public class PreviewHelpDialog extends BasicHelpDialog {
    private PreviewDialog mPreviewDialog = null;

    public PreviewHelpDialog(PreviewDialog previewDialog, Map<String, Integer> colors) {
        // Context and title come from the preview dialog, so previewDialog must be non-null here.
        super(previewDialog.getContext(),
                previewDialog.getString(R.string.help_item),
                colors,
                AppHelper.CreateDrawablesListener);
        mPreviewDialog = previewDialog;
        initItems();
    }

    protected void initItems() {
        addTitleItem(R.string.ofd_help_buttons_title);

        addItem(R.drawable.btn_left_light, R.string.btn_left_text);
        addItem(R.drawable.btn_right_light, R.string.btn_right_text);
        addItem(R.drawable.btn_play_light, R.string.btn_play_text);
        addItem(R.drawable.btn_pause_light, R.string.btn_pause_text);
        addItem(R.drawable.btn_prev_light, R.string.btn_prev_text);
        addItem(R.drawable.btn_next_light, R.string.btn_next_text);

        // If initItems runs while mPreviewDialog is still null, only the six fixed entries are
        // added.
        if (mPreviewDialog != null) {
            View backward_slideshow_button = mPreviewDialog.findViewById(R.id.backward_slideshow_button);
            // A button missing from the layout, or set INVISIBLE or GONE, gets no entry. For
            // example, with only the zoom collapse button visible, the list has seven entries.
            if (backward_slideshow_button != null && backward_slideshow_button.getVisibility() == View.VISIBLE) {
                addItem(R.drawable.btn_backward_slideshow_light, R.string.btn_backward_slideshow_text);
            }
            View zoom_collapse_button = mPreviewDialog.findViewById(R.id.zoom_collapse_button);
            if (zoom_collapse_button != null && zoom_collapse_button.getVisibility() == View.VISIBLE) {
                addItem(R.drawable.btn_zoom_collapse_light, R.string.btn_zoom_collapse_text);
            }
            View zoom_expand_button = mPreviewDialog.findViewById(R.id.zoom_expand_button);
            if (zoom_expand_button != null && zoom_expand_button.getVisibility() == View.VISIBLE) {
                addItem(R.drawable.btn_zoom_expand_light, R.string.btn_zoom_expand_text);
            }
            View forward_slideshow_button = mPreviewDialog.findViewById(R.id.forward_slideshow_button);
            if (forward_slideshow_button != null && forward_slideshow_button.getVisibility() == View.VISIBLE) {
                addItem(R.drawable.btn_forward_slideshow_light, R.string.btn_forward_slideshow_text);
            }
        }
    }
}
