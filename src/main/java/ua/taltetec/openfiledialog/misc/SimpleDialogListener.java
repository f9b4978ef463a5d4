/*
 * Do-nothing DialogListener for subclasses to override only the callbacks they need; onOk returns
 * false and every other method is empty.
 */
package ua.taltetec.openfiledialog.misc;

import android.widget.EditText;

import ua.taltetec.openfiledialog.BaseDialog;

public class SimpleDialogListener implements BaseDialog.DialogListener  {
	public void onShow( BaseDialog iDialog ) {}
	public boolean onOk(BaseDialog iDialog) {return false; }
	public void onCancel(BaseDialog iDialog) {}
	public void onDismissed(BaseDialog iDialog) {}
	public void onEditFocusChanged(BaseDialog iDialog, EditText editText, boolean hasFocus ) {}
}
