/*
 * Shows a fixed list of files given by the caller instead of browsing a directory, with sorting
 * turned off and optional remove, rename and move actions. The constructor sets the action flags,
 * runs init and shows the dialog when asked to. init hides the go-up button, adds a remove-all
 * button when allowed and loads the list on a background thread. Selecting an item, by a click or
 * through setSelection, writes that item's file name into the path view, and the title carries the
 * current item count.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.util.List;
import java.util.Map;

import ua.taltetec.openfiledialog.controls.ImagesListView;
import ua.taltetec.openfiledialog.misc.ItemData;

public class FilesListDialog extends BaseFilesListDialog {

    /**
     * The list's original selection listener, kept so the wrapper installed in initListView can
     * still forward each event to it.
     */
    protected AdapterView.OnItemSelectedListener mOldOnItemSelectedListener = null;
    /**
     * The caller's items; refresh and the loader thread rebuild the displayed list from them.
     */
    protected List<ItemData> mFiles = null;

    public FilesListDialog(Context context,
                           final String title,
                           final int iTitleImageId,
                           final String dir,
                           final String file,
                           final String findText,
                           final List<ItemData> iFiles,
                           final Map<String, Integer> colors,
                           final DialogListener dialogListener,
                           final BasicHelpDialog.OnHelpListener onHelpListener,
                           final CreateDrawablesListener iCreateDrawablesListener,
                           final OnRenamedFileProcessListener iOnRenamedFileProcessListener,
                           final OnFileSelectedListener iOnFileSelectedListener,
                           final OnGetFileImageListener iOnGetFileImageListener,
                           final boolean removeItemsFlag,
                           final boolean renameItemsFlag,
                           final boolean moveItemsFlag,
                           final boolean iShowFlag,
                           final boolean isStaticImagesFlag) {
        super(context, title, iTitleImageId, dir, file, null, findText, colors, dialogListener, onHelpListener, iCreateDrawablesListener, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener, isStaticImagesFlag);
        mRemoveItemsFlag = removeItemsFlag;
        mRenameItemsFlag = renameItemsFlag;
        mMoveItemsFlag = moveItemsFlag;
        // Remove-all is offered under the same flag as removing single items.
        mRemoveAllItemsFlag = removeItemsFlag;
        mSortFlag = false;

        init(R.layout.ofd_layout, dir, file, iFiles, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);

        if(iShowFlag) {
            show();
        }
    }

    @Override
    protected String getFileDisplayText(File iFile) {
        // Directories keep the base display text, while a plain file shows its whole absolute
        // path, such as /sdcard/Music/a.mp3.
        return iFile.isDirectory() ? super.getFileDisplayText(iFile) : iFile.getAbsolutePath().toString();
    }

    @Override
    public void setSelection(final int iIndex, ImagesListView.OnSelectedListener iOnSelectedListener) {
        super.setSelection(iIndex, iOnSelectedListener);
        if(getListView() != null) {
            // Posted to the list view so the path view is updated on the UI thread after the base
            // selection is applied; the item text is read as a path, so /sdcard/Music/a.mp3 puts
            // a.mp3 in the path view.
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    File file = new File(getItemText(iIndex));
                    if(file != null) {
                        updatePathView(file.getName().toString());
                    }
                }
            });
        }
    }

    @Override
    protected void updateTitle() {
        // Skipped when there is no title or no adapter yet, since there is nothing to count.
        if(mTitle != null && !mTitle.isEmpty() && getAdapter() != null) {
            // Appends the item count, e.g. "Files" with 12 items becomes "Files (12)".
            // The title without the count is kept, so each update counts anew.
            String Title = mTitle;
            setTitle(Title + String.format(" (%d)", getAdapter().getCount()));
            mTitle = Title;
        }
    }

    @Override
    protected ImagesListView initListView(List<Map<String, ?>> ioList) {
        ImagesListView result = super.initListView(ioList);

        if(result != null) {
            mOldOnItemSelectedListener = result.getOnItemSelectedListener();
            result.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Routes each list selection through setSelection so the path view follows it,
                    // then lets the old listener see the event as before.
                    setSelection(i, null);
                    if(mOldOnItemSelectedListener != null) {
                        mOldOnItemSelectedListener.onItemSelected(adapterView, view, i, l);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With no selection the path view is cleared before the old listener is told.
                    updatePathView("");
                    if(mOldOnItemSelectedListener != null) {
                        mOldOnItemSelectedListener.onNothingSelected(adapterView);
                    }
                }
            });
        }

        return result;
    }

    protected void init(int iContentViewId, String dir, String file, List<ItemData> iFiles, OnRenamedFileProcessListener iOnRenamedFileProcessListener, OnFileSelectedListener iOnFileSelectedListener, OnGetFileImageListener iOnGetFileImageListener) {

        // Stored before super.init so mFiles is already set when the list is loaded below.
        mFiles = iFiles;

        super.init(iContentViewId, dir, file, iOnRenamedFileProcessListener, iOnFileSelectedListener, iOnGetFileImageListener);

        // A fixed list has no parent folder to go up to.
        findViewById(R.id.ofd_go_up).setVisibility(View.GONE);

        if(isRemoveAllAvailable()) {
            createButton((ViewGroup) findViewById(R.id.ofd_menu_buttons_layout), R.drawable.btn_delete_all_items_light, 0, new View.OnClickListener() {
                public void onClick(View v) {
                    doRemoveAll();
                }
            });
        }

        // Loads the list in the background, then shows the buttons panel on the UI thread
        new Thread(new Runnable() {
            public void run() {
                // Controls are disabled and progress shown while initFilesList and update run off
                // the UI thread; update receives an empty path.
                setControlsEnable(false);
                showProgress(true);
                update("", initFilesList(mFiles));
                showProgress(false);
                setControlsEnable(true);
                // The buttons panel is shown through the handler so the change happens on the UI
                // thread, and only when a handler exists.
                if(getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showButtonsPanel(isRemoveAllAvailable(), true, false);
                        }
                    });
                }
            }
        }).start();
    }

    protected void refresh() {
        // Rebuilds the displayed items from mFiles while keeping the current path.
        update(getCurrentPath(), initFilesList(mFiles));
    }
}
