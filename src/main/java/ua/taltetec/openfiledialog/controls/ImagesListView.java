package ua.taltetec.openfiledialog.controls;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.R;
import ua.taltetec.openfiledialog.misc.ImagesList;
import ua.taltetec.openfiledialog.misc.RunnableWrapper;

/**
 * ListView whose rows get per-item images, tasks and views through an ImagesList. The selected
 * index is not kept here: it is read and written through OnSelectedIndexListener. Deferred UI work
 * is posted to the dialog's handler, and only while checkDialog() holds.
 */
public class  ImagesListView extends ListView {
	
	/**
	 * Interfaces for methods that allow indirect manipulation on
	 * the selected index
	 *
	 */
	public interface OnSelectedIndexListener {
		/**
		 * Returns the current selected index
		 * 
		 * @param sender Holds the reference to the calling object
		 * @return the current selected index
		 */
		public int onGetSelectedIndex(ImagesListView sender);
		
		/**
		 * Sets the selected index to the iIndex parameter
		 * 
		 * @param sender Holds the reference to the calling object
		 * @param iIndex Holds the index of the item to be selected
		 */
		public void onSetSelectedIndex(ImagesListView sender, int iIndex);
	}
	
	/**
	 * Interface for methods that are wary of onSelected event
	 *
	 */
	public interface OnSelectedListener {
		/**
		 * The method that is called when selection process reaches
		 * the tail of scroll session
		 * 
		 * @param iIndex Holds the index of the item to be selected
		 */
		public void onSelected(int iIndex);
	}

	/**
	 * Stores the reference to the ImagesList object that is used
	 * to manipulate the dynamic images for the ListView rows
	 */
	private ImagesList mImagesList = null;
	
	/**
	 * Stores the reference to the BaseInputDialog container
	 * of the current controls
	 */
	private BaseInputDialog mDialog = null;
	
	/**
	 * Stores the reference to the List of mappings that contain
	 * textual data for the ListView rows
	 */
	private List<Map<String, ?>> mList = new ArrayList<Map<String, ?>>();

	/**
	 * Flag that indicates whether the underlying ListView object is
	 * currently active for manipulation
	 */
	protected boolean mIsActiveFlag = true;
	
	/**
	 * Flag that indicates whether the underlying ListView
	 * object uses static images
	 */
	private boolean mIsStaticImagesFlag = false;
	
	/**
	 * The listener object that is notified on selected index
	 * related events
	 */
	private OnSelectedIndexListener mOnSelectedIndexListener = null;
	
	/**
	 * Creates the new instance of the ImagesListView class
	 * on the parent dialog
	 * 
	 * @param dialog Holds the reference to the caller of this
	 * constructor
	 * @param iList Holds the reference to the array list that
	 * contains mappings between keys and data values
	 * @param isStaticImagesFlag Holds the flag that indicates
	 * whether the underlying images are static
	 * @param onSelectedIndexListener Holds the callback object that
	 * processes selected index change events
	 */
	public ImagesListView(
		BaseInputDialog dialog,
		List<Map<String, ?>> iList,
		boolean isStaticImagesFlag,
		OnSelectedIndexListener onSelectedIndexListener
		) {
		super(dialog.getContext());
		
		mDialog = dialog;
		// A null list becomes an empty one, so getItemsAmount() and the images list both start at
		// 0.
		mList = iList == null ? new ArrayList<Map<String, ?>>() : iList;
		mIsStaticImagesFlag = isStaticImagesFlag;
		mOnSelectedIndexListener = onSelectedIndexListener;
		mIsActiveFlag = true;
		
		// Must run after mDialog and mIsStaticImagesFlag are set, because the ImagesList is
		// created with the flag and given the dialog.
		initImagesList(mList);
		
		return;
	}
	
	/**
	 * Initializes the mImagesList field, creating the ImagesList
	 * object if it does not exist yet
	 * 
	 * @param iList Holds the reference to the List that contains
	 * mappings between data types and keys
	 */
	public void initImagesList(List<Map<String, ?>> iList) {
		if (this != null) {
			if (mImagesList == null) {
				// Created only once. Later calls reuse it and only re-init it with the new size,
				// so the static-images flag is fixed at first creation.
				mImagesList = new ImagesList(mIsStaticImagesFlag);
			}
			
			if (mImagesList != null){
				mImagesList.setContext(getContext());
				mImagesList.setDialog(getDialog());
				mImagesList.setListView(this);
				// A null list sizes the images list to 0.
				mImagesList.init(iList != null ? iList.size() : 0);
			}
		}
		
		return;
	}
	
	/**
	 * Removes the item from the images list by its
	 * index in the list
	 * 
	 * @param iIndex Holds the index of the item to be deleted
	 * from the images list
	 * @return true if the item has been successfully removed,
	 * false if otherwise
	 */
	public boolean remove(int iIndex) {
		boolean result = false;
		
		if (getImagesList() != null) {
			result = getImagesList().remove(iIndex);
		}
		
		return result;
	}
	
	// #region LISTVIEW SPECIFIC CODE
	/**
	 * Releases the underlying mImagesList property
	 */
	protected void releaseImagesList() {
		if (mImagesList != null) {
			mImagesList.release();
			mImagesList = null;
		}
		
		return;
	}
	
	/**
	 * Releases the underlying ListView object and its references
	 */
	public void release() {
		// Order matters. The active flag goes first so refreshImageView() stops at once. The view
		// is removed from the layout while mDialog is still set, since checkDialog() needs it.
		// mDialog is cleared last. Afterwards every posting method does nothing, and the
		// delegating accessors return null, false or 0.
		mIsActiveFlag = false;
		setVisibility(View.GONE);
                
		if (checkDialog()) {
			ViewGroup ofd_list_layout = (ViewGroup)getDialog().findViewById(R.id.ofd_list_layout);
			
			if (ofd_list_layout != null) {
				ofd_list_layout.removeView(this);
			}
		}
		
		detachAllViewsFromParent();

			// Drop the view binder before detaching the adapter
			if (this.getAdapter() != null && this.getAdapter() instanceof SimpleAdapter) {
				((SimpleAdapter) this.getAdapter()).setViewBinder(null);
			}

			setAdapter(null);

		// After this, getImagesList() is null until initImagesList() runs again.
		releaseImagesList();

		mDialog = null;

		return;
	}
	
	/**
	 * Initializes the List View task with the corresponding data
	 * 
	 * @param iThreadId The ID of the thread that processes images for
	 * the current circumstances
	 * @param iIndex The index of the item in the list
	 * @param iRunnable Holds the reference for the Runnable object that does
	 * the real work of processing the data
	 * @return true if the data has been successfully initialized, false if otherwise
	 */
	public boolean initTask(int iThreadId, int iIndex, Runnable iRunnable) {
		return getImagesList() != null ? getImagesList().initTask(iThreadId, iIndex, iRunnable) : false;
	}

	/**
	 * Checks if the specified task exists for the corresponding item
	 * in the list
	 * 
	 * @param iIndex The index of the item in the list
	 * @return true if the task exists, false if otherwise
	 */
	public boolean isTaskExists(int iIndex) {
		return getImagesList() != null ? getImagesList().isTaskExists(iIndex) : false;
	}
	
	/**
	 * Calls the overloaded method notifyDataSetChanged with the specified
	 * getAdapter() parameter
	 */
	public void notifyDataSetChanged() {
		// The adapter is read now on the calling thread, not when the posted runnable runs.
		notifyDataSetChanged(getAdapter());
		
		return;
	}
	
	/**
	 * Executes the notifyDataSetChanged method on the View thread
	 * 
	 * @param iAdapter The reference to the ListAdapter object
	 */
	public void notifyDataSetChanged(final ListAdapter iAdapter) {
		// Nothing is posted when the dialog is gone, dismissed or has no handler. Adapters other
		// than SimpleAdapter are ignored.
		if (checkDialog()) {
			getDialog()
			.getHandler()
			.post(new Runnable() {
				@Override
				public void run() {
					if (iAdapter != null && iAdapter instanceof SimpleAdapter) {
						((SimpleAdapter)iAdapter).notifyDataSetChanged();
					}
				}
			});
		}

		return;
	}
	
	/**
	 * Sets the specified position into focus and shifts it
	 * to a specified top coordinate
	 * 
	 * @param iIndex The index of the item
	 * @param iY The vertical coordinate of the shift
	 * @param iOnSelectedListener The callback object that needs to be called after the
	 * selection process is finished
	 */
	public void setSelectionFromTop(
		final int iIndex,
		final int iY,
		final OnSelectedListener iOnSelectedListener) {
		// The index is stored at once, even when the dialog check below fails and no positioning
		// happens.
		setSelectedIndex(iIndex);

		if (checkDialog()) {
			getDialog()
			.getHandler()
			.post(new Runnable() {
				
				@Override
				public void run() {
					// The adapter is expected to be a SimpleAdapter here.
					if (getAdapter() != null) {
						((SimpleAdapter)getAdapter()).notifyDataSetChanged();
					}

					clearFocus();
					// Positioning is posted again, so it runs on a later message than the refresh
					// and the focus clearing. The listener fires only after the row has been
					// placed.
					post(new Runnable() {
						@Override
						public void run() {
							// The two-argument ListView overload, not the three-argument method
							// above.
							setSelectionFromTop(iIndex, iY);
							invalidate();
							
							if (iOnSelectedListener != null) {
								iOnSelectedListener.onSelected(iIndex);
							}
						}
					});
				}
			});
		}

		return;
	}
	
	/**
	 * Sets the selections or when it is impossible does the list
	 * scrolling to the specified position
	 * 
	 * @param iIndex The index of the item
	 * @param iOnSelectedListener The callback object that needs to be called after the
	 * selection process is finished
	 */
	public void setSelection(
		final int iIndex,
		final OnSelectedListener iOnSelectedListener) {
		setSelectedIndex(iIndex);

		// A fixed 16 pixels, not converted from dp.
		final int SCROLLBAR_HORIZONTAL_THICKNESS = 16;
		if (checkDialog()) {
			int iFirstVisibleIndex = getFirstVisiblePosition();
			int iLastVisibleIndex = getLastVisiblePosition();

			// The offset is worked out only when the target row is already on screen, because only
			// then does a child view for it exist.
			if (iIndex >= iFirstVisibleIndex && iIndex <= iLastVisibleIndex) {
				final View iSelectedView = getChildAt(iIndex - iFirstVisibleIndex);
				if (iSelectedView != null) {
					int iListViewTop = iSelectedView.getTop();
					int iListViewBottom = iSelectedView.getBottom() + getDividerHeight();
					// The last item loses 16 px of usable height. For example, a height of 800
					// gives 784 for the last row and 800 for the others.
					int iListViewHeight = getHeight() - (iIndex < getItemsAmount() - 1 ? 0 : SCROLLBAR_HORIZONTAL_THICKNESS);

					// Shifts the row up by the amount it sticks out below. For example, top 760,
					// bottom 820 + divider 2 = 822 and height 800 give a top of 760 - 22 = 738.
					if (iListViewBottom > iListViewHeight) {
						iListViewTop -= iListViewBottom - iListViewHeight;
					}

					// The smallest allowed top is the divider, plus 16 px except for the first
					// item. With a divider of 2, index 3 gives 18 and index 0 gives 2.
					int iMinTop = getDividerHeight() + (iIndex <= 0 ? 0 : SCROLLBAR_HORIZONTAL_THICKNESS);
					setSelectionFromTop(iIndex, Math.max(iListViewTop, iMinTop), iOnSelectedListener);
					
					// Keeps the fallback below from also running.
					return;
				}
			} 
			
			// The fallback for rows that are off screen or have no child view: a plain
			// setSelection with no offset.
			getDialog()
			.getHandler()
			.post(new Runnable() {
					
					@Override
					public void run() {
						if (getAdapter() != null) {
							((SimpleAdapter)getAdapter()).notifyDataSetChanged();
						}
	
						clearFocus();
						post(new Runnable() {
							@Override
							public void run() {
								setSelection(iIndex);
								if (iOnSelectedListener != null) {
									iOnSelectedListener.onSelected(iIndex);
								}
							}
						});
					}
				});
		}

		return;
	}
	
	/**
	 * Scrolls to a specified position in the list
	 * 
	 * @param iIndex The index of the position to be scrolled
	 */
	public void scrollToPosition(final int iIndex) {
		// The index is stored before scrolling. No OnSelectedListener is involved.
		setSelectedIndex(iIndex);

		if (checkDialog()) {
			getDialog()
			.getHandler()
			.post(new Runnable() {
					
					@Override
					public void run() {
						clearFocus();
						post(new Runnable() {
							@Override
							public void run() {
								// Only scrolls. The view's own selection is not set.
								smoothScrollToPosition(iIndex);
							}
						});
					}
				});
		}

		return;
	}

	/**
	 * Increments the SelectedIndex property as it would have been
	 * done by MoveUp key in Desktop.
	 */
	public void incrementSelectedIndex() {
		// Moves up and wraps. With getCount() 5, index 3 gives 2, 0 gives 4, and an unset -1 gives
		// 0. An empty adapter does nothing.
		if (getCount() > 0) {
			// The index is re-read through the listener after each set, so the listener's own
			// handling of the value decides the result.
			if (getSelectedIndex() <= -1) {
				setSelectedIndex(0);
			} else {
				setSelectedIndex(getSelectedIndex() - 1);
			}
			if (getSelectedIndex() < 0) {
				setSelectedIndex(getCount() - 1);
			}
			setSelection(getSelectedIndex(), null);
		}
	}

	/**
	 * Decrements the SelectedIndex property as it would have been
	 * done by MoveDown key in Desktop.
	 */
	public void decrementSelectedIndex() {
		// Moves down and wraps. With getCount() 5, index 4 gives 0 and an unset -1 gives 0.
		if (getCount() > 0) {
			if (getSelectedIndex() <= -1) {
				setSelectedIndex(0);
			} else {
				setSelectedIndex(getSelectedIndex() + 1);
			}
			if (getSelectedIndex() >= getCount()) {
				setSelectedIndex(0);
			}
			setSelection(getSelectedIndex(), null);
		}
	}
	
	/**
	 * Volume keys are consumed. Every other key returns false without calling super, so ListView's
	 * own key handling does not run here.
	 */
	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		boolean result = false;
		
		// Handle Volume Keys on List View
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			incrementSelectedIndex();
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			decrementSelectedIndex();
			result = true;
		} 
		
		 return result;
	 }
	
	/**
	 * Refreshes the image of the underlying item in the mImagesList
	 * field using the specified index parameter
	 * 
	 * @param iIndex The index of the item in the List
	 */
	public void refreshImageView(int iIndex) {
		// Nothing happens after release() or while the images list is inactive.
		if (isActive() && getImagesList() != null && getImagesList().isActive()) {
			getImagesList().refreshImageView(iIndex);
		}
		
		return;
	}
	// #endregion
	
	// #region STATIC MEMBERS
	/**
	 * Creates the static instance of a ImagesListView class container,
	 * the ready-to-use instance of ImagesListView control.
	 * 
	 * @param dialog The reference to the parent BaseInputDialog
	 * @param ioList The list of items for the ListView
	 * @param isStaticImagesFlag Boolean flag that indicates if the
	 * images are static
	 * @param onSelectedIndexListener The callback object for
	 * onSelectedIndex and related events
	 * @return The reference to the new instance of
	 * ImagesListView derivative
	 */
	public static ImagesListView create(
		BaseInputDialog dialog,
		List<Map<String, ?>> ioList,
		boolean isStaticImagesFlag,
		OnSelectedIndexListener onSelectedIndexListener) {
		ImagesListView result = null;
		
		result = new ImagesListView(dialog, ioList, isStaticImagesFlag, onSelectedIndexListener);
		// When the dialog check fails or the layout is not found, the view is returned unattached
		// and without the setup below.
		if (result != null && result.checkDialog()) {
			ViewGroup ofd_list_layout = (ViewGroup)result.getDialog().findViewById(R.id.ofd_list_layout);
							
			if (ofd_list_layout != null) {	
				ofd_list_layout.addView(result, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				result.setId(R.id.ofd_list_view);
				result.setBackgroundDrawable(null);
				result.setChoiceMode(CHOICE_MODE_SINGLE);
				// 6 dp of top padding and 10 dp of bottom padding, converted to pixels.
				result.setPadding(0, result.getDialog().convertDpToPixels(6), 0, result.getDialog().convertDpToPixels(10));
				BaseDialog.setLeftMargin(
						result,
						result.getDialog().convertDpToPixels(2));
					BaseDialog.addRule(
							result,
							RelativeLayout.ALIGN_PARENT_TOP);
				// Rows stay unfocusable so the list itself handles selection and clicks.
				result.setItemsCanFocus(false);
				// The context menu is registered on both the list and its container.
				result.getDialog().registerForContextMenu(result);
				result.getDialog().registerForContextMenu(ofd_list_layout);
			}
		}
		
		return result;
	}
	// #endregion
	
	// #region MISC
	/**
	 * Returns the number of elements in the image list
	 * 
	 * @return The number of elements in the list
	 */
	public int size() {
		// Counts the images list, not the data list. The two differ after setList() until
		// initImagesList() runs again.
		return getImagesList() != null ? getImagesList().size() : 0;
	}
	
	/**
	 * Checks if the underilying BaseInputDialog object is not null,
	 * is not dismissed and has a handler
	 * 
	 * @return true if the dialog is alive, false if otherwise
	 */
	public boolean checkDialog() {
		// Every posting method uses this as its guard. It becomes false for good once release()
		// clears mDialog.
		return getDialog() != null && !getDialog().isDismissed() && getDialog().getHandler() != null;
	}
	// #endregion
	
	// #region PROPERTIES
	/**
	 * Returns the underlying mImagesList property
	 * @return The reference to the ImagesList object
	 */
	public ImagesList getImagesList() {
		return mImagesList;
	}

	/**
	 * Returns the underlying this.mDialog property
	 * @return the underlying this.mDialog property
	 */
	public BaseInputDialog getDialog() {
		return mDialog;
	}

    /**
     * Loads the image from the corresponding ImageList
     * array as a Bitmap object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @return The reference to the corresponding
     * BitMap object
     */
    public Bitmap getImage(int iIndex) {
        return getImagesList() != null ? getImagesList().getImage(iIndex) : null;
    }

    /**
     * Sets the image from the corresponding ImageList
     * array as a Bitmap object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @param ioValue The reference to the corresponding
     * BitMap object
     */
	public boolean setImage(int iIndex, Bitmap ioValue) {
		return getImagesList() != null ? getImagesList().setImage(iIndex, ioValue) : false;
	}
	
    /**
     * Loads the task from the corresponding ImageList
     * array as a RunnableWrapper object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @return The reference to the corresponding
     * RunnableWrapper object
     */
	public RunnableWrapper getTask(int iIndex) {
		return getImagesList() != null ? getImagesList().getTask(iIndex) : null;
	}
	
    /**
     * Sets the task from the corresponding ImageList
     * array as a RunnableWrapper object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @param ioValue The reference to the corresponding
     * RunnableWrapper object
     */
	public boolean setTask(int iIndex, RunnableWrapper ioValue) {
		return getImagesList() != null ? getImagesList().setTask(iIndex, ioValue) : false;
	}
	
    /**
     * Loads the View from the corresponding ImageList
     * array as a RowLayout object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @return The reference to the corresponding
     * RowLayout object
     */
	public RowLayout getView(int iIndex) {
		return getImagesList() != null ? getImagesList().getView(iIndex) : null;
	}
	
    /**
     * Sets the View from the corresponding ImageList
     * array as a RowLayout object
     *
     * @param iIndex The index of the View that needs to
     * be processed
     * @param ioValue The reference to the corresponding
     * RowLayout object
     */
    public boolean setView(int iIndex, RowLayout ioValue) {
        return getImagesList() != null ? getImagesList().setView(iIndex, ioValue) : false;
    }

    /**
     * Returns the reference to the corresponding ImagesList's
     * default OnGetItemImageListener (default-scenario) callback.
     *
     * @return The default listener, or null if there is no images list
     */
	public ItemImageView.OnGetItemImageListener getOnGetItemImageDefaultListener() {
		return getImagesList() != null ? getImagesList().getOnGetItemImageDefaultListener() : null;
	}

	/**
	 * A property that directly manipulates a List of
	 * Maps field for this ImagesList object
	 * 
	 * @return The reference to the List of Maps that
	 * is used to map between data and keys
	 */
	public List<Map<String, ?>> getList() {
		return mList;
	}
	
	/**
	 * A property that directly manipulates a List of
	 * Maps field for this ImagesList object
	 * 
	 * @param ioValue The reference to the List of Maps that
	 * is used to map between data and keys
	 */
	public void setList(List<Map<String, ?>> ioValue) {
		// Does not resize the images list. Unlike the constructor, this accepts null;
		// getItemsAmount() then returns 0.
		mList = ioValue;
		
		return;
	}

	/**
	 * A property that holds the amount of the items in the current data list
	 */
	public int getItemsAmount() {
		return getList() != null ? getList().size() : 0;
	}
	
	// Selected Index-related methods
	/**
	 * A property that calls the corresponding OnSelectedIndexListener's OnGetSelectedIndex
	 * method to get the current selected index.
	 */
	public int getSelectedIndex() {
		// -1 means no listener, or the listener's own "none" value.
		return getOnSelectedIndexListener() != null ? getOnSelectedIndexListener().onGetSelectedIndex(this) : -1;
	}

	/**
	 * A property that calls the corresponding OnSelectedIndexListener's OnSetSelectedIndex
	 * method to set the selected index.
	 */
	public void setSelectedIndex(int ioValue) {
		// Without a listener the value is dropped, and getSelectedIndex() keeps returning -1.
		if (getOnSelectedIndexListener() != null) {
			getOnSelectedIndexListener().onSetSelectedIndex(this, ioValue);
		}
		
		return;
	}
	
	/**
	 * A Flag property that returns the state of mIsActiveFlag property
	 * @return The current state of mIsActiveFlag property
	 */
	public boolean isActive() {
		return mIsActiveFlag;
	}

	/**
	 * Returns the reference to the listener that processes
	 * the selected index-related events
	 * 
	 * @return The reference to the listener
	 */
	public OnSelectedIndexListener getOnSelectedIndexListener() {
		return mOnSelectedIndexListener;
	}

	/**
	 * Sets the reference to the listener that processes
	 * the selected index-related events
	 * 
	 * @param ioValue The reference to the listener
	 */
	public void setOnSelectedIndexListener(OnSelectedIndexListener ioValue) {
		mOnSelectedIndexListener = ioValue;
	}
	// #endregion
}
