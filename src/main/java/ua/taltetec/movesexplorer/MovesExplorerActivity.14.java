package ua.taltetec.movesexplorer;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import az.mecid.android.ColoredImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.BasicImageButton;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.movesexplorer.dialogs.FrameInfoDialog;
import ua.taltetec.movesexplorer.dialogs.PreviewDialog;
import ua.taltetec.movesexplorer.dialogs.SizeInputDialog;
import ua.taltetec.movesexplorer.dialogs.TimeSelectDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicInputBox;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;

public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
    private static final int[] mDefaultResources = { R.raw.messi, R.raw.vturn, R.raw.soleturn, R.raw.stepoverfeint, R.raw.neymar };
    private static int mDefaultResourceIndex = 0;
    /**
     * This is computed once from index 0 when the class loads. Assigning mDefaultResourceIndex
     * alone does not change it, so the two statics must be updated together, as clearPreferences
     * does through updateResourceIndexAndId.
     */
    private static int mDefaultResourceId = MovesExplorerActivity.mDefaultResources[MovesExplorerActivity.mDefaultResourceIndex];
    private long mStartPlayTime;
    private long mEndPlayTime;
    private int mStartPlayFrame;
    private int mEndPlayFrame;
    private int mPlayLoopCounter;
    private String mPath;
    private String mScreenShotsPath;
    private String mFileName;
    private String mStoredPath;
    private String mStoredFileName;
    private ArrayList<String> mFolderFiles;
    private FramesView mFramesView;
    protected ColoredImage mScrollMinSignView;
    protected ColoredImage mScrollMaxSignView;
    private ProgressLayout mProgressLayout;
    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private Sensor mMagneticFieldSensor;
    
    // Average Y coordinate of all pointers of the event
    private float getCenterY(MotionEvent e1) {
        float y;
        y = e1.getY(0);
    	for(int ndx = 1; ndx < e1.getPointerCount(); ndx++) {
    		y += e1.getY(ndx);
    	}
    	// Example: pointers at y 100 and 300 give 200.
    	return y / e1.getPointerCount();
    } 
    
    public static Handler getHandler() {
    	return mHandler;
    }
    
    private boolean showMoveToTimeDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			pause(null);
			TimeSelectDialog dlg = new TimeSelectDialog(mFramesView, R.drawable.btn_frame_time_light, AppHelper.CreateDrawablesListener, new SimpleDialogListener() {
	            @Override
				public boolean onOk(BaseDialog iDialog) {
		       		try {
		       			if(iDialog instanceof TimeSelectDialog && mFramesView != null) {
		    	   			// The cast truncates any fractional index toward zero before the
		    	   			// inclusive range check.
		    	   			int frameIndex = (int)((TimeSelectDialog)iDialog).timeToIndex();
		    	   			if(frameIndex >= mFramesView.getMinFrameIndex() && frameIndex <= mFramesView.getMaxFrameIndex()) {
		    	   				mFramesView.moveTo(frameIndex);
		    	   				return true;
		    	   			}
		        			else {
		        				AppHelper.showMessage(iDialog.getContext(), MovesExplorerActivity.this.getString(R.string.time_select_warning_title_text), R.drawable.ofd_warning_light, MovesExplorerActivity.this.getString(R.string.time_select_warning_message_text), null);
		        			}
		    	   		}
		       		}
		       		catch(Throwable e) {
		       			ExHelper.processException(e);
		       		}
	        		return false;
		       	} 
	       });
			dlg.show();
		}
		return true;
	}
    
    private boolean showMoveToFrameDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			// The current, minimum and maximum values are all passed as index + 1 so the user sees
			// frames counted from 1.
			AppHelper.showInput(this, getString(R.string.go_to_frame_item), R.drawable.btn_frame_num_light, "", "", mFramesView.getFrameIndex() + 1, mFramesView.getMinFrameIndex() + 
					1, mFramesView.getMaxFrameIndex() + 1, new BasicInputBox.OnInputDialogListener() {
				@Override
				public boolean onInput(View v, String iInputValue) {
					boolean z_result = false;
					try {
	    	   			// The dialog shows frames counted from 1, so subtract 1 to get the index.
	    	   			// Example: typing "1" gives index 0. Text that is not a number is caught
	    	   			// below and leaves the result false.
	    	   			int frameIndex = Integer.parseInt(iInputValue) - 1;
	    	   			if(frameIndex >= mFramesView.getMinFrameIndex() && frameIndex <= mFramesView.getMaxFrameIndex()) {
	    	   				// The original 1-based text is passed on, not frameIndex.
	    	   				z_result = goToFrame(iInputValue);
	    	   			}
	        			else {
	        				AppHelper.showMessage(v.getContext(), getString(R.string.move_to_frame_title_text), R.drawable.ofd_warning_light, 
	        						getString(R.string.check_frame_number_warning_text));
	        			}
	    			}
	    			catch (Throwable e) {
					}
	    			return z_result;
		       	} 
	       	});
		}
		return true;
	}
    
    private void showFrameInfoDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			// Playback is paused before the dialog opens. The same applies to the other dialogs
			// here.
			pause(null);
			int w = Helpers.convertDpToPixels(350f, this); 
			int h = Helpers.convertDpToPixels(350f, this);
			FrameInfoDialog dlg = new FrameInfoDialog(mFramesView, R.drawable.btn_frame_info_light, w, h, AppHelper.CreateDrawablesListener, new SimpleDialogListener() {
	            @Override
				public void onShow(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnAfterFrameLoadListener) {
						// The listener is registered on the static BasicFramesView registry while
						// the dialog is shown. It must be removed in onDismissed, or the dialog
						// stays referenced and keeps getting frame-load callbacks.
						BasicFramesView.registerOnAfterFrameLoadListener((BasicFramesView.OnAfterFrameLoadListener)iDialog);
					}
				}
	        	@Override
				public void onDismissed(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnAfterFrameLoadListener) {
						BasicFramesView.unregisterOnAfterFrameLoadListener((BasicFramesView.OnAfterFrameLoadListener)iDialog);
					}
				}
	       });
			dlg.show();
		}
	}
    
    private Point getMaxCropSize() {
		// The method returns (0, 0) when there is no frames view.
		return mFramesView != null ? mFramesView.getMaxCropSize() : new Point(0, 0);
	}
    
    private boolean showInputCropRectSizeDialog() {
		if(mFramesView != null && !mFramesView.isEmpty()) {
			pause(null);
			Point sz = getCropImageSize(mFramesView.getImageWidth(), mFramesView.getImageHeight());
			SizeInputDialog dlg = new SizeInputDialog(this, sz.x, sz.y, AppHelper.CreateDrawablesListener, new SizeInputDialog.DialogListener() {
	            @Override
				public void onShow(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnViewRectChangeListener) {
						// The registration is paired with the removal in onDismissed, as in
						// showFrameInfoDialog.
						BasicFramesView.registerOnViewRectChangeListener((BasicFramesView.OnViewRectChangeListener)iDialog);
					}
				}
	        	@Override
				public void onDismissed(BaseDialog iDialog) {
					if(iDialog instanceof BasicFramesView.OnViewRectChangeListener) {
						BasicFramesView.unregisterOnViewRectChangeListener((BasicFramesView.OnViewRectChangeListener)iDialog);
					}
				}
	        	@Override
				public void onCancel(BaseDialog iDialog) {
				}
	        	@Override
				public boolean onOk(BaseDialog iDialog) {
	        		boolean result = false;
		       		try {
		       			if(iDialog instanceof SizeInputDialog) {
		       				if(mFramesView != null) {
		    	   				SizeInputDialog dialog = (SizeInputDialog)iDialog;
		    	   				if(dialog.checkFields(false)) {
		    	            		int w = dialog.getInputWidth();
		    	            		int maxw = dialog.getMaxInputWidth();
		    	            		// The crop size is sent as a fraction of the maximum. Example:
		    	            		// width 200 with a maximum of 400 gives 0.5. Only values that
		    	            		// passed checkFields reach this point.
		    	            		float scaleW = (float)w / maxw;
		    	            		int h = dialog.getInputHeight();
		    	            		int maxh = dialog.getMaxInputHeight();
		    	            		float scaleH = (float)h / maxh;
		    	    				updateCropBounds(true, scaleW, scaleH);
		    	    				result = true;
		    	            	} 
		       				}
		            	}
		       		}
		       		catch(Throwable e) {
		       			ExHelper.processException(e);
		       		}
	        		return result;
		       	} 
	        	@Override
				public int onGetMaxWidth(BaseDialog iDialog) {
					return getMaxCropSize().x;
		        }
	        	@Override
				public int onGetMaxHeight(BaseDialog iDialog) {
					return getMaxCropSize().y;
		        }
	        	@Override
				public void onEditFocusChanged(BaseDialog iDialog, EditText editText, boolean hasFocus) {
				}
	       });
			dlg.show();
		}
		return true;
    }
    
    public void clearPreferences() {
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	SharedPreferences.Editor E = prefs.edit();
	    	// commit writes synchronously, so the stored values are cleared before the in-memory
	    	// data is reset and the settings are reapplied.
	    	E.clear();
	    	E.commit();
	    	PreferencesActivity.getData().reset();
	   		updateSettings();
	   		
	   		mPath = "";
	   		mStoredPath = "";
	   		mFileName = "";
	   		mStoredFileName = "";
	   		mFolderFiles.clear();
	   		
	   		// The static default index goes back to 0 before the default resource is opened, so
	   		// getDefaultResourceId returns the first resource.
	   		MovesExplorerActivity.updateResourceIndexAndId(0);
	   		openResource(getDefaultResourceId(), 0, getDefaultResourceDescription(), true);
	    	resetToDefaultZoom();
    	}
    	catch(Throwable e){
    		// Failures are only logged. Any steps after the failing one are skipped.
    		System.err.println(String.format("clearPreferences failed! %s.\n", e));
    	}
    }
    
    public void clearColors() {
    	try {
	    	// The in-memory colors are reset first so updateColors writes the defaults to the
	    	// editor. updateSettings runs after commit.
	    	PreferencesActivity.getData().resetColors();
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	SharedPreferences.Editor E = prefs.edit();
	    	PreferencesActivity.getData().updateColors(this, E);
	    	E.commit();
	    	updateSettings();
    	}
    	catch(Throwable e){
    		System.err.println(String.format("clearColors failed! %s.\n", e));
    	}
    }
    
    public void showPlayStatistics() {
    	float Ratio = 0f;
    	float RealTime = (mEndPlayTime - mStartPlayTime) / 1000f;
    	float RealFps = (float)mFramesView.getFps();
    	float RealFramesRange = RealTime * RealFps;
    	float RealPlayRange = mFramesView.getMaxFrameIndex() - mFramesView.getMinFrameIndex();
    	// Each completed loop adds one full min-to-max span. Example: 4 s at 25 fps gives
    	// RealFramesRange 100; with min 0, max 49, start frame 10, end frame 30 and one loop, 20 +
    	// 49 = 69 frames, which shows as 69%.
    	float PlayedVideoFrames = mEndPlayFrame - mStartPlayFrame + mPlayLoopCounter * RealPlayRange;    	
    	// Share of the frames that should have been shown in real time which were actually played
    	if(RealFramesRange > 0) {
    		Ratio = PlayedVideoFrames / RealFramesRange;
    	}
	    // The resource text becomes part of the format string, so its first specifier receives
	    // RealTime, a float. Any literal percent sign in it must be written as %%, as the appended
	    // " (%d%%)" does.
	    Helpers.showToast(this, String.format(Locale.getDefault(), getString(R.string.playing_time_text) + " (%d%%)", RealTime, (int)(100f * Ratio)), true);
	}
    
    public void setPaintLocked(ViewGroup iViewGroup, boolean iState) {
    	// This walks the tree recursively. Button types are matched before ViewGroup, so their own
    	// children are never visited.
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setPaintLocked(iState);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setPaintLocked(iState);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setPaintLocked((ViewGroup)Child, iState); 
    			}
    		} 
    	}
    }

    /**
     * This works like setPaintLocked but also reaches RangeScrollBar.
     */
    public void setSimplyfiedDraw(ViewGroup iViewGroup, boolean iState) {
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setSimplyfiedDraw(iState);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setSimplyfiedDraw(iState);
	   			} 
    			else if (Child instanceof RangeScrollBar) {
    				((RangeScrollBar)Child).setSimplyfiedDraw(iState);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setSimplyfiedDraw((ViewGroup)Child, iState); 
    			}
    		} 
    	}
    }
    
    /**
     * GONE is used rather than INVISIBLE, so hidden buttons also give up their layout space.
     */
    public void setButtonsVisibility(ViewGroup iViewGroup, boolean iVisibility) {
    	if(iViewGroup != null && iViewGroup instanceof ViewGroup) {
    		for(int i = 0; i < iViewGroup.getChildCount(); i++) {
    			View Child = iViewGroup.getChildAt(i);
    			if(Child instanceof ua.taltetec.helpers.BasicImageButton) {
    				((BasicImageButton)Child).setVisibility(iVisibility ? View.VISIBLE : View.GONE);
    			}
    			else if (Child instanceof ua.taltetec.helpers.SlideButton) {
    				((SlideButton)Child).setVisibility(iVisibility ? View.VISIBLE : View.GONE);
	   			} 
    			else if(Child instanceof ViewGroup) {
    				setButtonsVisibility((ViewGroup)Child, iVisibility); 
    			}
    		} 
    	}
    }
    
    private void initSensors() {
    	if(!Helpers.isEmulator()) {
    		// Releasing first keeps repeated calls from registering this listener twice.
    		releaseSensors();
    		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    		if(mSensorManager != null) {
    			mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    			if(mAccelerometerSensor != null) {  
    				// Each sensor is registered only if the device has it. A missing sensor just
    				// stays null.
    				mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    			}
    			mMagneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    			if(mMagneticFieldSensor != null) {  
    				mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
    			}
    		}
    	}
    }
    
    private void releaseSensors() { 
    	// On an emulator both init and release do nothing, so the fields are never set there.
    	if(!Helpers.isEmulator()) {
	    	if(mSensorManager != null) { 
	    		// This removes this listener from every sensor it was registered for.
	    		mSensorManager.unregisterListener(this);
	    		mSensorManager = null;
	    	}
	    	mAccelerometerSensor = null;
	    	mMagneticFieldSensor = null;
    	}
    }
    
    protected void initScrollSignsImages() {
    	if(mScrollMinSignView != null) {
			// An alpha of 192 out of 255 keeps the sign partly transparent. A background of 0 is
			// fully transparent.
			mScrollMinSignView.setAlpha(192);
			mScrollMinSignView.setScaleType(ImageView.ScaleType.CENTER);
			mScrollMinSignView.setFaceColor(PreferencesActivity.getData().getScrollSignColor());
			mScrollMinSignView.setBackgroundColor(0);
		}
		if(mScrollMaxSignView != null) {
			mScrollMaxSignView.setAlpha(192);
			mScrollMaxSignView.setScaleType(ImageView.ScaleType.CENTER);
			mScrollMaxSignView.setFaceColor(PreferencesActivity.getData().getScrollSignColor());
			mScrollMaxSignView.setBackgroundColor(0);
		}
    }
    
	protected void applyStateColors(BasicImageButton iButton, boolean iFlag){
    	if(iButton != null){
	    	if(iFlag) {
	    		iButton.setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	    	}
	    	else {
	    		// The off-state color is derived again from the current preference on every call,
	    		// so it follows color changes.
	    		int faceColor = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getButtonsFaceColor());
	    		iButton.setFaceColor(faceColor);
	    	}
    	}
    }
	
	protected void applyStateColors(OfdImageButton iButton, boolean iFlag){
    	if(iButton != null && iButton != null){
	    	if(iFlag) {
	    		iButton.setFaceColor(PreferencesActivity.getData().getButtonsFaceColor());
	    	}
	    	else {
	    		int faceColor = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getButtonsFaceColor());
	    		iButton.setFaceColor(faceColor);
	    	}
    	}
    }
    
    private void captureFrame() {
    	// The file name is built from the current file's name, or "test" when there is none, plus
    	// the time text.
    	String file_name = String.format("%s_%s", !Helpers.isEmpty(mFileName) ? Helpers.extractFileName(mFileName) : "test", Helpers.getTimeText());
    	FileInputDialog dlg = new FileInputDialog(this, getString(R.string.capture_frame_item), R.drawable.btn_capture_frame_light, mScreenShotsPath, file_name, "png", true, PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener, new FileInputDialog.OnFileInputListener() {
	    		@Override
	    		public boolean onFileInput(FileInputDialog dlg, String root, String fileName, String fileExtension) {
	    			boolean result = false;
	    			try {
		    			if(dlg.checkFileNameField() && !Helpers.isEmpty(root)) {
		    				// The chosen folder is remembered so the next capture starts there.
		    				mScreenShotsPath = root;
		    				if( !Helpers.isEmpty(fileName) && !Helpers.isEmpty(fileExtension)) { 
		                		// PNG is lossless, so Bitmap.compress ignores the quality value of
		                		// 90.
		                		result = Helpers.saveBitmap(mFramesView.getBitmap(), new File(Helpers.makePath(root, fileName + "." + fileExtension)), Bitmap.CompressFormat.PNG, 90);
		                	}
		    				// A toast is shown even when the name or extension is empty. In that
		    				// case result is still false and the error text appears.
		    				Helpers.showToast(MovesExplorerActivity.this, result ? MovesExplorerActivity.this.getString(R.string.capture_frame_success_text) : MovesExplorerActivity.this.getString(R.string.capture_frame_error_text), true);
		                }
	    			}
	    			catch(Throwable e){
	    				showErrorMessage(getString(R.string.find_files_title_text), e);
	    			}
	    			return result;
	    		}
	    	}, new SimpleDialogListener(), getOnRenamedFileProcessListener(), getOnGetFileInfoListener(), getOnGetFilePreviewListener(), new BaseFilesListDialog.OnGetFileImageListener() {
	    		@Override
	        	public Bitmap onGetFileImage(ItemData item_data, String iFilePath, int iWidth, int iHeight) {
	        		return AppHelper.getFileImage(iFilePath, iWidth, iHeight);
	        	}
	    })
	    {
	     	@Override
	        public boolean checkFileNameField() {
	     		// This override makes the check in onFileInput always pass, so only an empty root
	     		// blocks the save.
	     		return true;
	     	}
	     	@Override
	        public boolean isAllFolders() {
	     		return false;
	     	}
	    };
	     if(dlg != null) {
	     	dlg.showExtension();
	     	dlg.setPreview(true);
	     	dlg.show();
	     }
    }
    
    private void makeShortcut() {
    	resetOperationalMode();
    	pause(null);
    	// Confirmation is asked only when the preference is on and no shortcut exists yet.
    	// Otherwise the shortcut is created at once.
    	if(PreferencesActivity.getData().isShortcutConfirmation() && !hasShortCut()) {
    		AppHelper.showConfirm(this, getString(R.string.create_shortcut_title_text), getString(R.string.shortcut_confirm_message), R.drawable.btn_shortcut_light, new Runnable() {
				@Override
				public void run() {
					createShortcut();
				}
			}, null);
    	}
    	else {
    		createShortcut();
    	}
    }
    
    private void showProgress(final ProgressLayout.ProgressMode progressMode) {
		post(new Runnable() {
			@Override
			public void run() {
				// Only PM_DECODING mode shows the layout. Other modes are posted but do nothing,
				// while hideProgress hides in any mode.
				if(mProgressLayout != null && progressMode == ProgressLayout.ProgressMode.PM_DECODING) {
					mProgressLayout.show(progressMode);
				}
			}
		});
	}
    
    private void hideProgress() {
    	post(new Runnable() {
			@Override
			public void run() {
				if(mProgressLayout != null) {
					mProgressLayout.hide();
				}
			}
		});
	}
    
    public void showPreviewDialog(Context context, final BaseFilesListDialog dialog, final int index, File path) {
		final Context f_context = context;
		final int w = Helpers.convertDpToPixels(350f, context); 
		final int h = Helpers.convertDpToPixels(350f, context);
		post(new Runnable() {
			@Override
			public void run() {
				List<ItemEntry<Integer, File>> items = dialog.getPreviewItemsList(new BaseFilesListDialog.OnFileCheckListener(){
					@Override
					public boolean onCheck(BaseFilesListDialog dlg, File file) {
						// Null entries and files that fail checkExtension are left out of the
						// preview list.
						return file != null && AppHelper.checkExtension(file);
					}
				});
				
				PreviewDialog previewDialog = new PreviewDialog(mHandler, f_context, R.drawable.btn_preview_light, w, h, index, items, AppHelper.CreateDrawablesListener, new SimpleDialogListener(), new PreviewDialog.ClosePreviewListener() {
					@Override
					public void onClose(PreviewDialog pd, int openedItemIndex) {
						// A negative index means nothing was opened, so the list selection is left
						// unchanged.
						if(dialog != null && openedItemIndex >= 0) {
							dialog.setSelection(openedItemIndex, null);
						}
					}
				});
				previewDialog.show();
			}
		});
	}
    
    public void showPreviewDialog(Context context, final BaseItemsDialog<?> dialog, final int index, String iDescription) {
		// The index must fall within mDefaultResources, or no preview is shown at all.
		if(index >= 0 && index < mDefaultResources.length) {
			final Context f_context = context;
			final int w = Helpers.convertDpToPixels(350f, context); 
			final int h = Helpers.convertDpToPixels(350f, context);
			post(new Runnable() {
				@Override
				public void run() {
					List<ItemEntry<Integer, String>> items = dialog.getPreviewItemsList();
					List<ItemEntry<Integer, ItemEntry<Integer, String>>> previewItems = new ArrayList<ItemEntry<Integer, ItemEntry<Integer, String>>>();
					for(int i = 0; i < items.size(); i++) {
						ItemEntry<Integer, String> entry = items.get(i);
						if(entry.getKey() >= 0 && entry.getKey() < mDefaultResources.length) {
							ItemEntry<Integer, String> previewEntry = new ItemEntry<Integer, String>(mDefaultResources[entry.getKey()], entry.getValue());
							// The outer key is the item's position in the dialog list. Entries
							// with out-of-range keys are skipped, but the others keep their
							// original positions for setSelection on close.
							previewItems.add(new ItemEntry<Integer, ItemEntry<Integer, String>>(i, previewEntry));
						}
					}
					
					PreviewDialog previewDialog = new PreviewDialog(mHandler, f_context, R.drawable.btn_preview_light, w, h, index, previewItems, AppHelper.CreateDrawablesListener, new SimpleDialogListener(), new PreviewDialog.ClosePreviewListener() {
						@Override
						public void onClose(PreviewDialog pd, int openedItemIndex) {
							if(dialog != null && openedItemIndex >= 0) {
								dialog.setSelection(openedItemIndex, null);
							}
						}
					});
					previewDialog.show();
				}
			});
		}
	}
    
    private static int getDefaultResourceIndex() {
		return mDefaultResourceIndex;
	}
    
    private static int getDefaultResourceId() {
		return mDefaultResourceId;
	}
    
}
