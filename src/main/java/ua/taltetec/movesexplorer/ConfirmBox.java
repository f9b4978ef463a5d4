package ua.taltetec.movesexplorer;

import android.content.Context;

import ua.taltetec.openfiledialog.BasicConfirmDialog;

/**
 * Builds and shows a confirm dialog each time show is called. The ok and cancel actions pass
 * unchanged to ConfirmDialogListener, and either may be null.
 */
class ConfirmBox {

	private final Context context;
	private final String title;
	private final int titleImgId;
	private final String message;
	private final Runnable okRunnable;
	private final Runnable cancelRunnable;
	
	ConfirmBox(Context context, String title, int titleImgId, String message, Runnable okRunnable,
			Runnable cancelRunnable) {
		super();
		
		this.context = context;
		this.title = title;
		this.titleImgId = titleImgId;
		this.message = message;
		this.okRunnable = okRunnable;
		this.cancelRunnable = cancelRunnable;
	}

	public void show() {
		// Colors are read here, at run time, so the dialog uses the preferences as they are when
		// it opens, not when this object was built.
		BasicConfirmDialog dlg = new BasicConfirmDialog(context, title, titleImgId, message,
				PreferencesActivity.getData().getDialogColors(),
				PreferencesActivity.getData().getTextColor(),
				PreferencesActivity.getData().getMessagesBackgroundColor(),
				true,
				new ConfirmDialogListener(this, okRunnable, cancelRunnable),
				AppHelper.CreateDrawablesListener
			);
		
		dlg.show();
	}
}
