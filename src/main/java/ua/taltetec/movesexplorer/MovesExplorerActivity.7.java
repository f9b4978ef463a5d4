package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.AccelHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.ReaderInterface;
import ua.taltetec.helpers.ShortcutHelpers;
import ua.taltetec.movesexplorer.dialogs.SaveDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.dialogs.VideoSegmentsDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ListHelpers;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.OpenFileDialog;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataReaderInterface;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.BasicOutputView;
import ua.taltetec.viewutils.FramesRange;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.VideoSegment;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity,
		GestureOverlayView.OnGesturePerformedListener, SensorEventListener,
		BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener{
	
	/**
	 * Keeps mFilesDialog pointing at the input dialog that is currently shown, and saves its
	 * search text once it closes.
	 */
	public class FilesDialogListener extends SimpleDialogListener {

		@Override
		public void onShow(BaseDialog iDialog) {
			if (iDialog != null) {
				if (iDialog instanceof BaseInputDialog) {
					// Dialogs of other types are not tracked here, so cancelFilesDialog() does not
					// reach them.
					mFilesDialog = ((BaseInputDialog) iDialog);		
				}
			}			
		}

		@Override
		public boolean onOk(BaseDialog iDialog) {
			// Returning true accepts OK with no extra checks.
			return true;
		}

		@Override
		public void onDismissed(BaseDialog iDialog) {
			if (iDialog != null) {
				// The dialog is cleared only if it is still the tracked one. A newer dialog that
				// was already assigned stays in place.
				if (iDialog == mFilesDialog) {
					mFilesDialog = null; 
				}
				if (iDialog instanceof BaseInputDialog) {
					// The search text is kept so the next OpenFileDialog opens with the same
					// filter.
					mFindText = ((BaseInputDialog)iDialog).getFindText();
				}
			}
		}
	}
	
	private AccelHelper mAccelHelper;
	private String mFindText;
	private String mFindFilesRoot;
	private String mFindFilesPattern;
	private String mPath;
	private String mDownloadVideoId;
	private String mDownloadFileUrl;
	private String mSaveFilePath;
	private String mSaveFileName;
	private String mScreenShotsPath;
	private String mFileName;
	
	private String mStoredPath;
	private String mStoredFileName;
	private FramesRange mStoredFramesRange;
	
	private boolean mTestFlag;
	
	
	private ArrayList<String> mFolderFiles;
	private List<ItemData> mRecentFilesList;
	private List<ItemData> mFavouriteFilesList;
	private List<VideoSegment> mSaveSegmentsList;

	private FramesView mFramesView;
	
	
	private boolean mLockZoomChangeFlag;
	private boolean mLockSpeedChangeFlag;
	
	private Intent mIntent;
	private Uri mIntentData;
	
	private boolean mUpdatedFlag;
	
	
	private BaseDialog mRadialToolbar; 	

	private boolean mIsNeedToShowOpenFileDialogAfterStart;
	
	private boolean mSortFilesFlag;	
	
	/**
	 * Restores state from saved values. Each lookup that has a field default keeps the current
	 * value when the key is missing. A null reader leaves the state unchanged.
	 */
	private void restoreInstanceState(ReaderInterface iReader) {
		
		if (iReader != null) {
			String path = iReader.getString(getString(R.string.path_field), "");
			// With no saved path, the external storage root plus a separator is used. If that
			// lookup throws, the path is left empty.
			if (Helpers.isEmpty(path)) {
				try {					
					String sdPath = Helpers.notNullString(FileData.createExternalRootPath());
					if (Helpers.isEmpty(sdPath)) {
						sdPath = FileData.createExternalRootPath();
					}
					mPath =  sdPath + File.separator;
				} catch (Throwable e) {
					mPath = "";
					ExHelper.processException(e);
				}
				
			} else {
				mPath = path;
			}
			// This records the restored location so update() can tell whether the file it opens is
			// a different one.
			mStoredPath = mPath; 
			mFolderFiles.clear();
			mFileName = iReader.getString(getString(R.string.filename_field), ""); 
			
			mFindText = iReader.getString(getString(R.string.find_text_field), mFindText);
			mFindFilesRoot = iReader.getString(getString(R.string.find_root), mFindFilesRoot);
			mFindFilesPattern = iReader.getString(getString(R.string.find_pattern), mFindFilesPattern);
			
			mDownloadVideoId = iReader.getString(getString(R.string.download_video_id), mDownloadVideoId);
			mDownloadFileUrl = iReader.getString(getString(R.string.download_file_url), mDownloadFileUrl);
			mScreenShotsPath = iReader.getString(getString(R.string.screenshots_path), mScreenShotsPath);
			try {
				// The index is stored as text. A value that does not parse falls back to index 0.
				String resourceIndexText = iReader.getString("default_resource_index", "0");
				if (!Helpers.isEmpty(resourceIndexText)) {
					updateResourceIndexAndId(Integer.valueOf(resourceIndexText));	
				}
				
			} catch (Throwable e) {
				updateResourceIndexAndId(0);
			}
			try {
				// The scale is stored as an integer in thousandths. For example, 1000 becomes 1.0f
				// and 1500 becomes 1.5f. Any failure resets the zoom.
				mFramesView.setZoomData(iReader.getInteger("zoom_scale", 1000)/1000f, iReader.getInteger("zoom_offset_x", 0), iReader.getInteger("zoom_offset_y", 0), true);
			} catch(Throwable e) {
				resetToDefaultZoom();
			}
			restoreFramesRange(iReader);
			mLockZoomChangeFlag = iReader.getBoolean ("zoom_lock_flag", false);
			mLockSpeedChangeFlag = iReader.getBoolean ("speed_lock_flag", false);
			if (iReader instanceof ItemDataReaderInterface) {
				String RecentFiles = getString(R.string.recent_files);
				mRecentFilesList = ((ItemDataReaderInterface) iReader).getList(RecentFiles, mRecentFilesList, ";", null);
			    correctFilesList(mRecentFilesList);
			    String FavouriteFiles  = getString(R.string.favourite_files); 
			    mFavouriteFilesList = ((ItemDataReaderInterface) iReader).getList(FavouriteFiles, mFavouriteFilesList, ";", null);
			    correctFilesList(mFavouriteFilesList);
			}
			String saveSegments = getString(R.string.save_segments);
			List<String> segmentsStrings = new ArrayList<String>();
			segmentsStrings = iReader.getList(saveSegments, segmentsStrings, ";");
			List<VideoSegment> saveSegmentsList = ListHelpers.stringsToSegments(segmentsStrings, null, "&");
			// The segment list is replaced only when parsing gives a list. Otherwise the current
			// segments are kept.
			if (saveSegmentsList != null) {
				mSaveSegmentsList.clear();
				mSaveSegmentsList = saveSegmentsList;
			}			
			Log.i("restoreInstanceState: segments amount" + mSaveSegmentsList.size());
			if (mAccelHelper != null) {
				mAccelHelper.updateOrientation();
			}
			updateOutputView();
		}
	}
	
	/**
	 * This runs once per activity instance, because mUpdatedFlag is never cleared here.
	 */
	private void update() {
		if (!mUpdatedFlag) {
			mUpdatedFlag = true;
			
			resetOperationalMode();
			pause(null);
			
			mSaveFilePath = Helpers.notNullString(FileData.getExternalStorageDirectory());
			mSaveFileName = "";
			if (mIntentData != null) {
				try {
					Uri uri = mIntentData;
					String scheme = Helpers.notNullString(uri.getScheme());
					// A content URI is resolved through AppHelper.getUriPath. Any other scheme
					// uses the URI path as it is.
					if ("content".equals(scheme)) {
						String filePath = AppHelper.getUriPath(this, uri);				
						initPathAndFileName(filePath);				
					} else {
						initPathAndFileName(uri.getPath());
					}	
					mFolderFiles.clear();
					OpenFileDialog.fillListView(mPath, PreferencesActivity.SupportedExtensions,  true, mSortFilesFlag,  mFolderFiles);
				} catch (Throwable e) {
					ExHelper.processException(e);
					// Clearing the path and name on failure makes the start-up fall through to the
					// default resource below.
					mPath = "";
					mFileName = "";
				}
			}
			getIntentExtras(mIntent);	
			
			boolean isShortcutIntentFlag = ShortcutHelpers.isShortcutIntent(mIntent);
			FramesRange frames_range = null;
			// A frames range is read from the intent only for shortcut launches.
			if(isShortcutIntentFlag) {
				frames_range = getIntentFramesRange(mIntent);
			}
			if (FramesRange.isValid(frames_range)) {
				setStoredFramesRange(frames_range);
				resetIntentFramesRange();
			}
			boolean isStoredRangeFlag;
			// The stored range counts only when a stored name and path exist and differ from the
			// current path or file name.
			if (!Helpers.isEmpty(mStoredFileName) && !Helpers.isEmpty(mStoredPath) && 
					(!Helpers.isEqual(mStoredPath, mPath, true) || !Helpers.isEqual(mStoredFileName, mFileName, true))) {
				isStoredRangeFlag = true;
			} else {
				isStoredRangeFlag = false;
			}
			// Outside shortcut launches, a stored range that does not meet that rule is reset.
			if (!isShortcutIntentFlag && !isStoredRangeFlag && mStoredFramesRange != null) {
				mStoredFramesRange.reset();		
			}
			// A valid range from the shortcut takes priority over the stored range. With neither,
			// playback starts at frame 0.
			FramesRange fr = null;
			if (FramesRange.isValid(frames_range)) {
				fr = frames_range;
			} else if (FramesRange.isValid(mStoredFramesRange)) {
				fr = mStoredFramesRange;
			}
			
			int frame_index = 0;
			if (FramesRange.isValid(fr)) {
				frame_index = fr.getIndex();
			}		
			
			if(mFileName != null && mPath != null && mFileName.compareToIgnoreCase("" ) != 0 &&
					mPath.compareToIgnoreCase("") != 0) {
				
				// If opening fails, the open dialog is flagged for later and the method returns
				// early, which skips the zoom setup below.
				if(!openFile(Helpers.makePath(mPath, mFileName), frame_index, false, true)) {
					mIsNeedToShowOpenFileDialogAfterStart = true;
					return;
				}
			} else {
				// The open dialog is suppressed only when a shortcut supplied a valid range.
				mIsNeedToShowOpenFileDialogAfterStart = !FramesRange.isValid(frames_range);
				openResource(getDefaultResourceId(), frame_index, getDefaultResourceDescription(), false);
			}	
			if (FramesRange.isValid(fr)) {
				mFramesView.setFramesRange(fr, false);
				getIntentZoomData();				
			} else {
				resetToDefaultZoom();
			}
		}
	}

	private void showExitDialog() {
		closeActivity();
	}
	
	public void onPlayBtnClick (View iView) {
		if(mFramesView != null) {
			if(mFramesView.isPlaying()) {
				pause(null);
				
				if (PreferencesActivity.getData().isShowPlaybackPerformance()) {
				
					showPlayStatistics();				
				}
			} else {
				play(false, BasicOutputView.EThreadMode.TM_PLAY);
			}
		}
	}

	public void cancelFilesDialog() {
		if (mFilesDialog != null) {
			// The field is cleared before cancel() so a dismiss callback, or a re-entrant call,
			// finds nothing left to cancel.
			BaseDialog dummyFilesDialog = mFilesDialog;
			mFilesDialog = null;
			dummyFilesDialog.cancel(); 
		}		
	}

	protected void cancelRadialToolbar() {
		if (mRadialToolbar != null) {
			BaseDialog dummyDialog = mRadialToolbar;
			mRadialToolbar = null;
			dummyDialog.cancel();
		}		
	}

	private SaveDialog mSaveDialog;
	private SaveFilesDialog mSaveFilesDialog;
	private BaseInputDialog mFilesDialog;
	private void cancelSaveDialog() {
		if (mSaveDialog != null) {
			BaseDialog dummyDialog = mSaveDialog;
			mSaveDialog = null;
			dummyDialog.cancel();
		}		
	}
	
	private void cancelSaveFilesDialog() {
		if (mSaveFilesDialog != null) {
			BaseDialog dummyDialog = mSaveFilesDialog;
			mSaveFilesDialog = null;
			dummyDialog.cancel();
		}		
	}
	
	
	protected void showOpenFileDialog() {
		// No dialog is shown while mTestFlag is set.
		if (!mTestFlag) {
			pause(null);
			resetOperationalMode();
			// Any dialog that is already open is cancelled first, so only one files dialog is
			// tracked at a time.
			cancelFilesDialog();
			mFilesDialog = new OpenFileDialog(this, getString(R.string.open_file_dialog_title),
					R.drawable.btn_box_small_light, mPath, mFileName,
					PreferencesActivity.SupportedExtensions, mFindText,
					PreferencesActivity.getData().getDialogColors(),
					new FilesDialogListener(), null,
					AppHelper.CreateDrawablesListener,
					getOnRenamedFileProcessListener(),
					getFileSelectedListener(),
					PreferencesActivity.getData().isFilePreview() ?  (getGetFileImageListener()) : null, false, false, !PreferencesActivity.getData().isFilePreview()) {
				
				@Override
				protected void initContextMenuItems(ContextMenuDialog dlg,
						int selectedIndex, float itemTextSize, int[] textColors,
						int[] buttonsColors) {
					super.initContextMenuItems(dlg, selectedIndex, itemTextSize, textColors, buttonsColors);
					
					// The extra save entries are added only when the list has more than one entry.
					if (!Helpers.isEmpty(getList()) && getList().size() > 1) { 
						String selectedText = null; 
						if (selectedIndex >= 0) {
							selectedText = getItemText(selectedIndex);
						} else {
							selectedText = getTitle();
						}						
						// A negative index means no item is selected, and file stays null.
						final File file = 
								 (selectedIndex >= 0) ? 
										 new File(getCurrentPath() + File.separator + selectedText) : null; 
						
						if (isReadable(file)) {
							if (file.isDirectory()) {
								dlg.addItem(
										dlg.createEntry(R.drawable.btn_save_folder_light, 
												buttonsColors, new ItemText(R.string.save_folder,
														itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
															@Override
															public void onClick(BaseItemsDialog<?> dialog,
																	ItemText it, int index) {
																MovesExplorerActivity.this.showSaveFolderDialog(file, getExtensions());
															}															
															
														})));
							} else {	
								dlg.addItem(
										dlg.createEntry(R.drawable.btn_save_file_light, 
												buttonsColors, new ItemText(R.string.save_file_text,
														itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {

															@Override
															public void onClick(BaseItemsDialog<?> dialog,
																	ItemText it, int index) {
																dialog.dismiss();
																 // Readability is checked again at click time,
																 // because the file may have changed since the menu
																 // was built.
																 if (isReadable(file)) {
																			List<ItemData> filesList = new ArrayList<ItemData>();
																			String absolutePath = file.getAbsolutePath();
																			filesList.add(new FileItemData(absolutePath));
																			MovesExplorerActivity.this.showSaveFilesDialog(R.drawable.btn_save_file_light, 
																			String.valueOf(getString(R.string.save_file_text)) + ": " + file.getName(),
																			getCurrentPath(), filesList);
																}
															}
															
														})));								
							}
						} 

						dlg.addItem(
								dlg.createEntry(R.drawable.btn_save_all_light, 
										buttonsColors, new ItemText(R.string.save_all_files,
												itemTextSize, textColors, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {

													@Override
													public void onClick(BaseItemsDialog<?> dialog,
															ItemText it, int index) {
														dialog.dismiss();
														List<ItemData> filesList = getFiles();
														if (!Helpers.isEmpty(filesList)) {	
																// When the only file is not readable, the dialog
																// gets image id 0 and an empty title.
																int image_id = 0;
																String title = "";
																if (filesList.size() == 1) {
																	ItemData item_data = filesList.get(0);
																	if (item_data != null) {
																		String path = item_data.getText();
																		if (path == null) {
																			path ="";
																		}
																		File file = new File(path);
																		if (isReadable(file)) {
																			image_id = R.drawable.btn_save_file_light;
																			title = String.valueOf(getString(R.string.save_file_text)) + 
																					": " + file.getName();
																		}
																	}
																} else {
																	image_id = R.drawable.btn_save_all_light;
																	// With more than one file, the title comes from the
																	// format string and the file count.
																	title = String.format(Locale.getDefault(), getString(R.string.save_files_format_text), 
																			filesList.size());
																}
																MovesExplorerActivity.this.showSaveFilesDialog(image_id, title,  getCurrentPath(), filesList);
														}
													}
													
												})));								
					}
				}
			};
			((BaseFilesDialog) mFilesDialog).setIndeterminateDrawable(getResources().getDrawable(R.drawable.ofd_gray_progress));
			// The dialog is shown through post() instead of immediately.
			post(new Runnable() {
					@Override
					public void run() {
						mFilesDialog.show();
					}
			});
		}				
	}
	
	protected void showOpenFavouritesDialog() {
		showFilesListDialog(getResources().getString(R.string.open_favourite_files_dialog_title),
				R.drawable.btn_open_favourites_light, mFavouriteFilesList, true);
	}
	
	protected void showVideoSegmentsDialog() {
		if (!mTestFlag) {
			// Nothing happens when there are no saved segments.
			if (!Helpers.isEmpty(mSaveSegmentsList)) {
				pause(null);
				resetOperationalMode();
				cancelFilesDialog();
				VideoSegmentsDialog.SaveListener saveListener = new VideoSegmentsDialog.SaveListener() {
					
					@Override
					public void onSaveAll(VideoSegmentsDialog  dlg, List<VideoSegment> iSegmentsList) {						
						saveFiles(new SaveSegmentsListener(dlg));			
					}
					
					@Override
					public void onSave(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, VideoSegment iVs) {					
						List<Integer> intexes = ListHelpers.findItems(iSegmentsList, iVs);			
						// A segment that is not found in the list is passed as null in the first
						// argument. The same segment is always passed as the second.
						saveFile(Helpers.isEmpty(intexes) ? null : iVs,  iVs, new SaveSegmentsListener(dlg));
					}
						
					
					@Override
					public boolean onLoad(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, VideoSegment iVs) {
						cancelFilesDialog();
						return openSegment(iVs);
					}

					@Override
					public void onChange(VideoSegmentsDialog dlg, List<VideoSegment> iSegmentsList, final VideoSegment iVs) {
						List<Integer> intexes = ListHelpers.findItems(iSegmentsList, iVs);						
						// An empty result from findItems marks the segment as not yet in the list.
						showSaveDialog(iVs, Helpers.isEmpty(intexes),  false, new SaveSegmentsListener(dlg));
					}							
				};							
				mFilesDialog = new VideoSegmentsDialog(this, mSaveSegmentsList, saveListener, new FilesDialogListener(), null);			
				mFilesDialog.show();				
			}
		}
		
	}
	protected void showOpenRecentsDialog() {
		showFilesListDialog(getResources().getString(R.string.open_recent_files_dialog_title),
				R.drawable.btn_open_recent_files_light, mRecentFilesList, true);
	}
	
}
