/*
 * Shows a list of items in a dialog, where each row holds a Map.Entry of an ItemImage key and a T
 * value. Rows are collected in mInitialList through addItem or initItemsList. onCreate then calls
 * update, which builds the ImagesListView and a SimpleAdapter on the UI thread, and the adapter's
 * getView fills each row through initItemView. Row images come from OnGetItemImageListener,
 * fetched at once when images are static and through per-row background tasks otherwise, with
 * ImagesList.getUpdatingBitmap() shown until they are ready. Selection, removal, the context menu
 * and closing are decided through OnItemSelectedListener, and mSelectedIndex is the selection
 * state the dialog shares with the list view.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.openfiledialog.controls.ImagesListView;
import ua.taltetec.openfiledialog.controls.ItemImageView;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.controls.RowLayout;
import ua.taltetec.openfiledialog.misc.FileData;
import ua.taltetec.openfiledialog.misc.GetImageRunnable;
import ua.taltetec.openfiledialog.misc.ImagesList;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.ItemImage;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.RunnableWrapper;
import ua.taltetec.openfiledialog.misc.SimpleAnimationListener;

/**
 * T is the value type of each row entry. ItemText members such as getText, getTextId, getTextSize,
 * getTextColors and getStyle drive the row label, and getOnItemClickListener is used when an item
 * is chosen.
 */
public class BaseItemsDialog <T extends ItemText> extends BaseInputDialog {
//------------------------------------------------------------------------------
    protected static final String IMAGE_KEY = "itemimage";
    /**
     * Each row map stores the Map.Entry under ITEM_KEY and a drawable id under IMAGE_KEY. The
     * adapter maps only ITEM_KEY onto the row text view, so IMAGE_KEY only carries the placeholder
     * id.
     */
    protected static final String ITEM_KEY = "itemdata";
    protected static final String REMOVE_KEY = "removebtn";

    /**
     * Menu ids run consecutively from 101: IDM_REMOVE is 102, IDM_REMOVE_ALL 103, IDM_DISMISS 104
     * and IDM_PREVIEW 105.
     */
    protected static final int IDM_INFO         = 101;
    protected static final int IDM_REMOVE       = IDM_INFO + 1;
    protected static final int IDM_REMOVE_ALL   = IDM_REMOVE + 1;
    protected static final int IDM_DISMISS      = IDM_REMOVE_ALL + 1;
    protected static final int IDM_PREVIEW      = IDM_DISMISS + 1;

//------------------------------------------------------------------------------
protected static final int GlobalItemResId = R.drawable.ic_empty_item;
//------------------------------------------------------------------------------
    protected ContextMenuDialog mContextMenuDialog = null;

/**
 * The row at this index is drawn bold with the selection background, and update selects it when
 * checkPosition accepts it. A value of -1 or any index past the end makes update select row 0
 * instead.
 */
protected Integer               mInitialIndex = -1;
/**
 * Both sizes are written into each row image view's layout params and also cap the bitmap size
 * requested in getItemImage(int, int[], T). A value of 0 is clamped there to 1 before the cap is
 * applied.
 */
protected int                   mItemImgWidth = 0;
protected int                   mItemImgHeight = 0;

/**
 * Holds the single-thread executor for the current initTask run. releaseExecutor clears this field
 * before it shuts the executor down, and every new initTask creates a fresh one.
 */
private ExecutorService         mExecutor = null;
private ProgressBar             mProgress = null;
/**
 * While the progress bar is visible, this timer calls updateProgress every 100 ms. It is replaced
 * on every showProgress call and cancelled in dismiss.
 */
private Timer                   mProgressTimer = null;
/**
 * Guards mProgressTimer, because showProgress can run on the init worker thread while dismiss runs
 * on the UI thread.
 */
private final Object            mProgressTimerLock = new Object();

/**
 * When true, a finished selection dismisses the dialog. chooseItemAndClose and chooseItem both
 * read this flag.
 */
private boolean                 mCloseAfterSelectionFlag = true;
/**
 * Fixed at construction. When true, loadItemImage fetches bitmaps on the calling thread and
 * checkPosition skips the list-size check.
 */
private boolean                 mIsStaticImagesFlag = false;
/**
 * -1 means that nothing is selected. The value is kept even while no list view exists, so
 * initListView can reapply it to a new list view.
 */
private int mSelectedIndex = -1;
/**
 * Lets the ImagesListView read and write mSelectedIndex directly, so the dialog and the list view
 * always agree on one selection value.
 */
private ImagesListView.OnSelectedIndexListener mOnSelectedIndexListener =
    new ImagesListView.OnSelectedIndexListener() {
    @Override public int onGetSelectedIndex(ImagesListView ilv) {
        return mSelectedIndex;
    }
    @Override public void onSetSelectedIndex(ImagesListView ilv, int value) {
        mSelectedIndex = value;
    }};

/**
 * Rows waiting to be shown. initItemsList replaces this list and addItem appends to it, and update
 * and doShow hand it to the list view and adapter.
 */
protected List<Map<String, ?>>  mInitialList = new ArrayList<Map<String, ?>>();

/**
 * Replaced only by initListView and cleared by releaseListView. getList, getAdapter and
 * getItemsAmount all return null or 0 while it is null.
 */
private ImagesListView          mListView = null;


/**
 * The selection listener gates selecting, removing, info and preview for each row. Any predicate
 * that consults it returns false when it is null.
 */
protected OnItemSelectedListener<T> mOnItemSelectedListener = null;
protected OnGetItemImageListener<T> mOnGetItemImageListener = null;

/**
 * When set, row labels get a "position: " prefix and drawPosition paints the index onto freshly
 * fetched bitmaps.
 */
protected boolean               mShowItemNumberFlag = false;

/**
 * chooseItemAndClose resets both strings to empty when a selection is rejected and the dialog
 * closes.
 */
protected String mSelectedPath = "";
protected String mSelectedFileName = "";

/**
 * While true, initItemView skips all image setup and the image click handlers for rows.
 * chooseItemAndClose and chooseItem set it to true before they dismiss after a successful
 * selection.
 */
protected boolean mFileSelectedActiveFlag = false;
//------------------------------------------------------------------------------
public interface OnItemSelectedListener<T> {
    /**
     * Return true to accept the selection. chooseItemAndClose then marks the file as selected, and
     * on false it clears the selected path and name. When close-after-selection is set, the dialog
     * is dismissed in both cases.
     */
    boolean onItemSelected(BaseItemsDialog<?> aDialog, int iPosition);
    /**
     * Returning true from onRemoveItem lets the slide-out animation run and remove the row, and
     * returning true from onRemoveAll lets the fade-out clear the list.
     */
    boolean onRemoveItem(BaseItemsDialog<?> aDialog, int iPosition);
    boolean onRemoveAll(BaseItemsDialog<?> aDialog);
    /**
     * Receives failures from the init task, from row removal, from item selection and from image
     * tasks that go through processException.
     */
    void onException(BaseItemsDialog<?> aDialog, Throwable fe);
    /**
     * The results of onGetItemInfo are ignored. For onGetItemPreview, a true result stops an image
     * tap from also selecting the row.
     */
    boolean onGetItemInfo(BaseItemsDialog<?> aDialog, int iIndex, String iFileName);
    boolean onGetItemPreview(BaseItemsDialog<?> aDialog, int iIndex, String iFileName);
    /**
     * Called before the built-in entries are added, so any entries added here appear first in the
     * menu. The index is -1 when no row is involved.
     */
    void onInitContextMenuItems(BaseItemsDialog<?> aDialog, ContextMenuDialog iDlg, int iPosition,  float iTextSize,
                                int[] iTextColors, int[] iButtonsColors);
    /**
     * These predicates are only consulted after checkPosition accepts the index, except
     * isRemoveAllAvailable, which takes no index.
     */
    boolean isRemoveAvailable(BaseItemsDialog<?> aDialog, int iPosition);
    boolean isRemoveAllAvailable(BaseItemsDialog<?> aDialog);
    boolean isItemSelectable(BaseItemsDialog<?> aDialog, int iPosition);
    boolean isInfoNeeded(BaseItemsDialog<?> aDialog, int iPosition);
}
//------------------------------------------------------------------------------
public interface OnGetItemImageListener<T> {
    /**
     * width and height arrive already reduced by 8 pixels. A null result makes the caller decode
     * GlobalItemResId instead.
     */
    Bitmap onGetItemImage(BaseItemsDialog<?> aDialog, T iItem, Integer iImageId, int[] iBlendColors, int width, int height);
}
//------------------------------------------------------------------------------
public interface OnItemClickListener<T> {
    /**
     * Called by chooseItem before OnItemSelectedListener.onItemSelected, and also used as the
     * action of each context menu entry.
     */
    void onClick(BaseItemsDialog<?> aDialog,  T iValue, int iIndex);
}
//------------------------------------------------------------------------------
public BaseItemsDialog(Context iContext, String iTitle, int iIconId,
                                   Integer iInitialIndex, int itemImgWidth, int itemImgHeight,
                                   Map<String, Integer> iColors, boolean iInit, BaseDialog.CreateDrawablesListener iCreateDrawablesListener,
                                   OnItemSelectedListener<T> iOnItemSelectedListener, OnGetItemImageListener<T> iOnGetItemImageListener,
                       BasicHelpDialog.OnHelpListener onHelpListener, BaseDialog.DialogListener aDialogListener,
                                   boolean isStaticImagesFlag) {
    // The animation and theme come from static methods because instance methods cannot be called
    // before super returns.
    super(iContext, iTitle, iIconId, iColors, getDialogAnimation(), iCreateDrawablesListener,
            aDialogListener, onHelpListener, getDialogTheme());
    mIsStaticImagesFlag = isStaticImagesFlag;
    mInitialIndex = iInitialIndex;
    mItemImgWidth = itemImgWidth;
    mItemImgHeight = itemImgHeight;
    setOnItemSelectedListener(iOnItemSelectedListener);
    setOnGetItemImageListener(iOnGetItemImageListener);

    // With iInit false, nothing is inflated here, and the views looked up in init do not exist
    // until init is called.
    if (iInit)
        init(R.layout.ofd_layout);
}
//------------------------------------------------------------------------------
protected void releaseListView() {
    // The field is cleared before release, so any code that calls getListView during or after the
    // release sees null and skips the old view.
    ImagesListView lv = mListView;
    mListView = null;
    if (lv != null)
        lv.release();
}
//------------------------------------------------------------------------------
protected ImagesListView initListView(final List<Map<String, ?>> ioList) {
    // The previous list view is released first, so its image tasks and adapter are not left
    // attached to the rows being replaced.
    releaseListView();
    // create may return null, and in that case mListView also becomes null and every
    // list-dependent call turns into a no-op.
    ImagesListView Result = ImagesListView.create(this, ioList, isStaticImages(), mOnSelectedIndexListener);
    if (Result != null) {
        Result.setOnItemLongClickListener(mOnItemLongClickListener);
        Result.setOnItemClickListener(mOnItemClickListener);
        Result.setOnScrollListener(mOnScrollListener);
        // createAdapter leaves the list view without a new adapter when ioList is empty.
        createAdapter(Result, ioList);
        // Reapplies mSelectedIndex, which may have been set before this list view existed.
        Result.setSelection(mSelectedIndex, null);
    }
    mListView = Result;
    return Result;
}
//------------------------------------------------------------------------------
@Override protected void init(int iContentViewId) {
    // The selection is reset before the layout is inflated, so no stale index carries over into
    // the new content.
    mSelectedIndex = -1;
    super.init(iContentViewId);
    setSeparatorColors(R.id.top_separator);
    setSeparatorColors(R.id.ofd_separator_1);
    mProgress = (ProgressBar )findViewById(R.id.browseProgress);
    setVisibility(mProgress, View.GONE);
    setSeparatorColors(R.id.ofd_bottom_separator);
    // The remove-all button is created only when the listener allows it, and the same check
    // decides whether the buttons panel is shown.
    if (isRemoveAllAvailable()) {
        createButton((ViewGroup) findViewById(R.id.ofd_menu_buttons_layout), R.drawable.btn_delete_all_items_light, 0, new View.OnClickListener() {
            @Override public void onClick(View v) {
                doRemoveAll();
        }});
    }
    showButtonsPanel(isRemoveAllAvailable(), true, false);
    setVisibility(findViewById(R.id.ofd_top_bar), View.GONE);
    setVisibility(findViewById(R.id.ofd_go_folder_layout), View.GONE);
    // The indeterminate progress drawable is tinted to match the button face colour.
    setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ofd_gray_progress), R.id.browseProgress);
    updateProgressColor(R.id.browseProgress, getButtonsFaceColor());

}   //  init()
//------------------------------------------------------------------------------
@Override
public void initWindowLayout() {
    // The width comes from getLayoutWidth (full width on narrow screens, 700 dp otherwise), and
    // the height wraps the content.
    getWindow().setLayout(getLayoutWidth(), getLayoutHeight());

}
//------------------------------------------------------------------------------
@Override
protected void doPositiveClick(View v) {
    // Tries to choose the current selection. When mSelectedIndex is -1, isItemSelectable fails and
    // nothing happens.
    super.doPositiveClick(v);
    chooseItemAndClose(mSelectedIndex);
}
//------------------------------------------------------------------------------
@Override
public boolean onTouchEvent(MotionEvent ev) {
    return super.onTouchEvent(ev);
}   //  onTouchEvent()
//------------------------------------------------------------------------------
protected String getCurrentPath() {
    return "";
}   //  getCurrentPath()
//------------------------------------------------------------------------------
protected void scrollToPosition(int iIndex) {
    // Does nothing while no list view exists.
    if (getListView() != null)
        getListView().scrollToPosition(iIndex);
}
//------------------------------------------------------------------------------
protected void setSelectionFromTop(int iIndex, int iY, final ImagesListView.OnSelectedListener iOnSelectedListener) {
    // The index is stored even without a list view, so initListView can apply it later.
    mSelectedIndex = iIndex;
    if (getListView() != null)
        getListView().setSelectionFromTop(iIndex, iY, iOnSelectedListener);
}
//------------------------------------------------------------------------------
public void setSelection(int iIndex, final ImagesListView.OnSelectedListener iOnSelectedListener) {
    // Stores the index first, so the selection survives even while there is no list view to move.
    mSelectedIndex = iIndex;
    if (getListView() != null)
        getListView().setSelection(iIndex, iOnSelectedListener);
}   //  setSelection()
//------------------------------------------------------------------------------
public void setSelection(int position) {
    // The callback passes the position reported by the list view to selectItem, so a tap both
    // highlights the row and tries to choose it.
    setSelection(position, new ImagesListView.OnSelectedListener() { @Override public void onSelected(int position) {
        selectItem(position);
    }});
}
//------------------------------------------------------------------------------
public void update() {};
//------------------------------------------------------------------------------
protected void update(final List<Map<String, ?>> ioList) {
    // The list view is built on the handler's thread, so the two log lines mark the posting of the
    // work, not its completion.
    log_w(getClass().getName(), "--- update() start");
    getHandler().post(new Runnable() { @Override public void run() {
            initListView(ioList);
            // Runs after initListView because checkPosition depends on the new list view's item
            // count. For example, an initial index of 5 with 3 rows fails the check and row 0 is
            // selected instead.
            setSelection(checkPosition(mInitialIndex) ? mInitialIndex : 0, null);
            updateTitle();
    }}); // Runnable()
    log_w(getClass().getName(), "--- update() finish");
}   //  update()
//------------------------------------------------------------------------------
protected void releaseExecutor() {
    // Also releases the list view, so dismiss frees both the background work and the rows.
    releaseListView();
    ExecutorService e = mExecutor;
    mExecutor = null;
    if (e != null)
        RunnableWrapper.releaseExecutor(e, false, null);
}
//------------------------------------------------------------------------------
protected void initTask(final Runnable initRunnable) {
    // Clears the selection at once, before the posted work starts.
    mSelectedIndex = -1;
    if (initRunnable != null)
    getHandler().post(new Runnable() { @Override public void run() {
        // Runs on the handler's thread, so the previous executor and list view are released before
        // the new worker is started.
        releaseExecutor();
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    // startInitTask runs on the worker thread. Its UI changes are therefore posted
                    // to the handler and not applied directly.
                    startInitTask();
                    initRunnable.run();
                    // Progress is hidden and controls re-enabled after initRunnable returns
                    // normally, or in the catch below when it fails.
                    showProgress(false);
                    setControlsEnable(true);
                } catch (final Throwable e) {
                    // A failed init task hides the progress, re-enables the controls and is
                    // reported to the listener on the UI thread.
                    showProgress(false);
                    setControlsEnable(true);
                    getHandler().post(new Runnable() { @Override public void run() {
                        if (getOnItemSelectedListener() != null)
                            getOnItemSelectedListener().onException(BaseItemsDialog.this, e);
                    }});
                }
            }
        };
        if (r != null) {
            // A new single-thread executor is created for each run, so at most one init task is
            // queued per executor.
            mExecutor = Executors.newSingleThreadExecutor();
            if (mExecutor != null)
            mExecutor.submit(r);
        }
    }});
}   //  initTask()
//------------------------------------------------------------------------------
protected void startInitTask() {
    // Detaches the adapter on the UI thread, so the list shows nothing while the new items are
    // loaded.
    if (getListView() != null) {
        getHandler().post(new Runnable() { @Override public void run() {
            getListView().setAdapter(null);
        }});
    }
    // Disables all controls and shows the progress bar, which initTask undoes when initRunnable
    // finishes or fails.
    setControlsEnable(false);
    showProgress(true);
}
//------------------------------------------------------------------------------
public void initItemsList(List<Map.Entry<ItemImage, T>> iItems) {
    // Entries with a null value are skipped. Each kept entry gets GlobalItemResId as its
    // placeholder image id.
    ArrayList<Map<String, ?>> NewList = new ArrayList<Map<String, ?>>();
    if (iItems != null)
        for (Map.Entry<ItemImage, T> e: iItems) {
            if (e.getValue() != null) {
                final Map<String, Object> m = new HashMap<String, Object>();
                m.put(IMAGE_KEY, GlobalItemResId);
                m.put(ITEM_KEY, e);
                NewList.add(m);
            }   //  if e.getValue() != null
        }   //  for e
    // Replaces only the pending list. A list view that is already built keeps its rows until
    // update or doShow runs.
    mInitialList = NewList;
}   // initItemsList()
//------------------------------------------------------------------------------
protected boolean removeItem(int position) {
    // Returns false for an invalid position or when no list exists. When the last row is removed,
    // the dialog dismisses itself.
    boolean Result = false;
    if (checkPosition(position)) {
        if (getList() != null) {
            // The backing list is changed first, and the list view is told to drop its own per-row
            // state only after that succeeded.
            getList().remove(position);
            Result = true;
        }
        if (Result && getListView() != null)
            getListView().remove(position);
        if (getList() != null && getList().isEmpty())
            dismiss();

    }   //  if checkPosition
    return Result;
}
//------------------------------------------------------------------------------
protected void removeSelectedItem() {
    // The same index is then reselected. updateAfterRemoveItem clamps it when the last row was
    // removed.
    removeItem(mSelectedIndex);
    updateAfterRemoveItem(mSelectedIndex);
}   //  removeSelectedItem()
//------------------------------------------------------------------------------
protected void updateAfterRemoveItem(int index) {
    // Refreshes the adapter and the title, then clamps the selection. For example, with 4 rows and
    // index 3 removed, 3 rows remain and row 2 is selected.
    notifyDataSetChanged();
    updateTitle();
    if (getList() != null && getList().size() > 0 && index >= 0)
        setSelection(index >= getList().size() ? getList().size() - 1 : index, null);
}   //  updateAfterRemoveItem()
//------------------------------------------------------------------------------
protected void removeItemAnimation(int iPosition) {
    // Removal waits for a 500 ms slide-out animation of the visible row. When that row is not
    // currently on screen, getChildAt returns null and nothing is removed.
    try {
        if (getListView() != null && getOnItemSelectedListener() == null || getOnItemSelectedListener().onRemoveItem(this, iPosition)) {
            // Stores the position so that removeSelectedItem, which runs after the animation,
            // removes this row.
            mSelectedIndex = iPosition;
            // getChildAt counts only on-screen children. For example, position 12 with first
            // visible position 10 maps to child 2.
            int VisibleIndex = mSelectedIndex - getListView().getFirstVisiblePosition();
            View iv = getListView().getChildAt(VisibleIndex);
            if (iv != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ofd_slide_right);
                if (animation != null) {
                    animation.setDuration(500);
                    animation.setAnimationListener(new SimpleAnimationListener() { @Override public void onAnimationEnd(Animation animation) {
                        // Posted to the handler, so the list changes only after the animation
                        // callback has returned.
                        getHandler().post(new Runnable() { @Override public void run() {
                            removeSelectedItem();
                        }});
                    }});    //  AnimationListener()
                    iv.startAnimation(animation);
                }   //  if animation != null
            }   //  if iv != null
        }   //  if onRemoveItem()
    } catch (Throwable e) {
        // Any failure while checking or starting the animation goes to the listener and is not
        // thrown to the caller.
        if (getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onException(this, e);
    }
}   //  removeItemAnimation()
//------------------------------------------------------------------------------
public ItemImage getItemKey(int iPosition) {
    // Reads the entry while holding the list's monitor. An invalid index returns an ItemImage with
    // id 0, which getItemImage treats as having no image.
    if (getList() != null)
        synchronized (getList()) {
            if (checkPosition(iPosition)) {
                Map.Entry<ItemImage, T> e = (Map.Entry<ItemImage, T>)getList().get(iPosition).get(ITEM_KEY);
                ItemImage Result = e.getKey();
                return Result;
            } else
                log_w(getClass().getName(), "--- getItemKey("+iPosition+")["+getList().size()+"] wrong index");
        }   //  synchronized (getList())
    return new ItemImage(0, new int[1]);
}    //  getItemKey()
//------------------------------------------------------------------------------
public T getItemValue(int iPosition) {
    // Returns null for an invalid index, so callers must check the result before using it.
    T Result = null;
    if (getList() != null)
        synchronized (getList()) {
            if (checkPosition(iPosition)) {
                Map.Entry<ItemImage, T> e = (Map.Entry<ItemImage, T>)getList().get(iPosition).get(ITEM_KEY);
                Result = e.getValue();
            } else
                log_w(getClass().getName(), "--- getItemValue("+iPosition+")["+getList().size()+"] wrong index");
        }   //  synchronized (getList())
    return Result;
}    //  getItemValue()
//------------------------------------------------------------------------------
protected View initItemView(RowLayout itemView, final int position) {
    // Rows are not bound after the dialog is dismissed, and the view is returned unchanged in that
    // case.
    if (itemView != null && !isDismissed()) {
    // Lets the list view map this position to its current row view, which is needed because row
    // views get reused.
    if (getListView() != null)
        getListView().setView(position, itemView);
    // The tag records which position this possibly reused view now shows.
    itemView.setTag(Integer.valueOf(position));
    final int SelectionColor = Color.argb(192, 0, 0, 64);
    itemView.setFocusable(false);
    ViewGroup TextBar = (ViewGroup )itemView.findViewById(R.id.ofd_text_bar);
    OfdImageButton RemoveBtn = (OfdImageButton )TextBar.findViewById(R.id.ofd_remove_btn);
    // Each row's remove button is shown or hidden by the listener's isRemoveAvailable for that
    // position.
    setVisibility(RemoveBtn, isRemoveAvailable(position) ? View.VISIBLE : View.GONE);
    RemoveBtn.setFaceColor(getButtonsFaceColor());
    RemoveBtn.setFocusable(false);
    RemoveBtn.setPatternId(getColor("PatternId", 0));
    // A fresh listener captures this binding's position, so a reused view never removes the row it
    // showed before.
    RemoveBtn.setOnClickListener(new RemoveItemOnClickListener(position));
    if (!mFileSelectedActiveFlag) {
        ItemImageView ItemImage = ((ItemImageView )itemView.findViewById(R.id.ofd_item_image));
    if (ItemImage != null) {
        ItemImage.setFocusable(false);
        // The image view is sized from the dialog's item image size on every bind.
        ItemImage.getLayoutParams().width = mItemImgWidth;
        ItemImage.getLayoutParams().height = mItemImgHeight;
        loadItemImage(ItemImage, position);
        // The click handlers read the position from the view at click time, so they follow the
        // view when it is reused for another row.
        ItemImage.setPosition(position);
        ItemImage.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                if (v != null && v instanceof ItemImageView) {
                    int selected_index = ((ItemImageView) v).getPosition();
                    if (selected_index >= 0) {
                        setSelection(selected_index, null);
                        // Preview comes first. When the listener handles the preview and returns
                        // true, the tap does not select the item.
                        if (!doItemPreview(selected_index))
                            if (isItemSelectable(selected_index))
                                selectItem(selected_index);
                    }   //  if selected_index
                }   //  if v != null
            }   //  onClick()
        });  //  OnClickListener
        ItemImage.setOnLongClickListener(new View.OnLongClickListener() { @Override
            public boolean onLongClick(View v) {
                if (v != null && v instanceof ItemImageView) {
                    final int selected_index = ((ItemImageView) v).getPosition();
                    if (selected_index >= 0) {
                        setSelection(selected_index, null);
                        showContextMenuDialog(selected_index);
                    }   //  if selected_index
                }
                // Returning false tells Android that the long click was not consumed.
                return false;
            }
        });  //  OnLongClickListener
    }   //  if ItemImage
    }   //  if !mFileSelectedActiveFlag
    // Bumps the progress bar while rows are being bound, but only if it is currently visible.
    updateProgress();
    T it = getItemValue(position);
    if (it != null) {
// A text resource id takes priority over the plain text. With numbering on, row 3 reads "3: "
// followed by that text.
String Text = (mShowItemNumberFlag ? position + ": " : "") +
        (it.getTextId() != 0 ? getString(it.getTextId()) : it.getText());
    TextView ItemLabel = (TextView )TextBar.findViewById(R.id.ofd_item_text);
    if (ItemLabel != null) {
        ItemLabel.setFocusable(false);
        ItemLabel.setTextSize(it.getTextSize());
        ItemLabel.setText(Text);
        // Falls back to white when the item supplies no text colours.
        int[] TextColors = it.getTextColors() != null && it.getTextColors().length > 0 ?
            it.getTextColors() : new int[] {Color.WHITE};
        if (isItemSelectable(position)) {
            // The initial row is drawn bold in yellow. If the dialog's text colour is already
            // yellow, the item's first colour is used instead.
            if (checkPosition(position) && mInitialIndex == position) {
                ItemLabel.setTypeface(null, Typeface.BOLD);
                ItemLabel.setTextColor(getTextColor() == Color.YELLOW ? TextColors[0] : Color.YELLOW);
                itemView.setBackgroundColor(SelectionColor);
            }   //  if mInitialIndex..
            else {
                ItemLabel.setTypeface(null, Typeface.NORMAL);
                ItemLabel.setTextColor(TextColors[0]);
                // Other selectable rows use the selection background only when they hold the
                // current selection, and otherwise a transparent one.
                itemView.setBackgroundColor(position == mSelectedIndex ? SelectionColor : Color.TRANSPARENT);
            }   //  else (mInitialIndex)
        } else {
            // Non-selectable rows use the item's own style. Their background is cleared only when
            // no info is needed, and otherwise it is left as it was.
            ItemLabel.setTypeface(Typeface.defaultFromStyle(it.getStyle()));
            ItemLabel.setTextColor(TextColors[0]);
            if (!isInfoNeeded(position))
                itemView.setBackgroundColor(Color.TRANSPARENT);
        }   //  else isItemSelectable()
        ItemLabel.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
    }   //  if ItemLabel != null
    }   //  if it != null
        updateLabelHeight(itemView);
    }   //  if itemView != null
    return itemView;
}   //  initItemView()
//------------------------------------------------------------------------------
protected SimpleAdapter createAdapter(final ImagesListView lv, List<Map<String, ?>> ioList) {
    // Returns null and leaves the list view's adapter unchanged when the list view is missing or
    // ioList is null or empty.
    SimpleAdapter Result = null;
    if (lv != null && ioList != null && ioList.size() > 0) {
        log_w(getClass().getName(), "--- createAdapter() start");
        // When the binder returns false, SimpleAdapter applies its default binding. For RowLayout
        // rows, initItemView then overwrites the label text.
        SimpleAdapter.ViewBinder ViewBinder = new SimpleAdapter.ViewBinder() {
            private ImagesListView mListView;
            {
                // Each anonymous instance keeps the list view it was created for, so its isActive
                // checks apply to that view and not to whatever mListView later becomes.
                mListView = lv;
            }
            @Override public boolean setViewValue(View view, Object    data, String textRepresentation) {
                if (mListView != null && mListView.isActive() && view.getId() == R.id.ofd_item_text && (data instanceof Integer)) {
                    TextView ItemLabel = (TextView )view;
                    Map.Entry<ItemImage, T> e = (Map.Entry<ItemImage, T>)data;
                    int key = e.getKey().getId();
                    T it = e.getValue();
                    String s = it.getTextId() != 0 ? getContext().getString(it.getTextId()) : it.getText();
                    if (mListView != null && mListView.isActive()) {
                        ItemLabel.setText(key+" : "+s);
                        return true;
                    }
                }   //  if id == ofd_item_text
                return false;
            }    //  setViewValue()
        };
        log_w(getClass().getName(), "--- createAdapter() 1");
        // Only ITEM_KEY is bound, and only to the row text view.
        String[] From = new String[] {ITEM_KEY};
        int[] To = new int[]{R.id.ofd_item_text};
        Result = new SimpleAdapter(getContext(), ioList, R.layout.ofd_list_item, From, To) {
            private ImagesListView mListView;
            {
                mListView = lv;
            }
            @Override public View getView(final int iPosition, View convertView, final ViewGroup parent) {
                View Result = convertView;
                // The original convertView is returned, possibly null, when the list view is
                // inactive or the position is out of range.
                if (mListView != null && mListView.isActive() && iPosition >= 0 && iPosition < getCount()) {
                // The super call inflates or reuses the row and applies the binder before
                // initItemView customises it.
                View itemView = super.getView(iPosition, convertView, parent);
                if (itemView!= null && itemView instanceof RowLayout &&
                        mListView != null && mListView.isActive())
                    Result = initItemView((RowLayout )itemView, iPosition);
                }   //  if position
                return Result;
            }   //  getView()
        };   //  SimpleAdapter()
        log_w(getClass().getName(), "--- createAdapter() 2");
        if (Result != null)
            Result.setViewBinder(ViewBinder);
        // Attaches the adapter to the given list view, which may not be the one stored in
        // mListView.
        lv.setAdapter(Result);
        log_w(getClass().getName(), "--- createAdapter() finish");
    }
    return Result;
}   //  createAdapter()
//------------------------------------------------------------------------------
protected boolean chooseItemAndClose(int index) {
    // Returns true only when the listener accepted the selection. A missing listener or an
    // unselectable index returns false and changes nothing.
    boolean Result = false;
    if (getOnItemSelectedListener() != null && isItemSelectable(index)) {
        if (!getOnItemSelectedListener().onItemSelected(this, index)) {
            // A rejected selection, when close-after-selection is set, closes the dialog and
            // clears the selected path, the name and the active flag.
            if (isCloseAfterSelection()) {
                dismiss();
                mSelectedPath = "";
                mSelectedFileName = "";
                setFileSelectedActive(false);
            }
        } else {
            if (isCloseAfterSelection()) {
                // The active flag is set before dismiss, so code that runs during dismissal sees
                // that a file was selected.
                setFileSelectedActive(true);
                dismiss();
            }
            Result = true;
        }   //  else
    }   //  if != null
    return Result;
}   //  chooseItemAndClose()
//------------------------------------------------------------------------------
protected void chooseItem(final int index) {
    // Invalid positions are ignored. The try covers only the post call, and the posted code runs
    // later on the handler's thread.
    if (checkPosition(index)) {
        try {
            getHandler().post(new Runnable() { @Override public void run() {
            if (isItemSelectable(index)) {
                T it = getItemValue(index);
                // The item's own click listener runs before the dialog-level selection listener.
                if (it != null && it.getOnItemClickListener() != null)
                    it.getOnItemClickListener().onClick(getDialog(), it, index);
                if (chooseItemAndClose(index))
                    if (isCloseAfterSelection()) {
                        setFileSelectedActive(true);
                        dismiss();
                    }
            }   //  if item selectable
           }});    //  Runnable()
        } catch (final Throwable fe) {
           // When posting fails, the dialog closes with no active selection, and the listener is
           // told on the handler's thread.
           getHandler().post(new Runnable() { @Override public void run() {
               dismiss();
               setFileSelectedActive(false);
               if (getOnItemSelectedListener() != null)
                   getOnItemSelectedListener().onException(BaseItemsDialog.this, fe);
          }});    //  Runnable()
        }   //  try
    }
}   //  chooseItem()
//------------------------------------------------------------------------------
protected void selectItem(int iPosition) {
    // Any throwable from chooseItem goes to the listener instead of the caller.
    try {
        chooseItem(iPosition);
    } catch (Throwable e) {
        if (getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onException(this, e);
    }
}   //  selectItem()
//------------------------------------------------------------------------------
protected void notifyDataSetChanged() {
    // The current adapter is passed to the list view, which handles the refresh, and nothing
    // happens without a list view.
    if (getListView() != null)
        getListView().notifyDataSetChanged(getAdapter());
}   //  notifyDataSetChanged()
//------------------------------------------------------------------------------
public String getSelectedPath() {
    return mSelectedPath;
}   //  getSelectedPath()
//------------------------------------------------------------------------------
public String getSelectedFileName() {
    return mSelectedFileName;
}   //  getSelectedFileName()
//------------------------------------------------------------------------------
public static boolean isSystemFile(String iFilePath) {
    // Compares the whole string. For example, ".cache" and "Android" match, while "data" and
    // "/mnt" do not.
    return iFilePath.startsWith(".") ||
            iFilePath.equalsIgnoreCase("android") || iFilePath.equalsIgnoreCase("sys") ||
            iFilePath.equalsIgnoreCase("proc") || iFilePath.equalsIgnoreCase("mnt");
}   //  isSystemFile()
//------------------------------------------------------------------------------
@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Only one context menu exists at a time. An adapter menu uses the row position, and any other
    // source passes -1, meaning no row.
    super.onCreateContextMenu(menu, v, menuInfo);
    if (mContextMenuDialog == null) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo )menuInfo;
            if (info != null)
                showContextMenuDialog(info.position);
        } else
            showContextMenuDialog(-1);
    }
} // onCreateContextMenu()
//------------------------------------------------------------------------------
protected boolean isItemSelectable(int index) {
    // False for an invalid index or when no listener is set. These checks keep the listener from
    // ever seeing an invalid index.
    return checkPosition(index) && getOnItemSelectedListener() != null && getOnItemSelectedListener().isItemSelectable(this, index);
}
//------------------------------------------------------------------------------
protected boolean isInfoNeeded(int index) {
    return checkPosition(index) && getOnItemSelectedListener() != null && getOnItemSelectedListener().isInfoNeeded(this, index);
}   //  isInfoNeeded()
//------------------------------------------------------------------------------
protected boolean isRemoveAvailable(int index) {
    return checkPosition(index) && getOnItemSelectedListener() != null && getOnItemSelectedListener().isRemoveAvailable(this, index);
}   //  isRemoveAvailable()
//------------------------------------------------------------------------------
protected boolean isRemoveAllAvailable() {
    // Takes no index, so no checkPosition applies. Only the listener decides.
    return mOnItemSelectedListener != null && mOnItemSelectedListener.isRemoveAllAvailable(this);
}   //  isRemoveAllAvailable()
//------------------------------------------------------------------------------
public void doItemInfo(Integer index) {
    // Passes the item text as the file name. The listener's boolean result is ignored.
    if (checkPosition(index))
        if (getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onGetItemInfo(this, index, getItemValue(index).getText());
}   //  doItemInfo()
//------------------------------------------------------------------------------
public boolean doItemPreview(Integer index) {
    // Returns the listener's answer. False covers an invalid index, a missing listener and an
    // unhandled preview alike.
    boolean Result = false;
    if (checkPosition(index))
        if (getOnItemSelectedListener() != null)
            Result = getOnItemSelectedListener().onGetItemPreview(this, index, getItemValue(index).getText());
    return Result;
}   //  doItemPreview()
//------------------------------------------------------------------------------
protected void updateProgress() {
    // Visibility is checked on the caller's thread, which can be the timer thread, and the 5-step
    // increment is posted to the handler.
    if (mProgress != null && mProgress.getVisibility() == View.VISIBLE)
        getHandler().post(new Runnable() { @Override public void run() {
        mProgress.incrementProgressBy(5);
        mProgress.invalidate();
    }});
}
//------------------------------------------------------------------------------
protected void showProgress(boolean iVisible) {
    // Posts the visibility change to the handler, so this form is usable from worker threads.
    showProgress(iVisible, true);
}
//------------------------------------------------------------------------------
protected void showProgress(final boolean iVisible, final boolean iThreadFlag) {
    // With iThreadFlag false the visibility changes directly, so that form is for callers that are
    // already on the UI thread.
    if (mProgress != null) {
        if (iThreadFlag)
            getHandler().post(new Runnable() { @Override public void run() {
                setVisibility(mProgress, iVisible ? View.VISIBLE : View.GONE);
            }});
        else
            setVisibility(mProgress, iVisible ? View.VISIBLE : View.GONE);
        // Every call cancels the running timer. Showing the bar starts a new one whose first tick
        // comes after 100 ms and which repeats every 100 ms.
        synchronized (mProgressTimerLock) {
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
        }   //  synchronized (mProgressTimerLock)
    }
}   //  showProgress()
//------------------------------------------------------------------------------
protected void setControlsEnable(ViewGroup iViewGroup, boolean iEnable) {
    // Recurses through nested groups and enables or disables only the leaf views. The ViewGroups
    // themselves keep their state.
    if (iViewGroup != null) {
        for (int i = 0; i < iViewGroup.getChildCount(); i++) {
            View Child = iViewGroup.getChildAt(i);
            if (Child instanceof ViewGroup)
                setControlsEnable((ViewGroup )Child, iEnable);
            else
                Child.setEnabled(iEnable);
        }   //  for i
        return;
    }
}
//------------------------------------------------------------------------------
protected void setControlsEnable(boolean iEnable) {
    // Defaults to posting to the handler, so worker threads such as the init task may call it.
    setControlsEnable(iEnable, true);
}
/**
 * main_layout is the root whose leaf controls are toggled. With iThreadFlag false this must run on
 * the UI thread.
 */
protected void setControlsEnable(final boolean iEnable, boolean iThreadFlag) {
    if (iThreadFlag) {
        getHandler().post(new Runnable() { @Override public void run() {
            setControlsEnable((ViewGroup )findViewById(R.id.main_layout), iEnable);
        }});
    } else {
        setControlsEnable((ViewGroup )findViewById(R.id.main_layout), iEnable);
    }
}   //  setControlsEnable()
//------------------------------------------------------------------------------
protected void loadItemImage(ItemImageView itemImageView, final int position) {
    // Static mode fetches the bitmap on the calling thread. Dynamic mode shows the cached bitmap,
    // or the updating placeholder and a background fetch when none is cached.
    if (itemImageView != null) {
    if (isStaticImages()) {
        Bitmap itemImage = getItemImage(getListView(), position);
        if (itemImage == null)
            itemImage = ImagesList.getUpdatingBitmap();
        itemImageView.setImageBitmap(itemImage);
    } else if (getListView() != null && checkPosition(position)) {
        Bitmap ItemImage = getListView().getImage(position);
        // Both a missing bitmap and the updating marker mean that no image is loaded yet, so a
        // fetch task is started.
        if (ItemImage == ImagesList.getUpdatingBitmap() || ItemImage == null) {
            itemImageView.setImageBitmap(ImagesList.getUpdatingBitmap());
            startGetImage(position);
        } else {
            if (ItemImage == null)
                ItemImage = ImagesList.getUpdatingBitmap();
            itemImageView.setImageBitmap(ItemImage);
        }
    }
    }   //  if != null
}   //  loadItemImage()
//------------------------------------------------------------------------------
protected void startGetImage(final int position) {
    // At most one task per position is queued. The task is keyed with the current thread id and
    // the position.
    if (getListView() != null && getListView().isActive() &&
            !getListView().isTaskExists(position)) {
        getListView().initTask(android.os.Process.myTid(), position, new GetImageRunnable(getListView()) {
            @Override
            public void run() {
                try {
                    // Rechecks the state and the position on the worker, because the list may have
                    // changed or been released since the task was queued.
                    if (checkState() && checkPosition(position)) {
                        getItemImage(getListView(), position);
                    }
                } catch (Throwable e) {
                    // Fetch errors go to processException and do not reach the executor.
                    processException(e, "");
                }
            }   //  run()
        });     //  GetImageRunnable()
    }   //  if getListView() != null
}   //  startGetImage()
//------------------------------------------------------------------------------
public void addItem(Map.Entry<ItemImage, T> iItem) {
    // Creates the pending list on demand. Each appended row gets GlobalItemResId as its image id.
    if (mInitialList == null)
        mInitialList = new ArrayList<Map<String, ?>>();
    final Map<String, Object> m = new HashMap<String, Object>();
    m.put(IMAGE_KEY, GlobalItemResId);
    m.put(ITEM_KEY, iItem);
    mInitialList.add(m);
}
//------------------------------------------------------------------------------
public Map.Entry<ItemImage, T> createEntry(int id, int[] imgColors, T value) {
    // An id of 0 or below becomes the empty-item drawable. For example, createEntry(0, c, v) keys
    // the row with R.drawable.ic_empty_item.
    return new ItemEntry<ItemImage, T>(new ItemImage(id <= 0 ? R.drawable.ic_empty_item: id, imgColors), value);
}
//------------------------------------------------------------------------------
@Override
protected void onCreate(Bundle savedInstanceState) {
    // update posts the list build to the handler, so the layout changes below are made before the
    // rows exist.
    super.onCreate(savedInstanceState);
    update(mInitialList);
    findViewById(R.id.ofd_separator_1).setVisibility(View.GONE);
    View s = findViewById(R.id.top_separator);
    if (s != null) {
        // The top separator becomes a 2-pixel line in the border colour with no padding or
        // margins, and it is drawn above its siblings.
        s.setBackgroundDrawable(createDivider(getBorderColor()));
        s.getLayoutParams().height = 2;
        s.setPadding(0, 0, 0, 0);
        s.setVisibility(View.VISIBLE);
        if (s.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams )s.getLayoutParams()).topMargin = 0;
            ((ViewGroup.MarginLayoutParams )s.getLayoutParams()).bottomMargin = 0;
        }
        s.bringToFront();
    }   //  if s != null
    // Subclasses size the list area through getListLayoutWidth and getListLayoutHeight.
    View ListLayout = findViewById(R.id.ofd_list_layout);
    if (ListLayout != null && ListLayout.getLayoutParams() != null) {
        ListLayout.getLayoutParams().width = getListLayoutWidth();
        ListLayout.getLayoutParams().height = getListLayoutHeight();
    }   //  if != null
    View MainLayout = findViewById(R.id.main_layout);
    if (MainLayout != null && MainLayout.getLayoutParams() != null) {
        MainLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        MainLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }   //  if != null
}   //   onCreate()
//------------------------------------------------------------------------------
@Override
protected void doShow() {
    // The adapter is built again over mInitialList just before showing. Nothing is built if no
    // list view exists yet or the list is empty.
    createAdapter(getListView(), mInitialList);
    if (getWindow() != null) {
        if (getWindow().getDecorView() != null && getWindow().getDecorView().getLayoutParams() != null) {
            getWindow().getDecorView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().getDecorView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setLayout(getLayoutWidth(), getLayoutHeight());
    }   //  if != null
    // Sizes the image cache to the current row count.
    if (getListView() != null && getListView().getImagesList() != null)
        getListView().getImagesList().init(getListView().getCount());
    super.doShow();
}   //  doShow()
//------------------------------------------------------------------------------
protected void setFileSelectedActive(boolean iActive) {
    // Assigns only when the value changes.
    if (mFileSelectedActiveFlag != iActive) {
        mFileSelectedActiveFlag = iActive;
    }
}
//------------------------------------------------------------------------------
protected void drawPosition(Bitmap itemBmp, int iPosition) {
    // Paints the index in white 20-pixel text, 4 pixels from the left and just below the top.
    // Canvas requires itemBmp to be mutable.
    if (mShowItemNumberFlag && itemBmp != null) {
        String numText = new StringBuilder().append(iPosition).toString();
        Canvas c = new Canvas(itemBmp);
        TextPaint pnt = new TextPaint();
        pnt.setTextSize(20);
        pnt.setTextAlign(Paint.Align.LEFT);
        pnt.setColor(Color.WHITE);
        Rect textBounds = new Rect();
        pnt.getTextBounds(numText, 0,numText.length(),textBounds);
        c.drawText(numText,
                4,
                textBounds.height() + 4, pnt);
    }

}
//------------------------------------------------------------------------------
public List<ItemEntry<Integer, String>> getPreviewItemsList() {
    // Pairs each row index with its item text. The result is null when no list exists.
    List<ItemEntry<Integer, String>> Result = null;
    if (getList() != null) {
        Result = new ArrayList< ItemEntry<Integer, String>>();
        for (int i = 0; i < getList().size(); i++)
            Result.add(new ItemEntry<Integer, String>(i, getItemValue(i).getText()));
        return Result;
    } else
        return Result;
}   //  getPreviewItemsList()
//------------------------------------------------------------------------------
public void showContextMenuDialog(final int selectedIndex) {
// A second call while a menu is open does nothing. The field is cleared only in onClosed.
if (mContextMenuDialog == null) {
    T it = selectedIndex >= 0 ? getItemValue(selectedIndex) : null;
    // The menu title is the item text, or the dialog title when there is no item, for example for
    // index -1.
    String s = it != null ? it.getText() : mTitle;
    mContextMenuDialog = new ContextMenuDialog(getContext(), s, R.drawable.ofd_btn_context_menu_light, -1, getContextMenuColors(),
            false,
            new ContextMenuDialog.OnCloseMenuListener() {
        @Override
        public void onClosed(ContextMenuDialog dlg) {
            mContextMenuDialog = null;
        }   //  onClosed()
        @Override
        public void onCancelled(ContextMenuDialog dlg) {
        }   //  onCancelled()
    });   //  ContextMenuDialog
    int[] TextColors = new int[] {getTextColor(), getTextShadowColor()};
    // The second button colour is the menu face colour scaled by 0.7.
    int[] ButtonsColors = new int[] {getMenuButtonsFaceColor(), OfdImageButton.scaleColor(0.7f, getMenuButtonsFaceColor())};
    if (mOnItemSelectedListener != null)
        mOnItemSelectedListener.onInitContextMenuItems(this, mContextMenuDialog, selectedIndex, 20, TextColors, ButtonsColors);
    initContextMenuItems(mContextMenuDialog, selectedIndex, 20, TextColors, ButtonsColors);
    mContextMenuDialog.addItem(mContextMenuDialog.createEntry(R.drawable.btn_cancel_light, ButtonsColors,
            new ItemText(R.string.ofd_cancel_dialog_text, 20, TextColors, false, false, new OnItemClickListener<ItemText>() {
        @Override public void onClick(BaseItemsDialog<?> aDialog, ItemText iItem, int index) {
            dismiss();
        }   //  onClick()
    })));  //  addItem()
    mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
}   //  if mContextMenuDialog..
}   //  showContextMenuDialog()
//------------------------------------------------------------------------------
protected void initContextMenuItems(final ContextMenuDialog dlg, final int selectedIndex, float itemTextSize,
           int[] textColors, int[] buttonsColors) {
    // Info and preview are offered together, and both depend on isInfoNeeded.
    if (isInfoNeeded(selectedIndex)) {
        dlg.addItem(dlg.createEntry(R.drawable.btn_info_light, buttonsColors,
                new ItemText(R.string.ofd_info_text, itemTextSize, textColors, false, false, new OnItemClickListener<ItemText>() {
            @Override
            public void onClick(BaseItemsDialog<?> aDialog,  ItemText iValue, int index) {
                doItemInfo(selectedIndex);
            }   //  onClick())
        })));  //  addItem()
        dlg.addItem(dlg.createEntry(R.drawable.btn_preview_light, buttonsColors,
                new ItemText(R.string.ofd_preview_text, itemTextSize, textColors, false, false, new OnItemClickListener<ItemText>() {
            @Override
            public void onClick(BaseItemsDialog<?> aDialog,  ItemText iValue, int index) {
                doItemPreview(selectedIndex);
            }   //  onClick())
        })));  //  addItem()
    }   //  if isInfoNeeded
    // A single-row remove entry needs a valid index that the listener allows, so -1 never offers
    // it.
    if (getList() != null && getList().size() > selectedIndex && isRemoveAvailable(selectedIndex))
        dlg.addItem(dlg.createEntry(R.drawable.btn_delete_item_light, buttonsColors,
                new ItemText(R.string.ofd_content_description_remove_item, itemTextSize, textColors, false, false, new OnItemClickListener<ItemText>() {
            @Override
            public void onClick(BaseItemsDialog<?> aDialog,  ItemText iValue, int index) {
                doRemoveItem(selectedIndex);
            }   //  onClick())
        })));  //  addItem()
    // Remove-all is offered only with more than one row. With exactly one row, only single removal
    // can appear.
    if (getList() != null && getList().size() > 1 && isRemoveAllAvailable())
        dlg.addItem(dlg.createEntry(R.drawable.btn_delete_all_items_light, buttonsColors,
                new ItemText(R.string.ofd_remove_all_items_text, itemTextSize, textColors, false, false, new OnItemClickListener<ItemText>() {
            @Override
            public void onClick(BaseItemsDialog<?> aDialog,  ItemText iValue, int index) {
                doRemoveAll();
            }   //  onClick())
        })));  //  addItem()
}   //  initContextMenuItems()
//------------------------------------------------------------------------------
public void doRemoveItem(final int index) {
    // Asks for confirmation first. removeItemAnimation then asks the listener again before it
    // animates.
    showConfirm(mTitle, String.format(Locale.getDefault(), getString(R.string.ofd_question_for_remove_item_format_text),
            getString(R.string.ofd_item_text)),
        new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dlg, int value) {
            removeItemAnimation(index);
        }   //  onclick()
    });   //  OnClickListener
}   //  doRemoveItem()
//------------------------------------------------------------------------------
public void doRemoveAll() {
    showConfirm(mTitle, String.format(Locale.getDefault(), getString(R.string.ofd_question_for_remove_item_format_text),
            getString(R.string.ofd_all_items_text)),
        new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dlg, int value) {
            // Runs without a listener or when the listener agrees. The list is cleared when the
            // fade starts, and the dialog is dismissed when it ends.
            if (getOnItemSelectedListener() == null || getOnItemSelectedListener().onRemoveAll(BaseItemsDialog.this)) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ofd_fade_out);
                if (animation != null) {
                    animation.setDuration(500);
                    animation.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (getList() != null)
                                getList().clear();
                        }   //  onAnimationStart()

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }   //  onAnimationEnd()
                    });    //  AnimationListener()
                    getListView().startAnimation(animation);
                }   //  if animation != null
            }   //  if onRemoveAll
        }   //  onclick()
    });   //  OnClickListener
}   //  doRemoveAll()
//------------------------------------------------------------------------------
public static int getDialogAnimation() {
    // Static so that the constructor can pass it to super.
    return R.style.ofd_dialog_animation;
}
//------------------------------------------------------------------------------
public static int getDialogTheme() {
    return R.style.ofd_full_screen_dialog_theme;
}   //  getDialogTheme()
//------------------------------------------------------------------------------
public BaseItemsDialog<T> getDialog() {
    // Gives anonymous classes a typed reference to this dialog, where their own this refers to
    // something else.
    return this;
}   //  getDialog()
//------------------------------------------------------------------------------
public boolean isCloseAfterSelection() {
    return mCloseAfterSelectionFlag;
}   //  isCloseAfterSelection()
//------------------------------------------------------------------------------
public void setCloseAfterSelection(boolean state) {
    mCloseAfterSelectionFlag = state;
}   //  setCloseAfterSelection()
//------------------------------------------------------------------------------
public int getItemsAmount() {
    // Returns 0 without a list view, which makes checkPosition reject every index.
    return getListView() != null ? getListView().getItemsAmount() : 0;
}   //  getItemsAmount()
//------------------------------------------------------------------------------
protected OnItemSelectedListener<T> getOnItemSelectedListener() {
    return mOnItemSelectedListener;
}   //  getOnItemSelectedListener()
//------------------------------------------------------------------------------
protected void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
    mOnItemSelectedListener = listener;
}   //  setOnItemSelectedListener()
//------------------------------------------------------------------------------
protected OnGetItemImageListener<T> getOnGetItemImageListener() {
    return mOnGetItemImageListener;
}   //  getOnGetItemImageListener()
//------------------------------------------------------------------------------
protected void setOnGetItemImageListener(OnGetItemImageListener<T> listener) {
    mOnGetItemImageListener = listener;
}   //  setOnGetItemImageListener()
//------------------------------------------------------------------------------
public static void addDialogItem(BaseItemsDialog<ItemText> dlg, int imgId, String text, float textSize) {
    // Adds a plain text row with a one-element image colour array. An image id of 0 or below
    // becomes the empty-item drawable.
    if (dlg != null)
        dlg.addItem(dlg.createEntry(imgId, new int[1], new ItemText(text, textSize)));
}   //  addDialogItem()
//------------------------------------------------------------------------------
public static void addDialogTitleItem(BaseItemsDialog<ItemText> dlg, int textId, float textSize, int[] textColors) {
    // Adds a row with image id 0, which createEntry turns into the empty-item drawable, and a
    // title-styled ItemText.
    if (dlg != null)
        dlg.addItem(dlg.createEntry(0, new int [1],
                new ItemText(textId, textSize, textColors, true, true, null)));
}   //  addDialogTitleItem()
//------------------------------------------------------------------------------
public static void addDialogItem(BaseItemsDialog<ItemText> dlg, int imgId, int textId, float textSize, int[] imgColors, int[] textColors) {
    // A null image colour array is replaced by a one-element array before the entry is created.
    if (dlg != null)
        dlg.addItem(dlg.createEntry(imgId, imgColors == null ? new int [1] : imgColors,
                new ItemText(textId, textSize, textColors, false, false, null)));
}   //  addDialogItem()
//------------------------------------------------------------------------------
public int getDefaultResId() {
    return FileData.GlobalVideoFileResId;
}   //  getDefaultResId()
//------------------------------------------------------------------------------
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean Result = false;
    // The menu key opens the context menu for the current selection. Other keys go to the list
    // view first and then to super if they were not handled.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
        showContextMenuDialog(mSelectedIndex);
        Result = true;
    } else if (getListView() != null)
        Result = getListView().onKeyDown(keyCode, event);
    return Result || super.onKeyDown(keyCode, event);
}   //  onKeyDown()
//------------------------------------------------------------------------------
@Override 
public void dismiss()  {
    // The progress timer is stopped under its lock, and then the executor and list view are
    // released, in that order, after super.dismiss returns.
    super.dismiss();
    synchronized (mProgressTimerLock) {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
            mProgressTimer = null;
        }
    }
    releaseExecutor();
}
//------------------------------------------------------------------------------
protected Bitmap getItemImage(int id, int[] iBlendColors, T it) {
    // For example, with ImagesList width 128 and an item width of 64, w is 64 - 8 = 56. The height
    // is derived the same way.
    int w = Math.min(ImagesList.getImageWidth(), Math.max(1, mItemImgWidth)) - 8;
    int h = Math.min(ImagesList.getImageHeight(), Math.max(1, mItemImgHeight)) - 8;
    // Returns null for id 0, a null item or a missing image listener.
    return id != 0 && it != null && mOnGetItemImageListener != null ? mOnGetItemImageListener.onGetItemImage(this, it, id, iBlendColors, w, h) : null;
}
//------------------------------------------------------------------------------
protected Bitmap getItemImage(ImagesListView lv, int position) {
    // Only positive ids are looked up. The updating marker means the image is not loaded, so the
    // listener is asked for it, with a decoded GlobalItemResId as the fallback.
    Bitmap Result = null;
    ItemImage ii = getItemKey(position);
    int ID = ii != null ? ii.getId() : -1;
    if (ID > 0) {
        // An inactive or missing list view yields the marker, which forces a fresh fetch that is
        // not cached.
        Result = lv != null && lv.isActive() ? lv.getImage(position) : ImagesList.getUpdatingBitmap();
        if (Result == ImagesList.getUpdatingBitmap()) {
            T it = getItemValue(position);
            Result = getItemImage(ID, ii.getBlendColors(), it);
            if (mShowItemNumberFlag)
                drawPosition(Result, position);
        }   //  if Result == ImagesList.getUpdatingBitmap()
        if (Result == null)
            Result = BitmapFactory.decodeResource(getContext().getResources(), GlobalItemResId, OfdImageButton.bitmapOptions);
        // Only real bitmaps are cached, so a marker result leaves the row to be fetched again
        // later.
        if (lv != null && lv.isActive() && Result != ImagesList.getUpdatingBitmap())  {
            lv.setImage(position, Result);
        }   //  if lv is active
    }   //  if (ID > 0)
    return Result;
}   //  getItemImage()
//------------------------------------------------------------------------------
public boolean checkPosition(int position) {
    // Both modes check the item count and the list view. Dynamic mode also checks the list view's
    // size, so with 10 items and size 6, position 7 passes only in static mode.
    boolean Result = true;
    if (isStaticImages()) {
        if (position < 0 || position >= getItemsAmount() || getListView() == null)
            Result = false;
    } else
        if (position < 0 || position >= getItemsAmount() || getListView() == null || (position >= getListView().size()))
            Result = false;
    return Result;
}   //  checkPosition()
//------------------------------------------------------------------------------
public int getInitialIndex() {
    return mInitialIndex;
}
//------------------------------------------------------------------------------
public void setInitialIndex(int value) {
    mInitialIndex = value;
}
//------------------------------------------------------------------------------
public boolean isStaticImages() {
    return mIsStaticImagesFlag;
}
//------------------------------------------------------------------------------
public ImagesListView getListView() {
    return mListView;
}
//------------------------------------------------------------------------------
public List<Map<String, ?>> getList() {
    // Returns the list view's own list, or null when none exists. Callers check the result for
    // null.
    return getListView() != null ? getListView().getList() : null;
}
//------------------------------------------------------------------------------
public ListAdapter getAdapter() {
    return getListView() != null ? getListView().getAdapter() : null;
}
//------------------------------------------------------------------------------
public int getBorderColor() {
    return getColor("BorderColor", getButtonsFaceColor());
}   //  getBorderColor()
//------------------------------------------------------------------------------
public static Drawable createDivider(int color) {
    return new ColorDrawable(color);
}   //  createDivider()
//------------------------------------------------------------------------------
@Override
public void onOrientationChanged(int orientation) {
    super.onOrientationChanged(orientation);
    getWindow().setLayout(getLayoutWidth(), getLayoutHeight());
}   //  onOrientationChanged()
//------------------------------------------------------------------------------
public int getLayoutWidth() {
    // For example, when the screen is no wider than 700 dp in pixels the window fills the width,
    // and otherwise it is fixed at that width.
    int w = convertDpToPixels(700);
    return getScreenWidth() <= w ? ViewGroup.LayoutParams.MATCH_PARENT : w;
}   //  getLayoutWidth()
//------------------------------------------------------------------------------
public int getLayoutHeight() {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
}   //  getLayoutHeight()
//------------------------------------------------------------------------------
public int getListLayoutWidth() {
    return ViewGroup.LayoutParams.MATCH_PARENT;
}   //  getListLayoutWidth()
//------------------------------------------------------------------------------
public int getListLayoutHeight() {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
}   //  getListLayoutHeight()
//------------------------------------------------------------------------------
public int getSelectedIndex() {
return mSelectedIndex;
}
//------------------------------------------------------------------------------
public void setSelectedIndex(int value) {
mSelectedIndex = value;
}
//------------------------------------------------------------------------------
protected class RemoveItemOnClickListener implements View.OnClickListener {
    /**
     * The position is fixed when the row is bound and is not updated later.
     */
    int mPosition;
    RemoveItemOnClickListener(int iPosition) {
        mPosition = iPosition;
    }
    @Override
    public void onClick(View v) {
        doRemoveItem(mPosition);
    }
}   //  RemoveItemOnClickListener
//------------------------------------------------------------------------------
private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
    // Refreshes the row image, selects the row and opens the menu. Returning true consumes the
    // long click.
    @Override public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (getListView() != null)
            getListView().refreshImageView(position);
        setSelection(position, null);
        showContextMenuDialog(position);
        return true;
    }
};  //  mOnItemLongClickListener
//------------------------------------------------------------------------------
private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Uses the one-argument setSelection, so a tap both selects the row and tries to choose
        // the item.
        setSelection(position);
    }
};  //  mOnItemClickListener
//------------------------------------------------------------------------------
AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        updateProgress();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While scrolling, the progress bar shows and the controls are disabled. When scrolling
        // becomes idle, both are reversed directly on the UI thread that delivers the callback.
        if (scrollState == SCROLL_STATE_IDLE) {
            showProgress(false, false);
            setControlsEnable(true, false);
        } else {
            showProgress(true, false);
            setControlsEnable(false, false);
        }   //  == SCROLL_STATE_IDLE
    }   //  onScrollStateChanged()
};  //  mOnScrollListener
//------------------------------------------------------------------------------
}
