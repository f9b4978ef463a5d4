/*
 * Shows a title, a message and OK/Cancel buttons using the confirm dialog layout. The constructor
 * fills in a default title and icon, stores the colors and message, and can install a help
 * listener. It then inflates through init(). After that it sizes the message view, sets up the
 * separators and window size, and paints the message background.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class BasicConfirmDialog extends BaseInputDialog {

	protected String mMessageText = "";
	protected TextView mMessageTextView = null;

	public BasicConfirmDialog(
		Context iContext, 
		String iTitle, 
		int iTitleImageId, 
		String iMessage, 
		Map<String, Integer> colors, 
		int iTextColor, 
		int iBkColor, 
		boolean isShowHelp,
		DialogListener iDialogListener,
		CreateDrawablesListener iCreateDrawablesListener) 
	{
		// A null or empty title falls back to the confirmation string, or to "" without a context;
		// a 0 image id falls back to the confirm icon.
		super(
				iContext, 
				iTitle != null && iTitle.length() > 0 ? iTitle : (
					iContext != null ? iContext.getResources().getString(R.string.ofd_confirmation_title) : ""), 
				iTitleImageId != 0 ? iTitleImageId : R.drawable.ofd_confirm_light, 
				colors, 
				R.style.ofd_input_dialog_animation, 
				iCreateDrawablesListener, 
				iDialogListener, 
				null, 
				0
				);
		// Written after the base constructor, so these two values replace whatever the colors map
		// held under the same keys.
		setColor("TextColor", iTextColor);
		setColor("MessagesBackgroundColor", iBkColor);
		mMessageText = iMessage; 
				
		// The listener is set before init(), so the help-button check in init sees it and shows
		// the button.
		if (isShowHelp) {
			setOnHelpListener(new BasicHelpDialog.OnHelpListener() {			
				@Override
				public void onHelp(BasicHelpDialog dialog) {
					// Adds a buttons heading, then Cancel with the No colors and OK with the Yes
					// colors.
					if (dialog != null && !dialog.isDismissed()) {
						dialog.addTitleItem(R.string.ofd_help_buttons_title);
						dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, dialog.getNoButtonsColors());
						dialog.addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, dialog.getYesButtonsColors());
					}
				}
			});
		}

		// Set before init(), so a subclass's init() can still keep touches outside from closing it.
		setCancelable(true);
        setCanceledOnTouchOutside(true);

		init();
		
		mMessageTextView = (TextView)findViewById(R.id.messageText);
		if (mMessageTextView != null) {
			initTextView(mMessageTextView);
			mMessageTextView.setText(mMessageText);
			
			requestLayout(mMessageTextView);
			// Unconstrained measure gives the message's natural size, which is raised to at least
			// 35 dp each way, or set to 0 when the text is empty.
			mMessageTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			int minWidth = getMinMessagesViewWidth();
			if (minWidth >= 0)
				mMessageTextView.getLayoutParams().width = (mMessageTextView.getText().length() > 0) ? 
						Math.max(mMessageTextView.getMeasuredWidth(), minWidth) : 0;
			int minHeight = getMinMessagesViewHeight();
			if (minHeight >= 0)
				mMessageTextView.getLayoutParams().height = (mMessageTextView.getText().length() > 0) ? 
						Math.max(mMessageTextView.getMeasuredHeight(), minHeight) : 0;
		}

		setSeparatorColors(R.id.top_separator);
		setSeparatorColors(R.id.bottom_separator);

		getWindow().setLayout(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup sv = (ViewGroup)findViewById(R.id.messageVertScrollView);
        if (sv != null) {
        	// The window wraps its content, but the scroll view fills that width so the gradient
        	// background spans the whole dialog.
        	sv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        initMessageBackground();
	}

	/**
	 * Public so subclasses can inflate a different layout from the same constructor.
	 */
	public void init() {
		super.init(R.layout.ofd_confirm_dialog);
	}
	
	protected int getMinMessagesViewWidth() {
		return convertDpToPixels(35);
	}
	
	protected int getMinMessagesViewHeight() {
		// Before mMessageTextView is assigned this returns 35 dp; after that, empty text gives 0.
		return (mMessageTextView != null && mMessageTextView.getText().length() <= 0) ? 0 : convertDpToPixels(35);
	}
	
	protected void initMessageBackground() {
		ViewGroup sv = (ViewGroup)findViewById(R.id.messageVertScrollView);
		if (sv != null) {
			Drawable g = getTextBkDrawable(getMessagesBackgroundColor());
			sv.setBackgroundDrawable(g);
		}		
	}
}
