/*
 * Adapts two optional Runnables to the dialog callbacks: OK runs the first and Cancel runs the
 * second, and a null Runnable is skipped.
 */
package ua.taltetec.movesexplorer;

import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

class ConfirmDialogListener extends SimpleDialogListener {

	final ConfirmBox owner;
	private final Runnable okRunnable;
	private final Runnable cancelRunnable;

	ConfirmDialogListener(ConfirmBox owner, Runnable okRunnable, Runnable cancelRunnable) {
		super();

		this.owner = owner;
		this.okRunnable = okRunnable;
		this.cancelRunnable = cancelRunnable;
	}

	@Override
	public boolean onOk(BaseDialog iDialog) {
		// The result is true only when an OK action existed and ran, and false when none was
		// given.
		boolean result = false;
		
		if (okRunnable != null) {
			okRunnable.run();
			result = true;
		}
		
		return result;
	}

	@Override
	public void onCancel(BaseDialog iDialog) {
		if (cancelRunnable != null) {
			cancelRunnable.run();
		}		
	}
}
