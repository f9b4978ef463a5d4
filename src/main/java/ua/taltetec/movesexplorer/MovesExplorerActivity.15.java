package ua.taltetec.movesexplorer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.preference.Preference;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ua.taltetec.helpers.BasicImageButton;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SlideButton;
import ua.taltetec.movesexplorer.controls.MainRelativeLayout;
import ua.taltetec.movesexplorer.misc.DragProcessorListener;
import ua.taltetec.movesexplorer.misc.IFramesViewActivity;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.FileInputDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemDataWriterInterface;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.BasicFramesView;
import ua.taltetec.viewutils.FramesView;
import ua.taltetec.viewutils.Log;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.VideoSegment;

/**
 * The activity registers itself as the gesture, sensor, frames-view and preference-change
 * listener.
 */
public class MovesExplorerActivity extends Activity implements IFramesViewActivity,
        GestureOverlayView.OnGesturePerformedListener, SensorEventListener,
        BasicFramesView.EventsListener, Preference.OnPreferenceChangeListener {

    public enum OperationalMode {
        OM_UNDEFINED,
        OM_RANGE,
        OM_SHORTCUT,
        OM_SLIDE,
        OM_ZOOM,
        OM_SAVE
    };

    /**
     * Parallel to mDefaultResourcesDescriptions: the entry at index i there describes the clip at
     * index i here, so both arrays must keep the same order and length.
     */
    private static final int[] mDefaultResources = { R.raw.messi, R.raw.vturn, R.raw.soleturn, R.raw.stepoverfeint, R.raw.neymar };
    private static final String[] mDefaultResourcesDescriptions = { "Messi Dribble", "V-Turn", "Sole Turn", "Step Over", "Neymar Feint" };
    private static int mDefaultResourceIndex = 0;
    private static int mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];

    public class SharedPreferencesWriter extends ua.taltetec.helpers.SharedPreferencesWriter
                                implements ItemDataWriterInterface {

        public SharedPreferencesWriter(SharedPreferences iWriter) {
            super(iWriter);
        }

        // Stores the items as a list of their texts
        @Override
        public void putList(String iName, List<ItemData> iValue, String separator, ItemData dummy) {
            if (!Helpers.isEmpty(iName)) {
                List<String> list = new ArrayList<String>();
                if (iValue != null) {
                    for (ItemData item_data : iValue) {
                        list.add(item_data.getText());
                    }
                }
                putList(iName, list, separator);
            }
        }
    }

    private static void decreaseResourceIndex() {
        mDefaultResourceIndex--;
        // Wraps downward, so with the five entries below index 0 becomes 4. The id is refreshed on
        // the next line so that index and id always name the same entry.
        mDefaultResourceIndex = (mDefaultResourceIndex < 0) ? mDefaultResources.length-1 : mDefaultResourceIndex;
        mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];
    };

    private static void increaseResourceIndex() {
        mDefaultResourceIndex++;
        // Wraps upward through the modulo, so with five entries index 4 becomes 5 % 5 = 0.
        mDefaultResourceIndex = (mDefaultResourceIndex % mDefaultResources.length);
        mDefaultResourceId = mDefaultResources[mDefaultResourceIndex];
    };

    public static int findDefaultResourceIndex(int iDefaultResourceId) {
        if (mDefaultResources != null && mDefaultResources.length > 0) {
            int ndx = 0;
            for (int res_id : mDefaultResources) {
                if (res_id == getDefaultResourceId()) {
                    mDefaultResourceIndex = ndx;
                    break;
                }
                ndx++;
            }
        }

        return mDefaultResourceIndex;
    }

    private static void updateResourceIndexAndId(int iFoundIndex) {
        // An index below zero or past the end falls back to the first entry, so -1 or 5 both
        // select index 0 instead of throwing.
        mDefaultResourceId = mDefaultResources[(iFoundIndex < 0 || iFoundIndex >= mDefaultResources.length) ? 0 : iFoundIndex];
        mDefaultResourceIndex = findDefaultResourceIndex(getDefaultResourceId());
    }

    public static String getDefaultResourceDescription()
    {
        return getDefaultResourceDescription(getDefaultResourceId());
    }

    public static String getDefaultResourceDescription(int iResourceId)
    {
        int found_index = findDefaultResourceIndex(iResourceId);
        // An index outside the descriptions array yields an empty description rather than an
        // exception.
        return (found_index < 0 || found_index >= mDefaultResourcesDescriptions.length) ?
                "" : mDefaultResourcesDescriptions[found_index];
    }

    public static String getResourceString(int iResourceId)
    {
        return App.ApplicationContext.getString(iResourceId);
    }

    private boolean checkDragCoords(MotionEvent e1, MotionEvent e2) {
        return mDragProcessorListener.checkDragCoords(e1, e2);
    }

    private void refreshView() {
        mDragProcessorListener.refreshView();
    }

    public boolean isCropMode() {
        // Both zoom and save modes count as crop mode.
        return (mOperationalMode == OperationalMode.OM_ZOOM || mOperationalMode == OperationalMode.OM_SAVE);
    }

    private List<ItemData> mRecentFilesList;
    private List<ItemData> mFavouriteFilesList;
    private List<VideoSegment> mSaveSegmentsList;
    private OperationalMode mOperationalMode = OperationalMode.OM_UNDEFINED;
    private FramesView mFramesView;
    private MainRelativeLayout mMainLayout;
    private SlideButton mPlayButton;
    protected ContextMenuDialog mContextMenuDialog;
    private RangeScrollBar mFramesProgress;
    private boolean mButtonsBorderFlag;
    private BaseInputDialog mFilesDialog;
    private DragProcessorListener mDragProcessorListener;
    private BaseFilesListDialog.OnRenamedFileProcessListener mOnRenamedFileProcessListener;

    @Override
    public BasicFramesView getFramesView() {
        return mFramesView;
    }

    @Override
    public SlideButton getPlayButton() {
        return mPlayButton;
    }

    @Override
    public RangeScrollBar getFramesProgress() {
        return mFramesProgress;
    }

    protected void updateWindowLayout() {
        AppHelper.updateWindowLayout(getWindow(), -1, -1);
        // The main layout is made visible only after the window layout has been updated, and only
        // if it is not already visible.
        if (mMainLayout != null && (mMainLayout.getVisibility() != View.VISIBLE)) {
            mMainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("before onWindowFocusChanged: " + (hasFocus ? "true" : "false"));
        super.onWindowFocusChanged(hasFocus);
        // The layout is refreshed only when focus is gained, never when it is lost.
        if (hasFocus) {
            updateWindowLayout();
        }
        Log.i("after onWindowFocusChanged: " + (hasFocus ? "true" : "false"));
    }

    public boolean isPlaying() {
        // False when there is no frames view.
        return (getFramesView() != null && getFramesView().isPlaying());
    }

    public static boolean isAdvancedLogging() {
        return PreferencesActivity.isAdvancedLogging();
    }

    /**
     * Silent mode is exactly the inverse of advanced logging.
     */
    public static boolean isSilentMode() {
        return !isAdvancedLogging();
    }

    public static void setAdvancedLogging(boolean iValue) {
        // Both silent-mode switches are set to the inverse of the advanced-logging flag.
        Helpers.SilentMode = !iValue;
        Log.setSilentMode(!iValue);
        Log.i("Start setAdvancedLogging(" + (iValue?"true":"false") + ")");
        Log.setSilentMode(!iValue);
        Log.i("Finish setAdvancedLogging");
    }

    public BaseFilesListDialog.OnRenamedFileProcessListener getOnRenamedFileProcessListener() {
        return mOnRenamedFileProcessListener;
    }

    public BaseFilesListDialog.OnGetFileInfoListener getOnGetFileInfoListener() {
        return new BaseFilesListDialog.OnGetFileInfoListener() {

            @Override
            public boolean onGetFileInfo(BaseFilesListDialog iDialog, File iCurrentFile) {
                boolean result = true;
                // A null file becomes an empty name, so the extension check never receives null.
                String srcFileName = (iCurrentFile != null) ? iCurrentFile.getName() : "";
                if (AppHelper.checkExtension(srcFileName) && getFramesView() != null) {
                    // The second argument is the silent flag, that is, true when advanced logging
                    // is off.
                    String info = getFramesView().getMediaInfo(iCurrentFile.getAbsolutePath(), !MovesExplorerActivity.isAdvancedLogging());
                    AppHelper.showMessage(MovesExplorerActivity.this.getContext(),
                            getString(R.string.file_info_text), R.drawable.btn_info_light, info);
                }
                else {
                    // False when the name fails the extension check or there is no frames view.
                    result = false;
                }
                return result;
            }
        };
    }

    public BaseFilesListDialog.OnGetFilePreviewListener getOnGetFilePreviewListener() {
        return new BaseFilesListDialog.OnGetFilePreviewListener() {

            @Override
            public boolean onGetFilePreview(BaseFilesListDialog iDialog, int iSelectedFileIndex, File iCurrentFile) {
                boolean result = false;
                String srcFileName = (iCurrentFile != null) ? iCurrentFile.getName() : "";
                if (AppHelper.checkExtension(srcFileName)) {
                    showPreviewDialog(MovesExplorerActivity.this.getContext(), iDialog, iSelectedFileIndex, iCurrentFile);
                }
                return result;
            }
        };
    }

    public void saveSettings() {
        // These preferences are private to this activity, not the application-wide defaults.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferencesWriter sharedPrefectencesWriter = new SharedPreferencesWriter(prefs);
            saveInstanceState(sharedPrefectencesWriter);
        }
    }

    public void updateButtonsDrawable(BasicImageButton iBtnSave, boolean iIsPlayEnabled, int iResIdTrue, int iResIdFalse) {
        if (iBtnSave != null) {
            // The border is drawn only when the flag is set. Enabled buttons lose their border and
            // disabled ones get a transparent dialog background. This logic is duplicated in the
            // OfdImageButton overload below, so the two must be changed together.
            if (mButtonsBorderFlag) {
                iBtnSave.setBorderDrawable(iIsPlayEnabled ? null : AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
            }
            applyStateColors(iBtnSave, iIsPlayEnabled);
            if (iIsPlayEnabled) {
                iBtnSave.setFaceDrawable(iResIdTrue);
            }
            else {
                iBtnSave.setFaceDrawable(iResIdFalse);
            }
        }
    }

    /**
     * Same rules as the BasicImageButton overload, but the face is set through setImageResource.
     */
    public void updateButtonsDrawable(OfdImageButton iBtnSave, boolean iIsPlayEnabled, int iResIdTrue, int iResIdFalse) {
        if (iBtnSave != null) {
            if (mButtonsBorderFlag) {
                iBtnSave.setBorderDrawable(iIsPlayEnabled ? null : AppHelper.createDialogBackgroundDrawable(Color.TRANSPARENT, 48));
            }
            applyStateColors(iBtnSave, iIsPlayEnabled);
            if (iIsPlayEnabled) {
                iBtnSave.setImageResource(iResIdTrue);
            }
            else {
                iBtnSave.setImageResource(iResIdFalse);
            }
        }
    }

    private void showModesToast() {
        if (PreferencesActivity.getData().isShowModeChangeMessages()) {
            String message = "";
            int modes_count = 0;
            if (PreferencesActivity.getData().isSensorsMode()) {
                // The separator is placed only between messages, and one final period is added
                // when the toast is shown. With the accelerometer and gesture modes on, the text
                // reads "A.\n\nB.".
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.accelerometer_is_on_message);
                modes_count++;
            }
            if (PreferencesActivity.getData().isGestureMode()) {
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.gesture_mode_is_on_text);
                modes_count++;
            }

            // Grayscale is reported when coloured mode is off, unlike the two checks above, which
            // report a mode that is on.
            if (!PreferencesActivity.getData().isColoredMode()) {
                message += modes_count > 0 ? ".\n\n" : "";
                message += getString(R.string.grayscale_mode_is_on_text);
                modes_count++;
            }

            if (modes_count > 0 && !Helpers.isEmpty(message)) {
                Helpers.showToast(this, message + ".", false);
            }
        }
    }

    public void showTime() {
        Time time = new Time();
        time.setToNow();
        Helpers.showToast(this, time.format(getString(R.string.time_format_text)), 28.0f, false);
    }

    public void encodeTest(final String iFileExtension) {
        // iFileExtension must not be null, because it is upper-cased here before the dialog
        // exists.
        FileInputDialog files_dialog = new FileInputDialog(this, getString(R.string.save_file_text) + ":" + iFileExtension.toUpperCase(),
                R.drawable.btn_save_light, FileData.getExternalStorageDirectory(), "ttt", iFileExtension, true,
                PreferencesActivity.getData().getDialogColors(), AppHelper.CreateDrawablesListener,
                new FileInputDialog.OnFileInputListener() {

            @Override
            public boolean onFileInput(FileInputDialog iDialog, String iInputDir, String iInputName, String iInputExtension) {
                try {
                    // A name of one character is rejected the same way as an empty one.
                    if (!Helpers.isEmpty(iInputDir) && !Helpers.isEmpty(iInputName) && iInputName.length() > 1) {
                        mFilesDialog = null;
                        String encoder_type = NativeFFMpegEncoder.getEncoderType(iFileExtension, "");
                        String mime_type = NativeFFMpegEncoder.getMimeType(iFileExtension, encoder_type);
                        String encoder_description = NativeFFMpegEncoder.getDescription(iFileExtension, encoder_type);
                        // Encoding is attempted only when both an encoder type and a MIME type are
                        // known. The warning names the encoder description when there is one and
                        // otherwise the raw extension.
                        if (Helpers.isEmpty(encoder_type) || mime_type == null) {
                            String error_message = String.format(Locale.getDefault(),
                                    getString(R.string.cant_get_encoder_data_for_extension_format_warning_text),
                                    (!Helpers.isEmpty(encoder_description) ? encoder_description : iFileExtension));
                            Helpers.showToast(MovesExplorerActivity.this, error_message, true);
                        }
                        else {
                            String new_file_extension = iFileExtension;
                            // Saves at a scale of 1.0, with the frame rate taken from the frames
                            // view's save rate.
                            float save_scale = 1.0f;
                            float save_fps = (float)mFramesView.getSaveFps();
                            VideoSegment video_segment = createVideoSegment(iInputDir, iInputName, new_file_extension,
                                    encoder_type, mime_type, save_scale, save_fps);
                            if (VideoSegment.isValid(video_segment)) {
                                VideoSegment save_segment = video_segment;
                                // The same segment is passed both as the segment to encode and as
                                // the segment to save.
                                saveFile(video_segment, save_segment, null);
                            }
                        }
                    }
                    else {
                        Helpers.showToast(MovesExplorerActivity.this, getString(R.string.find_files_non_empty_pattern_warning_text), true);
                    }
                }
                catch(Throwable err) {
                    showErrorMessage(getString(R.string.find_files_title_text), err);
                }

                // Reports true exactly when the name has at least two characters, mirroring the
                // check above. This holds whether the encoder lookup failed, the save ran, or an
                // error was caught.
                return iInputName != null && iInputName.length() > 1;
            }
        },
                new SimpleDialogListener(), getOnRenamedFileProcessListener(),
                getOnGetFileInfoListener(), getOnGetFilePreviewListener(), getGetFileImageListener());
        if (files_dialog != null) {
            files_dialog.show();
        }
    };

    public void showReleaseContextMenuDialog() {
        // Only one context menu exists at a time. The field is shared with the info menu and reset
        // in onClosed, so while either menu is open, a request for either one does nothing.
        if (mContextMenuDialog == null) {
            mContextMenuDialog = new ContextMenuDialog(
                    MovesExplorerActivity.this, getString(R.string.release_submenu_item),
                    R.drawable.ofd_btn_context_menu_light,
                    -1, PreferencesActivity.getData().getContextMenuColors(), false,
                    new ContextMenuDialog.OnCloseMenuListener() {

                        @Override
                        public void onClosed(ContextMenuDialog dialog) {
                            mContextMenuDialog = null;
                        }

                        @Override
                        public void onCancelled(ContextMenuDialog dialog) {
                            // NOP
                        }
                    });
            float TEXT_SIZE = 18;
            int BACK_COLOR = PreferencesActivity.getData().getMenuButtonsFaceColor();
            int[] text_colors = new int[] { PreferencesActivity.getData().getTextColor(), PreferencesActivity.getData().getTextShadowColor() };
            // The second button colour is the face colour scaled by 0.7.
            int[] buttons_colors = new int[] { BACK_COLOR, OfdImageButton.scaleColor(0.7f, BACK_COLOR) };
            // With no frames loaded, no entries are added and the menu opens empty.
            if (!mFramesView.isEmpty()) {
                // A clear entry is offered only for a list that is non-empty when the menu is
                // built. The list is then cleared in place after confirmation, so every holder of
                // the same list object sees it emptied.
                if (!Helpers.isEmpty(mRecentFilesList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_recents_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            // Acts only on a non-negative id, and every
                                            // destructive entry asks for confirmation before
                                            // running.
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_recents_item),
                                                        getString(R.string.clear_recents_confirm),
                                                        R.drawable.btn_open_recent_files_light,
                                                        new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mRecentFilesList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                if (!Helpers.isEmpty(mFavouriteFilesList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_favourites_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_favourites_item),
                                                        getString(R.string.clear_favourites_confirm),
                                                        R.drawable.btn_open_favourites_light,
                                                        new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mFavouriteFilesList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                if (!Helpers.isEmpty(mSaveSegmentsList)) {
                    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                            new ItemText(getString(R.string.clear_save_segments_item), TEXT_SIZE, text_colors, false, false,
                                    new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                        @Override
                                        public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                            if (iId >= 0) {
                                                AppHelper.showConfirm(iItemsList.getContext(),
                                                        getString(R.string.clear_save_segments_item),
                                                        getString(R.string.clear_save_segments_confirm),
                                                        R.drawable.btn_open_save_segments_light,
                                                        new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mSaveSegmentsList.clear();
                                                    }
                                                }, null);
                                            }
                                        }

                            }
                    )));
                }
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.reset_colors_item), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            AppHelper.showConfirm(iItemsList.getContext(),
                                                    getString(R.string.reset_colors_item),
                                                    getString(R.string.clear_colors_confirm),
                                                    R.drawable.btn_palette_light,
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            clearColors();
                                                        }
                                                    }, null);
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.reset_preferences_item), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            AppHelper.showConfirm(iItemsList.getContext(),
                                                    getString(R.string.reset_preferences_item),
                                                    getString(R.string.clear_preferences_confirm),
                                                    R.drawable.btn_preferences_light,
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            clearPreferences();
                                                        }
                                                    }, null);
                                        }
                                    }

                        }
                )));
            }
            mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
        }
    }

    public void rotateViewCW() {
        if (getFramesView() != null) {
            getFramesView().rotateViewCW();
            // The output view is refreshed after every rotation so that it matches the new
            // orientation.
            updateOutputView();
        }
    };

    public boolean isOpenGl() {
        // OpenGL output is assumed exactly when the frames view has a renderer.
        return getFramesView() != null && getFramesView().getRenderer() != null;
    }

    public void rotateViewCCW() {
        if (getFramesView() != null) {
            getFramesView().rotateViewCCW();
            updateOutputView();
        }
    };

    public void showInfoContextMenuDialog() {
        // Shares the single-menu rule with the release menu through mContextMenuDialog.
        if (mContextMenuDialog == null) {
            // The title always carries the application version, and the OpenGL note is added only
            // when the frames view has a renderer.
            mContextMenuDialog = new ContextMenuDialog(
                    MovesExplorerActivity.this, getString(R.string.info_submenu_item) +
                            ": v" + AppHelper.getApplicationVersion(MovesExplorerActivity.this) + "." +
                            (isOpenGl() ? (" " + getString(R.string.opengl_output_flag_pref_title_text) + ".") : ""),
                    R.drawable.ofd_btn_context_menu_light,
                    -1, PreferencesActivity.getData().getContextMenuColors(), false,
                    new ContextMenuDialog.OnCloseMenuListener() {

                        @Override
                        public void onClosed(ContextMenuDialog dialog) {
                            mContextMenuDialog = null;
                        }

                        @Override
                        public void onCancelled(ContextMenuDialog dialog) {
                            // NOP
                        }
                    });
            float TEXT_SIZE = 18;
            int BACK_COLOR = PreferencesActivity.getData().getMenuButtonsFaceColor();
            int[] text_colors = new int[] { PreferencesActivity.getData().getTextColor(),
                    PreferencesActivity.getData().getTextShadowColor() };
            int[] buttons_colors = new int[] { BACK_COLOR, OfdImageButton.scaleColor(0.7f, BACK_COLOR) };
            // The info entries appear only when the frames view holds content.
            if (!mFramesView.isEmpty()) {
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.file_info_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showFileInfoDialog();
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.library_info_title_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showLibraryInfoDialog();
                                        }
                                    }

                        }
                )));
                mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttons_colors,
                        new ItemText(getString(R.string.system_info_title_text), TEXT_SIZE, text_colors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {

                                    @Override
                                    public void onClick(BaseItemsDialog<?> iItemsList, ItemText iItem, int iId) {
                                        if (iId >= 0) {
                                            MovesExplorerActivity.this.showSystemInfoDialog();
                                        }
                                    }

                        }
                )));
            }
            mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
        }
    };

}
