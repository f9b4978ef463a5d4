/*
 * A file browser dialog that shows one directory at a time. It starts from the requested folder,
 * or else from the external storage root, and moves between folders with an up button, a folder
 * picker and browse calls. Navigation goes through browseToDir, which checks the target and then
 * either runs the base class browse task or falls back to the root. That task leads to browseTo,
 * which fills the list for a readable directory and records it in mCurrentDir. Entries are
 * filtered by an extension filter built once in init, and with a filter a folder appears only when
 * a recursive check finds a matching entry inside it. The static fillListView overloads scan a
 * tree without any dialog and return a flat list of files.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.FindFilesFilter;
import ua.taltetec.openfiledialog.misc.ItemData;

//file browser
public class OpenFileDialog extends BaseFilesListDialog {
	/**
	 * Shared by every instance. When FileData.createExternalRootDir returns null the root path is
	 * the empty string, so mCurrentDir starts at an empty path and the root fallbacks in
	 * browseToDir and browseUp receive null.
	 */
	protected final static File mExternalRootDir = FileData.createExternalRootDir();
	protected final static  String mExternalRootPath = mExternalRootDir != null ? mExternalRootDir.getAbsolutePath() : ""; 
	
	/**
	 * The directory being listed. Only init replaces it, when the given path exists, and browseTo
	 * replaces it after a readable directory has been listed.
	 */
	protected File mCurrentDir = new File(mExternalRootPath);
	protected FilenameFilter mFilter = null;
	protected boolean mIgnoreSystemFilesFlag = true;
	/**
	 * Scratch result shared by checkFile and checkDir across recursion. The private fillListView
	 * also overwrites it, so it holds only the latest check.
	 */
	protected boolean mCheckFileResult = true;

	protected OfdImageButton mUpButton = null;
	protected OfdImageButton mGetFolderButton = null;

	public OpenFileDialog(Context context, String title,
			int iTitleImageId, 
			String dir, 
			String file,
			String[] fileExt,
			String findText,
			Map<String, Integer> colors,
			DialogListener dialogListener,
			BasicHelpDialog.OnHelpListener onHelpListener,
			CreateDrawablesListener iCreateDrawablesListener,
			OnRenamedFileProcessListener iOnRenamedFileProcessListener,
			OnFileSelectedListener iOnFileSelectedListener, 
			OnGetFileImageListener iOnGetFileImageListener, 
			boolean iFoldersFlag, 
			boolean iShowFlag,
			boolean isStaticImagesFlag) {
		super(context, title, iTitleImageId, dir, file, fileExt, findText, colors, dialogListener, onHelpListener, iCreateDrawablesListener, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener, isStaticImagesFlag);
		// Set before init so that the get-folder button visibility, the buttons panel and the
		// first listing already see folders-only mode.
		mFoldersFlag = iFoldersFlag;
		init(R.layout.ofd_layout, dir, file, getExtensions(), iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);
		// Showing is optional so that setup can finish first; OpenFolderDialog passes false and
		// shows itself after installing its listener.
		if (iShowFlag) {
			show();  
		}
	}
	
	private void init(int iContentViewId, 
			String path, 
			String file, 
			String[] fileExt,
			OnRenamedFileProcessListener iOnRenamedFileProcessListener,
			OnFileSelectedListener iOnFileSelectedListener, 
			OnGetFileImageListener iOnGetFileImageListener) {
		// Built before super.init and before the first listing, which reads mFilter.
		mFilter = prepareFileFilter(fileExt);
		// A null or nonexistent path keeps the external root as the start directory, so a deleted
		// folder path opens at the root.
		File dir = path != null ? new File(path) : null;
		if (dir != null && dir.exists()) {
			mCurrentDir = dir;
		}
		super.init(iContentViewId, path, file, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);
		mUpButton = (OfdImageButton)findViewById(R.id.ofd_go_up);
		mUpButton.setFaceColor(getButtonsFaceColor());
		mUpButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_arrow_up_light));
		mUpButton.setBorderDrawable(createButtonsDrawable());
		mUpButton.setPatternId(getColor("PatternId", 0));
		mUpButton.setVisibility(View.VISIBLE);
		mUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browseUp();
			}
		});
		
		mGetFolderButton = (OfdImageButton)findViewById(R.id.ofd_get_folder);
		mGetFolderButton.setFaceColor(getButtonsFaceColor());
		mGetFolderButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_folder_light));
		mGetFolderButton.setBorderDrawable(createButtonsDrawable());
		mGetFolderButton.setPatternId(getColor("PatternId", 0));
		// In folders-only mode, where this dialog already lists only folders, the picker button is
		// hidden.
		mGetFolderButton.setVisibility(mFoldersFlag ? View.GONE : View.VISIBLE);
		mGetFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFolder();
			}
		});
		showButtonsPanel(mFoldersFlag, true, true); 
		browseToDir(mCurrentDir);
	}

	@Override
	protected void browseTo(File iFile,
			OnBrowseListener iOnBrowseListener
			) {
		if (iFile != null) {
			log_w("OpenFileDialog", "--- browseTo(" + iFile.getAbsolutePath() + ") start");
			// The selection is cleared before any listing, because indexes from the previous
			// directory no longer match.
			mSelectedIndex = -1;
			// An unreadable or non-directory target leaves mCurrentDir unchanged and only restores
			// its path in the path view. The listener is still called with the requested file.
			if (iFile != null && iFile.canRead() && iFile.isDirectory()) {
					updatePathView(iFile.getAbsolutePath());
					fillListView(iFile);
					// Recorded after the listing succeeds, so up navigation and refresh start from
					// here.
					mCurrentDir = iFile;
			}
			else {
				updatePathView(getCurrentPath());
			}
			if (iOnBrowseListener != null) {
				iOnBrowseListener.onBrowse(iFile);
			}
			log_w("OpenFileDialog", "--- browseTo(" + iFile.getAbsolutePath() + ") finish");
		}
	}	

	@Override
	protected void browseToDir(File dir, OnBrowseListener onBrowseListener) {
		// A directory that fails checkDirectory does not leave the old listing in place. The list
		// is cleared and shows the external root as its single folder entry.
		if (checkDirectory(dir, false)) {
			browseToTask(dir, onBrowseListener);
		}
		else {
			try {
				updatePathView(mExternalRootDir != null ? mExternalRootDir.getAbsolutePath() : "");
				if (getList() != null) {
					getList().clear();
				}
				updateInitialFilesList();
				addFolderItem(mExternalRootDir);
			} catch(Throwable e) {
				ExHelper.processException(e);
			}
		}
	}

	@Override
	protected void browseToDir(File dir) {
		try {
			if (checkDirectory(dir, false)) {
				// The find listener gets the name of the directory being left, read before
				// navigation changes mCurrentDir. A directory failing the check is ignored here,
				// so this overload never reaches the root fallback of the two-argument one.
				browseToDir(dir, createFindOnBrowseListener(mCurrentDir != null ? mCurrentDir.getName() : ""));
			}
		} catch(Throwable e) {
			ExHelper.processException(e);
		}
	}

	private void browseUp() {
		try {
			File parentFile = mCurrentDir != null ? mCurrentDir.getParentFile() : null;
			// Falls back to the external root when there is no parent. For example,
			// /storage/emulated/0/Download goes to /storage/emulated/0, while at / getParentFile
			// is null and the root is shown.
			browseToDir(parentFile == null || parentFile.getAbsolutePath() == null || parentFile.getAbsolutePath().isEmpty() ? mExternalRootDir : parentFile);
		} catch(Throwable e) {
			ExHelper.processException(e);
		}
	}

	/**
	 * Opens a folder picker at the dialog's current directory, using the same extensions, search
	 * text and colours. Picking a folder browses this dialog to it. The picker shows itself in its
	 * constructor, so no reference to it is kept.
	 */
	private static void getFolder(final OpenFileDialog dialog) {
		if (dialog != null) {
			OpenFolderDialog getFolderDialog = new OpenFolderDialog(dialog.getContext(), 
					dialog.getString(R.string.ofd_open_folder_text), 
					R.drawable.ofd_folder_light,
					dialog.mCurrentDir.getAbsolutePath(),
					dialog.getExtensions(),
					dialog.getFindText(),
					dialog.getColors(),
					dialog.getCreateDrawablesListener(),
					new OpenFolderDialog.OnFolderSelectedListener() {
						@Override
						public void onFolderSelected(final OpenFolderDialog dlg, final File dir) {
							dialog.browseToDir(dir);
						}
					},
					dialog.mOnRenamedFileProcessListener){
				// These overrides forward the item checks to the owning dialog, so the picker
				// enables and lists entries by the same rules.
				@Override
				public boolean isFileItemEnabled(File f) {
				    return dialog.isFileItemEnabled(f);
				}
				@Override
				public boolean isFileItemCanAdd(File f) {             
				    return dialog.isFileItemCanAdd(f);
				}
				@Override
				public boolean isDirectoryItemEnabled(File dir) {
				    return dialog.isDirectoryItemEnabled(dir);
				}
				@Override
				public boolean isDirectoryItemCanAdd(File dir) {
				    return dialog.isDirectoryItemCanAdd(dir);
				}
			}; 
		}
	}
	
	private void getFolder() {
		getFolder(this);
	}

	protected boolean checkSystemFile(File dir) {
		return dir != null && checkSystemFile(dir.getAbsolutePath());
	}

	/**
	 * True when the name is non-empty and either system files are allowed or the name is not a
	 * system file.
	 */
	protected boolean checkSystemFile(String fileName) {
		return !isEmpty(fileName) && (!isIgnoreSystemFiles() || !isSystemFile(fileName));
	}

	/**
	 * Reports whether a directory holds at least one entry, directly or in a subfolder, that
	 * passes the filter and the system-file check. It stops at the first hit. An empty folder, or
	 * one whose listing is null, gives false.
	 */
	protected boolean checkDir(File dir, FilenameFilter filter) {
		boolean result = false;
		if (checkSystemFile(dir)) {
			String Dir = dir.getAbsolutePath();
			if (!isEmpty(Dir)) {
				// Without a filter the base class listing is used. A null listing counts as no
				// match.
				String[] FilesList = filter != null ? dir.list(filter) : getFilesList(dir);
				if (FilesList != null) {
					for (String FileName : FilesList) {
						if (checkSystemFile(FileName)) {
							File F = new File(Dir + File.separator + FileName);
							// checkFile leaves its result in mCheckFileResult, so the second
							// operand repeats the value it returned.
							if (checkFile(F, filter) && mCheckFileResult) {
								return true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * With no filter every file passes. With a filter, an unreadable file fails and a readable
	 * plain file passes, since both callers got its name from a listing with the same filter. A
	 * directory passes only if checkDir finds a match inside it.
	 */
	private boolean checkFile(File iFile, FilenameFilter iFilter) {
		mCheckFileResult = false;
		if (iFilter == null) {
			mCheckFileResult = true;
		}
		else if (iFile != null && iFile.canRead()) {
			try {
				if (!iFile.isDirectory()) {
					   mCheckFileResult = true;
				}
				else {
					mCheckFileResult = checkDir(iFile, iFilter);
				}
			} catch(Throwable e) {
				ExHelper.processException(e);
			}
		}
		return mCheckFileResult;
	}
	
	
	/**
	 * Returns null, not an empty list, when the pattern, extensions or root is null or the root is
	 * not a readable directory. Otherwise it builds a FindFilesFilter and scans the tree without
	 * progress reporting.
	 */
	public static List<ItemData> fillListView(File root, String pattern, String[] extensions, boolean ignoreSystemFilesFlag, List<ItemData> inputFilesList) {
		List<ItemData> result = null;
		if (pattern == null || extensions == null || root == null || !root.canRead() || !root.isDirectory()) {
			return result;
		}
		FilenameFilter filter = FindFilesFilter.create(pattern, extensions, true, null);
		result = OpenFileDialog.fillListView(root, filter, ignoreSystemFilesFlag, inputFilesList, null);
		return result;
	}

	/**
	 * Recursively collects every readable non-system file under root and returns the list.
	 * Directories are descended into, not added. Files are appended in place to inputFilesList, or
	 * to a new list when it is null.
	 */
	public static List<ItemData> fillListView(File root, 
			FilenameFilter filter, 
			boolean ignoreSystemFilesFlag, 
			List<ItemData> inputFilesList, 
			OnFillListProgressListener onProgressListener) {
		List<ItemData> resultFilesList = inputFilesList;
		if (resultFilesList == null) {
			resultFilesList = new ArrayList<ItemData>();
		}
		if (root != null && root.canRead() &&root.isDirectory()) {
			// Each recursion level keeps its own timer, so progress is reported at most every 500
			// ms per directory. The reported number is the total list size, including any entries
			// passed in.
			long startTime = System.currentTimeMillis();
			String rootPath = root.getAbsolutePath();
			String[] filesList = filter != null ? root.list(filter) : getFilesList(root);
			if (filesList != null && filesList.length > 0) {
				for (String fileName: filesList) {
					String filePath = rootPath + File.separator + fileName;
					if (!ignoreSystemFilesFlag || !isSystemFile(filePath)) {
						File file = new File(filePath);
						if (file != null && file.canRead()) {
							String path = file.getName();
							if (file.isDirectory()) {
								// Directories are checked twice, by full path above and by bare
								// name here.
								if (!ignoreSystemFilesFlag || !BaseFilesDialog.isSystemFile(path)) {
									resultFilesList = fillListView(file, filter, ignoreSystemFilesFlag, resultFilesList, onProgressListener);
								}
							}
							else {
								resultFilesList.add(new FileItemData(file.getAbsolutePath()));
							}
						}
						if (onProgressListener != null) {
							long currentTime = System.currentTimeMillis();
							if (currentTime - startTime >= 500) {
								startTime = currentTime;
								onProgressListener.onProgress(resultFilesList.size());
							}
						}
					}
				}
			}
		}
		return resultFilesList;
	}

	protected boolean addFolderItem(File dir) {
		boolean reault = false;
		if (isDirectoryItemEnabled(dir)) {
			addItem(new FileItemData(dir.getAbsolutePath()), false); 
		}  
		return reault;
	}

	/**
	 * Builds one row map for each visible entry of iDir and hands the rows to update. Each row
	 * holds the bare name under filepath, and under filedata a FileData with the image id and
	 * enabled state.
	 */
	private void fillListView(File iDir) {
		log_w("OpenFileDialog", "--- fillListView(" + iDir.getAbsolutePath() + ") start");

		ArrayList<Map<String, ?>> NewList = new ArrayList<Map<String, ?>>();
		
		String[] files = mFilter != null ? iDir.list(mFilter) : getFilesList(iDir);
		if (files != null) {
			for (String file : files) {
				if (!isIgnoreSystemFiles() || !isSystemFile(file)) {
					String Path = iDir.getAbsolutePath() + File.separator + file;
					File F = new File(Path); 
					// With a filter, a folder is listed only if something inside it matches, which
					// scans its whole subtree on every listing.
					mCheckFileResult = mFilter != null ? checkFile(F, mFilter) : true; 
					if (mCheckFileResult && F.canRead()) {
                        boolean isDirectory = F.isDirectory();
						// In folders-only mode plain files are dropped. Every remaining entry must
						// also pass the add check for its kind.
						if ((!isFoldersFlag() || isDirectory) && (isDirectory && isDirectoryItemCanAdd(F) || (!isDirectory && isFileItemCanAdd(F)))) {
						    Map<String, Object> item = new HashMap<String, Object>();
						    item.put("filepath", new FileItemData(file));
						    item.put("filedata", new FileData(F, getFileImageId(F), isDirectory ? isDirectoryItemEnabled(F) : isFileItemEnabled(F)));
						    NewList.add(item);  
						}
					}
				}
			}
		}
		update(iDir.getAbsolutePath(), NewList);
	    log_w("OpenFileDialog", "--- fillListView(" + iDir.getAbsolutePath() + ") finish");
	}

	public boolean isIgnoreSystemFiles() {
		return mIgnoreSystemFilesFlag;
	}
	public void setIgnoreSystemFiles(boolean iFlag) {
		mIgnoreSystemFilesFlag = iFlag;
	}
	
	@Override
	protected String getCurrentPath() {
		return mCurrentDir.getAbsolutePath();
	}
	
	@Override
	protected void refresh(final OnRefreshListener iOnRefreshListener) {
		browseToTask(mCurrentDir, new OnBrowseListener() {
			@Override
			public void onBrowse(File iFile) {
				if (iOnRefreshListener!= null) {
					iOnRefreshListener.onAfterRefresh(OpenFileDialog.this);
				}
			}
		});
	}

	@Override
	protected boolean selectFile() {
		boolean result;
		if (isFoldersFlag()) {
			// In folders-only mode the typed path itself is selected instead of going through the
			// base class selection.
			File F = new File(getPathNameText());
			result = selectFile(F);
		}
		else {
			result = super.selectFile();
		}
		return result;  
	}

	@Override
	public void doShow() {
		super.doShow();
	}

	@Override
	protected void updateNewFolderButtonVisibility() {
		super.updateNewFolderButtonVisibility();
		if (mNewFolderButton != null && mNewFolderButton.getVisibility() == View.VISIBLE) {
			// The new-folder button stays as the base class left it, except in folders-only mode
			// with extensions that checkFilterExtensions accepts, where it is hidden.
			boolean showFlag = mFoldersFlag && checkFilterExtensions(getExtensions()) ? false : true; 
			mNewFolderButton.setVisibility(showFlag ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected boolean isLockEnable(View v, boolean enable) {
		boolean result = super.isLockEnable(v, enable);
		if (!result) {
			// The up and get-folder buttons are added to the views the base class already accepts.
			result = v == mUpButton || v == mGetFolderButton; 
		}
		return result;
	}
	
	/**
	 * Returns null for an empty list. Otherwise it rebuilds full paths by joining the current path
	 * with each row's text, so /sdcard and a.txt give /sdcard/a.txt.
	 */
	public List<ItemData> getFiles() {
		List<ItemData> result = null;
		if (getList() != null && getList().size() > 0) {
			result = new ArrayList<ItemData>();
			for (int i = 0; i < getList().size(); i++) {
				String filePath = getCurrentPath() + File.separator + getItemText(i);
				result.add(new FileItemData(filePath));
			}
			
		}
		return result;
	}
}
