/*
 * A folder-picking variant of the file browser that lists only folders and reports the chosen
 * existing folder through OnFolderSelectedListener. The constructor builds the dialog hidden,
 * installs its own file-selected listener and progress drawable, and only then shows it. Rename,
 * delete, move and create requests from the listener go to the dialog's own helpers.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;

import java.io.File;
import java.util.Map;

public class OpenFolderDialog extends OpenFileDialog
{
	private OnFolderSelectedListener mOnFolderSelectedListener = null;

 	public interface OnFolderSelectedListener
	{
		public void onFolderSelected(OpenFolderDialog dlg, File dir);
	}
 
	public OpenFolderDialog(Context context, 
			String title,
			int iTitleImageId, 
			String dir, 
			String[] fileExt,
			String findText,
			Map<String, Integer> colors,
			CreateDrawablesListener iCreateDrawablesListener,
			OnFolderSelectedListener onFolderSelectedListener,
			OnRenamedFileProcessListener onRenamedFileProcessListener)
	{
		// Passes folders-only mode and no show, so the dialog is not displayed before the listener
		// below is set. Field initializers run right after this call, so mFileSelectedListener
		// already exists at the next lines.
		super(context, title, iTitleImageId, dir, "", fileExt, findText, colors, null, null, iCreateDrawablesListener, onRenamedFileProcessListener, null, null, true, false, true);
		mOnFolderSelectedListener = onFolderSelectedListener;
		setOnFileSelectedListener(mFileSelectedListener);
		setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress));
		show();  
	}

	private OnFileSelectedListener mFileSelectedListener = new OnFileSelectedListener()
	{
		@Override
		public boolean onFileSelected(BaseFilesListDialog iDialog, File f) {
	        try
	        {
	        	// Only an existing folder with a listener set counts as selected and returns true;
	        	// any other case returns false. Exceptions are shown as a warning message, and
	        	// false is returned.
	        	if (f.exists() && mOnFolderSelectedListener != null) {
	        		mOnFolderSelectedListener.onFolderSelected(OpenFolderDialog.this, f);
	        		return true;
	        	}
	        }
	        catch (Exception e)
	        {
	        	onException(iDialog, e);
	        	return false;
	        }
	        return false;  
		}
	
		@Override
		public void onException(BaseFilesListDialog iDialog, Throwable e) {
			showMessage(getClass().getName() + ".OnFileSelectedListener.onException", 
					R.drawable.ofd_warning_light, 
					e.toString());
		}

		@Override
		public boolean onGetFileInfo(BaseFilesListDialog iDialog, File f) {
			// No info or preview is offered for folders, so these return false.
			return false;
		}
	
		@Override
		public boolean onGetFilePreview(BaseFilesListDialog iDialog, int index, File f) {
			return false;
	    }
	
		@Override
		public void onFileRename(BaseFilesListDialog iDialog, File f, OnFileRenameListener iOnFileRenameListener) {
		    doFileRename(f, iOnFileRenameListener, mOnRenamedFileProcessListener); 
		}

		@Override
		public boolean onDeleteFolder(BaseFilesListDialog iDialog, File iFolder, OnDeleteFolderListener iOnDeleteFolderListener) {
			return doDeleteFolder(iFolder, iOnDeleteFolderListener);
		}

		@Override
		public boolean onDeleteFile(BaseFilesListDialog iDialog, File iFile, OnDeleteFileListener iListener) {
			return OpenFolderDialog.this.doDeleteFile(iFile, iListener);
		}

		@Override
		public void onMoveFolder(BaseFilesListDialog iDialog, File folder) {
			doMoveFolder(folder); 
		}

		@Override
		public void onMoveFile(BaseFilesListDialog iDialog, File file) {
			doMoveFile(file);
		}

        @Override
		public void onInitContextMenuItems(BaseFilesListDialog dialog, ContextMenuDialog contextMenuDialog, int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors) {
		}

        @Override
        public boolean onCreateFolder(BaseFilesListDialog iDialog, File iRoot) {
			return doCreateFolder(iRoot);
        }   
	};
}
