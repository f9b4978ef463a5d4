/*
 * A popup that shows a SpinnerExt drop-down adapter as a single-choice list. The window wraps its
 * content and uses the preference colors, and it can be dismissed with back or by touching
 * outside.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import ua.taltetec.helpers.SpinnerExt;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;

public class SpinnerPopupDialog extends BaseDialog
{
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	SpinnerPopupDialog( Context iContext, String iTitle, int iTilteImageId, SpinnerExt.DropDownAdapter iAdapter, int iSelectedIndex )
	{
		super( iContext, iTitle, iTilteImageId, PreferencesActivity.getData().getDialogColors(), R.style.ofd_input_dialog_animation, AppHelper.CreateDrawablesListener, null, 0 );
		// The layout must be inflated here first, or findViewById for the list below would find
		// nothing.
		init();
		setSeparatorColors( R.id.top_separator );
		getWindow().setLayout( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

		ListView lv = (ListView) findViewById( R.id.list );
		lv.setAdapter( iAdapter );
		lv.setSelection( iSelectedIndex );
		lv.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		lv.setBackgroundColor( PreferencesActivity.getData().getBackgroundColor() );

		setCancelable( true );
		setCanceledOnTouchOutside( true );
	}

	public void init( )
	{
		super.init( R.layout.spinner_popup_dialog );
	}
}
