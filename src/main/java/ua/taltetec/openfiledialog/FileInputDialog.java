/*
 * Asks for a directory and a file name and passes them, with the extension, to a listener when the
 * positive button is pressed; the dialog closes only if the listener returns true. Path editing
 * comes from BaseFilePathDialog, and this class's init adds one step after the base setup, hiding
 * the extension field.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class FileInputDialog extends BaseFilePathDialog {

    private OnFileInputListener mOnFileInputListener = null;

    public FileInputDialog(final Context context,
                           final String title,
                           final int tilteImageId,
                           final String dir,
                           final String file,
                           final String ext,
                           final boolean callInit,
                           final Map<String, Integer> colors,
                           final BaseDialog.CreateDrawablesListener createDrawablesListener,
                           final OnFileInputListener onFileInputListener,
                           final BaseDialog.DialogListener dialogListener,
                           final BaseFilesListDialog.OnRenamedFileProcessListener onRenamedFileProcessListener,
                           final BaseFilesListDialog.OnGetFileInfoListener onGetFileInfoListener,
                           final BaseFilesListDialog.OnGetFilePreviewListener onGetFilePreviewListener,
                           final BaseFilesListDialog.OnGetFileImageListener onGetFileImageListener) {
        super(context, title, tilteImageId, dir, file, ext, false, colors, createDrawablesListener, dialogListener, null, onRenamedFileProcessListener, onGetFileInfoListener, onGetFilePreviewListener, onGetFileImageListener);

        setOnFileInputListener(onFileInputListener);

        // With callInit false the layout is not set up here, so the caller must call init before
        // the extension or path views are used.
        if(callInit) {
            init(R.layout.ofd_file_path_input_dialog, dir, file, ext);
        }
    }

    @Override
    protected void init(int iContentViewId, String dir, String file, String ext) {
        super.init(iContentViewId, dir, file, ext);
        // Hidden only after super.init, since the dot and extension views exist once the layout
        // has been loaded.
        hideExtension();
    }

    @Override
    protected void doPositiveClick(View v) {
        // The listener decides: false keeps the dialog open for correction, and with no listener
        // the positive button never closes it.
        if(mOnFileInputListener != null && mOnFileInputListener.onFileInput(this, getPathName(), getFileName(), getFileExtension())) {
            super.doPositiveClick(v);
            dismiss();
        }
    }

    /**
     * Both this and showExtension need the layout holding dotTextView and file_extension_layout,
     * so call them only after init.
     */
    public void hideExtension() {
        findViewById(R.id.dotTextView).setVisibility(View.GONE);
        findViewById(R.id.file_extension_layout).setVisibility(View.GONE);
    }

    public void showExtension() {
        findViewById(R.id.dotTextView).setVisibility(View.VISIBLE);
        findViewById(R.id.file_extension_layout).setVisibility(View.VISIBLE);
    }

    protected OnFileInputListener getOnFileInputListener() {
        return mOnFileInputListener;
    }

    protected void setOnFileInputListener(OnFileInputListener listener) {
        mOnFileInputListener = listener;
    }

    public interface OnFileInputListener {
        boolean onFileInput(FileInputDialog iDialog, String path, String file, String ext);
    }
}
