/*
 * Shows an informational message that closes on a touch outside the window, fills in a default
 * info title and icon when none are given, and reports dismissal to an OnCloseDialogListener.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;

import java.util.Map;

import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

public class MessageBox extends BasicConfirmDialog {

    public MessageBox(Context iContext,
                      String iTitle,
                      int iTitleImageId,
                      String iMessage,
                      final Map<String, Integer> colors,
                      final int iTextColor,
                      final int iBkColor,
                      final OnCloseDialogListener onCloseDialogListener,
                      final CreateDrawablesListener iCreateDrawablesListener) {
        super(iContext,
                iTitle != null && iTitle.length() > 0 ? iTitle : iContext != null ? iContext.getResources().getString(R.string.ofd_info_title) : "",
                iTitleImageId != 0 ? iTitleImageId : R.drawable.ofd_info_light,
                iMessage, colors, iTextColor, iBkColor, false, new SimpleDialogListener() {
                    @Override
                    public void onDismissed(BaseDialog iDialog) {
                        if(onCloseDialogListener != null) {
                            onCloseDialogListener.onClose(iDialog);
                        }
                    }
                },
                iCreateDrawablesListener);
    }

    @Override
    public void init() {
        super.init(R.layout.ofd_message_box);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected int getMinMessagesViewHeight() {
        // No minimum height is reserved for the message area, unlike the input box.
        return 0;
    }
}
