/*
 * Shows a list of video segments as dialog rows and sends the user's actions on them to a
 * SaveListener or to the activity: select, OK, load, save, save all, remove, remove those whose
 * output already exists, info and preview. The segment list passed to the constructor is held by
 * reference and is the shared state. Removal actions change it in place, and each SaveListener
 * callback receives it together with the dialog. Rows are built only from valid segments, so row
 * positions and list indices can differ. Save, save-all and load ask for confirmation only while
 * the confirm flag is set, but removing existing segments always asks first.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.ItemVideoSegment;
import ua.taltetec.movesexplorer.tasks.CheckItemsTask;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;
import ua.taltetec.viewutils.VideoSegment;

/**
 * Rows are ItemVideoSegment items; the base dialog drives selection, removal and context menus
 * through the two listeners installed in the constructor.
 */
public class VideoSegmentsDialog extends BaseItemsDialog<ItemVideoSegment> {
    /**
     * The caller's list, held by reference: removeSegment, onRemoveAll and removeExists change it
     * in place, so the caller sees those changes.
     */
    private List<VideoSegment> mSegmentsList = null;

    private SaveListener mSaveListener = null;
    private SimpleDialogListener mPreviewDialogListener = null;
    /**
     * Starts as true, so save, save-all and load confirm before calling the listener until
     * setNecessarySaveConfirm(false) is called.
     */
    private boolean mNecessarySaveConfirmFlag = true;

    private MovesExplorerActivity mMovesExplorerActivity = null;

    public VideoSegmentsDialog(final MovesExplorerActivity movesExplorerActivity, List<VideoSegment> segments,
                               final SaveListener iSaveListener,
                               final BaseDialog.DialogListener dialogListener,
                               final SimpleDialogListener previewDialogListener) {
        // The last argument is the inverse of the file-preview preference.
        super(movesExplorerActivity,
                " ",
                R.drawable.btn_open_save_segments_light,
                -1,
                Helpers.convertDpToPixels(70f, movesExplorerActivity),
                Helpers.convertDpToPixels(52.5f, movesExplorerActivity),
                PreferencesActivity.getData().getDialogColors(),
                false,
                AppHelper.CreateDrawablesListener,
                null,
                null,
                new BasicHelpDialog.OnHelpListener() {
                    @Override
                    public void onHelp(BasicHelpDialog dialog) {
                        // Lists each toolbar button icon with its text; the cancel and OK entries
                        // take the dialog's no and yes button colors.
                        if (dialog != null) {
                            dialog.addTitleItem(R.string.ofd_help_buttons_title);
                            dialog.addItem(R.drawable.btn_delete_item_light,
                                    R.string.ofd_content_description_remove_item);
                            dialog.addItem(R.drawable.btn_delete_all_items_light,
                                    R.string.ofd_remove_all_items_text);
                            dialog.addItem(R.drawable.btn_save_all_light,
                                    R.string.save_all_segments);

                            dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_cancel_dialog_text,
                                    dialog.getNoButtonsColors());

                            dialog.addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text,
                                    dialog.getYesButtonsColors());
                        }
                    }
                },
                dialogListener,
                PreferencesActivity.getData().isFilePreview() == false);

        // The selection listener supplies the per-row behaviour (select, info, preview, remove,
        // remove all) and the image listener draws each row's picture.
        setOnItemSelectedListener(mOnSaveSegmentsSelectedListener);
        setOnGetItemImageListener(mOnGetSaveSegmentsImageListener);

        mSegmentsList = segments;
        mSaveListener = iSaveListener;
        mPreviewDialogListener = previewDialogListener;
        mMovesExplorerActivity = movesExplorerActivity;

        // init runs after the fields are assigned because it builds rows only when mSegmentsList
        // is non-null; calling it earlier would leave the dialog empty.
        init(R.layout.ofd_layout);
    }

    @Override
    protected void init(int iContentViewId) {
        super.init(iContentViewId);

        if (mSegmentsList != null) {
            addItems();
            // Keeps the dialog open after a row is picked.
            setCloseAfterSelection(false);
        }


        ViewGroup llButtonsView = (ViewGroup) findViewById(R.id.ofd_menu_buttons_layout);
        // The save-all button is added to the menu row only when remove-all is available.
        if (isRemoveAllAvailable()) {
            createButton(llButtonsView,
                    R.drawable.btn_save_all_light, convertDpToPixels(3.5f), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAll();
                        }
                    });
        }

        if (mPositiveButton != null)
            mPositiveButton.setVisibility(View.VISIBLE);

        setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress),
                R.id.browseProgress);
        updateProgressColor(R.id.browseProgress, getButtonsFaceColor());
    }

    /**
     * Appends one row per valid segment, in list order. Invalid segments get no row, which is why
     * removeSegment has to translate row positions into list indices.
     */
    protected void addItems() {
        int[] textColors = new int[]{getTextColor(), getTextShadowColor()};
        for (VideoSegment vs : mSegmentsList) {
            if (vs.isValid())
                addItem(createEntry(-1, new int[1], new ItemVideoSegment(vs, textColors, 20.0f, null)));
        }
    }

    @Override
    public void update() {
        // Rebuilds every row from the current list instead of patching rows, so changes made to
        // mSegmentsList elsewhere show up. A null or empty list closes the dialog instead, for
        // example after the last segment is removed.
        if (!Helpers.isEmpty(mSegmentsList)) {
            if (mInitialList != null)
                mInitialList.clear();
            addItems();
            update(mInitialList);
        } else
            dismiss();
    }

    @SuppressWarnings("unused")
    public VideoSegment getVideoSegment(int index) {
        VideoSegment result = null;
        if (checkPosition(index)) {
            ItemText item = getItemValue(index);
            if (item != null && item instanceof ItemVideoSegment && ((ItemVideoSegment)item).isValid())
                result = getItemValue(index).getVideoSegment();
        }

        return result;
    }

    @SuppressWarnings("unused")
    protected static void getVideoSegment(final BaseItemsDialog<?> dlg, int index,
                                          final VideoSegment.OnReadVideoSegmentListener onReadVideoSegmentListener) {
        if (onReadVideoSegmentListener != null && dlg != null && dlg.checkPosition(index)) {
            final ItemText item = dlg.getItemValue(index);
            if (item != null && item instanceof ItemVideoSegment && ((ItemVideoSegment)item).isValid()) {
                final VideoSegment itemVideoSegment = ((ItemVideoSegment)dlg.getItemValue(index)).getVideoSegment();
                if (VideoSegment.isValid(itemVideoSegment)) {
                    if (itemVideoSegment.isWholeFile() && dlg != null && dlg instanceof VideoSegmentsDialog) {
                        ((VideoSegmentsDialog)dlg).readVideoSegmentData(itemVideoSegment, onReadVideoSegmentListener);
                    } else {
                        if (onReadVideoSegmentListener != null)
                            onReadVideoSegmentListener.onRead(itemVideoSegment, itemVideoSegment);
                    }
                }
            }
        }
    }

    /**
     * The row scan and PreviewDialog creation are posted to the dialog's handler rather than run
     * inline; the preview is 350 dp square.
     */
    public void showPreviewDialog(final Context context, final BaseItemsDialog<?> dlg, final VideoSegment vs) {
        if (VideoSegment.isValid(vs)) {
            final int w = Helpers.convertDpToPixels(350.0f, context);
            final int h = Helpers.convertDpToPixels(350.0f, context);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    List<ItemEntry<Integer, VideoSegment>> items = new ArrayList<ItemEntry<Integer, VideoSegment>>();
                    // Row of vs among the collected entries; stays -1 when vs is not found or is
                    // filtered out by the extension check.
                    int index = -1;
                    for (int i = 0; i < dlg.getItemsAmount(); ++i) {
                        VideoSegment item = getVideoSegment(i);
                        if (VideoSegment.isValid(item) && AppHelper.checkExtension(item.getSourceFilePath())) {
                            if (vs.equals(item))
                                index = i;
                            // Each entry pairs the row position with its segment, so rows skipped
                            // here keep their original numbers in the preview.
                            items.add(new ItemEntry<Integer, VideoSegment>(i, item));
                        }
                    }
                    PreviewDialog previewDialog = new PreviewDialog(
                            mHandler,
                            context,
                            R.drawable.btn_preview_light,
                            w, h,
                            index,
                            items,
                            AppHelper.CreateDrawablesListener,
                            mPreviewDialogListener,
                            new PreviewDialog.ClosePreviewListener() {
                                @Override
                                public void onClose(PreviewDialog pd, int openedItemIndex) {
                                    // Selects the row that was showing when the preview closed; a
                                    // negative index leaves the selection alone.
                                    if (dlg != null && openedItemIndex >= 0)
                                        dlg.setSelection(openedItemIndex, null);
                                }
                            }
                    );
                    previewDialog.show();
                }
            });
        }
    }

    @Override
    protected void initContextMenuItems(ContextMenuDialog dlg, final int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors) {
        super.initContextMenuItems(dlg, selectedIndex, itemTextSize, textColors, buttonsColors);

        // The per-row actions capture selectedIndex, the row the menu was opened for, and ignore
        // the index passed to onClick.
        if (!Helpers.isEmpty(getList()) && getList().size() > 0) {
            dlg.addItem(dlg.createEntry(R.drawable.btn_load_segment_light, buttonsColors,
                    new ItemText(R.string.load_segment, itemTextSize, textColors, false, false,
                            new BaseItemsDialog.OnItemClickListener<ItemText>() {
                                @Override
                                public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
                                    doLoadSegment(selectedIndex);
                                }
                            })));

            dlg.addItem(dlg.createEntry(R.drawable.btn_remove_exists_light, buttonsColors,
                    new ItemText(R.string.remove_exists_segments, itemTextSize, textColors, false, false,
                            new BaseItemsDialog.OnItemClickListener<ItemText>() {
                                @Override
                                public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
                                    doRemoveExists();
                                }
                            })));

            // Save is offered only for rows the dialog allows removing.
            if (isRemoveAvailable(selectedIndex))
                dlg.addItem(dlg.createEntry(R.drawable.btn_save_light, buttonsColors,
                        new ItemText(R.string.save_segment_item, itemTextSize, textColors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {
                                    @Override
                                    public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
                                        save(selectedIndex);
                                    }
                                })));
        }

        // Save all needs at least two rows and remove-all availability.
        if (!Helpers.isEmpty(getList()) && getList().size() > 1) {
            if (isRemoveAllAvailable()) {
                dlg.addItem(dlg.createEntry(R.drawable.btn_save_all_light, buttonsColors,
                        new ItemText(R.string.save_all_segments, itemTextSize, textColors, false, false,
                                new BaseItemsDialog.OnItemClickListener<ItemText>() {
                                    @Override
                                    public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
                                        saveAll();
                                    }
                                })));
            }
        }
    }

    /**
     * Reports the segment through onChange. Nothing happens without a listener or for a null or
     * invalid segment, which is what change gets for a bad row.
     */
    protected void doChange(VideoSegment vs) {
        if (mSaveListener != null && VideoSegment.isValid(vs)) {
            mSaveListener.onChange(getInstance(), mSegmentsList, vs);
        }
    }

    /**
     * Maps the row to its segment; an out-of-range row gives null and therefore no callback.
     */
    protected void change(int selectedIndex) {
        doChange(getVideoSegment(selectedIndex));
    }

    protected void doSave(final VideoSegment vs) {
        if (VideoSegment.isValid(vs) && mSaveListener != null) {
            mSaveListener.onSave(getInstance(), mSegmentsList, vs);
        }
    }

    /**
     * With confirmation on, the listener is called only from the confirm Runnable after the user
     * accepts, and the message shows the segment's output file name. vs is final so that Runnable
     * can capture it.
     */
    protected void save(int selectedIndex) {
        final VideoSegment vs = getVideoSegment(selectedIndex);
        if (VideoSegment.isValid(vs)) {
            if (isNecessarySaveConfirm()) {
                AppHelper.showConfirm(getContext(), getContext().getString(R.string.save_segment_item),
                        String.format(Locale.getDefault(), getContext().getString(R.string.save_segment_confirm_format_text),
                                vs.getSegmentFileName()),
                        R.drawable.btn_save_light, new Runnable() {
                            @Override
                            public void run() {
                                doSave(vs);
                            }
                        }, null);
            }  else {
                doSave(vs);
            }
        }
    }

    protected void doSaveAll() {
        if (mSaveListener != null) {
            mSaveListener.onSaveAll(getInstance(), mSegmentsList);
        }
    }

    /**
     * Hands the whole list, invalid segments included, to onSaveAll. The confirm flag decides
     * whether a confirmation dialog comes first.
     */
    protected void saveAll() {
        if (isNecessarySaveConfirm())
            AppHelper.showConfirm(getContext(), getContext().getString(R.string.save_all_segments),
                    getContext().getString(R.string.save_all_segment_confirm_text), R.drawable.btn_save_all_light,
                    new Runnable() {
                        @Override
                        public void run() {
                            doSaveAll();
                        }
                    }, null);
        else
            doSaveAll();
    }

    public boolean isNecessarySaveConfirm() {
        return mNecessarySaveConfirmFlag;
    }

    public void setNecessarySaveConfirm(boolean value) {
        mNecessarySaveConfirmFlag = value;
    }

    @Override
    public int getDefaultResId() {
        return R.drawable.ic_fragment;
    }

    @Override
    public void updateTitle() {
        // Counts every list entry, invalid ones included, so the number can exceed the rows shown:
        // 3 segments with one invalid give a count of 3 but 2 rows. A null or empty list gives 0.
        String title = String.format(Locale.getDefault(), getContext().getString(R.string.save_segments_title_format_text),
                !Helpers.isEmpty(mSegmentsList) ? mSegmentsList.size(): 0);
        setTitle(title);
    }

    /**
     * Returns the listener's onLoad answer, or false when there is no listener or the row has no
     * valid segment; doLoadSegment ignores this result.
     */
    protected boolean loadSegment(int selected_index) {
        boolean result = false;

        VideoSegment vs = getVideoSegment(selected_index);
        if (mSaveListener != null && VideoSegment.isValid(vs))
            result = mSaveListener.onLoad(getInstance(), mSegmentsList, vs);

        return result;
    }

    protected void removeExists() {
        // Checks the segments on a CheckItemsTask and drops those whose output file already exists
        // as a readable video. The shared list is only replaced in onFinish, so it stays unchanged
        // while the checks run.
        CheckItemsTask.start(mMovesExplorerActivity, mSegmentsList, new CheckItemsTask.OnCheckItemsListener<VideoSegment>() {
            // Each task run gets its own working copy of every item, made before the checks start.
            final List<VideoSegment> mResultSegments = new ArrayList<>(mSegmentsList);

            @Override
            public void onStart(List<VideoSegment> items) {
            }

            @Override
            public boolean onCheckItem(List<VideoSegment> items, VideoSegment item, int index) {
                // Kept unless its output file exists and opens as a video.
                boolean result = true;
                if (VideoSegment.isValid(item)) {
                    File file = new File(item.getSegmentFilePath());
                    if (BaseFilesListDialog.isReadable(file)) {
                        VideoSegment vs = VideoSegment.create(file.getAbsolutePath(),
                                file.getAbsolutePath(), false);
                        if (VideoSegment.isValid(vs))
                            result = false;
                        else
                            result = true;
                    }
                }
                if (!result) {
                    // Removes by equality from the working copy only; mSegmentsList is not touched
                    // here.
                    mResultSegments.remove(item);
                }
                return result;
            }

            @Override
            public void onFinish(List<VideoSegment> items, boolean status) {
                // Applies the result only if the task reports success and something was dropped.
                // For example, 3 segments with 2 existing outputs leave a copy of 1: the list is
                // cleared and refilled with that 1, a toast is shown and the rows are rebuilt. If
                // every output exists, the list ends empty and update() closes the dialog.
                if (status && mSegmentsList.size() != mResultSegments.size()) {
                    // The list is cleared and refilled in place rather than reassigned, so the
                    // caller holding the same list sees the result.
                    mSegmentsList.clear();
                    mSegmentsList.addAll(mResultSegments);
                    Helpers.showToast(mMovesExplorerActivity, getString(R.string.existing_segments_were_removed_text), false);
                    update();
                }
            }
        });
    }

    /**
     * Removes the list entry behind a row and returns whether one was found. For [valid A, invalid
     * B, valid C], row 1 skips B and removes C at list index 2. A row past the last valid segment
     * removes nothing and returns false.
     */
    protected boolean removeSegment(int position) {
        boolean result = false;

        if (mSegmentsList != null && position >= 0 && position < mSegmentsList.size()) {
            // Rows skip invalid segments, so map the row position to its list index.
            int row = 0;
            for (int i = 0; i < mSegmentsList.size(); ++i) {
                if (mSegmentsList.get(i).isValid()) {
                    if (row == position) {
                        mSegmentsList.remove(i);
                        result = true;
                        break;
                    }
                    ++row;
                }
            }
        }

        return result;
    }

    /**
     * Loading also asks first while the confirm flag is set, under the save-segment title; an
     * empty list skips everything.
     */
    protected void doLoadSegment(final int selected_index) {
        if (!Helpers.isEmpty(mSegmentsList)) {
            if (isNecessarySaveConfirm()) {
                AppHelper.showConfirm(getContext(), getContext().getString(R.string.save_segment_item),
                        getContext().getString(R.string.load_segment_confirm_message),
                        0, new Runnable() {
                            @Override
                            public void run() {
                                loadSegment(selected_index);
                            }
                        }, null);
            } else {
                loadSegment(selected_index);
            }
        }
    }

    /**
     * Always asks for confirmation, whatever the confirm flag says, before starting the file
     * check.
     */
    protected void doRemoveExists() {
        if (!Helpers.isEmpty(mSegmentsList)) {
            AppHelper.showConfirm(getContext(), getContext().getString(R.string.save_segment_item),
                    getContext().getString(R.string.remove_exists_segments_confirm_message),
                    R.drawable.btn_remove_exists_light, new Runnable() {
                        @Override
                        public void run() {
                            removeExists();
                        }
                    }, null);
        }
    }

    /**
     * Asks the activity to read the segment's data and forwards the result only when it is valid.
     * An invalid result, or a missing activity, segment or listener, means the caller's listener
     * is never called.
     */
    protected void readVideoSegmentData(VideoSegment inputVideoSegment,
                                        final VideoSegment.OnReadVideoSegmentListener onReadVideoSegmentListener) {
        if (mMovesExplorerActivity != null && VideoSegment.isValid(inputVideoSegment) && onReadVideoSegmentListener != null) {
            mMovesExplorerActivity.readVideoSegmentData(inputVideoSegment, true, new VideoSegment.OnReadVideoSegmentListener() {
                @Override
                public void onRead(VideoSegment inputVideoSegment, VideoSegment resultVideoSegment) {
                    if (VideoSegment.isValid(resultVideoSegment) && onReadVideoSegmentListener != null) {
                        onReadVideoSegmentListener.onRead(inputVideoSegment, resultVideoSegment);
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    protected boolean showVideoSegmentInfo(VideoSegment vs) {
        boolean result = false;

        if (VideoSegment.isValid(vs)) {
            AppHelper.showMessage(getContext(), getString(R.string.segment_info_text),
                    R.drawable.btn_info_light, vs.getInfo());
            result = true;
        }

        return result;
    }

    @Override
    protected boolean doOk() {
        int selectedIndex = getSelectedIndex();
        boolean result = checkPosition(selectedIndex) && super.doOk();
        if (result)
            change(selectedIndex);

        return result;
    }

    /**
     * Gives the dialog reference passed to every SaveListener callback.
     */
    protected VideoSegmentsDialog getInstance() {
        return this;
    }

    /**
     * Returns null while the dialog is not showing. With file preview on, the row's own segment
     * image is used. Otherwise the resource iId is shaded, with the dialog's default resource also
     * passed, and blended with the buttons face color.
     */
    private BaseItemsDialog.OnGetItemImageListener<ItemVideoSegment> mOnGetSaveSegmentsImageListener =
            new BaseItemsDialog.OnGetItemImageListener<ItemVideoSegment>() {
                @Override
                public Bitmap onGetItemImage(BaseItemsDialog<?> dlg, ItemVideoSegment it, Integer iId,
                                             int[] iBlendColors, int iWidth, int iHeight) {
                    return dlg != null && dlg.isShowing() ? (it != null && (it instanceof ItemVideoSegment)
                            && PreferencesActivity.getData().isFilePreview() ?
                            it.getImage(dlg.getContext(), iWidth, iHeight) :
                            blendBitmap(AppHelper.getShadedResourceImage(dlg.getContext(), iId, dlg.getDefaultResId(), iWidth, iHeight, PreferencesActivity.getData().isFilePreview()),
                                    getButtonsFaceColor())) : null;
                }
            };
    private OnItemSelectedListener<ItemVideoSegment> mOnSaveSegmentsSelectedListener =
            new OnItemSelectedListener<ItemVideoSegment>() {
        @Override
        public boolean isItemSelectable(BaseItemsDialog<?> iDialog, int index) {
            return iDialog != null && iDialog.checkPosition(index);
        }

        @Override
        public boolean isInfoNeeded(BaseItemsDialog<?> iDialog, int index) {
            return isItemSelectable(iDialog, index);
        }

        @Override
        public boolean onItemSelected(BaseItemsDialog<?> iDialog, int index) {
            // Selecting a row only notifies onChange through change, then answers false.
            change(index);
            return false;
        }

        @Override
        public boolean onGetItemInfo(BaseItemsDialog<?> iDialog, int index, String iDescription) {
            final VideoSegment vs = VideoSegmentsDialog.this.getVideoSegment(index);
            boolean result = VideoSegmentsDialog.this.showVideoSegmentInfo(vs);

            return result;
        }

        @Override
        public boolean onGetItemPreview(BaseItemsDialog<?> iDialog, int index, String iDescription) {
            VideoSegment vs = VideoSegmentsDialog.this.getVideoSegment(index);
            if (VideoSegment.isValid(vs))
                showPreviewDialog(getContext(), iDialog, vs);

            // Answers true even when the row has no valid segment and no preview is shown.
            return true;
        }

        @Override
        public void onException(BaseItemsDialog<?> iDialog, Throwable e) {
            AppHelper.showErrorMessage(getContext(), "BaseItemsDialog.OnItemSelectedListener.onException", e,
                    "",null);
        }

        @Override
        public boolean isRemoveAvailable(BaseItemsDialog<?> iDialog, int index) {
            // Any non-negative row counts as removable; removeSegment then returns false for rows
            // it cannot map to a segment.
            return index >= 0;
        }

        @Override
        public boolean onRemoveItem(BaseItemsDialog<?> iDialog, int index) {
            return removeSegment(index);
        }

        @Override
        public boolean isRemoveAllAvailable(BaseItemsDialog<?> iDialog) {
            return true;
        }

        @Override
        public boolean onRemoveAll(BaseItemsDialog<?> iDialog) {
            // Empties the caller's list in place, invalid segments included.
            mSegmentsList.clear();
            return true;
        }

        @Override
        public void onInitContextMenuItems(BaseItemsDialog<?> dialog, ContextMenuDialog contextMenuDialog,
                                           int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors) {

        }
    };

    /**
     * Every callback receives the dialog and its live segment list. An implementation can
     * therefore change the list and call update() to redraw the rows, or to close the dialog once
     * the list is empty.
     */
    public interface SaveListener {
        void onSave(VideoSegmentsDialog dlg, List<VideoSegment> segments, VideoSegment vs);
        boolean onLoad(VideoSegmentsDialog dlg, List<VideoSegment> segments, VideoSegment vs);
        void onChange(VideoSegmentsDialog dlg, List<VideoSegment> segments, VideoSegment vs);
        void onSaveAll(VideoSegmentsDialog dlg, List<VideoSegment> segments);
    }
}
