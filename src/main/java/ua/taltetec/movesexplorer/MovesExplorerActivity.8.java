package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.DynamicTextView;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MyTextView;
import ua.taltetec.helpers.RangePanel;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.movesexplorer.dialogs.GalleryDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.tasks.BaseAsyncTask;
import ua.taltetec.movesexplorer.tasks.FindFilesTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.FilesListDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
	// declaration section
	private static final int[] mDefaultResources = new int[] { R.raw.messi, R.raw.vturn, R.raw.soleturn, R.raw.stepoverfeint, R.raw.neymar };
	private static final String[] mDefaultResourcesDescriptions = new String[] { "Messi Dribble", "V-Turn", "Sole Turn", "Step Over", "Neymar Feint" };
	private boolean mVisible = false;	
	private Runnable mMainCancelTasksRunnable;
	private String mFindText;
	private String mFindFilesRoot;
	private String mFindFilesPattern;
	private String mPath;
	private String mFileName;
	private String mStoredPath;
	private String mShortcutName;

	private boolean mTestFlag;
	private ArrayList<String> mFolderFiles;
	// FramesView data section
	private FramesView mFramesView;
	private SlideButton mPlayButton;
	private DynamicTextView mStatusTextView;	
	private MyTextView mOutputView;
	private RangePanel mFramesRange;
	private RangeScrollBar mFramesProgress;
	private ArrayList<String> mOutputStrings;
	private Intent mIntent;
	private boolean mSortFilesFlag;	
	// dialogs section
    private BaseInputDialog	mFilesDialog;
	BaseItemsDialog.OnItemSelectedListener<ItemText> mOnDemoItemSelectedListener;
	private BaseItemsDialog.OnGetItemImageListener<ItemText> mOnGetDemoItemImageListener;
    
	// Dialogs definitions
	public class FilesDialogListener extends SimpleDialogListener {

		@Override
		public void onShow(BaseDialog iDialog) {
			// The shown dialog becomes the tracked files dialog.
			if (iDialog != null)
				if (iDialog instanceof BaseInputDialog)
					mFilesDialog = (BaseInputDialog)iDialog;
		}

		@Override
		public boolean onOk(BaseDialog iDialog) {
			return true;
		}		

		@Override
		public void onDismissed(BaseDialog iDialog) {
			if (iDialog != null) {
				// This is cleared only when the dismissed dialog is still the current one, since a
				// newer dialog may already have replaced it.
				if (iDialog == mFilesDialog)
					mFilesDialog = null;
				// The find text is kept so that the next files dialog opens with it.
				if (iDialog instanceof BaseInputDialog)
					mFindText = ((BaseInputDialog)iDialog).getFindText();
			}
		}		

	}

	public BaseFilesListDialog createFilesListDialog(String title, int titleImageId, final List<ItemData> filesList, String findText, 
			BaseDialog.DialogListener dialogListener, boolean removeItemsFlag, boolean renameItemsFlag, boolean moveItemsFlag) {
		BaseFilesListDialog result = null;
		// This returns null for a null or empty list; callers check for null before show.
		if (filesList != null && !filesList.isEmpty()) {
			result = new FilesListDialog(MovesExplorerActivity.this, title, titleImageId, mPath, mFileName, findText, filesList, 
	        		PreferencesActivity.getData().getDialogColors(), dialogListener, 
	        		null, AppHelper.CreateDrawablesListener, null, getFileSelectedListener(), 
					PreferencesActivity.getData().isFilePreview() ? getGetFileImageListener() : null, 
	        		removeItemsFlag, renameItemsFlag, moveItemsFlag, false, !PreferencesActivity.getData().isFilePreview()) {
	        	
				@Override
				protected void init(int iContentViewId, String dir, String file, List<ItemData> iFiles, OnRenamedFileProcessListener iOnRenamedFileProcessListener,
						OnFileSelectedListener iOnFileSelectedListener, OnGetFileImageListener iOnGetFileImageListener) {
					super.init(iContentViewId, dir, file, iFiles, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);
					//Extended menu buttons
					ViewGroup ofd_menu_buttons_layout = (ViewGroup)findViewById(R.id.ofd_menu_buttons_layout);
					if (ofd_menu_buttons_layout != null) {
						createButton(ofd_menu_buttons_layout, R.drawable.btn_save_all_light, convertDpToPixels(3.5f), new View.OnClickListener() {
						    public void onClick(View v) {
						    	int image_id = R.drawable.btn_save_all_light;
						    	// The title is formatted with the number of files to be saved.
						    	String title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), filesList.size());
						    	String src_path = "";
						    	MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
						    }
						});
						ofd_menu_buttons_layout.setVisibility(View.VISIBLE);
					}
				}

				@Override
				protected void initContextMenuItems(ContextMenuDialog dlg, int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors) {
					super.initContextMenuItems(dlg, selectedIndex, itemTextSize, textColors, buttonsColors);
					if (!Helpers.isEmpty(getList())) {
						final File file = getItemFile(selectedIndex);
						// The "save file" entry is offered only for readable files.
						if (isReadable(file)) {
							dlg.addItem(dlg.createEntry(R.drawable.btn_save_file_light, buttonsColors, new ItemText(R.string.save_file_text, itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
									dialog.dismiss();
									// This is a single-item list holding the selected file's
									// absolute path.
									List<ItemData> filesList = new ArrayList<ItemData>();
									String absolutePath = file.getAbsolutePath();
									filesList.add(new FileItemData(absolutePath));
									int image_id = R.drawable.btn_save_file_light;
									String title = new StringBuilder(String.valueOf(getString(R.string.save_file_text))).append(": ").append(file.getName()).toString();
									String src_path = getCurrentPath();
									MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
								}
							})));
						}
						// "Save all" appears only with more than one item; a single file is
						// covered by the entry above.
						if (getList().size() > 1) {
							dlg.addItem(dlg.createEntry(R.drawable.btn_save_all_light, buttonsColors, new ItemText(R.string.save_all_files, itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
							    	int image_id = R.drawable.btn_save_all_light;
							    	String title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), filesList.size());
							    	String src_path = "";
							    	MovesExplorerActivity.this.showSaveFilesDialog(image_id, title, src_path, filesList);
								}
							})));
						}						
					}
				}
				
			};

			result.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ofd_gray_progress));
        }
		return result;
	}	

	
	public void showFilesListDialog(String title, int titleImageId, List<ItemData> filesList, boolean removeItemsFlag) {
		// While mTestFlag is set, no files dialog is shown.
		if (!mTestFlag) {
			// Playback is paused and any current files dialog is cancelled before a new one is
			// assigned, so mFilesDialog tracks one dialog at a time.
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			correctFilesList(filesList);
			// Removing is up to the caller; renaming and moving are always enabled.
			mFilesDialog = createFilesListDialog(title, titleImageId, filesList, mFindText, new FilesDialogListener(), removeItemsFlag, true, true);
			if (mFilesDialog != null)
				mFilesDialog.show();
		}
	}
	
	private void showGalleryDialog() {
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			mFilesDialog = new GalleryDialog(MovesExplorerActivity.this, mFindText, new FilesDialogListener());
			if (mFilesDialog != null)
				mFilesDialog.show();
		}
	}
	
	private void showFindFilesDialog() {
		pause(null);
		// Existing FindFilesTask instances are released before a new search can be started.
		BaseAsyncTask.releaseTasks(FindFilesTask.class, null);
		FileInputDialog dlg = new FileInputDialog(this, getString(R.string.find_files_title_text), R.drawable.btn_find_file_light, mFindFilesRoot, mFindFilesPattern, "",
				true, PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener, new FileInputDialog.OnFileInputListener() {
					
					public boolean onFileInput(FileInputDialog dlg, String root, String findPattern, String fileExtension) {
						boolean result = true;
						try {
							// A search starts only with a non-empty root and a pattern of at least
							// two characters.
							if (!Helpers.isEmpty(root) && !Helpers.isEmpty(findPattern) && (findPattern.length() > 1)) {
								mFindFilesRoot = root;
								mFindFilesPattern = findPattern;
								new FindFilesTask(MovesExplorerActivity.this, mFindFilesRoot, mFindFilesPattern, mMainCancelTasksRunnable).execute();
							} else {
								Helpers.showToast(MovesExplorerActivity.this, getString(R.string.find_files_non_empty_pattern_warning_text), true);
							}
						} catch (Throwable e) {
							showErrorMessage(getString(R.string.find_files_title_text), e);
						}
						// False is returned for a null or one-character pattern. An empty root
						// with a longer pattern shows the toast but still returns true.
						if ((findPattern == null) || (findPattern.length() <= 1))
							result = false;
						return result;
					}
				}, new SimpleDialogListener(), getOnRenamedFileProcessListener(), getOnGetFileInfoListener(), getOnGetFilePreviewListener(), getGetFileImageListener()) {
					@Override
					public boolean checkFileNameField() {
						return true;
					}						
				};
		if (dlg != null)
			dlg.show();
	}	
	
	private void showOpenDemoDialog() {
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			cancelFilesDialog();
			// A new demo dialog is created only when no files dialog is still held after
			// cancelFilesDialog.
			if (mFilesDialog == null) {
                mFilesDialog = new BaseItemsDialog<ItemText>(this, getString(R.string.demo_title_text), R.drawable.btn_open_pkg_light, getDefaultResourceIndex(), 
        				Helpers.convertDpToPixels(70, this), Helpers.convertDpToPixels(3 * 17.5f, this), 
        				PreferencesActivity.getData().getDialogColors(), true, AppHelper.CreateDrawablesListener, mOnDemoItemSelectedListener, mOnGetDemoItemImageListener, null, new FilesDialogListener(), !PreferencesActivity.getData().isFilePreview()) {
                	
                	@Override
                	protected void doShow() {
        				// This iterates the shorter of the two parallel arrays, so an unmatched
        				// entry in either array is skipped.
        				for (int i=0; (i<mDefaultResources.length) && (i<mDefaultResourcesDescriptions.length); i++) {
        					BaseItemsDialog.addDialogItem(this, mDefaultResources[i], mDefaultResourcesDescriptions[i], 20);
        				}
        				// Items are added before super.doShow() so they exist when the dialog is
        				// shown.
        				super.doShow();
                	}    				
				};
				if (mFilesDialog != null)
					mFilesDialog.show();
			}
		}
	}
	
	@Override
	public void play(boolean playing, BasicOutputView.EThreadMode thread_mode) {
		// Without a handler nothing happens, not even starting the frames view.
		if (getHandler() != null) {
			// drop a pending delayed play/stop message
			getHandler().removeMessages(5);
			if (mFramesView != null)
				mFramesView.play(thread_mode);
			updatePlayControls();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see ua.taltetec.movesexplorer.misc.IFramesViewActivity#pause(java.lang.Runnable)
	 */
	@Override
	public void pause(Runnable runnable) {
		if (mFramesView != null) 
			mFramesView.pause(runnable);
	}

	private void stop() {
		pause(null);
		if (mFramesView != null) 
			mFramesView.stop();
	}

	/*
	 * (non-Javadoc)
	 * @see ua.taltetec.movesexplorer.misc.IFramesViewActivity#updatePlayControls()
	 */
	@Override
	public void updatePlayControls() {
		// Updating play/pause button image and status text
		if (mFramesView != null) {
			if (mFramesView.isPlaying()) { 
  		    	// The status shadow is removed while playing and restored when stopped.
  		    	mStatusTextView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
				// In seek mode the button shows the slide image instead of pause.
				if (mFramesView.getThreadMode() == BasicOutputView.EThreadMode.TM_SEEK)
					mPlayButton.setImageResource(R.drawable.btn_slide_light);
				else
					mPlayButton.setImageResource(R.drawable.btn_pause_light);
			} else {
	  		    mStatusTextView.setShadowLayer(Helpers.ShadowRadius, 1, 1, PreferencesActivity.getData().getTextShadowColor());
	  		    mPlayButton.setImageResource(R.drawable.btn_play_light);
			}
		}
	}
	
	private void updateOutputText() {
		if (mOutputView != null ) {
			String ResultText = "";
			for (int Ndx = 0; Ndx < mOutputStrings.size(); Ndx++)
				if (mOutputStrings.get(Ndx).compareToIgnoreCase("") != 0)
					ResultText += mOutputStrings.get(Ndx) + "\n";
			mOutputView.setText(ResultText);
		}
	}
	
	protected void applySegmentFramesRange(VideoSegment vs) {
		if ((mFramesView != null) && VideoSegment.isValid(vs)) {
			FramesRange frames_range = new FramesRange(vs.getMinFrameIndex(), vs.getFrameIndex(), vs.getMaxFrameIndex());
			if (FramesRange.isValid(frames_range)) {
				setStoredFramesRange(frames_range);
				applyStoredFramesRange();
			} else
				applyStoredFramesRange();
			// The view's indexes are 0-based, but the range panel shows 1-based frame numbers, so
			// index 0 is shown as frame 1.
			int minFrameNumber = mFramesView.getMinFrameIndex() + 1;
			int frameNumber = mFramesView.getFrameIndex() + 1;
			int maxFrameNumber = mFramesView.getMaxFrameIndex() + 1;
			mFramesRange.init(1f, minFrameNumber, frameNumber, maxFrameNumber, mFramesView.getFramesAmount());
			// The progress bar is initialised from the panel's values, so it must run after
			// mFramesRange.init.
			mFramesProgress.init(mFramesRange.getMinValue(), mFramesRange.getValue(), mFramesRange.getMaxValue());
		}
	}
	
	protected void updateSegmentZoom(VideoSegment vs) {
		try {
			// The zoom uses measured sizes, so it is meaningful only after layout. Failures are
			// passed to ExHelper instead of propagating.
			if ((mFramesView != null) && VideoSegment.isValid(vs))
				mFramesView.zoomToArea(mFramesView.getMeasuredWidth(), mFramesView.getMeasuredHeight(), vs.getSourceWidth(), vs.getSourceHeight(), vs.getCropArea());
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	protected boolean openSegment(final VideoSegment vs) {
		boolean result = false;
		String warning_message = "";
		if (VideoSegment.isValid(vs)) {
			Log.i("openFile started: (" + vs.getSourceFilePath() + ")");
			try {
				if (Helpers.isFileExists(vs.getSourceFilePath())) {
					setControlsEnabled(false);
					mFramesView.setListener(this);
					// The listener is registered before open so that the first decode is seen.
					mFramesView.registerOnAfterDecodeListener(new BasicFramesView.OnAfterDecodeListener() {
						public void onAfterDecode(BasicFramesView control) {
							if (control != null) {
								// Unregistering makes this run once, so later decodes do not
								// reapply the segment range and zoom.
								control.unregisterOnAfterDecodeListener(this);
								applySegmentFramesRange(vs);
								updateSegmentZoom(vs);
							}
						}
					});
					// Path, file name and recent-file state change only when open succeeds;
					// otherwise a warning is shown below.
					if (mFramesView.open(vs.getSourceFilePath(), vs.getFrameIndex(), true, true)) {
						mPath = vs.getSourceFolder();
						mFileName = vs.getSourceFileName();
						mStoredPath = mPath;
						// A segment is not a shortcut, so the shortcut name is cleared.
						mShortcutName = "";
						// Visibility follows mVisible here, unlike openFile, which always shows
						// the view.
						mFramesView.setVisibility(!mVisible ? View.GONE : View.VISIBLE);
						addRecentFile(vs.getSourceFilePath());
						mFolderFiles.clear();
						OpenFileDialog.fillListView(vs.getSourceFolder(), PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);						
						resetOperationalMode();
						updateOutputView();
						Log.i("openFile finished: true");
						result = true;
					}
				}
	        } catch (Throwable e) {
	            warning_message = "The exception " + e.toString() + " was occured during file " + vs.getSegmentFileName() + " processing!";
	        }
			Log.i("openFile finished: false");
		}
		if (!result) {
			// The generic warning is used only when no exception text was captured.
			if (Helpers.isEmpty(warning_message))
				warning_message = getString(R.string.cannot_load_segment_warning_message);
			showWarningMessage(warning_message);
		}
        return result;
	}
	
	private boolean openFile(String iFilePath, int frame_index, boolean resetZoomFlag, boolean iDecodeThreadFlag) {
		boolean result = false;
		Log.i("openFile started: (" + iFilePath + ", " + iDecodeThreadFlag);
		try {
			if ((mFramesView != null) && Helpers.isFileExists(iFilePath)) {
				setControlsEnabled(false);
				mFramesView.setListener(this);
				mFramesView.open(iFilePath, frame_index, true, iDecodeThreadFlag);
				mFramesView.setVisibility(View.VISIBLE);
				if (resetZoomFlag)
					resetToDefaultZoom();
				addRecentFile(iFilePath);
				mFolderFiles.clear();
				// The folder list is filled from mPath, so mPath must already name the opened
				// file's folder.
				OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions, true, mSortFilesFlag, mFolderFiles);
				result = true;
				Log.i("openFile finished: " + result);
				return result;
			}
        } catch (Throwable e) {
            String Message = "The exception " + e.toString() + " was occured during file " + iFilePath + " processing!";
            showErrorMessage("openFile", e, Message);
        }
		// This is reached only on failure, because success returns early.
		Log.i("openFile finished: " + result);
        return result;
	}
	
	private boolean openResource(int iResId, int frame_index, String iResDecription, boolean resetZoomFlag) {
		boolean result = false;
		try {
			setControlsEnabled(false);
			mFramesView.setListener(this);
			mFramesView.open(iResId, frame_index, iResDecription, true, true);
			mFramesView.setVisibility(mVisible ? View.VISIBLE : View.GONE);
			if (resetZoomFlag)
				updateFramesIndexes(resetZoomFlag);
			// A resource has no folder, so the folder file list is emptied.
			mFolderFiles.clear();
			result = true;
        } catch (Throwable e) {
            String Message = "The exception " + e.toString() + " was occured during resource " + iResId + " processing!";
            showErrorMessage("openResource", e, Message);
        }
        return result;
	}
	
	// Finishing cadr index progress dragging with storing current frames range
	private void updateFramesRange(float iMinValue, float iMaxValue) {
		pause(null);
		if ((mFramesView != null) && mFramesView.isDecoded()) {
	        // The slider reports 1-based frame numbers as floats. Adding 0.5 rounds the bounds to
	        // the nearest frame, and subtracting 1 makes them 0-based indexes, so 3.6 gives
	        // (int)3.1 = 3, which is frame 4. The current value is only truncated, not rounded.
	        mFramesView.setFramesRange(((int)(iMinValue + 0.5f - 1)), ((int)(mFramesRange.getValue() - 1)), ((int)(iMaxValue + 0.5f - 1)), true);
	        // The stored range is read back from the frames view, so it holds the indexes the view
	        // actually accepted.
	        setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
		}
	}
	
	private void resetIntentFramesRange() {
		if (mIntent != null) {
			// Values are stored as strings under the same keys that getIntentFramesRange reads;
			// "-1" marks each index as unset.
			mIntent.putExtra("shortcut", "false");
			mIntent.putExtra("index_min", "-1");
			mIntent.putExtra("index", "-1");
			mIntent.putExtra("index_max", "-1");
		}
	}
	
	/**
	 * A null intent yields a default FramesRange, and a failed read yields a reset one.
	 */
	private static FramesRange getIntentFramesRange(final Intent intent) {
		FramesRange result = new FramesRange();
		if (intent != null) {
			try {
				result.set(intent, "index_min", "index", "index_max");
			} catch (final Throwable e) {
				result.reset();
			}
		}
		return result;
	}
	
	/**
	 * The range from the intent is used only when its "file" extra matches mFileName, ignoring
	 * case. Otherwise the full range is used, e.g. 120 frames gives min 0, current 0, max 119.
	 */
	protected boolean getIntentFramesRange(int iFramesAmount) {
		boolean result = false;
		try {
			if (mIntent != null) {
				String fileName = mIntent.getStringExtra("file");
				if ((fileName != null) && fileName.equalsIgnoreCase(mFileName)) {
					// If the view rejects the range from the intent, the full range is used
					// instead.
					if (!mFramesView.setFramesRange(getIntentFramesRange(mIntent), false))
						mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
				} else
					mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
				// This returns true whenever an intent exists, even when the fallback range was
				// applied.
				result = true;
			}
		} catch (final Throwable e) {
			mFramesView.setFramesRange(0, 0, iFramesAmount - 1, false);
		}
		// This always runs, with or without an intent, so the stored range matches the view.
		setStoredFramesRange(mFramesView.getMinFrameIndex(), mFramesView.getFrameIndex(), mFramesView.getMaxFrameIndex());
		
		return result;
	}
	
}
