/*
 * Closes the preferences screen when a dialog closes: onClose finishes the stored
 * PreferencesActivity unless it is null or already finishing, so a repeated close does not call
 * finish() again.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.openfiledialog.BaseDialog;

public class OnPreferencesCloseDialogListener implements BaseDialog.OnCloseDialogListener
{
	private PreferencesActivity	mPreferencesActivity				= null;
	

	public OnPreferencesCloseDialogListener( PreferencesActivity pa )
	{
		mPreferencesActivity			= pa;
	}
	

	@Override
	public void onClose( BaseDialog iDialog )
	{
		if( getPreferencesActivity() != null && !getPreferencesActivity().isFinishing() )
			getPreferencesActivity().finish();
	}


	public PreferencesActivity getPreferencesActivity()
	{
		return mPreferencesActivity;
	}
}
