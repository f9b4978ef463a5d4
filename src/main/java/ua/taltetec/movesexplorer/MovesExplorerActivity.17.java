package ua.taltetec.movesexplorer;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.dialogs.BaseToolbarDialog;
import ua.taltetec.movesexplorer.dialogs.SaveFilesDialog;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.movesexplorer.misc.SimpeOnInitializeButtonListener;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.VideoSegment;

/**
 * A single activity acts as the gesture, sensor, frames-view and preference listener. It also
 * builds all the toolbar dialogs, which share one mRadialToolbar field.
 */
public class MovesExplorerActivity extends Activity implements IFramesViewActivity, GestureOverlayView.OnGesturePerformedListener, SensorEventListener, BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {
    private final int btn_lock_light_id = R.drawable.btn_lock_light_1;
    /**
     * The activity starts in OM_UNDEFINED. The range and scale buttons are enabled only in that
     * mode.
     */
    private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
    private String mPath, mFileName;
    private List<ItemData> mRecentFilesList, mFavouriteFilesList;
    private List<VideoSegment> mSaveSegmentsList;
    private FramesView mFramesView;
    private boolean mLockZoomChangeFlag;
    private OfdImageButton mMinRangeFitBtn;
    private OfdImageButton mMinRangeFlagBtn;
    private OfdImageButton mBothRangeFitBtn;
    private OfdImageButton mMaxRangeFlagBtn;
    private OfdImageButton mMaxRangeFitBtn;
    private BaseDialog mRadialToolbar;
    public enum OperationalMode {OM_UNDEFINED, OM_RANGE, OM_SHORTCUT, OM_SLIDE, OM_ZOOM, OM_SAVE}

    private void showRadialCommonToolbar() {
        // Every toolbar builder stores its result in mRadialToolbar, so only one toolbar exists at
        // a time. A call made while any toolbar is still held does nothing, even if it is a
        // different kind of toolbar.
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Settings button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_preferences_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showSettings();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return true;
                }

            });
            // Save current clip
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_save_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    startSaveMode();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return !mFramesView.isEmpty();
                }

            });
            // Web button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_web_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showWebDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Network availability is checked each time the enabled state is queried, not
                    // once when the toolbar is built. The same applies to the download and YouTube
                    // buttons.
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // Download button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_download_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showDownloadFileDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // YouTube Download button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_youtube_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showDownloadYoutubeDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return AppHelper.isInternetAvailable(MovesExplorerActivity.this);
                }

            });
            // Make shortcut button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_shortcut_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    makeShortcut();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Find Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_find_file_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFindFilesDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Info button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_info_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showInfoContextMenuDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Help button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.ofd_btn_help_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showHelpDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return true;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    private void showRadialOpenToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Open File button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenFileDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Open Favourites File button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_favourites_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenFavouritesDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The && short-circuits, so the favourites list is read only when a frames
                    // view exists.
                    return mFramesView != null && !mFavouriteFilesList.isEmpty();
                }

            });
            // Open Recent Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_recent_files_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenRecentsDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The recent files list is read only when a frames view exists, for the same
                    // reason.
                    return mFramesView != null && !mRecentFilesList.isEmpty();
                }

            });
            // Add File to Favourites button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_favourite_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The path is built from mPath and mFileName at click time, so it names
                    // whatever file is current then.
                    addFavouriteFile(Helpers.makePath(mPath, mFileName));
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null && isAddEnabled();
                }

            });
            // Open Demo Files button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_pkg_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showOpenDemoDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Open Save Video Segments button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_save_segments_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showVideoSegmentsDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null && !Helpers.isEmpty(mSaveSegmentsList);
                }

            });
            // Gallery button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_open_videos_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showGalleryDialog();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Folder manager
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.ofd_folder_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFoldersManager();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // File manager
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_file_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    showFilesManager();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView != null;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    /**
     * The enable tests in this toolbar read frame indices from mFramesView without a null test, so
     * this toolbar is built only while a frames view exists.
     */
    protected void showRadialRangeToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Range button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetOperationalMode();
                    // The argument is read after resetOperationalMode() has run, so it reflects
                    // the mode that reset leaves behind, not the mode at click time. The button is
                    // only enabled in OM_UNDEFINED.
                    setRangeMode(mOperationalMode != OperationalMode.OM_RANGE);
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mOperationalMode == OperationalMode.OM_UNDEFINED;
                }

            });
            // Fit to frames
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The toolbar replays the on-screen range button, so the same handler runs as
                    // for a tap. applyRangeEdit() must follow it, or the edit made by the click is
                    // not applied. The range buttons return false, while the buttons that switch
                    // mode or open another screen return true.
                    mBothRangeFitBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled only while the range is narrower than the whole clip. With 100
                    // frames, min 0 and max 99 disable it; min 5 or max 90 enables it.
                    return mFramesView.getMinFrameIndex() > 0 || mFramesView.getMaxFrameIndex() < mFramesView.getFramesAmount() - 1;
                }

            });
            // Max Fit
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The fit buttons are driven by long click and the flag buttons by plain
                    // click. Swapping the two would trigger the other action of the on-screen
                    // button.
                    mMaxRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // With 100 frames, this is enabled for any max other than 99.
                    return mFramesView.getMaxFrameIndex() != mFramesView.getFramesAmount() - 1;
                }

            });
            // Max Flag BTN
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_max_flag_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMaxRangeFlagBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView.getFrameIndex() != mFramesView.getMaxFrameIndex();
                }

            });
            // Use from Current to Max
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_from_current_to_max_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    // The min flag is set before the max is fitted, and applyRangeEdit() runs once
                    // after both. With 100 frames, a current frame of 40, min 10 and max 60, the
                    // result is the range 40..99.
                    mMinRangeFlagBtn.performClick();
                    mMaxRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled if either end would change. With a current frame equal to min and
                    // max at the last frame, the edit is a no-op and the button is disabled.
                    return (mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex()) || (mFramesView.getMaxFrameIndex() != mFramesView.getFramesAmount() - 1);
                }

            });
            // Min Flag BTN
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_flag_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMinRangeFlagBtn.performClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return mFramesView.getFrameIndex() != mFramesView.getMinFrameIndex();
                }

            });
            // Min Fit
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_range_min_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    mMinRangeFitBtn.performLongClick();
                    mFramesView.applyRangeEdit();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Enabled for any min above frame 0.
                    return mFramesView.getMinFrameIndex() != 0;
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    /**
     * Each zoom button's enable test combines the lock flag with a bound on the current zoom
     * scale.
     */
    protected void showEllipticZoomToolbar() {
        if (mRadialToolbar == null) {
            List<BaseToolbarDialog.OnInitializeButtonListener> toolbarListeners = new ArrayList<BaseToolbarDialog.OnInitializeButtonListener>();
            // Lock Zoom button
            toolbarListeners.add(new BaseToolbarDialog.OnInitializeButtonListener() {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetToNormalZoom();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // mLockZoomChangeFlag disables every zoom button in this toolbar, including
                    // this one.
                    return !mLockZoomChangeFlag && !mFramesView.isNormalZoom();
                }

                public int getId() {
                    return -1;
                }

                public int getImageId() {
                    return btn_lock_light_id;
                }

            });
            // Scale button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_scale_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    startZoomMode();
                    return true;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // Entering zoom mode is allowed only when no other operational mode is active.
                    return !mLockZoomChangeFlag && (mOperationalMode == OperationalMode.OM_UNDEFINED);
                }

            });
            // Zoom in 1x button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_increase_light_1) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    increaseZoom(1.0f);
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // The 1e-05 margin keeps float rounding from leaving the button enabled at the
                    // limit. For example, with a max of 4.0 and a scale of 3.999999, the test is
                    // 3.999999 < 3.99999, which is false, so the button is disabled.
                    return !mLockZoomChangeFlag && (mFramesView.getZoomScale() < mFramesView.getMaxZoomScale() - 1e-05);
                }

            });
            // Normal Zoom button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_collapse_light) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    resetToNormalZoom();
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    return !mLockZoomChangeFlag && !mFramesView.isNormalZoom();
                }

            });
            // Zoom out 1x button
            toolbarListeners.add(new SimpeOnInitializeButtonListener(R.drawable.btn_zoom_decrease_light_1) {
                public boolean onClick(BaseToolbarDialog dialog, View v) {
                    decreaseZoom(1.0f);
                    return false;
                }

                public boolean isEnabled(BaseToolbarDialog dialog, View v) {
                    // This uses the same margin as zoom-in, mirrored. With a min of 1.0 and a
                    // scale of 1.000001, the test is 1.000001 > 1.00001, which is false, so the
                    // button is disabled.
                    return !mLockZoomChangeFlag && (mFramesView.getZoomScale() > mFramesView.getMinZoomScale() + 1e-05);
                }

            });
            // Create the RadialToolbarDialog
            mRadialToolbar = createRadialToolbarDialog(toolbarListeners, true);
        }
    }

    protected void showSaveFolderDialog(File src_folder, String[] filter_extensions) {
        // At most one save dialog is open at a time. Nothing is shown without a frames view or
        // when the folder cannot be read.
        if ((mSaveFilesDialog == null) && (mFramesView != null) && BaseFilesListDialog.isReadableFolder(src_folder)) {
            List<ItemData> filesList = BaseFilesListDialog.getFolderFiles(src_folder, filter_extensions, null);
            // An empty listing after extension filtering shows no dialog.
            if (!Helpers.isEmpty(filesList)) {
                int image_id = R.drawable.btn_save_folder_light;
                String title = getString(R.string.save_folder);
                // The dialog is opened at the parent folder but receives the files listed from
                // src_folder. For a folder with no parent, getParentFile() returns null, and that
                // null is what the readability check receives. Nothing is shown unless that check
                // passes.
                File src_parent_folder = src_folder.getParentFile();
                if (BaseFilesListDialog.isReadableFolder(src_parent_folder)) {
                    showSaveFilesDialog(image_id, title, src_parent_folder.getAbsolutePath(), filesList);
                }
            }
        }
    }

    /**
     * While this is non-null, showSaveFolderDialog does nothing.
     */
    private SaveFilesDialog mSaveFilesDialog;
}
