/*
 * Shows an Android dialog that lists files as image rows, lets the user search, browse, select and
 * manage them, and offers static helpers for file checks, listing, sorting and copying. Row data
 * is a list of maps held by the ImagesListView: FILE_PATH_KEY holds an ItemData whose string form
 * is the row text, and FILE_DATA_KEY holds a FileData. A SimpleAdapter feeds those rows through
 * initItemView, which styles each row and starts background image loading. Browsing runs on a
 * fresh single-thread executor and searching on a plain thread, and both post UI work back through
 * getHandler(). The dialog and the list view share the selected row through mSelectedIndex, which
 * is read and written through mOnSelectedIndexListener. Rename, delete, create-folder, info and
 * preview actions are handed to an OnFileSelectedListener, and the dialog updates its rows once
 * that listener reports success.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.controls.ImagesListView;
import ua.taltetec.openfiledialog.controls.ItemImageView;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.controls.RowLayout;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.FilesFilter;
import ua.taltetec.openfiledialog.misc.FindFilesFilter;
import ua.taltetec.openfiledialog.misc.FolderInfo;
import ua.taltetec.openfiledialog.misc.GetImageRunnable;
import ua.taltetec.openfiledialog.misc.ImagesList;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.NotEditableTextWatcher;
import ua.taltetec.openfiledialog.misc.RunnableWrapper;
import ua.taltetec.openfiledialog.misc.SimpleAnimationListener;

/**
 * Adds the list, search, context menu and file actions to BaseFilesDialog. It keeps the selected
 * row in mSelectedIndex and reaches the row data only through getListView().getList(), so every
 * row accessor returns empty, -1 or null while no list view exists.
 */
public class BaseFilesListDialog extends BaseFilesDialog {

	/**
	 * Passes the shared settings to the base dialog with the ofd dialog animation style and stores
	 * the listeners and extensions this class uses later. It then installs a help listener that
	 * builds its entries when help is opened.
	 */
	public BaseFilesListDialog(	Context iContext, String title, int iTitleImageId,
								String dir, String file, String[] extensions, String findText,
								Map<String, Integer> colors, BaseDialog.DialogListener dialogListener, 
								BasicHelpDialog.OnHelpListener onHelpListener, 
								BaseDialog.CreateDrawablesListener iCreateDrawablesListener, 
								OnRenamedFileProcessListener iOnRenamedFileProcessListener,
								OnFileSelectedListener iOnFileSelectedListener,
								BaseFilesListDialog.OnGetFileImageListener iOnGetFileImageListener,
								boolean isStaticImagesFlag) {
		super(	iContext, title, iTitleImageId, dir, file, colors, 
				R.style.ofd_dialog_animation, iCreateDrawablesListener, dialogListener, null);
		mOnRenamedFileProcessListener = iOnRenamedFileProcessListener;
		mOnFileSelectedListener = iOnFileSelectedListener;
		mOnGetFileImageListener = iOnGetFileImageListener;
		mExtensions = extensions;
		setFindText(findText);
		mIsStaticImagesFlag = isStaticImagesFlag;
		// Each help entry is added only if its control is visible at the moment help opens, so the
		// help list matches the dialog's current state and not its initial layout.
		setOnHelpListener(new BasicHelpDialog.OnHelpListener() {
			@Override
			public void onHelp(BasicHelpDialog dialog) {
				if (dialog != null) {
					dialog.addTitleItem(R.string.ofd_help_buttons_title);
					View ofd_find = BaseFilesListDialog.this.findViewById(R.id.ofd_find);
					if (ofd_find != null && ofd_find.getVisibility() == View.VISIBLE)
						dialog.addItem(R.drawable.btn_find_light, R.string.btn_find_item_text);
					View ofd_go_up = BaseFilesListDialog.this.findViewById(R.id.ofd_go_up);
					if (ofd_go_up != null && ofd_go_up.getVisibility() == View.VISIBLE)
						dialog.addItem(R.drawable.btn_arrow_up_light, R.string.btn_arrow_up_text);
					View ofd_get_folder = BaseFilesListDialog.this.findViewById(R.id.ofd_get_folder);
					if (ofd_get_folder != null && ofd_get_folder.getVisibility() == View.VISIBLE)
						dialog.addItem(R.drawable.ofd_folder_light, R.string.ofd_open_folder_text);
					// In remove-items mode the single remove-item entry replaces the folder and
					// file delete entries, which mirrors how RemoveItemOnClickListener picks
					// between removing and deleting.
					if (mRemoveItemsFlag) {
						dialog.addItem(R.drawable.btn_delete_item_light, R.string.ofd_content_description_remove_item);
					} else {
						if (isFolderDeleteEnabled())
							dialog.addItem(R.drawable.btn_delete_folder_light, R.string.ofd_delete_folder_text);
						if (isFileDeleteEnabled())
							dialog.addItem(R.drawable.btn_delete_file_light, R.string.ofd_delete_file_text);
					}
					View ofd_buttons_layout = BaseFilesListDialog.this.findViewById(R.id.ofd_buttons_layout);
					if (ofd_buttons_layout != null && ofd_buttons_layout.getVisibility() == View.VISIBLE) {
						if (	mNewFolderButton != null && 
								mNewFolderButton.getVisibility() == View.VISIBLE) 
							dialog.addItem(R.drawable.btn_create_folder_light, R.string.ofd_create_folder_text);
						if (isRemoveAllAvailable())
							dialog.addItem(R.drawable.btn_delete_all_items_light, R.string.ofd_remove_all_items_text);
						View negativeButton = BaseFilesListDialog.this.findViewById(R.id.negativeButton);
						if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE)
							dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_negative_button_text, dialog.getNoButtonsColors());
						View positiveButton = BaseFilesListDialog.this.findViewById(R.id.positiveButton);
						if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE)
							dialog.addItem(R.drawable.btn_ok_light, isFoldersFlag() ? R.string.ofd_positive_button_folders_text : R.string.ofd_positive_button_files_text, dialog.getYesButtonsColors());
					}
					// The caller's own help listener runs last, so its entries come after the
					// built-in ones.
					if (onHelpListener != null)
						onHelpListener.onHelp(dialog);
				}
			}
		});
	}
	
	/**
	 * The field is cleared before release() runs, so getListView() already returns null while the
	 * old view is being torn down, and calling this twice does nothing the second time.
	 */
	protected	void	releaseListView() {
		ImagesListView lv = mListView;
		mListView = null;
		if (lv != null)
			lv.release();
	}
	
	/**
	 * Always releases the previous list view first, so each dialog owns at most one
	 * ImagesListView. mSelectedIndex is reapplied to the new view, which keeps a selection made
	 * while no view existed, for example after a browse.
	 */
	protected ImagesListView initListView(List<Map<String, ?>> ioList) {
		releaseListView();
		// create may return null. In that case the field becomes null too, and every accessor that
		// goes through getListView() then acts as if the list were empty.
		ImagesListView result = ImagesListView.create(this, ioList, isStaticImages(), mOnSelectedIndexListener);
		if (result != null) {
			result.setOnItemLongClickListener(mOnItemLongClickListener);
			result.setOnItemClickListener(mOnItemClickListener);
			result.setOnScrollListener(mOnScrollListener);
			createAdapter(result, ioList);
			result.setSelection(mSelectedIndex, null);
		}
		mListView = result;
		return result;
	}
	
	/**
	 * Rebinds the listeners and resets the selection to -1 before super.init receives the content
	 * view id. All findViewById lookups below come after that call.
	 */
	protected void	init(	int iContentViewId, String dir, String file, 
							OnRenamedFileProcessListener iOnRenamedFileProcessListener,
							OnFileSelectedListener iOnFileSelectedListener,
							BaseFilesListDialog.OnGetFileImageListener iOnGetFileImageListener) {
		mOnRenamedFileProcessListener	= iOnRenamedFileProcessListener;
		mOnFileSelectedListener			= iOnFileSelectedListener;
		mOnGetFileImageListener			= iOnGetFileImageListener;
		mSelectedIndex = -1;
		super.init(iContentViewId, dir, file);
		setSeparatorColors(R.id.top_separator);
		setSeparatorColors(R.id.ofd_separator_1);
		// The new-folder button exists only in folders mode. Elsewhere mNewFolderButton stays
		// null, and help, the context menu and updateNewFolderButtonVisibility all check for null.
		if (isFoldersFlag()) {
			mNewFolderButton = createButton(	(ViewGroup)findViewById(R.id.ofd_menu_buttons_layout), 
												R.drawable.btn_create_folder_light, 0,
												new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															doCreateFolder();
														}
												});
		}
		mBrowseProgress = (ProgressBar)findViewById(R.id.browseProgress);
		// The progress bar stays hidden until showProgress(true) is called by startBrowseTo or by
		// scrolling.
		mBrowseProgress.setVisibility(View.GONE);
		setSeparatorColors(R.id.ofd_bottom_separator);
		mFindButton = (OfdImageButton)findViewById(R.id.ofd_find);
		mFindButton.setFaceColor(getButtonsFaceColor());
		mFindButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_find_light));
		mFindButton.setBorderDrawable(createButtonsDrawable());
		mFindButton.setPatternId(getColor("PatternId", 0));
		// The find button has three outcomes. With search text it runs the next search. With empty
		// text it opens the search field if that is hidden, and closes it if it is shown.
		mFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFindEdit != null) {
					if (!isEmpty(getFindText())) {
						startFind(getFindText());
					} else if (!isFinding()) {
						startFindingMode();
					} else {
						stopFindingMode();
					}
				}
			}
		});
		// A long press only opens the search field and never closes it. It consumes the event only
		// when the search field exists.
		mFindButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean result = false;
					if (mFindEdit != null) {
						if (!isFinding())
							startFindingMode();
						result = true;
					}
					return result;
				}
		});
		mPathBar = (ViewGroup)findViewById(R.id.ofd_path_bar);
		mPathNameView = (TextView)findViewById(R.id.ofd_current_path);
		if (mPathNameView != null) {
			// An EditText path view is paired with a NotEditableTextWatcher. The watcher is given
			// the current text here and every later value in setPathName, so the two stay in step.
			if (mPathNameView instanceof EditText) {
				mPathNameTextWatcher = new NotEditableTextWatcher();
				mPathNameView.setText("");
				initEditText(	(EditText)mPathNameView, mPathNameTextWatcher);
				((EditText)mPathNameView).setBackgroundDrawable(null);
				mPathNameTextWatcher.init(mPathNameView, getPathNameText());
			} else if (mPathNameView instanceof TextView) {
				mPathNameView.setText("");
				mPathNameView.setTextColor(getTextColor());
				mPathNameView.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
			}
		}
		// Runs after the path bar lookup because startFindingMode swaps the search field with
		// mPathBar.
		initFindEdit();
	}
	
	/**
	 * Search mode is not stored in a flag. It is defined by whether the search field is visible,
	 * so showing or hiding that view is what switches the mode.
	 */
	protected boolean	isFinding() {
		return (mFindEdit != null && mFindEdit.getVisibility() == View.VISIBLE);
	}
	
	@Override
	protected	void	doPositiveClick(View v) {
		// Base handling runs first, then the row at mSelectedIndex is turned into a file and
		// handed to selectFile, which dismisses the dialog.
		super.doPositiveClick(v);
		selectFile();
	}
	
	protected	void	initFindEdit() {
		mFindEdit = (EditText)findViewById(R.id.ofd_find_edit);
		mFindEdit.setVisibility(View.GONE);
		mFindEdit.setText(getFindText());
		mFindEdit.setTextColor(getTextColor());
		mFindEdit.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
		mFindEdit.setEnabled(true);
		mFindEdit.setFocusable(true);
		// beforeTextChanged interrupts any running search so it does not keep working on outdated
		// text. afterTextChanged stores the new text, which the find button and the not-found
		// toast then read back through getFindText.
		mFindEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					releaseFindThread();
				}
				@Override
				public void afterTextChanged(Editable s) {
					setFindText(s.toString());
				}
		});
	}
	
	/**
	 * Does nothing when there is no path bar, because the search field takes the path bar's place.
	 * It shows and focuses the field and asks for the soft keyboard with SHOW_IMPLICIT.
	 */
	protected	void	startFindingMode() {
		if (mPathBar != null) {
			mPathBar.setVisibility(View.GONE);
			if (mFindEdit != null) {
				mFindEdit.setVisibility(View.VISIBLE);
				mFindEdit.setEnabled(true);
				mFindEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mFindEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	
	/**
	 * The keyboard is hidden through the search field's window token before the field is hidden,
	 * and the path bar is shown again in its place.
	 */
	protected	void	stopFindingMode() {
		if (mFindEdit != null) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mFindEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mFindEdit.setEnabled(false);
			mFindEdit.setVisibility(View.GONE);
		}
		if (mPathBar != null) {
			mPathBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each call replaces the previous search thread. The search starts one row after the current
	 * selection, so repeated presses step through the matches. With matches at rows 2 and 7 and
	 * row 2 selected, the search finds 7; the next press starts at 8, wraps to 0 and finds 2
	 * again.
	 */
	protected	void	startFind(final String findText) {
		releaseFindThread();
		mFindThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// mSelectedIndex is -1 when nothing is selected, so the search then starts
						// at row 0.
						int index = findFile(findText, mSelectedIndex + 1);
						if (index >= 0) {
							mSelectedIndex = index;
							setSelection(mSelectedIndex, null);
						} else {
							// A miss is reported on the handler thread with a toast built from the
							// current search text, and the search field is reopened so the user
							// can change the text.
							getHandler().post(new Runnable() {
									@Override
									public void run() {
										showToast(	String.format(Locale.getDefault(), 
																	getString(R.string.ofd_not_found_format_text), 
																	getFindText()), 22, false);
										if (!isFinding())
											startFindingMode();
									}
							});
						}
					} catch (Exception e) {
						// Errors from the search are passed to the file-selected listener and are
						// not thrown again on the worker thread.
						if (mOnFileSelectedListener != null)
							mOnFileSelectedListener.onException(BaseFilesListDialog.this, e);
					} finally {
						// Cleared on every exit path unless a newer search has taken its place,
						// so releaseFindThread has nothing to interrupt once the search has finished.
						if (mFindThread == Thread.currentThread())
							mFindThread = null;
					}
				}
		});
		mFindThread.start();
	}
	
	/**
	 * Clears the field before interrupting, so a search thread that is finishing sees that it has
	 * been replaced and does not clear a newer thread. interrupt() only signals the thread and
	 * does not stop it.
	 */
	protected	void		releaseFindThread() {
		if (mFindThread != null) {
			Thread Dummy = mFindThread;
			mFindThread = null;
			if (Dummy != null)
				Dummy.interrupt();
		}
	}
	
	/**
	 * Stops the current browse. This releases the list view and hands the executor to
	 * RunnableWrapper.releaseExecutor. The field is cleared first, so a second call finds nothing
	 * left to release.
	 */
	protected	void		releaseBrowse() {
		releaseListView();
		ExecutorService executor = mBrowseExecutor;
		mBrowseExecutor = null;
		if (executor != null)
			RunnableWrapper.releaseExecutor(executor, false, null);
	}
	
	/**
	 * Returns an empty string here. Row paths are built as getCurrentPath() plus File.separator
	 * plus the row text, so with this value a row "a.txt" becomes "/a.txt".
	 */
	protected	String	getCurrentPath() {
		return "";
	}
	
	/**
	 * mSelectedIndex is stored even without a list view, so initListView can apply it later.
	 */
	protected void scrollToPosition(int iIndex) {
		mSelectedIndex = iIndex;
		if (getListView() != null)
			getListView().scrollToPosition(iIndex);
	}
	
	/**
	 * Same storing rule as setSelection, with the row placed iY pixels from the top by the list
	 * view.
	 */
	protected void setSelectionFromTop(final int iIndex, final int iY, final ImagesListView.OnSelectedListener iOnSelectedListener) {
		mSelectedIndex = iIndex;
		if (getListView() != null)
			getListView().setSelectionFromTop(iIndex, iY, iOnSelectedListener);
	}
	
	/**
	 * The index is stored before the list view is asked to select. The optional listener is how
	 * click and remove handlers run their action only after the selection has been made.
	 */
	public	void	setSelection(final int iIndex, final ImagesListView.OnSelectedListener iOnSelectedListener) {
		mSelectedIndex = iIndex;
		if (getListView() != null)
			getListView().setSelection(iIndex, iOnSelectedListener);
	}
	
	/**
	 * Sorts the rows when mSortFlag is set and looks for the row that matches mInitDir plus
	 * separator plus mInitFile, ignoring case. It then posts the list view rebuild to the handler.
	 * With root "/sdcard" and initial values "/sdcard" and "b.mp4", a row "b.mp4" at index 3 gives
	 * the path "/sdcard/b.mp4", so row 3 is selected.
	 */
	protected void update(final String iRoot, final List<Map<String, ?>> ioList) {
		log_w(getClass().getName(), "--- update() start");
		if (mSortFlag) {
			log_w(getClass().getName(), "--- update() sort start");
			sortMapList(ioList);
			log_w(getClass().getName(), "--- update() sort finish");
		}
		int InitFileIndex = -1;
		for (int i = 0; i < ioList.size(); i++) {
			// An empty root falls back to getCurrentPath(), so the rows are compared as full paths
			// under the folder being shown.
			final String FilePath = new StringBuilder(String.valueOf(iRoot.length() > 0 ? iRoot : getCurrentPath())).
										append(File.separator).
										append(getItemText(ioList.get(i).get(FILE_PATH_KEY))).toString();
			final String InitialPath = new StringBuilder(String.valueOf(mInitDir)).
										append(File.separator).
										append(mInitFile).toString();
			if (FilePath.compareToIgnoreCase(InitialPath) == 0) {
				InitFileIndex = i;
				break;
			}
		}
		final int FoundInitFileIndex = InitFileIndex;
		getHandler().post(new Runnable() {
				@Override
				public void run() {
					initListView(ioList);
					// Both a missing match (-1) and a match at row 0 select row 0, so the list
					// always starts with a selection.
					setSelection((FoundInitFileIndex > 0) ? FoundInitFileIndex : 0, null);
					updateTitle();
					if (getListView() != null)
						getListView().initImagesList(getList());
				}
		});
		log_w(getClass().getName(), "--- update() finish");
	}
	
	/**
	 * Searches rows startIndex through lastIndex, both included, and returns the first row whose
	 * lowercased text contains findText, or -1. findText must already be lowercase, because only
	 * the row text is lowercased here.
	 */
	protected	int		findFile(String findText, int startIndex, int lastIndex) {
		int result = -1;
		for (int Index = startIndex; Index <= lastIndex; Index++) {
			String fileName = getItemText(Index);
			if (fileName != null) {
				int pos = fileName.toLowerCase().indexOf(findText);
				if (pos >= 0) {
					result = Index;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Changes an out-of-range start to 0, searches from the start to the end, and then wraps to
	 * the rows before the start. With 5 rows and start 3, rows 3 to 4 are searched first, then
	 * rows 0 to 2. Null lists and empty text give -1.
	 */
	protected	int		findFile(String findText, int startIndex) {
		int result = -1;
		if (getList() != null && !isEmpty(findText)) {
			String s = findText.toLowerCase(Locale.getDefault());
			if (startIndex < 0 || startIndex > getList().size() - 1)
				startIndex = 0;
			result = findFile(s, startIndex, getList().size() - 1);
			if (result <= 0 && startIndex > 0)
				result = findFile(s, 0, startIndex - 1);
		}
		return result;
	}
	
	/**
	 * Receives the browsed file when a browse finishes. browseToTask calls it on the executor
	 * thread, not the UI thread.
	 */
	public interface OnBrowseListener {
		public void onBrowse(File iFile);
	}
	
	/**
	 * Resets the selection to -1 and posts the path bar update. A null file shows getCurrentPath()
	 * instead. The listener is then called at once on the caller's thread.
	 */
	protected	void	browseTo(File iFile, OnBrowseListener iOnBrowseListener) {
		mSelectedIndex = -1;
		updatePathView((iFile != null) ? iFile.getPath() : getCurrentPath());
		if (iOnBrowseListener != null)
			iOnBrowseListener.onBrowse(iFile);
	}
	
	protected	void	browseToDir(File dir, OnBrowseListener onBrowseListener) {
	}
	
	/**
	 * Same as the two-argument form with no completion listener.
	 */
	protected	void	browseToDir(File dir) {
		browseToDir(dir, null);
	}
	
	/**
	 * Returns a listener that, once browsing is done, posts a scan of the rows and selects the
	 * first one whose text equals name_to_find, ignoring case. doCreateFolder uses it to select
	 * the folder it just created.
	 */
	protected OnBrowseListener createFindOnBrowseListener(final String name_to_find) {
		OnBrowseListener onBrowseListener = null;
		try {
			onBrowseListener = new OnBrowseListener() {
					@Override
					public void onBrowse(File iFile) {
						getHandler().post(new Runnable() {
								@Override
								public void run() {
								try {
										if (getList() != null) {
											for (int ndx = 0; ndx < getList().size(); ndx++) {
												if (getItemText(ndx).compareToIgnoreCase(name_to_find) == 0) {
													setSelection(ndx, null);
													break;
												}
											}
										}
									}catch(Throwable e) {
										ExHelper.processException(e);
									}
								}
						});
					}
			};
		}catch(Throwable e) {
			ExHelper.processException(e);
		}
		return onBrowseListener;
	}
	
	/**
	 * The adapter is removed on the UI thread so the old rows vanish while loading. Controls are
	 * disabled and progress is shown through posted calls, because the threaded overloads are
	 * used.
	 */
	protected	void	startBrowseTo() {
		getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (getListView() != null)
						getListView().setAdapter(null);
				}
		});
		setControlsEnable(false);
		showProgress(true);
	}
	
	/**
	 * All work is posted to the handler. The previous browse is released first, which also clears
	 * the list view, so getList() returns null until a new view is built. The browse then runs on
	 * a new single-thread executor.
	 */
	protected	void	browseToTask(final File iPath, final OnBrowseListener iOnBrowseListener) {
		getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						releaseBrowse();
						Runnable browseRunnable = new Runnable() {
							@Override
							public void run() {
								try {
									// A null iPath throws here. The Throwable catch hands the
									// error to ExHelper, the wrapping listener never runs, and
									// progress and controls stay as they were before the browse
									// started.
									log_w(getClass().getName(), "--- browseToTask(" + iPath.getAbsolutePath() + ") start");
									startBrowseTo();
									// The wrapper calls the caller's listener first and only then
									// hides progress and re-enables controls, so the caller's
									// work, such as chooseFile, runs while the controls are still
									// disabled.
									browseTo(iPath, new OnBrowseListener() {
										@Override
										public void onBrowse(File iFile) {
											if (iOnBrowseListener != null)
												iOnBrowseListener.onBrowse(iFile);
											showProgress(false);
											setControlsEnable(true);
											log_w(getClass().getName(), "--- browseToTask(" + iPath.getAbsolutePath() + ") finish");
										}
									});
								}catch(Throwable e) {
									ExHelper.processException(e);
								}
							}
						};
						if (browseRunnable != null) {
							mBrowseExecutor = Executors.newSingleThreadExecutor();
							if (mBrowseExecutor != null)
								mBrowseExecutor.submit(browseRunnable);
						}
					}catch(Throwable e) {
						ExHelper.processException(e);
					}
				}
		});
	}
	
	/**
	 * Builds one map per entry whose text is not blank, passes isFileItemCanAdd and is not a
	 * directory. FILE_PATH_KEY keeps the original ItemData and FILE_DATA_KEY gets a FileData with
	 * image id and enabled state. The caller's list is kept in mInitialFilesList so later removals
	 * are written back to it.
	 */
	protected List<Map<String, ?>>	initFilesList(List<ItemData> iFiles) {
		List<Map<String, ?>> newList = new ArrayList<Map<String, ?>>();
		if (iFiles != null) {
			for(ItemData item_data : iFiles) {
				if (item_data != null) {
					String Path = item_data.getText();
					if (Path != null && Path.trim().length() > 0) {
						File F = new File(Path);
						if (F != null && isFileItemCanAdd(F) && !F.isDirectory()) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put(FILE_PATH_KEY, item_data);
							item.put(FILE_DATA_KEY, new FileData(F, getFileImageId(F), isFileItemEnabled(F)));
							newList.add(item);
						}
					}
					
				}
			}
		}
		mInitialFilesList = iFiles;
		// setList only takes effect when a list view exists and holds a different list, yet the
		// new list is always returned so the caller can pass it to update.
		setList(newList);
		return newList;
	}
	
	/**
	 * Same filtering as the List overload, except that it leaves mInitialFilesList untouched, so
	 * removals are not written back to the array.
	 */
	protected List<Map<String, ?>>	initFilesList(ItemData[] iFiles) {
		List<Map<String, ?>> newList = new ArrayList<Map<String, ?>>();
		if (iFiles != null) {
			for(ItemData item_data : iFiles) {
				if (item_data != null) {
					String Path = item_data.getText();
					if (!isEmpty(Path)) {
						File F = new File(Path);
						if (F != null && isFileItemCanAdd(F) && !F.isDirectory()) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put(FILE_PATH_KEY, item_data);
							item.put(FILE_DATA_KEY, new FileData(F, getFileImageId(F), isFileItemEnabled(F)));
							newList.add(item);
						}
					}
				}
			}
		}
		setList(newList);
		return newList;
	}
	
	/**
	 * Appends a row, re-sorts, and selects the first row whose text compares greater than or equal
	 * to the new name, ignoring case. With rows "a.txt", "c.txt" and "b.txt" added, sorting puts b
	 * at 1, so row 1 is selected. isFullPath picks whether the absolute path or the bare name is
	 * compared with the row text.
	 */
	protected	void	addItem(ItemData item_data, boolean isFullPath) {
		try {
			if (item_data != null && getList() != null) {
				File file = null;
				String path = item_data.getText();
				if (path != null)
					file = new File(path);
				if (file != null && isFileItemCanAdd(file)) {
					Map<String, Object> newItem = new HashMap<String, Object>();
					if (newItem != null) {
						newItem.put(FILE_PATH_KEY, item_data);
						newItem.put(FILE_DATA_KEY, new FileData(file, getFileImageId(file), isFileItemEnabled(file)));
						getList().add(newItem);
						sortMapList(getList());
						mSelectedIndex = 0;
						String fileName;
						if (isFullPath)
							fileName = file.getAbsolutePath();
						else
							fileName = file.getName();
						if (!isEmpty(fileName)) {
							for (int ndx = 0; ndx < getList().size(); ndx++) {
								if (getItemText(ndx).compareToIgnoreCase(fileName) >= 0) {
									mSelectedIndex = ndx;
									break;
								}
							}
						}
						// The caller's list is rewritten from the sorted rows before the adapter
						// is notified, so both show the same order.
						updateInitialFilesList();
						notifyDataSetChanged();
						updateTitle();
						// Keeps the selection inside the list. With 3 rows, an index of 5 becomes
						// 2, and an index of 0 or less becomes 0.
						setSelection((mSelectedIndex < getList().size()) ? (mSelectedIndex > 0) ? mSelectedIndex : 0 : getList().size() - 1, null);
					}
				}
			}
		}catch(Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	/**
	 * With isNeedConfirm the removal waits for the confirmation dialog's button. Either way the
	 * row is removed by removeItem with a new RemoveItemListener.
	 */
	public void doRemoveItem(final int index, boolean isNeedConfirm) {
		if (isNeedConfirm)
			showConfirm(mTitle, String.format(Locale.getDefault(), getString(R.string.ofd_question_for_remove_item_format_text), getString(R.string.ofd_item_text)),
								new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dlg, int value) {
											removeItem(index, new RemoveItemListener());
										}
								});
		else
			removeItem(index, new RemoveItemListener());
	}
	
	/**
	 * After confirmation, plays a 500 ms fade on the list view. The rows and the caller's list are
	 * cleared when the fade starts and the dialog is dismissed when it ends. Without a list view
	 * no animation starts, so nothing is cleared.
	 */
	public void doRemoveAll() {
		showConfirm(mTitle, String.format(Locale.getDefault(), getString(R.string.ofd_question_for_remove_item_format_text), getString(R.string.ofd_all_items_text)),
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg, int value) {
										Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ofd_fade_out);
										if (animation != null) {
											animation.setDuration(500);
											animation.setAnimationListener(new SimpleAnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
													if (getList() != null)
														getList().clear();
													updateInitialFilesList();
												}
												@Override
												public void onAnimationEnd(Animation animation) {
													dismiss();
												}
											});
											if (getListView() != null)
												getListView().startAnimation(animation);
										}
									}
							});
	}
	
	/**
	 * The data is removed only in onAnimationEnd, by the given listener. The row must be visible:
	 * with the first visible row at 10 and iPosition 12, child 2 is animated. If the row is off
	 * screen, no child is found and nothing is removed.
	 */
	protected void	removeItem(int iPosition, final OnRemoveItemListener iOnRemoveItemListener) {
		try {
			mSelectedIndex = iPosition;
			if (getListView() != null) {
				int VisibleIndex = mSelectedIndex - getListView().getFirstVisiblePosition();
				View iv = getListView().getChildAt(VisibleIndex);
				if (iv != null) {
					Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ofd_slide_right);
					if (animation != null) {
						animation.setDuration(500);
						animation.setAnimationListener(new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// mSelectedIndex is read when the animation ends, not when it
								// starts, so the listener gets the selection current at that
								// moment.
								if (iOnRemoveItemListener != null)
									iOnRemoveItemListener.onRemoveItem(	BaseFilesListDialog.this, 
																		mSelectedIndex);
							}
						});
						iv.startAnimation(animation);
					}
				}
			}
		}catch(Exception e) {
			if (mOnFileSelectedListener != null)
				mOnFileSelectedListener.onException(this, e);
		}
	}
	
	/**
	 * Rebuilds the caller's list from the current rows in order. Rows whose FILE_PATH_KEY is not
	 * an ItemData add null. It does nothing when either list is missing.
	 */
	protected	void		updateInitialFilesList() {
		if (getList() == null || mInitialFilesList == null)
			return;
		mInitialFilesList.clear();
		for (int i = 0; i < getList().size(); i++) {
			mInitialFilesList.add(getItemData(i));
		}
	}
	
	/**
	 * Folders show their bare name. Non-empty files get a space and getSizeText in parentheses,
	 * and zero-length files show the name only.
	 */
	protected	String	getFileDisplayText(File file) {
		String result = "";
		if (file != null) {
			if (file.isDirectory()) {
				result = file.getName();
			} else {
				result = file.getName();
				if (file.length() > 0)
					result = new StringBuilder(String.valueOf(result)).append(" (").append(getSizeText(file)).append(")").toString();
			}
		}
		return result;
	}
	
	/**
	 * Runs under a lock on the row list. It returns the ItemData stored at FILE_PATH_KEY, or null
	 * for a bad index or a value of another type.
	 */
	protected ItemData	getItemData(int iPosition) {
		ItemData data = null;
		if (getList() != null) {
			synchronized (getList()) {
				if (iPosition >= 0 && iPosition < getList().size()) {
					Object o = getList().get(iPosition).get(FILE_PATH_KEY);
					if (o != null && (o instanceof ItemData))
						return (ItemData)o;
				}
				log_w(getClass().getName(), "--- getItemText(" + iPosition + ")[" + getList().size() + "] wrong index");
			}
		}
		return data;
	}
	
	/**
	 * Row text is the string form of the stored value, so ItemData.toString decides what is shown
	 * and searched. null gives an empty string.
	 */
	protected static String	getItemText(Object o) {
		String result = "";
		if (o != null)
			result = o.toString();
		return result;
	}
	
	/**
	 * Returns an empty string for a bad index, so callers that build paths from it get a path
	 * ending in the separator.
	 */
	protected String	getItemText(int iPosition) {
		String result = "";
		if (getList() != null) {
			synchronized (getList()) {
				if (iPosition >= 0 && iPosition < getList().size()) {
					result = getItemText(getList().get(iPosition).get(FILE_PATH_KEY));
				}
				log_w(getClass().getName(), "--- getItemText(" + iPosition + ")[" + getList().size() + "] wrong index");
			}
		}
		return result;
	}
	
	/**
	 * Only acts when the text really changes. It renames the ItemData in place, or wraps the text
	 * in a new FileItemData, points the FileData at getCurrentPath() plus separator plus the new
	 * text, and updates the label of the visible row directly.
	 */
	protected void	setItemText(int iPosition, String iText) {
		if (getList() != null) {
			synchronized (getList()) {
				if (iPosition >= 0 && iPosition < getList().size()) {
					Map<String, ?> oldItem = getList().get(iPosition);
					if (oldItem != null) {
						Object o = oldItem.get(FILE_PATH_KEY);
						String txt = getItemText(o);
						if (!txt.equals(iText)) {
							Map<String, Object> newItem = new HashMap<String, Object>();
							ItemData item_data;
							if (o != null && (o instanceof ItemData)) {
								item_data = (ItemData)o;
								item_data.setText(iText);
							} else {
								item_data = new FileItemData(iText);
							}
							newItem.put(FILE_PATH_KEY, item_data);
							Object fd = oldItem.get(FILE_DATA_KEY);
							if (fd != null && (fd instanceof FileData))
								((FileData)fd).setPath(new StringBuilder(String.valueOf(getCurrentPath())).
																	append(File.separator).
																	append(iText).toString());
							newItem.put(FILE_DATA_KEY, fd);
							getList().set(iPosition, newItem);
							int firstVisiblePosition = getListView().getFirstVisiblePosition();
							// A visible child's index is the list position minus the first visible
							// position. For a row that is off screen this finds no child, and
							// setLabelText ignores null.
							View v = getListView().getChildAt(iPosition - firstVisiblePosition);
							setLabelText(v, iPosition, iText);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the FileData image id for the row, or -1 when the index is bad or there is no
	 * FileData.
	 */
	protected Integer	getItemInt(int iPosition) {
		if (getList() != null) {
			synchronized (getList()) {
				if (iPosition >= 0 && iPosition < getList().size()) {
					FileData fd = (FileData)(getList().get(iPosition).get(FILE_DATA_KEY));
					if (fd != null)
						return fd.getImageId();
				}
				log_w(getClass().getName(), "--- getItemInt(" + iPosition + ")[" + getList().size() + "] wrong index");
			}
		}
		return -1;
	}
	
	/**
	 * A file counts as readable only if it exists and can be read. null gives false.
	 */
	public static boolean isReadable(File f) {
		return (f != null && f.exists() && f.canRead());
	}
	
	public static boolean isReadableFolder(File f) {
		return isReadable(f) && f.isDirectory();
	}
	
	/**
	 * A file counts as modifiable only if it exists and is both readable and writable.
	 */
	public static boolean isModifiable(File f) {
		return (f != null && f.exists() && f.canRead() && f.canWrite());
	}
	
	/**
	 * A null path becomes new File(""), which does not exist, so the result is false.
	 */
	public static boolean canDeleteFolder(String iPath) {
		return canDeleteFolder(new File((iPath == null) ? "" : iPath));
	}
	
	/**
	 * A folder can be deleted only if it is modifiable and its listing succeeds with zero entries.
	 * An unreadable folder is never empty here.
	 */
	public static boolean canDeleteFolder(File iFolder) {
		return iFolder != null && isModifiable(iFolder) && isEmptyFolder(iFolder);
	}
	
	public static boolean canDeleteFile(String iPath) {
		return canDeleteFile(new File((iPath == null) ? "" : iPath));
	}
	
	/**
	 * Only an existing, readable, writable, regular file passes.
	 */
	public static boolean canDeleteFile(File iFile) {
		return isModifiable(iFile) && checkFile(iFile, true);
	}
	
	/**
	 * Returns the names in the folder, or null when the folder is null, unreadable or not a
	 * directory, when File.list itself returns null, or when listing throws.
	 */
	public static String[]	getFilesList(final File iFolder) {
		try {
			if (iFolder != null && iFolder.canRead() && iFolder.isDirectory())
				return iFolder.list();
		}catch(Throwable e) {
			ExHelper.processException(e);
		}
		return null;
	}
	
	/**
	 * True only when the listing succeeds and is empty. A failed listing gives false, so it cannot
	 * be told apart from a non-empty folder.
	 */
	public	static	boolean	isEmptyFolder(final File iFolder) {
		try {
			String[] files = getFilesList(iFolder);
			return files != null && files.length <= 0;
		}catch(Throwable e) {
			ExHelper.processException(e);
		}
		return false;
	}
	
	public	static	boolean	isEmptyFolder(String iPath) {
		return isEmptyFolder(new File((iPath == null) ? "" : iPath));
	}
	
	/**
	 * Reaches the label through the ofd_text_bar container. A null view, a missing container or a
	 * missing label is ignored.
	 */
	protected	void	setLabelText(View itemView, int iPosition, String iText) {
		if (itemView != null) {
			ViewGroup TextBar = (ViewGroup)itemView.findViewById(R.id.ofd_text_bar);
			if (TextBar != null && (TextBar instanceof ViewGroup)) {
				TextView ItemLabel = (TextView)TextBar.findViewById(R.id.ofd_item_text);
				if (ItemLabel != null && (ItemLabel instanceof TextView))
					ItemLabel.setText(iText);
			}
		}
	}
	
	/**
	 * Binds one row. It registers the view with the list view, sets the image size and click
	 * handlers, shows or hides the remove button, picks a bold resource image for folder-type rows
	 * or starts a file image load, and highlights the initial file or the selected row.
	 */
	protected	View		initItemView(RowLayout itemView, final int position) {
		if (itemView != null) {
			if (getListView() != null)
				getListView().setView(position, itemView);
			itemView.setId(position);
			// Alpha 192 of 255, about 75 percent, over dark blue. This is the background for the
			// selected row and for the initial file.
			int SelectionColor = Color.argb(192, 0, 0, 64);
			itemView.setFocusable(false);
			ItemImageView itemImageView = (ItemImageView)itemView.findViewById(R.id.ofd_item_image);
			if (itemImageView != null) {
				itemImageView.setFocusable(false);
				// The image area is 70 by 56 dp, converted to pixels for the screen density.
				itemImageView.getLayoutParams().width = convertDpToPixels(70f);
				itemImageView.getLayoutParams().height = convertDpToPixels(56f);
				itemImageView.setOnGetItemImageListener((getListView() != null) ? getListView().getOnGetItemImageDefaultListener() : null);
				itemImageView.setPosition(position);
				// Tapping the image selects its row and opens the preview for readable files. The
				// position comes from the image view, so a recycled view reports the row it is
				// bound to now.
				itemImageView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														if (v != null && (v instanceof ItemImageView)) {
															setSelection(((ItemImageView)v).getPosition(), null);
															File selected_file = getSelectedFile(mSelectedIndex);
															if (selected_file != null && isFilePreviewEnabled(selected_file))
																doFilePreview();
														}
													}
										});
				itemImageView.setOnLongClickListener(new View.OnLongClickListener() {
														@Override
														public boolean onLongClick(View v) {
															if (v != null && (v instanceof ItemImageView)) {
																setSelection(((ItemImageView)v).getPosition(), null);
																File selected_file = getSelectedFile(mSelectedIndex);
																if (selected_file != null)
																	showContextMenuDialog(mSelectedIndex);
															}
															// Returns false so the long press is not consumed,
															// even though the context menu has already been
															// opened.
															return false;
														}
										});
			}
			ViewGroup textBar = (ViewGroup)itemView.findViewById(R.id.ofd_text_bar);
			TextView itemLabel = (TextView)textBar.findViewById(R.id.ofd_item_text);
			itemLabel.setFocusable(false);
			itemLabel.setTextSize(18);
			String FileName = getItemText(position);
			final String Path = new StringBuilder(String.valueOf(getCurrentPath())).
									append(File.separator).
									append(FileName).toString();
			final File file = new File(Path);
			OfdImageButton RemoveBtn = (OfdImageButton)textBar.findViewById(R.id.ofd_remove_btn);
			// The remove button needs an existing, writable entry plus at least one of: remove
			// mode, removal allowed for the row, folders mode, folder deletion or file deletion.
			RemoveBtn.setVisibility(	(file.exists() && file.canWrite() && 
										(mRemoveItemsFlag || isRemoveAvailable(position) ||
										 isFoldersFlag() ||
										 isFolderDeleteEnabled() ||
										 isFileDeleteEnabled())) ? View.VISIBLE : View.GONE);
			RemoveBtn.setFaceColor(getButtonsFaceColor());
			RemoveBtn.setFocusable(false);
			RemoveBtn.setOnClickListener(new RemoveItemOnClickListener(position));
			RemoveBtn.setPatternId(getColor("PatternId", 0));
			if (RemoveBtn.getVisibility() == View.VISIBLE) {
				Bitmap RemoveImage;
				// The default remove image is kept unless deletion is allowed for the entry's
				// kind, in which case the folder or file delete image is shown instead.
				if (file.isDirectory()) {
					if (	isFolderDeleteEnabled()) {
						RemoveImage = BitmapFactory.decodeResource(	getContext().getResources(), 
								R.drawable.btn_delete_folder_light, OfdImageButton.bitmapOptions);
						RemoveBtn.setImageBitmap(RemoveImage);
					}
				} else if (file.isFile()) {
					if (isFileDeleteEnabled()) {
						RemoveImage = BitmapFactory.decodeResource(	getContext().getResources(), 
								R.drawable.btn_delete_file_light, OfdImageButton.bitmapOptions);
						RemoveBtn.setImageBitmap(RemoveImage);
					}
				}
			}
			Integer itemImageId = getItemInt(position);
			// The boxed id is unboxed, so the ids are compared by value. Rows showing the folder,
			// RAM or SD resource are treated as containers.
			if (	itemImageId == getFolderResId() ||
					itemImageId == getRamResId() ||
					itemImageId == getSdResId()) { // Folder, RAM or SD card
				itemLabel.setTypeface(null, Typeface.BOLD);
				itemLabel.setTextColor(getTextColor());
				itemLabel.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
				setItemResourceImage(itemImageView, position, itemImageId);
				// For container rows this replaces the earlier decision. The button stays only for
				// a modifiable empty folder, as checked by canDeleteFolder.
				RemoveBtn.setVisibility(canDeleteFolder(Path) ? View.VISIBLE : View.GONE);
			} else if (!mFileSelectedActiveFlag) {
				if (!isDismissed() && itemImageView != null) {
					// Static mode draws the resource icon at once. Otherwise the cached bitmap is
					// reused or a background load is queued.
					if (isStaticImages()) {
						setItemResourceImage(itemImageView, position, itemImageId);
					} else {
						loadFileItemImage(itemImageView, position, file);
					}
				}
			}
			// Each bound row moves the progress bar forward while it is visible, so filling the
			// list shows progress.
			updateProgress();
			final String InitFile = mInitFile;
			if (FileName.compareToIgnoreCase(InitFile) == 0) {
				itemLabel.setTypeface(null, Typeface.BOLD);
				// The initial file gets yellow text, or white when the normal text color is
				// already yellow, so it always stands out from the other rows.
				itemLabel.setTextColor((getTextColor() != Color.YELLOW) ? Color.YELLOW : Color.WHITE);
				itemLabel.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
				itemView.setBackgroundColor(SelectionColor);
			} else {
				itemLabel.setTypeface(null, Typeface.NORMAL);
				itemLabel.setTextColor(getTextColor());
				itemLabel.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
				// Other rows use the selection color only when they are the selected row. 0 clears
				// any background left on a recycled view.
				itemView.setBackgroundColor((position == mSelectedIndex) ? SelectionColor : 0);
			}
		}
		updateLabelHeight(itemView);
		return itemView;
	}
	
	/**
	 * Decodes the resource, tints it with the button face color, and stores it in the list view's
	 * image cache before showing it. An id of 0 is skipped.
	 */
	protected	void	setItemResourceImage(final ItemImageView itemImageView, final int position, final int itemImageId) {
		if (itemImageView != null && itemImageId != 0) {
			Bitmap itemImage = blendBitmap(	BitmapFactory.decodeResource(	getContext().getResources(), 
																			itemImageId, 
																			OfdImageButton.bitmapOptions), 
											getButtonsFaceColor());
			if (getListView() != null)
				getListView().setImage(position, itemImage);
			itemImageView.setImageBitmap(itemImage);
		}
	}
	
	/**
	 * Builds a SimpleAdapter that maps FILE_PATH_KEY to the row label and uses ofd_list_item rows.
	 * The adapter is set on the given list view. Both the binder and getView keep their own
	 * reference to that view so they can stop once it is inactive or hidden.
	 */
	protected SimpleAdapter createAdapter(final ImagesListView lv, List<Map<String, ?>> ioList) {
		SimpleAdapter result = null;
		if (lv != null) {
			log_w(getClass().getName(), "--- createAdapter() start");
			SimpleAdapter.ViewBinder viewBinder =	new SimpleAdapter.ViewBinder() {
														final ImagesListView mListView = lv;
														@Override
														public boolean setViewValue(View view, Object data, String textRepresentation) {
															boolean handled = false;
															// Binding is skipped while the list view is inactive
															// or hidden, or when the view or value is missing.
															// Returning false then leaves the label to
															// SimpleAdapter.
															if (mListView == null || !mListView.isActive() || mListView.getVisibility() != View.VISIBLE || view == null || data == null)
																return handled;
															// Only String values are rewritten into name plus
															// size. For other values the binder returns false
															// and SimpleAdapter sets the label to the value's
															// string form.
															if ((view.getId() == R.id.ofd_item_text) && (data instanceof String)) {
																TextView itemLabel = (TextView)view;
																final String itemText = makePath(getCurrentPath(), (String)data);
																File file = new File(itemText);
																String text = getFileDisplayText(file);
																itemLabel.setText(text);
																handled = true;
															}
															return handled;
														}
			};
			log_w(getClass().getName(), "--- createAdapter() 1");
			String[] from = { FILE_PATH_KEY };
			int to[] = { R.id.ofd_item_text };
			// create the adapter by using the list item data
			result =	new SimpleAdapter(getContext(), ioList, R.layout.ofd_list_item, from, to) {
															final ImagesListView mListView = lv;
															@Override
															public View getView(int iPosition, View convertView, ViewGroup parent) {
																View itemView = convertView;
																// When the list view is inactive or hidden, or the
																// position is out of range, convertView is returned
																// unchanged and may be null. Otherwise the row is
																// built by SimpleAdapter and styled by initItemView.
																if (mListView != null && mListView.isActive() && mListView.getVisibility() == View.VISIBLE && iPosition >= 0 && iPosition < getCount()) {
																	itemView = super.getView(iPosition, convertView, parent);
																	if (itemView != null && (itemView instanceof RowLayout)) {
																		itemView = initItemView((RowLayout)itemView, iPosition);
																	}
																}
																return itemView;
															}
			};
			log_w(getClass().getName(), "--- createAdapter() 2");
			if (result != null)
				result.setViewBinder(viewBinder);
			lv.setAdapter(result);
			log_w(getClass().getName(), "--- createAdapter() finish");
		}
		return result;
	}
	
	/**
	 * Builds the file from getCurrentPath() and the selected row text. With no selection the text
	 * is empty and the file is the separator alone.
	 */
	protected	boolean	selectFile() {
		String FileName = getItemText(mSelectedIndex);
		File file = new File(new StringBuilder(String.valueOf(getCurrentPath())).
														append(File.separator).
														append(FileName).toString());
		return selectFile(file);
	}
	
	/**
	 * Records the parent and name, then dismisses in every case. A listener that returns false
	 * clears the recorded selection and the active flag and makes the result false. With no
	 * listener the result is true.
	 */
	protected	boolean	selectFile(final File iFile) {
		boolean selected = false;
		mSelectedPath = iFile.getParent();
		mSelectedFileName = iFile.getName();
		if (mOnFileSelectedListener != null && !mOnFileSelectedListener.onFileSelected(BaseFilesListDialog.this, iFile)) {
			dismiss();
			mSelectedPath = "";
			mSelectedFileName = "";
			mFileSelectedActiveFlag = false;
		} else {
			dismiss();
			selected = true;
		}
		return selected;
	}
	
	/**
	 * Directories are ignored. For a file, the selection is recorded and the work is posted to the
	 * handler. With a listener, selectFile decides, and the dismiss after it runs only when
	 * selectFile returned true or there is no listener.
	 */
	protected	void	chooseFile(final File iFile)
	{
		if (!iFile.isDirectory()) {
			mSelectedPath = iFile.getParent();
			mSelectedFileName = iFile.getName();
			try {
				getHandler().post(new Runnable() {
										@Override
										public void run() {
											if (mOnFileSelectedListener != null) {
												mFileSelectedActiveFlag = true;
												if (!selectFile(iFile))
													return;
											}
											dismiss();
										}
									});
			} catch (Exception fe) {
				final Exception f_e = fe; 
				getHandler().post(new Runnable() {
										@Override
										public void run() {
											dismiss();
											mFileSelectedActiveFlag = false;
											if (mOnFileSelectedListener != null)
												mOnFileSelectedListener.onException(BaseFilesListDialog.this, f_e);
										}
									});
			}
		}
	}
	
	/**
	 * In search mode a tap only closes the search and selects the row. Otherwise the row's file is
	 * browsed to, and chooseFile runs from the browse callback on the executor thread.
	 */
	protected	void	selectItem(int iPosition) {
		try {
			if (isFinding()) {
				stopFindingMode();
				setSelection(iPosition, null);
			} else {
				String FileName = getItemText(iPosition);
				File file = new File(new StringBuilder(String.valueOf(getCurrentPath())).
													append(File.separator).
													append(FileName).toString());
				browseToTask(file, new OnBrowseListener() {
					@Override
					public void onBrowse(File iFile) {
						chooseFile(iFile);
					}
				});
			}
		} catch (Exception e) {
			if (mOnFileSelectedListener != null)
				mOnFileSelectedListener.onException(this, e);
		}
	}

	/**
	 * Forwards the current adapter to the list view. Nothing happens without a list view.
	 */
	protected void notifyDataSetChanged() {
		if (getListView() != null)
			getListView().notifyDataSetChanged(getAdapter());
	}
	
	/**
	 * Parent path recorded by the last selection. It is empty when the listener rejected the file.
	 */
	public	String		getSelectedPath() {
		return mSelectedPath;
	}
	
	public	String		getSelectedFileName() {
		return mSelectedFileName;
	}
	
	/**
	 * Walks root recursively and appends the absolute path of each readable file whose extension
	 * matches a filter entry, ignoring case. "*" matches every file and an empty or null filter
	 * takes all files. The given list is filled and returned; a null list is replaced by a new one
	 * only when root is readable.
	 */
	public static List<ItemData>	getFolderFiles(File root, String[] filter_extensions, List<ItemData> files) {
		List<ItemData> result = files;
		if (isReadable(root)) {
			if (result == null)
				result = new ArrayList<ItemData>();
			if (result != null) {
				String[] fileNames = getFilesList(root);
				if (fileNames != null) {
					for (String fileName : fileNames) {
						if (!isEmpty(fileName)) {
							File f = new File(root.getAbsoluteFile() + File.separator + fileName);
							if (isReadable(f)) {
								// Subfolders are walked with the same accumulator, so files from
								// every level end up in one flat list.
								if (f.isDirectory())
									result = getFolderFiles(f, filter_extensions, result);
								else {
									if (filter_extensions != null && filter_extensions.length > 0) {
										String ext = FindFilesFilter.extractFileExtension(f.getName());
										for (String filter_extension : filter_extensions) {
											if (	filter_extension.compareToIgnoreCase("*") == 0 || 
													filter_extension.compareToIgnoreCase(ext) == 0) {
												result.add(new FileItemData(f.getAbsolutePath()));
												break;
											}
										}
									} else {
										result.add(new FileItemData(f.getAbsolutePath()));
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Clears list and fills it with the names of non-directory entries in Path. The extension
	 * filter is used when one applies, system files are skipped on request, and the names are
	 * sorted ignoring case if asked. A null list or empty Path leaves everything untouched, and
	 * any error leaves the list empty.
	 */
	public static void	fillListView(String Path, String[] ext, boolean iIgnoreSystemFilesFlag, boolean iSortFlag, List<String> list) {
		if (list != null && !isEmpty(Path)) {
			try {
				list.clear();
				File Dir = new File(Path);
				if (Dir != null) {
					String[] files;
					FilenameFilter filter = prepareFileFilter(ext);
					if (filter != null)
						files = Dir.list(filter);
					else
						files = getFilesList(Dir);
					if (files != null) {
						for (String file : files) {
							if (	(!iIgnoreSystemFilesFlag || !isSystemFile(file)) &&
									!new File(new StringBuilder(String.valueOf(Dir.getAbsolutePath())).
													append(File.separator).
													append(file).toString()).isDirectory())
								list.add(file);
						}
					}
					if (iSortFlag)
						sortStringList(list);
				}
			} catch (Throwable e) {
				list.clear();
			}
		}
	}
	
	/**
	 * Sorts ignoring case. A null entry compares equal to anything, so nulls stay near where they
	 * were.
	 */
	protected static void sortStringList(List<String> list) {
		if (list != null) {
			Comparator<String> comparator = new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					int result = 0;
					if (object1 != null && object2 != null 	&&
							object1 instanceof String		&&
							object2 instanceof String) {
						result = object1.compareToIgnoreCase(object2);
					}
					return result;
				}
			};
			Collections.sort(list, comparator);
		}
	}
	
	/**
	 * Orders rows first by FileData.compare on FILE_DATA_KEY, then by row text ignoring case, so
	 * ties get a stable alphabetical order.
	 */
	protected static void sortMapList(List<Map<String, ?>> list) {
		if (list != null) {
			Comparator<Map<String, ?>> comparator = new Comparator<Map<String, ?>>() {
				@Override
				public int compare(Map<String, ?> object1, Map<String, ?> object2) {
					int result = 0;
					if (object1 != null && object2 != null) {
						result = FileData.compare(object1.get(FILE_DATA_KEY), object2.get(FILE_DATA_KEY));
						if (result == 0) {
							String file1 = getItemText(object1.get(FILE_PATH_KEY));
							String file2 = getItemText(object2.get(FILE_PATH_KEY));
							result = file1.compareToIgnoreCase(file2);
						}
					}
					return result;
				}
			};
			Collections.sort(list, comparator);
		}
	}
	
	/**
	 * True when at least one entry is non-null and non-empty. An array of only empty entries
	 * counts as no filter.
	 */
	protected static boolean checkFilterExtensions(String[] extensions) {
		boolean result = false;
		if (extensions != null && extensions.length > 0) {
			for(String e : extensions) {
				if (e != null && e.length() > 0)
					return true;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when there is no usable extension, and callers then list everything.
	 * Directories are always accepted. A file is accepted when its name ends in "." plus an entry,
	 * ignoring case, so with {"mp4","avi"} "Clip.MP4" passes and "clip.mkv" does not. A null or
	 * empty entry in the array accepts every file.
	 */
	public static FilenameFilter	prepareFileFilter(final String[] extensions) {
		FilenameFilter result = null;
		if (checkFilterExtensions(extensions)) {
			result = new FilenameFilter() {
							@Override
							public boolean accept(File dir, String fileName) {
								boolean accepted = true;
								if (!(new File(dir + File.separator + fileName)).isDirectory()) {
									accepted = false;
									for(String e : extensions) {
										if (e == null || e.length() <= 0 || fileName.toLowerCase().endsWith("." + e.toLowerCase())) {
											accepted = true;
											break;
										}
									}
								}
								return accepted;
							}
			};
		}
		return result;
	}
	
	/**
	 * Search acts like the find button, and Menu opens the context menu for the selected row. Back
	 * is handled only in search mode, where it closes the search. Other keys go to the list view,
	 * and any unhandled key goes to the base dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			mFindButton.performClick();
        	result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFinding()) {
				stopFindingMode();
				result = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showContextMenuDialog(mSelectedIndex);
			result = true;
		} else if (getListView() != null) {
			result = getListView().onKeyDown(keyCode, event);
        }
		if (!result)
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Negative indices give null. Other indices give getCurrentPath() plus separator plus the row
	 * text.
	 */
	public	File		getSelectedFile(int selectedIndex) {
		String selectedText;
		if (selectedIndex >= 0)
			selectedText = getItemText(selectedIndex);
		else
			selectedText = mTitle;
		return (selectedIndex >= 0) ? new File(new StringBuilder(String.valueOf(getCurrentPath())).
																				append(File.separator).
																				append(selectedText).toString()) : null;
	}
	
	/**
	 * Only one menu can be open. mContextMenuDialog stays set until the menu reports onClosed, and
	 * a negative index shows nothing because no file is resolved.
	 */
	public	void	showContextMenuDialog(final int selectedIndex) {
		if (mContextMenuDialog == null) {
			final File file = getSelectedFile(selectedIndex);
			if (file != null) {
				mContextMenuDialog =
						new ContextMenuDialog(	getContext(), file.getName(), 
												R.drawable.ofd_btn_context_menu_light, -1, getContextMenuColors(), false,
												new ContextMenuDialog.OnCloseMenuListener() {
													@Override
													public void onClosed(ContextMenuDialog dlg) {
														mContextMenuDialog = null;
													}
													@Override
													public void onCancelled(ContextMenuDialog dlg) {
													}
												});
				float itemTextSize = 20;
				int[] textColors = new int[]		{ getTextColor(), getTextShadowColor() };
				// Two button colors: the menu face color and the same color scaled by 0.7 for the
				// darker shade.
				int[] buttonsColors = new int[]	{ getMenuButtonsFaceColor(), OfdImageButton.scaleColor(0.7f, getMenuButtonsFaceColor()) };
				if (file != null) {
					if (isFileInfoEnabled(file)) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_info_light, 
																					buttonsColors, 
																					new ItemText(R.string.ofd_file_info_text, itemTextSize, textColors, false, false, 
																								new BaseItemsDialog.OnItemClickListener<ItemText>() {
																									@Override
																									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																										doFileInfo();
																									}
																								})));
					} else if (isReadable(file) && file.isDirectory()) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_info_light, 
																					buttonsColors, 
																					new ItemText(R.string.ofd_folder_info_text, itemTextSize, textColors, false, false, 
																								new BaseItemsDialog.OnItemClickListener<ItemText>() {
																									@Override
																									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																										doFolderInfo(file);
																									}
																								})));
					}
					if (isFilePreviewEnabled(file)) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_preview_light, 
																					buttonsColors, 
																					new ItemText(R.string.ofd_preview_text, itemTextSize, textColors, false, false, 
																								new BaseItemsDialog.OnItemClickListener<ItemText>() {
																									@Override
																									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																										doFilePreview();
																									}
																								})));
					}
					if (	file != null && file.canWrite() &&
							isRenameAvailable(selectedIndex)) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_rename_light, 
																					buttonsColors, 
																					new ItemText(new StringBuilder(String.valueOf(getString(R.string.ofd_rename_text))).
																										append(" ").
																										append(file.isDirectory() ? getString(R.string.ofd_folder_text) : getString(R.string.ofd_file_text)).
																										toString(), 
																								itemTextSize, textColors, false, false, 
																								new BaseItemsDialog.OnItemClickListener<ItemText>() {
																									@Override
																									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																										doFileRename();
																									}
																								})));
					}
				}
				// In folders mode the slot offers folder creation, and only while the new-folder
				// button is visible. Otherwise it offers file deletion if that is enabled.
				if (isFoldersFlag()) {
					if (	mNewFolderButton != null &&
							mNewFolderButton.getVisibility() == View.VISIBLE) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_create_folder_light, 
																					buttonsColors, 
																					new ItemText(R.string.ofd_create_folder_text, itemTextSize, textColors, false, false, 
																								new BaseItemsDialog.OnItemClickListener<ItemText>() {
																									@Override
																									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																										doCreateFolder();
																									}
																								})));
					}
				} else if (isFileDeleteEnabled()) {
					mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_delete_file_light, 
																				buttonsColors, 
																				new ItemText(R.string.ofd_delete_file_text, itemTextSize, textColors, false, false, 
																							new BaseItemsDialog.OnItemClickListener<ItemText>() {
																								@Override
																								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																									doDeleteFile();
																								}
																							})));
				}
				if (isFolderDeleteEnabled() && file != null && canDeleteFolder(file)) {
					mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_delete_folder_light, 
																				buttonsColors, 
																				new ItemText(R.string.ofd_delete_folder_text, itemTextSize, textColors, false, false, 
																							new BaseItemsDialog.OnItemClickListener<ItemText>() {
																								@Override
																								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																									doDeleteFolder();
																								}
																							})));
				}
				if (isRemoveAvailable(selectedIndex)) {
					mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_delete_item_light, 
																				buttonsColors, 
																				new ItemText(R.string.ofd_content_description_remove_item, itemTextSize, textColors, false, false, 
																							new BaseItemsDialog.OnItemClickListener<ItemText>() {
																								@Override
																								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																									doRemoveItem(selectedIndex, true);
																								}
																							})));
				}
				if (isRemoveAllAvailable()) {
					mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_delete_all_items_light, 
																				buttonsColors, 
																				new ItemText(R.string.ofd_remove_all_items_text, itemTextSize, textColors, false, false, 
																							new BaseItemsDialog.OnItemClickListener<ItemText>() {
																								@Override
																								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																									doRemoveAll();
																								}
																							})));
				}
				if (	file != null && file.canRead() &&
						isMoveAvailable(selectedIndex)) {
					if (file.isDirectory()) {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_move_folder_light, 
								buttonsColors, 
								new ItemText(R.string.ofd_move_folder_text, itemTextSize, textColors, false, false, 
											new BaseItemsDialog.OnItemClickListener<ItemText>() {
												@Override
												public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
													doMoveFolder(file);
												}
											})));
					} else {
						mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_move_file_light, 
								buttonsColors, 
								new ItemText(R.string.ofd_move_file_text, itemTextSize, textColors, false, false, 
											new BaseItemsDialog.OnItemClickListener<ItemText>() {
												@Override
												public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
													doMoveFile(file);
												}
											})));
					}
				}
				// The listener's items are added before the subclass hook's items. Cancel is
				// always added last.
				if (mOnFileSelectedListener != null) {
					mOnFileSelectedListener.onInitContextMenuItems(BaseFilesListDialog.this, mContextMenuDialog, selectedIndex, itemTextSize, textColors, buttonsColors);
				}
				initContextMenuItems(mContextMenuDialog, selectedIndex, itemTextSize, textColors, buttonsColors);
				mContextMenuDialog.addItem(mContextMenuDialog.createEntry(	R.drawable.btn_cancel_light, 
																			buttonsColors, 
																			new ItemText(R.string.ofd_cancel_dialog_text, itemTextSize, textColors, false, false, 
																				new BaseItemsDialog.OnItemClickListener<ItemText>() {
																					@Override
																					public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
																						dismiss();
																					}
																				})));
				mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
			}
		}
	}
	
	/**
	 * Hook that adds extra menu entries. It adds nothing here and runs after the listener's items.
	 */
	protected	void	initContextMenuItems(	ContextMenuDialog contextMenuDialog, int selectedIndex, float itemTextSize,
												int[] textColors, int[] buttonsColors) {
	}
	
	/**
	 * Ignored while a menu dialog is open. Adapter menu info gives the row position; any other
	 * info passes -1, which shows nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mContextMenuDialog == null) {
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				if (info != null)
					showContextMenuDialog(info.position);
			} else {
				showContextMenuDialog(-1);
			}
		}
	}
	
	
	/**
	 * Info, and through isFilePreviewEnabled also preview, is offered only for readable
	 * non-directory entries.
	 */
	public boolean isFileInfoEnabled(File f) {
		return f != null && !f.isDirectory() && f.canRead();
	}
	
	public boolean isFilePreviewEnabled(File f) {
		return isFileInfoEnabled(f);
	}

	/**
	 * Closes the search first, then asks the listener for info on the selected row's file if info
	 * is allowed for it.
	 */
	public	void	doFileInfo() {
		if (isFinding())
			stopFindingMode();
		if (mOnFileSelectedListener != null) {
			File f = getItemFile(mSelectedIndex);
			if (isFileInfoEnabled(f))
				mOnFileSelectedListener.onGetFileInfo(BaseFilesListDialog.this, f);
		}
	}
	
	/**
	 * Runs FolderInfo on the folder and shows the folder and file counts and the total size in
	 * MiB. For example, 5,242,880 bytes / 1024 / 1024 gives 5.0. Errors go to processException.
	 */
	public void	doFolderInfo(File folder) {
		try {
			if (isReadable(folder) && folder.isDirectory()) {
				FolderInfo fi = new FolderInfo(folder);
				if (fi != null && fi.execute()) {
					int folders = fi.getTotalFolders();
					int files = fi.getTotalFiles();
					double size = fi.getTotalSize() / 1024.0 / 1024.0;
					String info = String.format(Locale.getDefault(), getString(R.string.ofd_folder_info_format_text), folders, files, size);
					showMessage(	new StringBuilder(String.valueOf(getString(R.string.ofd_folder_info_text))).
									append(": ").
									append(folder.getName()).toString(), R.drawable.btn_info_light, info);
				}
			}
		} catch (Throwable e) {
			processException(e, "");
		}
	}
	
	/**
	 * Same flow as doFileInfo, but also passes the row index to the listener's preview call.
	 */
	public	void	doFilePreview() {
		if (isFinding())
			stopFindingMode();
		if (mOnFileSelectedListener != null) {
			File f = getItemFile(mSelectedIndex);
			if (isFilePreviewEnabled(f))
				mOnFileSelectedListener.onGetFilePreview(BaseFilesListDialog.this, mSelectedIndex, f);
		}
	}
	
	/**
	 * The listener performs the rename. Its callback writes the new name into the row that is
	 * selected at callback time, then calls refresh.
	 */
	public	void	doFileRename() {
		if (mOnFileSelectedListener != null) {
			File F = getItemFile(mSelectedIndex);
			mOnFileSelectedListener.onFileRename(BaseFilesListDialog.this, F, 
									new OnFileRenameListener() {
											@Override
											public void onRenamed(File oldFile, File newFile) {
												setItemText(mSelectedIndex, newFile.getName());
												refresh(null);
											}
									});
		}
	}
	
	/**
	 * Only an existing writable directory is passed on. The row index is captured now, so the row
	 * removed after deletion is the one chosen, even if the selection changes while the listener
	 * works.
	 */
	public	void	doDeleteFolder() {
		if (mOnFileSelectedListener != null) {
			File folder = getItemFile(mSelectedIndex);
			if (folder.exists() && folder.isDirectory() && folder.canWrite()) {
				final int selectedIndex = mSelectedIndex;
				mOnFileSelectedListener.onDeleteFolder(	BaseFilesListDialog.this, folder, 
														new OnDeleteFolderListener() {
																@Override
																public void onDeleted(File iDeletedFolder) {
																	// Removes the row without a second confirmation,
																	// since the deletion itself already happened through
																	// the listener.
																	doRemoveItem(selectedIndex, false);
																}
																
														});
			}
		}
	}
	
	/**
	 * Same capture of the row index as doDeleteFolder. The file must pass checkFile with write
	 * access.
	 */
	public	void	doDeleteFile() {
		if (mOnFileSelectedListener != null) {
			final File file = getItemFile(mSelectedIndex);
			if (checkFile(file, true)) {
				final int selectedIndex = mSelectedIndex;
				mOnFileSelectedListener.onDeleteFile(	BaseFilesListDialog.this, file,
														new OnDeleteFileListener() {
																@Override
																public void onDeleted(File iDeletedFile) {
																	doRemoveItem(selectedIndex, false);
																}
														});
			}
		}
	}
	
	/**
	 * Opens a folder picker at the current path for a modifiable folder. The chosen path goes to
	 * moveFolder, and its result is returned to the picker; a null path becomes an empty File.
	 */
	public	void	doMoveFolder(final File folder) {
		if (isModifiable(folder) && folder.isDirectory()) {
			new PathInputDialog(	getContext(), 
					getString(R.string.choose_folder_title_text), 
					R.drawable.btn_move_folder_light,
					getCurrentPath(),
					"", "", true, 
					getColors(), 
					getCreateDrawablesListener(), 
					new PathInputDialog.OnPathInputListener() {
						@Override
						public boolean onInput(PathInputDialog dlg, String path) {
							return moveFolder(folder, new File((path == null) ? "" : path));
						}
					},
					getDialogListener(), 
					getOnRenamedFileProcessListener(), 
					getOnFileSelectedListener(),
					getOnGetFilePreviewListener(),
					getOnGetFileImageListener()).show();
		}
	}
	
	/**
	 * Same picker flow for a writable regular file, with the chosen path going to moveFile.
	 */
	public	void	doMoveFile(final File file) {
		if (checkFile(file, true)) {
			new PathInputDialog(	getContext(), 
					getString(R.string.choose_folder_title_text), 
					R.drawable.btn_move_file_light,
					getCurrentPath(),
					"", "", true, 
					getColors(), 
					getCreateDrawablesListener(), 
					new PathInputDialog.OnPathInputListener() {
						@Override
						public boolean onInput(PathInputDialog dlg, String path) {
							return moveFile(file, new File((path == null) ? "" : path));
						}
					},
					getDialogListener(), 
					getOnRenamedFileProcessListener(), 
					getOnFileSelectedListener(),
					getOnGetFilePreviewListener(),
					getOnGetFileImageListener()).show();
		}
	}
	
	/**
	 * Asks the listener to create a folder under getCurrentPath().
	 */
	public	void	doCreateFolder() {
		if (mOnFileSelectedListener != null) {
			File root = new File(getCurrentPath());
			mOnFileSelectedListener.onCreateFolder(BaseFilesListDialog.this, root);
		}
	}
	
	/**
	 * Forwards to processException with the message. A null error is ignored.
	 */
	public	void	doException(final String message, final Throwable e) {
		if (e != null)
			processException(e, message);
	}
	
	/**
	 * Posts a step of 5 to the progress bar, but only while the bar is visible. It is called by
	 * the progress timer, by each bound row and by scrolling.
	 */
	protected void updateProgress() {
		if (mBrowseProgress != null && mBrowseProgress.getVisibility() == View.VISIBLE) {
			getHandler().post(new Runnable() {
					@Override
					public void run() {
						mBrowseProgress.incrementProgressBy(5);
						mBrowseProgress.invalidate();
					}
			});
		}
	}
	
	protected void showProgress(boolean iVisible) {
		showProgress(iVisible, true);
	}
	
	/**
	 * Sets visibility at once or through the handler, depending on iThreadFlag, and always cancels
	 * the old timer. When shown, a new timer calls updateProgress every 100 ms after a 100 ms
	 * delay, which adds 5 per tick, about 50 per second.
	 */
	protected void showProgress(final boolean iVisible, boolean iThreadFlag) {
		if (mBrowseProgress != null) {
			if (iThreadFlag) {
				getHandler().post(new Runnable() {
						@Override
						public void run() {
							mBrowseProgress.setVisibility(iVisible ? View.VISIBLE : View.GONE);
						}
				});
			} else {
				mBrowseProgress.setVisibility(iVisible ? View.VISIBLE : View.GONE);
			}
			if (mProgressTimer != null) {
				mProgressTimer.cancel();
				mProgressTimer.purge();
				mProgressTimer = null;
			}
			if (iVisible) {
				mProgressTimer = new Timer();
				mProgressTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												updateProgress();
											}
										}, 100, 100);
			}
		}
	}
	
	/**
	 * Decides which views setControlsEnable leaves alone. Here only null is skipped.
	 */
	protected	boolean	isLockEnable(View v, boolean enable) {
		return (v == null);
	}
	
	/**
	 * Walks the tree and sets the enabled state only on leaf views. Containers themselves keep
	 * their own state.
	 */
	protected void	setControlsEnable(final ViewGroup iViewGroup, boolean enable) {
		if (iViewGroup == null)
			return;
		for (int i = 0; i < iViewGroup.getChildCount(); i++) {
			View child = iViewGroup.getChildAt(i);
			if (child instanceof ViewGroup)
				setControlsEnable((ViewGroup)child, enable);
			else if (!isLockEnable(child, enable))
				child.setEnabled(enable);
		}
	}
	
	protected void	setControlsEnable(final boolean iEnable) {
		setControlsEnable(iEnable, true);
	}
	
	/**
	 * The threaded form posts to the handler. The direct form is used from scroll callbacks, which
	 * already run on the UI thread.
	 */
	protected void	setControlsEnable(final boolean iEnable, boolean iThreadFlag) {
		if (iThreadFlag) {
			getHandler().post(new Runnable() {
									@Override
									public void run() {
										setControlsEnable((ViewGroup)findViewById(R.id.main_layout), iEnable);
									}
							});
		} else {
			setControlsEnable((ViewGroup)findViewById(R.id.main_layout), iEnable);
		}
	}

	/**
	 * Asks the image listener for a bitmap at the ImagesList width and height, passing the row's
	 * ItemData and the absolute path. It applies only to readable regular files; otherwise, or on
	 * error, it returns null.
	 */
	protected	Bitmap	getFileImage(int position, String iFilePath) {
		Bitmap result = null;
		try {
			if (getOnGetFileImageListener() != null && !isEmpty(iFilePath)) {
				File file = new File(iFilePath);
				if (isReadable(file) && file.isFile()) {
					ItemData item_data = getItemData(position);
					result = getOnGetFileImageListener().onGetFileImage(item_data, file.getAbsolutePath(), ImagesList.getImageWidth(), ImagesList.getImageHeight());
				}
			}
		} catch (Throwable e) {
			processException(e, "");
		}
		return result;
	}
	
	/**
	 * Starts with the shared updating placeholder. It is replaced by the tinted type icon when the
	 * file exists and getFileImageId gives a non-zero id.
	 */
	protected	Bitmap	getDefaultFileImage(File f, String path) {
		Bitmap result = ImagesList.getUpdatingBitmap();
		if (f != null && f.exists()) {
			int imageId = getFileImageId(f);
			if (imageId != 0) {
				result = blendBitmap(	BitmapFactory.decodeResource(	getContext().getResources(),
																		imageId,
																		OfdImageButton.bitmapOptions),
										getButtonsFaceColor());
			}
		}
		return result;
	}
	
	/**
	 * Queues at most one image task per row. The task checks its state before each step. It
	 * replaces the cached image only while that is still the updating placeholder, falls back to
	 * the default icon when the listener returns null, and never writes the placeholder back.
	 */
	protected	void	startGetImage(final int position, final File file) {
		if (getListView() != null && !getListView().isTaskExists(position) && file != null) {
			getListView().initTask(android.os.Process.myTid(), position,
									new GetImageRunnable(getListView()) {
										@Override
										public void run() {
											try {
												if (checkState()) {
													if (position >= 0 && position < getListView().size()) {
														String path = file.getAbsolutePath();
														Bitmap itemImage = getListView().getImage(position);
														if (checkState() && itemImage == ImagesList.getUpdatingBitmap())
															itemImage = getFileImage(position, path);
														if (itemImage == null)
															itemImage = getDefaultFileImage(new File(path), path);
														if (checkState() && itemImage != ImagesList.getUpdatingBitmap())
															getListView().setImage(position, itemImage);
													}
												}
											}catch(Throwable e) {
												processException(e, "");
											}
										}
									});
		}
	}
	
	/**
	 * Starts a load only when the cached image for the row is missing or still the placeholder, so
	 * rows that scroll back into view reuse their bitmap.
	 */
	protected	void	loadFileItemImage(final ItemImageView itemImageView, final int position, final File file) {
		if (itemImageView != null && getListView() != null && position >= 0 && position < getListView().size()) {
			Bitmap itemBitmap = getListView().getImage(position);
			if (itemBitmap == ImagesList.getUpdatingBitmap() || itemBitmap == null) {
				startGetImage(position, file);
			}
		}
	}
	
	public	boolean	isFoldersFlag() {
		return mFoldersFlag;
	}
	
	/**
	 * Deleting folders is allowed exactly when the dialog is in folders mode.
	 */
	public	boolean	isFolderDeleteEnabled() {
		return isFoldersFlag();
	}
	
	/**
	 * Deleting files is off here, so file delete controls appear only when this returns true.
	 */
	public	boolean	isFileDeleteEnabled() {
		return false;
	}
	
	/**
	 * Posted to the handler. It clamps iSelectedIndex into the list, selects it, then scrolls to
	 * the top of the child view at iFirstVisibleIndex. That index counts visible children, not
	 * list positions.
	 */
	public	void	scrollToPosition(final int iFirstVisibleIndex, final int iSelectedIndex) {
		getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (getListView() != null) {
						getListView().invalidate();
						setSelection(	(iSelectedIndex < getList().size()) ? ((iSelectedIndex > 0) ? iSelectedIndex : 0) : getList().size() - 1,
										null);
						View v = getListView().getChildAt(iFirstVisibleIndex);
						if (v != null) {
							int y = v.getTop();
							getListView().scrollTo(0, y);
						}
					}
				}
		});
	}
	
	/**
	 * Builds the file from getCurrentPath() and the row text. A bad index gives empty text, so the
	 * path is only the separator.
	 */
	public	File	getItemFile(int index) {
		String FileName = getItemText(index);
		String FilePath = new StringBuilder(String.valueOf(getCurrentPath())).
									append(File.separator).
									append(FileName).toString();
		return new File(FilePath);
	}
	
	/**
	 * Pairs each non-directory row index with its file, keeping only files the optional check
	 * accepts. It returns null without a row list.
	 */
	public	List<ItemEntry<Integer, File>>	getPreviewItemsList(OnFileCheckListener onFileCheckListener) {
		List<ItemEntry<Integer, File>> result = null;
		if (getList() != null) {
			result = new ArrayList<ItemEntry<Integer, File>>();
			for (int i = 0; i < getList().size(); i++) {
				File f = getItemFile(i);
				if (!f.isDirectory() && (onFileCheckListener == null || onFileCheckListener.onCheck(BaseFilesListDialog.this, f)))
					result.add(new ItemEntry<Integer, File>(i, f));
			}
		}
		return result;
	}
	
	
	public interface OnFileCheckListener {
		public	boolean	onCheck(BaseFilesListDialog dialog, File file);
	}
	
	@Override
	public void	initWindowLayout() {
		// The dialog fills the screen width and is only as tall as its content.
		getWindow().setLayout(	ViewGroup.LayoutParams.MATCH_PARENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * True for 0 through size minus 1 of the current rows. A missing list gives false.
	 */
	public boolean checkPosition(int iIndex) {
		return (iIndex >= 0 && getList() != null && iIndex < getList().size());
	}
	
	
	public interface OnFileRenameListener {
		public	void	onRenamed(File oldFile, File newFile);
	}
	
	/**
	 * Called by doFileRename after a successful rename. Its return value becomes the input
	 * dialog's result, and it receives the rename listener so it can notify the dialog itself.
	 */
	public interface OnRenamedFileProcessListener {
		public boolean onProcess(	String oldFilePath, String newFileName, 
									File oldFile, File newFile, 
									OnFileRenameListener iOnFileRenameListener);
	}
	
	public	OnRenamedFileProcessListener	getOnRenamedFileProcessListener() {
		return mOnRenamedFileProcessListener;
	}
	
	public	void	setOnRenamedFileProcessListener(OnRenamedFileProcessListener listener) {
		mOnRenamedFileProcessListener = listener;
	}
	
	public	OnFileSelectedListener	getOnFileSelectedListener() {
		return mOnFileSelectedListener;
	}
	
	public	void	setOnFileSelectedListener(OnFileSelectedListener listener) {
		mOnFileSelectedListener = listener;
	}
	
	/**
	 * Supplies the thumbnail for a file row. null makes the row fall back to its type icon.
	 */
	public interface OnGetFileImageListener {
		public	Bitmap	onGetFileImage(ItemData item_data, String filePath, int width, int height);
	}
	
	public interface OnGetFileInfoListener {
		public	boolean	onGetFileInfo(BaseFilesListDialog dialog, File file);
	}
	
	public interface OnGetFilePreviewListener {
		public	boolean		onGetFilePreview(BaseFilesListDialog iDialog, int index, File f);
	}
	
	/**
	 * Main callback set. onFileSelected returning false makes selectFile clear the recorded
	 * selection. The delete and rename calls receive listeners that the dialog uses to update its
	 * rows.
	 */
	public interface OnFileSelectedListener extends OnGetFileInfoListener, OnGetFilePreviewListener {
		public	boolean	onFileSelected(BaseFilesListDialog iDialog, File selectedFile);
		public	void	onException(BaseFilesListDialog iDialog, Throwable e);
		public	void	onInitContextMenuItems(	BaseFilesListDialog iDialog, 
													ContextMenuDialog contextMenuDialog, 
													int selectedIndex, float itemTextSize,
													int[] textColors, int[] buttonsColors);
		public	void	onFileRename(BaseFilesListDialog iDialog, File file, OnFileRenameListener iOnFileRenameListener);
		public	void	onMoveFolder(BaseFilesListDialog iDialog, File folder);
		public	void	onMoveFile(BaseFilesListDialog iDialog, File file);
		boolean	onDeleteFolder(BaseFilesListDialog iDialog, File folder, OnDeleteFolderListener iOnDeleteFolderListener);
		boolean	onDeleteFile(BaseFilesListDialog iDialog, File file, OnDeleteFileListener iOnDeleteFileListener);
		boolean	onCreateFolder(BaseFilesListDialog iDialog, File iRoot);
	}
	
	/**
	 * Returns true as soon as the confirmation is shown, before the user answers. After
	 * confirmation, the listener is notified only if the folder no longer exists as a directory. A
	 * folder that is gone already, or still exists after delete, gives a warning. A folder that
	 * cannot be deleted gives a warning at once.
	 */
	public boolean doDeleteFolder(final File iFolder, final OnDeleteFolderListener iOnDeleteFolderListener) {
		if (checkDirectory(iFolder, true)) {
			if (canDeleteFolder(iFolder)) {
				showConfirm(	getString(R.string.delete_folder_title_text), 
								new StringBuilder(String.valueOf(getString(R.string.delete_folder_question_text))).
									append(" \"").append(iFolder.getName()).append("\"?").toString(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										// A fresh File is made from the absolute path so that the
										// existence check looks at the disk at the time the user
										// confirms.
										File folder = new File(iFolder.getAbsolutePath());
										if (!folder.exists()) {
											showMessage(getContext().getString(R.string.delete_folder_title_text), R.drawable.ofd_warning_light, 
														new StringBuilder(String.valueOf(getContext().getString(R.string.cannot_delete_folder_text))).
														append(" \"").
														append(iFolder.getName()).
														append("\"!").toString());
										} else {
											folder.delete();
											if (folder.isDirectory())
												showMessage(getContext().getString(R.string.delete_folder_title_text), R.drawable.ofd_warning_light, 
															new StringBuilder(String.valueOf(getContext().getString(R.string.cannot_delete_folder_text))).
															append(" \"").
															append(iFolder.getName()).
															append("\"!").toString());
											else if (iOnDeleteFolderListener != null)
												iOnDeleteFolderListener.onDeleted(iFolder);
										}
									}
								});
				return true;
			} else {
				showMessage(getContext().getString(R.string.delete_folder_title_text), R.drawable.ofd_warning_light, 
															new StringBuilder(String.valueOf(getContext().getString(R.string.cannot_delete_folder_text))).
															append(" \"").
															append(iFolder.getName()).
															append("\"!").toString());
			}
		}
		return false;
	}
	
	public interface OnDeleteFolderListener {
		public	void	onDeleted(File deletedFolder);
	}
	
	/**
	 * Same confirm-then-delete flow as doDeleteFolder. The listener is notified only when the file
	 * no longer exists after delete.
	 */
	public boolean doDeleteFile(final File iFile, final OnDeleteFileListener iOnDeleteFileListener) {
		if (checkFile(iFile, true)) {
			if (canDeleteFile(iFile)) {
				showConfirm(	getString(R.string.delete_file_title_text), 
								new StringBuilder(String.valueOf(getString(R.string.delete_file_question_text))).
									append(" \"").append(iFile.getName()).append("\"?").toString(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										File folder = new File(iFile.getAbsolutePath());
										folder.delete();
										if (folder.exists())
											showMessage(getContext().getString(R.string.delete_file_title_text), R.drawable.ofd_warning_light, 
														new StringBuilder(String.valueOf(getContext().getString(R.string.cannot_delete_file_text))).
														append(" \"").
														append(iFile.getName()).
														append("\"!").toString());
										else if (iOnDeleteFileListener != null)
											iOnDeleteFileListener.onDeleted(iFile);
									}
								});
				return true;
			} else {
				showMessage(getContext().getString(R.string.delete_file_title_text), R.drawable.ofd_warning_light, 
										new StringBuilder(String.valueOf(getContext().getString(R.string.cannot_delete_file_text))).
										append(" \"").
										append(iFile.getName()).
										append("\"!").toString());
			}
		}
		return false;
	}
	
	public interface OnDeleteFileListener {
		public	void	onDeleted(File deletedFile);
	}
	
	/**
	 * Asks for a folder name and joins it to the root with makePath. An existing name gives a
	 * warning. mkdirs must leave a directory behind, and then the row is added and the root is
	 * browsed again with a listener that selects the new folder. Always returns true; the input
	 * result tells the input box whether creation succeeded.
	 */
	public	boolean	doCreateFolder(final File iRoot) {
		if (checkDirectory(iRoot, true)) {
			showInput(	getString(R.string.create_folder_title_text), R.drawable.btn_create_folder_light, 
						"", "", "", 
											new BasicInputBox.OnInputDialogListener() {
												@Override
												public boolean onInput(View v, String iInputValue) {
													boolean result = false;
													try {
														File newFolder = new File(makePath(iRoot.getAbsolutePath(), iInputValue));
														if (newFolder != null) {
															if (newFolder.exists()) {
																showMessage(getString(R.string.create_folder_title_text), R.drawable.ofd_warning_light, 
																			String.format(	Locale.getDefault(),
																							getString(R.string.ofd_folder_is_exist_warning_text),
																							newFolder.getName()));
															} else {
																newFolder.mkdirs();
																if (newFolder.exists() && newFolder.isDirectory()) {
																	addItem(new FileItemData(newFolder.getAbsolutePath()), false);
																	result = true;
																} else {
																	showMessage(getString(R.string.create_folder_title_text), R.drawable.ofd_warning_light, 
																				new StringBuilder(String.valueOf(getString(R.string.cannot_create_folder_text))).
																				append(" \"").
																				append(iInputValue).
																				append("\"!").toString());
																}
															}
															if (result) { 
																final File root = new File(iRoot.getAbsolutePath());
																browseToDir(root, createFindOnBrowseListener(newFolder.getName()));
															}
														}
													}catch(Throwable e) {
														ExHelper.processException(e);
													}
													return result;
												}
											});
		}
		return true;
	}
	
	/**
	 * Shows the name without its extension for editing and keeps the extension. Input "movie" with
	 * extension "mp4" becomes "movie.mp4", and with no extension no dot is added. A taken name
	 * gives a warning and false. Success is checked by whether the new path exists after renameTo.
	 */
	public	void	doFileRename(final File f, final OnFileRenameListener iOnFileRenameListener, 
								final OnRenamedFileProcessListener iOnRenamedFileProcessListener) {
		if (getContext() == null || f == null || !f.exists())
			return;
		final boolean isDirectoryFlag = f.isDirectory();
		final String fileType = getString(isDirectoryFlag ? R.string.folder_name : R.string.file_name);
		final String FileName = f.getName();
		final String Ext = FindFilesFilter.extractFileExtension(FileName);
		final String oldFileName = FindFilesFilter.extractFileName(FileName);
		final String oldFilePath = f.getPath();
		showInput(	new StringBuilder(String.valueOf(getString(R.string.rename_title_text))).
											append(" ").append(fileType).toString(),
					R.drawable.btn_rename_light, oldFileName, "", oldFileName,
											new BasicInputBox.OnInputDialogListener() {
											@Override
											public boolean onInput(View v, String iInputValue) {
												try {
													String Path = f.getParent();
													String newFileName = iInputValue + ((Ext.length() > 0) ? "." + Ext : "");
													File newFile = new File(makePath(Path, newFileName));
													if (!newFile.exists()) {
														f.renameTo(newFile);
														File resultFile = new File(newFile.getAbsolutePath());
														if (!resultFile.exists()) {
															String warningMessage =	String.format(	Locale.getDefault(), 
																									"%s %s \"%s\" %s \"%s\"!",
																									getString(R.string.cannot_rename_text),
																									getString(R.string.from_text), oldFileName,
																									getString(R.string.to_text), newFileName);
															showMessage(	new StringBuilder(String.valueOf(getString(R.string.rename_title_text))).append(" ").append(fileType).toString(),
																			R.drawable.ofd_warning_light, warningMessage);
															return false;
														}
														// With a processing listener, that listener decides
														// the result and is responsible for calling the
														// rename listener. Otherwise the rename listener is
														// called here and the result is true.
														if (iOnRenamedFileProcessListener != null) {
															return iOnRenamedFileProcessListener.onProcess(oldFilePath, newFileName, f, newFile, iOnFileRenameListener);
														} else {
															if (iOnFileRenameListener != null)
																iOnFileRenameListener.onRenamed(f, newFile);
															return true;
														}
													} else {
														showMessage(new StringBuilder(String.valueOf(getString(R.string.rename_title_text))).append(" ").append(fileType).toString(), R.drawable.ofd_warning_light, 
																	String.format(Locale.getDefault(), 
																					getString(R.string.ofd_file_is_exist_warning_text),
																					newFileName));
														return false;
													}
												} catch(Throwable e) {
													doException(new StringBuilder(String.valueOf(getString(R.string.rename_title_text))).append(" ").append(fileType).toString(),
																e);
												}
												return false;
											}
										});
	}
	
	/**
	 * The input box is built on the handler thread. Without a handler nothing is shown.
	 */
	public void showInput(	final String title, final int titleImageId, final String message, 
							final String labelText, final String inputText, 
							final BasicInputBox.OnInputDialogListener listener) {
		if (getHandler() != null) {
			getHandler().post(new Runnable() {
									@Override
									public void run() {
										new BasicInputBox(	getContext(), title, titleImageId, message, 
															labelText, inputText, "", "", BasicInputBox.InputMode.IM_TEXT, 
															getColors(), getTextColor(), getMessagesBackgroundColor(), 
															listener, getCreateDrawablesListener()).show();
									}
			});
		}
	}
	
	/**
	 * For writable=true, runs a chmod 777 command on the path and then reports whether the file's
	 * canWrite matches the request. For writable=false no command runs, so the result is true only
	 * if the file is already not writable. Errors and a null path give false.
	 */
	public static boolean	setWritable(String path, boolean writable) {
		boolean result = false;
		if (path != null) {
			try {
				if (writable)
					Runtime.getRuntime().exec("chmod 777 " + path);
				if (new File(path).canWrite() == writable)
					result = true;
			} catch (Throwable e1) {
			}
		}
		return result;
	}
	
	protected	void	updateNewFolderButtonVisibility() {
		if (mNewFolderButton != null)
			mNewFolderButton.setVisibility((new File(getPathNameText())).canWrite() ? View.VISIBLE : View.GONE);
	}
	
	public	OnGetFileImageListener	getOnGetFileImageListener() {
		return mOnGetFileImageListener;
	}
	
	/**
	 * Starts from the file icon. Directories get the folder icon when listFiles returns entries,
	 * and the empty-folder icon otherwise, including when listing fails. Readable regular files
	 * get the video file icon.
	 */
	public	int		getFileImageId(File f) {
		int result = getFileResId();
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				File[] contents = f.listFiles();
				if (contents != null && contents.length > 0)
					result = getFolderResId();
				else
					result = getEmptyFolderResId();
			} else if (isFileInfoEnabled(f)) {
				result = getVideoFileResId();
			}
		}
		return result;
	}
	
	/**
	 * Resolves the row to a file from getCurrentPath() and the row text, then picks its icon by
	 * type.
	 */
	public	int		getFileImageId(int iPosition) {
		String FileName = getItemText(iPosition);
		String Path = new StringBuilder(String.valueOf(getCurrentPath())).
									append(File.separator).
									append(FileName).toString();
		File file = new File(Path);
		return getFileImageId(file);
	}
	
	/**
	 * Compares the path's extension, ignoring case, with the static supported list shared by every
	 * dialog. A missing list or a path without an extension gives false.
	 */
	public	static	boolean	checkExtension(String path) {
		boolean result = false;
		if (!isEmpty(path) && getSupportedExtensions() != null) {
			String fext = extractFileExtension(path);
			if (!isEmpty(fext)) {
				for (String ext : getSupportedExtensions()) {
					if (!isEmpty(ext) && fext.compareToIgnoreCase(ext) == 0)
						return true;
				}
			}
		}
		return result;
	}
	
	public	static	boolean	checkExtension(File path) {
		return (path != null) ? checkExtension(path.getName()) : false;
	}
	
	/**
	 * The source must be a deletable file and the destination a modifiable location. The target is
	 * the destination's canonical path plus the source name. After the source is gone, the moved
	 * listener is notified and the selected row is removed with its animation.
	 */
	public	boolean	moveFile(File src_file, File dst_path) {
		boolean result = false;
		try {
			if (canDeleteFile(src_file) && isModifiable(dst_path)) {
				File dst_file = new File(new StringBuilder(String.valueOf(dst_path.getCanonicalPath())).
											append(File.separator).
											append(src_file.getName()).toString());
				// Copy first, then delete. If the source survives the delete, the copy stays at
				// the destination and false is returned. A file is never moved onto itself.
				if (!dst_file.equals(src_file.getCanonicalFile()) && copyFile(src_file, dst_file)) {
					src_file.delete();
					if (!src_file.exists()) {
						if (getOnFileMovedListener() != null)
							getOnFileMovedListener().onFileMoved(BaseFilesListDialog.this, src_file, dst_file);
						// The row at mSelectedIndex is removed, on the assumption that it is the
						// file that was moved.
						removeItem(mSelectedIndex, new RemoveItemListener());
						result = true;
					}
				}
			}
		} catch (Throwable e) {
			processException(e, "");
		}
		return result;
	}
	
	/**
	 * Both arguments must be modifiable directories. The new folder keeps the source name under
	 * the canonical destination. Once copyFolder succeeds, the moved listener is notified and the
	 * selected row is removed.
	 */
	public	boolean	moveFolder(File src_folder, File dst_path) {
		boolean result = false;
		try {
			if (isModifiable(src_folder) && isModifiable(dst_path) && src_folder.isDirectory() && dst_path.isDirectory()) {
				File dst_folder = new File(new StringBuilder(String.valueOf(dst_path.getCanonicalPath())).
											append(File.separator).
											append(src_folder.getName()).toString());
				if (copyFolder(src_folder, dst_folder, getExtensions())) {
					showToast(getString(R.string.ofd_under_construction_text), 24, false);
					if (getOnFolderMovedListener() != null)
						getOnFolderMovedListener().onFolderMoved(BaseFilesListDialog.this, src_folder, dst_folder);
					removeItem(mSelectedIndex, new RemoveItemListener());
					result = true;
				}
			}
		} catch (Throwable e) {
			processException(e, "");
		}
		return result;
	}
	
	/**
	 * Creates the destination folder if it is missing. The result is true only when the
	 * destination ends up a modifiable directory and the source lists at least one entry accepted
	 * by FilesFilter for the extensions.
	 */
	public	static	boolean	copyFolder(File src_folder, File dst_folder, String[] extensions) {
		boolean result = false;
		try {
			boolean success = isReadable(src_folder) && dst_folder != null && src_folder.isDirectory();
			if (success) {
				if (!dst_folder.exists())
					success = dst_folder.mkdir();
				if (success & (isModifiable(dst_folder) && dst_folder.isDirectory())) {
					FilenameFilter filter = new FilesFilter(extensions);
					String[] files = src_folder.list(filter);
					if (files != null && files.length > 0)
						result = true;
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}
	
	/**
	 * Copies in 1 KiB chunks until read returns -1. FileOutputStream truncates an existing
	 * destination. Any error gives false, and the streams are closed again in finally; those
	 * second closes ignore their own errors.
	 */
	public	static	boolean	copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (Throwable e) {
			ExHelper.processException(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Throwable e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Throwable e) {
			}
		}
		return false;
	}
	
	public	int		getFileResId() {
		// Icon ids come from FileData's static values, so they are shared by every dialog.
		return FileData.GlobalFileResId;
	}
	
	public	int		getFolderResId() {
		return FileData.GlobalFolderResId;
	}
	
	public	int		getEmptyFolderResId() {
		return FileData.GlobalEmptyFolderResId;
	}
	
	public	int		getVideoFileResId() {
		return FileData.GlobalVideoFileResId;
	}
	
	public	int		getRamResId() {
		return FileData.GlobalRamResId;
	}
	
	public	int		getSdResId() {
		return FileData.GlobalSdResId;
	}
	
	/**
	 * Accepts an existing regular file, and also requires write access when isCanWrite is set.
	 */
	public	static	boolean	checkFile(File iFile, boolean isCanWrite) {
		return (iFile != null && iFile.exists() && !iFile.isDirectory() && iFile.isFile() &&
				(!isCanWrite || iFile.canWrite()));
	}
	
	/**
	 * Adds a separator only when neither side already has one at the join. ("/sdcard", "a") and
	 * ("/sdcard/", "a") both give "/sdcard/a".
	 */
	public	static	String makePath(String iPath, String iFile) {
		String path = iPath;
		String file = iFile;
		return (path.endsWith(File.separator) || file.startsWith(File.separator)) ?
				new StringBuilder(String.valueOf(path)).append(file).toString() :
				new StringBuilder(String.valueOf(path)).append(File.separator).append(file).toString();
	}
	
	
	protected static final String	DELETE_KEY = "deletebtn";
	protected static final String	MOVE_KEY = "movebtn";
	protected static final String	REMOVE_KEY = "removebtn";
	protected static final int		IDM_INFO = 101;
	protected static final int		IDM_REMOVE = 102;
	protected static final int		IDM_REMOVE_ALL = 103;
	protected static final int		IDM_DISMISS = 104;
	protected static final int		IDM_PREVIEW = 105;
	protected static final int		IDM_RENAME = 106;
	protected static final int		IDM_CREATE_FOLDER = 107;
	protected static final int		IDM_DELETE_FOLDER = 108;
	protected static final int		IDM_MOVE = 109;
	protected static final int		IDM_COPY = 110;
	/**
	 * Row map keys. FILE_PATH_KEY holds the ItemData shown as text and used as the adapter's
	 * source column. FILE_DATA_KEY holds the row's FileData.
	 */
	protected static final String	FILE_PATH_KEY = "filepath";
	protected static final String	FILE_DATA_KEY = "filedata";
    /**
     * Static, so one supported-extension list serves every dialog in the process.
     */
    protected static String[]		mSupportedExtensions = null;
	
	
	protected static final	int GlobalRemoveItemResId = R.drawable.btn_delete_item_light;
	
	private OnFolderMovedListener	mOnFolderMovedListener = null;
	private	OnFileMovedListener		mOnFileMovedListener = null;
	/**
	 * Non-null while a context menu is open. It blocks a second menu and is cleared by the menu's
	 * onClosed callback.
	 */
	protected ContextMenuDialog	mContextMenuDialog = null;
	protected boolean			mFoldersFlag = false;
	protected String[]			mExtensions = null;
	protected OfdImageButton	mFindButton = null;
	protected OfdImageButton	mNewFolderButton = null;
	protected EditText			mFindEdit = null;
	/**
	 * The most recent search thread. It is replaced by startFind and cleared by the thread itself
	 * or by releaseFindThread.
	 */
	protected Thread			mFindThread = null;
	/**
	 * A fresh executor is made for each browse and shut down by releaseBrowse.
	 */
	private ExecutorService		mBrowseExecutor = null;
	private ProgressBar			mBrowseProgress = null;
	private Timer				mProgressTimer = null;
	private boolean				mIsStaticImagesFlag = false;
	protected ViewGroup			mPathBar = null;
	protected TextView			mPathNameView = null;
	private NotEditableTextWatcher	mPathNameTextWatcher = null;
	/**
	 * Index of the selected row, or -1 for none. The dialog and the list view both write it
	 * through the listener below.
	 */
	protected int		mSelectedIndex			= -1;
	/**
	 * Lets ImagesListView read and change the dialog's selection, so key and touch selection
	 * inside the list update mSelectedIndex.
	 */
	private ImagesListView.OnSelectedIndexListener	mOnSelectedIndexListener =
											new ImagesListView.OnSelectedIndexListener() {
												@Override
												public int onGetSelectedIndex(ImagesListView ilv) {
													return mSelectedIndex;
												}
												@Override
												public void onSetSelectedIndex(ImagesListView ilv, int value) {
													mSelectedIndex = value;
												}
											};
	/**
	 * Holds the row list as well as the views. Releasing it also drops access to the rows.
	 */
	private	ImagesListView		mListView = null;
	protected OnRenamedFileProcessListener	mOnRenamedFileProcessListener = null;
	protected OnFileSelectedListener	mOnFileSelectedListener = null;
	protected OnGetFileImageListener	mOnGetFileImageListener = null;
	protected String				mSelectedPath = "";
	protected String				mSelectedFileName = "";
	/**
	 * Set while a chosen file is handed to the listener, so no new file images are loaded. It is
	 * cleared when the selection is rejected.
	 */
	protected boolean				mFileSelectedActiveFlag	= false;
	protected boolean				mSortFlag = true;
    /**
     * The caller's own list, rewritten by updateInitialFilesList after each change to the rows.
     */
    protected List<ItemData>		mInitialFilesList = null;
	
	/**
	 * Click handler for a row's remove button, bound to its position. In remove mode it asks
	 * before removing. Otherwise it first selects the row and, once selection is done, deletes the
	 * folder or file, because the delete methods read mSelectedIndex.
	 */
	protected class RemoveItemOnClickListener implements View.OnClickListener {
		int mPosition;
		RemoveItemOnClickListener(final int iPosition) {
			super();
			mPosition = iPosition;
		}
		@Override
		public void onClick(View v) {
			if (mRemoveItemsFlag) { 
				doRemoveItem(mPosition, true);
			} else {
				final File folder = getItemFile(mPosition);
				if (folder != null && folder.exists() && folder.canWrite()) {
					if (folder.isDirectory() && isFolderDeleteEnabled()) {
						setSelection(mPosition, new ImagesListView.OnSelectedListener() {
													@Override
													public void onSelected(int position) {
														doDeleteFolder();
													}
												});
					} else if (folder.isFile() && isFileDeleteEnabled()) {
						setSelection(mPosition, new ImagesListView.OnSelectedListener() {
													@Override
													public void onSelected(int position) {
														doDeleteFile();
													}
												});
					}
				}
			}
		}
	}
	
	/**
	 * Removes the row from the list view's caches and from the data, and writes the change back to
	 * the caller's list. An empty list dismisses the dialog unless in folders mode. Otherwise the
	 * list is refreshed and the selection clamped: removing row 2 of 3 leaves 2 rows and selects
	 * row 1.
	 */
	protected class RemoveItemListener	implements OnRemoveItemListener {
		@Override
		public boolean	isRemoveAvailable(	BaseFilesListDialog dlg, int index) {
			return (dlg != null && dlg.checkPosition(index));
		}
		@Override
		public void onRemoveItem(BaseFilesListDialog dlg, int position) {
			try {
				if (dlg != null && getList() != null && getList().size() > 0) {
					if (getListView() != null)
						getListView().remove(position);
					getList().remove(position);
					updateInitialFilesList();
					if (getList().isEmpty() && !isFoldersFlag())
						dismiss();
					else {
						notifyDataSetChanged();
						updateTitle();
						if (getList() != null)
							setSelection((position < getList().size()) ? 
																	(position > 0) ? position : 0 : getList().size() - 1, null);
					}
				}
			}catch(Throwable e) {
				ExHelper.processException(e);
			}
		}
	}
	
	/**
	 * Refreshes the row image, selects the row and opens its context menu. Returning true consumes
	 * the long press.
	 */
	AdapterView.OnItemLongClickListener	mOnItemLongClickListener =
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (getListView() != null)
						getListView().refreshImageView(position);
					setSelection(position, null);
					showContextMenuDialog(position);
					return true;
				}
	};
	
	/**
	 * The row's action runs only after the list view reports the selection done, so selectItem
	 * sees the clicked row in mSelectedIndex.
	 */
	AdapterView.OnItemClickListener	mOnItemClickListener =
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
					ImagesListView.OnSelectedListener onSelectedListener =
							new ImagesListView.OnSelectedListener() {
									@Override
									public void onSelected(int position) {
										selectItem(position);
									}
					};
					setSelection(position, onSelectedListener);
				}
	};
	
	AbsListView.OnScrollListener mOnScrollListener =
			new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					updateProgress();
				}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// State 0 is the idle state. Progress shows and controls are disabled only
					// while a scroll is in motion, using the direct calls since scroll callbacks
					// arrive on the UI thread.
					if (scrollState == 0) {
						showProgress(false, false);
						setControlsEnable(true, false);
					} else {
						showProgress(true, false);
						setControlsEnable(false, false);
					}
				}
	};
	
	
	/**
	 * isRemoveAvailable tells whether a row may be removed, and onRemoveItem removes the row once
	 * its animation ends.
	 */
	public interface OnRemoveItemListener {
		public	boolean		isRemoveAvailable(BaseFilesListDialog dlg, int index);
		public	void		onRemoveItem(BaseFilesListDialog dlg, int index);
	}
	
	public interface OnRemoveAllListener {
		public	boolean		isRemoveAllAvailable(BaseFilesListDialog dlg);
		public	void		onRemoveAll(BaseFilesListDialog dlg);
	}
	
	public OnFolderMovedListener	getOnFolderMovedListener() {
		return mOnFolderMovedListener;
	}
	
	public void		setOnFolderMovedListener(OnFolderMovedListener value) {
		mOnFolderMovedListener = value;
	}
	
	public OnFileMovedListener getOnFileMovedListener() {
		return mOnFileMovedListener;
	}
	
	public void setOnFileMovedListener(OnFileMovedListener value) {
		mOnFileMovedListener = value;
	}
	
	public static String[]	getSupportedExtensions() {
		return mSupportedExtensions;
	}
	
	public static void	setSupportedExtensions(String[] value) {
		mSupportedExtensions = value;
	}
	
	public	String[]	getExtensions() {
		return mExtensions;
	}
	
	public OnGetFilePreviewListener	getOnGetFilePreviewListener() {
		return new OnGetFilePreviewListener() {
							@Override
							public boolean onGetFilePreview(BaseFilesListDialog iDialog, int index, File f) {
								// Each call returns a new wrapper that forwards to the current
								// mOnFileSelectedListener, and gives false while none is set.
								return ((mOnFileSelectedListener != null) ? mOnFileSelectedListener.onGetFilePreview(iDialog, index, f) : false);
							}
		};
	}
	
	public interface OnFileMovedListener {
		public	void	onFileMoved(BaseFilesListDialog dlg, File srcFile, File dstFile);
	}
	
	public interface OnFolderMovedListener {
		public	void	onFolderMoved(BaseFilesListDialog dlg, File srcFolder, File dstFolder);
	}
	
	/**
	 * Converts a list position to a child index. With the first visible row at 10 and one header,
	 * row 12 maps to child 3.
	 */
	public	int		getChildPosition(int position) {
		return position - ((getListView() != null) ? getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount() : 0);
	}
	
	/**
	 * Searches the visible children for the one holding v and returns its list position. If none
	 * matches, it falls back to the position stored in v. The loop stops before the last visible
	 * position.
	 */
	public	int		getChildPosition(ItemImageView v) {
		int result = -1;
		if (v != null && getListView() != null) {
			result = v.getPosition();
			int firstPosition = getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount();
			for (int i = firstPosition; i < getListView().getLastVisiblePosition(); i++) {
				View itemView = getListView().getChildAt(i - firstPosition);
				if (itemView != null) {
					ItemImageView itemImageView = (ItemImageView)itemView.findViewById(R.id.ofd_item_image);
					if (itemImageView == v) {
						result = i;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the child view for a list position, or null when the converted index falls outside
	 * the row count.
	 */
	public	View	getChild(int position) {
		View result = null;
		if (getListView() != null) {
			int childPosition = getChildPosition(position);
			if (childPosition >= 0 && childPosition < getList().size())
				result = getListView().getChildAt(childPosition);
			else
				result = null;
		}
		return result;
	}
	

	
	@Override
	public	void	dismiss() {
		// The window is dismissed first, then browse work (which also releases the list view), the
		// find thread and the progress timer are stopped.
		super.dismiss();
		releaseBrowse();
		releaseFindThread();
		if (mProgressTimer != null) {
			mProgressTimer.cancel();
			mProgressTimer = null;
		}
		// releaseBrowse has already released the list view, so this call finds the field null and
		// does nothing.
		releaseListView();
	}
	
	/**
	 * Empty when there is no path view, so updateNewFolderButtonVisibility then checks new
	 * File("").
	 */
	public	String	getPathNameText() {
		String result = "";
		if (mPathNameView != null)
			result = mPathNameView.getText().toString();
		return result;
	}
	
	/**
	 * Skips updates that would not change the text. The watcher is told the new value before the
	 * view's text is set, then the path is scrolled to its end.
	 */
	public void setPathName(final String iValue) {
		if (mPathNameView != null && iValue.compareTo(getPathNameText()) != 0) {
			if (mPathNameTextWatcher != null)
				mPathNameTextWatcher.setText(iValue);
			mPathNameView.setText(iValue);
			scrollPathName();
		}
	}
	
	/**
	 * Moves the cursor to the end of an editable path, then posts a full right scroll so it runs
	 * after layout and shows the end of a long path.
	 */
	protected void scrollPathName() {
		if (mPathNameView !=null && (mPathNameView instanceof EditText)) {
			int textLenght = mPathNameView.getText().length();
			((EditText)mPathNameView).setSelection(textLenght, textLenght);
		}
		final HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.filenameScrollView);
		if (sv != null) { 
			sv.post(new Runnable() {
							@Override 
							public void run() { 
								sv.fullScroll(View.FOCUS_RIGHT); 
							} 
					});
		}
	}
	
	/**
	 * Posted to the handler so browse threads can call it. The path is trimmed, and the bare root
	 * separator is shown as empty text.
	 */
	protected void updatePathView(final String iPath) {
		getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (mPathNameView != null) {
						final String path = (iPath != null) ? iPath.trim() : "";
						setPathName((path.compareToIgnoreCase(File.separator) != 0) ? path : "");
						updateNewFolderButtonVisibility();
					}
				}
		});
	}
	
	public	ImagesListView	getListView() {
		return mListView;
	}
	
	/**
	 * Rows live in the list view, so there is no row list while no list view exists.
	 */
	public	List<Map<String, ?>>		getList() {
		return (getListView() != null) ? getListView().getList() : null;
	}
	
	/**
	 * Replaces the rows only when a list view exists and the list is a different object.
	 */
	protected	void	setList(List<Map<String, ?>> list) {
		if (getList() != list && getListView() != null)
			getListView().setList(list);	
	}
	
	/**
	 * Picks a unit by comparing the length with limits just below 1024^2, 1024^3 and 1024^4. For
	 * example, 2,621,440 bytes is below the second limit and shows as 2.500 megabytes, using the
	 * locale's decimal mark. Smaller files show whole bytes.
	 */
	public	String	getSizeText(File file) {
		String result = "";
		if (file != null) {
			String sizeText;
			if (file.length() < 1.04857599999E06) {
				sizeText = String.format(Locale.getDefault(), "%d %s", file.length(), getString(R.string.ofd_bytes_text));
			} else if (file.length() < 1.07374182399999E09) {
				sizeText = String.format(Locale.getDefault(), "%.3f %s", file.length() / 1024.0 / 1024.0, getString(R.string.ofd_megabytes_text));
			} else if (file.length() < 1.099511627776E12) {
				sizeText = String.format(Locale.getDefault(), "%.3f %s", file.length() / 1024.0 / 1024.0 / 1024.0, getString(R.string.ofd_gigabytes_text));
			} else {
				sizeText = String.format(Locale.getDefault(), "%.3f %s", file.length() / 1024.0 / 1024.0 / 1024.0 / 1024.0, getString(R.string.ofd_terabytes_text));
			}
			result = String.format(Locale.getDefault(), getString(R.string.ofd_file_size_format_text), sizeText);
		}
		return result;
	}
	
	public	boolean	isStaticImages() {
		return mIsStaticImagesFlag;
	}
	
	public	ListAdapter		getAdapter() {
		return (getListView() != null) ? getListView().getAdapter() : null;
	}
	
	public	int		getSelectedIndex() {
		return mSelectedIndex;
	}
	
	/**
	 * A row counts as enabled when its file is readable.
	 */
	public boolean isFileItemEnabled(File f) {
		return (f != null && f.canRead());
	}
	
	/**
	 * Decides which entries the list builders may add. Here any non-null file is allowed.
	 */
	public boolean isFileItemCanAdd(File f) {
		return (f != null);
	}
	
	public boolean isDirectoryItemEnabled(File dir) {
		return (dir != null && dir.canRead() && dir.isDirectory());
	}

	public boolean isDirectoryItemCanAdd(File dir) {
		return (dir != null);
	}

	
	
	public interface OnFillListProgressListener {
		public	void	onProgress(int progress);
	}
}
