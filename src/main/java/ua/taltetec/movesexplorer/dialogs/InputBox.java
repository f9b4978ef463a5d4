/*
 * Input box that fills in the dialog colors, text color, message background color and drawables
 * listener from the app preferences and AppHelper.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;

import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.openfiledialog.BasicInputBox;

public class InputBox
	extends BasicInputBox
{
	public InputBox(Context iContext, String iTitle, int iTilteImageId, String iMessage, String iLabelText, String iInputText, InputMode iInputMode, OnInputDialogListener iListener)
	{
		// Passes empty strings as the min and max texts.
		this(iContext, iTitle, iTilteImageId, iMessage, iLabelText, iInputText, "", "", iInputMode, iListener);
	}
	
	public InputBox(Context iContext, String iTitle, int iTilteImageId, String iMessage, String iLabelText, String iInputText, String iMinText, String iMaxText, InputMode iInputMode, OnInputDialogListener iListener)
	{
		super(iContext, iTitle, iTilteImageId, iMessage, iLabelText, iInputText, iMinText, iMaxText, iInputMode, PreferencesActivity.getData().getDialogColors(), PreferencesActivity.getData().getTextColor(), PreferencesActivity.getData().getMessagesBackgroundColor(), iListener, AppHelper.CreateDrawablesListener);
	}
}
