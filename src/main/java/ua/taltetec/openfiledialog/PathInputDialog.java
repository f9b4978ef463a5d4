/*
 * A path-only input dialog that reuses the file path layout but hides the file name, dot and
 * extension fields. When the positive button is pressed, the entered path goes to
 * OnPathInputListener, which decides whether the dialog closes.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.view.View;

import java.util.Map;

import ua.taltetec.openfiledialog.BaseFilesListDialog.OnGetFileImageListener;
import ua.taltetec.openfiledialog.BaseFilesListDialog.OnGetFileInfoListener;
import ua.taltetec.openfiledialog.BaseFilesListDialog.OnGetFilePreviewListener;
import ua.taltetec.openfiledialog.BaseFilesListDialog.OnRenamedFileProcessListener;

public class PathInputDialog extends BaseFilePathDialog {
	
	public PathInputDialog(Context context, String title,
			int tilteImageId, String dir, String file, String ext,
			boolean callInit,
			Map<String, Integer> colors,
			CreateDrawablesListener createDrawablesListener,
			OnPathInputListener onPathInputListener, DialogListener dialogListener,
		    OnRenamedFileProcessListener onRenamedFileProcessListener,
		    OnGetFileInfoListener onGetFileInfoListener,
		    OnGetFilePreviewListener onGetFilePreviewListener,
		    OnGetFileImageListener onGetFileImageListener) {
		super(context, title, tilteImageId, dir, file, ext, false, colors, createDrawablesListener, dialogListener, null, onRenamedFileProcessListener, onGetFileInfoListener, onGetFilePreviewListener, onGetFileImageListener);
		setOnPathInputListener(onPathInputListener);
		// When callInit is false, the caller or a subclass must run init itself, since init is
		// overridable and builds the view.
		if (callInit) {
		    init(R.layout.ofd_file_path_input_dialog, dir, file, ext);
		}
	}
	
	@Override
	protected void init(int iContentViewId, String dir, String file, String ext) {
		super.init(iContentViewId, dir, file, ext);
		findViewById(R.id.fileNameRow).setVisibility(View.GONE);
		findViewById(R.id.dotTextView).setVisibility(View.GONE);
		findViewById(R.id.file_extension_layout).setVisibility(View.GONE);
	}
	
	public interface OnPathInputListener {
		public boolean onInput(PathInputDialog dialog, String pathName);	
	}
	
	@Override
	protected void doPositiveClick(View v) {
		// The dialog closes only when a listener exists and accepts the path. With no listener, or
		// when it returns false, the click does nothing and the dialog stays open.
		if (mOnPathInputListener != null && mOnPathInputListener.onInput(this, getPathName())) {
			super.doPositiveClick(v);
			dismiss();
		}
	}
	
	private OnPathInputListener mOnPathInputListener = null;
	
	protected OnPathInputListener getOnPathInputListener() {
		return mOnPathInputListener;
	}
	protected void setOnPathInputListener(OnPathInputListener listener) {
		mOnPathInputListener = listener;
	}
}
