/*
 * Keeps one entry per list row, each holding a bitmap, a loader task and a row view, and drives
 * asynchronous image loading for a list shown in a dialog. init fills the entries with the shared
 * placeholder bitmap and, unless images are static, starts a RefreshRunnable that polls the
 * visible rows. Callers attach loader tasks with initTask, and row redraws are posted to the
 * dialog's handler through refreshImageView. Context, dialog and list view are set separately and
 * checked before each UI step by checkDialog and checkListView. init should follow setContext,
 * otherwise the entries start with a null placeholder; release detaches everything, while clear
 * only drops the entries and the refresher.
 */
package ua.taltetec.openfiledialog.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.R;
import ua.taltetec.openfiledialog.controls.ImagesListView;
import ua.taltetec.openfiledialog.controls.ItemImageView;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.controls.RowLayout;

public class ImagesList {
	
	/**
	 * Set by init and cleared by release; clear leaves it unchanged. While it is false the default
	 * image listener returns no images.
	 */
	private boolean									mIsActiveFlag = false;
	private Context									mContext = null;
	private BaseInputDialog							mDialog = null;
	private ua.taltetec.openfiledialog.controls.ImagesListView	mListView = null;
	private List<ImageItem>							mItems = null;
	private RefreshRunnable							mRefreshRunnable = null;
	/**
	 * Placeholder shared by every instance, decoded by the first setContext call that has a
	 * non-null context. RefreshRunnable compares entries against it by reference to tell which
	 * images are still loading.
	 */
	private static Bitmap 							mUpdatingBitmap = null;
	/**
	 * When true, init starts no refresher, so images are expected to be set directly through
	 * setImage.
	 */
	private boolean mIsStaticImagesFlag = false;
	
	public ImagesList(boolean isStaticImagesFlag){
		mIsStaticImagesFlag = isStaticImagesFlag;
	}
	
	/**
	 * The active flag is cleared first so the default listener stops serving images before dialog,
	 * list view and context are detached.
	 */
	public void release(){
		mIsActiveFlag = false;
		
		setContext(null);
		setDialog(null);
		setListView(null);

		releaseRefresh();
		
		clear();
	}
	
	public void clear(){
		
		releaseRefresh();
		clearItems();
	}
	
	/**
	 * The list is swapped out before its items are released, so other methods see null rather than
	 * half-released entries; each slot is released and nulled before the list is emptied.
	 */
	protected void clearItems(){
		final List<ImageItem> oldItems = mItems;
		mItems = null;
		
		if(oldItems != null){
			for(int i = 0; i < oldItems.size(); i++){
				ImageItem item = oldItems.get(i);
				
				if(item != null){
					item.release();
					oldItems.set(i, null);
				}
			}
			
			oldItems.clear();
		}
	}
	
	/**
	 * The field is nulled before the refresher is released, so this list stops referring to it
	 * while it shuts down its executors.
	 */
	protected void releaseRefresh(){
		final RefreshRunnable runnable = mRefreshRunnable;
		mRefreshRunnable = null;
		
		if(runnable != null){
			runnable.release();
		}
		
	}
	
	/**
	 * The old refresher is stopped before the new entries replace the old ones, so it never polls
	 * a discarded list. An amount of 3 gives three entries showing the placeholder; zero or a
	 * negative amount gives an empty list.
	 */
	public void init(int amount){
		releaseRefresh();
		
		final List<ImageItem> newItems = new ArrayList<ImageItem>(); 
		for(int i = 0; i < amount; i++){
			newItems.add(new ImageItem(getUpdatingBitmap(), null, null));
		}
		
		clearItems();
		
		mItems = newItems;

		mIsActiveFlag = true;
		
		if(!mIsStaticImagesFlag){
			createRefreshRunnable(mItems);
		}
	}
	
	/**
	 * A task is attached only if the slot exists, holds an item and has no task yet, so a second
	 * call for the same position returns false. The check and the set both run under the list's
	 * monitor, and the read-back after setTask logs an item that did not keep the task.
	 */
	protected static boolean createGetImageTask(List<ImageItem> items, int thread_id, int position, Runnable iRunnable){
		boolean result = false;
		
		if(items != null && position >= 0 && position < items.size() && iRunnable != null){
			synchronized (items) {
				ImageItem item = items.get(position);
				
				if(item != null && item.getTask() == null){
					RunnableWrapper task = new RunnableWrapper(thread_id, position, Thread.MAX_PRIORITY, iRunnable);
					
					if(task != null){
						item.setTask(task);

						if(item.getTask() == task){ 
							result = true; 
						}
						else {
							Log.w("Can't add task:", RunnableTask.getClassName(task) + ", Id=" + task.getId() + ", Started=" + task.isStarted() + ", Finished=" + task.isFinished());
						}
					}
					
				}
				
			}
			
		}
		
		return result;
	}
	
	/**
	 * Any running refresher is released first, so at most one exists per list; the new one polls
	 * every 100 ms.
	 */
	protected void createRefreshRunnable(List<ImageItem> items){
		releaseRefresh();
		
		if(mRefreshRunnable == null){
			mRefreshRunnable = new RefreshRunnable(this, 100);
			if(mRefreshRunnable != null){
				mRefreshRunnable.start();
			}
		}
		
	}
	
	/**
	 * Later entries shift down by one index after the removal.
	 */
	public boolean remove(int index){
		boolean result = false;
		
		if((mItems != null) && (index >= 0) && (index < mItems.size())){
			ImageItem item = mItems.get(index);
			if(item != null){
				item.release();
			}
			
			mItems.remove(index);
			
			result = true;
		}
		
		return result;
	}
		
	/**
	 * Any exception is passed to ExHelper and reported as false.
	 */
	public boolean initTask(int thread_id, int position, Runnable runnable){
		boolean result = false;
		
		try{
			result = createGetImageTask(mItems, thread_id, position, runnable);
		}
		catch(Throwable e){
			ExHelper.processException(e);
		}
		
		return result;
	}
	
	public int size(){
		int result = 0;
		
		result = mItems != null ? mItems.size() : 0;
		
		return result;
	}
	
	/**
	 * An out-of-range index or an empty list gives null.
	 */
	public Bitmap getImage(int index){
		Bitmap bitmap = null;
		
		if(mItems != null && index >= 0 && index < mItems.size()){
			bitmap = mItems.get(index).getImage();
		}
		
		return bitmap;
	}
	
	public boolean setImage(int index, Bitmap value){
		boolean result = false;
		
		if((mItems != null) && (index >= 0) && (index < mItems.size())){
			mItems.get(index).setImage(value);
			
			result = true;
		}

		return result;
	}
	
	public RunnableWrapper getTask(int index){
		RunnableWrapper task = null;
		
		if(mItems != null && index >= 0 && index < mItems.size()){
			task = mItems.get(index).getTask();
		}
		
		return task;
	}
	
	public boolean setTask(int index, RunnableWrapper value){
		boolean result = false;

		if((mItems != null) && (index >= 0) && (index < mItems.size())){
			mItems.get(index).setTask(value);
			
			result = true;
		}
		
		return result;
	}

	public RowLayout getView(int index){
		RowLayout view = null;
		
		if(mItems != null && index >= 0 && index < mItems.size()){
			view = mItems.get(index).getView();
		}
		
		return view;
	}
	
	/**
	 * A view is bound only once per entry: an entry that already has a view keeps it, and false is
	 * returned.
	 */
	public boolean setView(int index, RowLayout value){
		boolean result = false;

		if((mItems != null) && (index >= 0) && (index < mItems.size())){
			if(get(index) != null && get(index).getView() == null){
				get(index).setView(value);
	
				result = true;
			}
		}
		
		return result;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	/**
	 * The placeholder is decoded from resources only while the static bitmap is still null, so
	 * later contexts reuse the same bitmap.
	 */
	public void setContext(Context value){
		mContext = value;
		
		if(getUpdatingBitmap() == null && getContext() != null) {
			setUpdatingBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_updating, OfdImageButton.bitmapOptions));
		}
	}
	
	/**
	 * Fixed thumbnail width; with the height of 72 this gives a 4:3 ratio.
	 */
	public static int getImageWidth(){
		return 96;
	}
	
	public static int getImageHeight(){
		return 72;
	}
	
	/**
	 * The redraw is posted to the dialog's handler so the adapter runs on that handler's thread.
	 * RefreshRunnable calls this from its worker and then waits for the row to mark itself
	 * updated.
	 */
	public void refreshImageView(final int position){
		
		if(checkDialog()){
			getHandler().post(new Runnable(){
				public void run() {
					updateItemAtPosition(position);				
				}
			});
		}
		
	}
	
	public ItemImageView.OnGetItemImageListener getOnGetItemImageDefaultListener(){
		return mOnGetItemImageDefaultListener;
	}
	
	/**
	 * Serves images to an ItemImageView by the view's own position; it gives null while inactive
	 * or out of range, and errors go to processException instead of reaching the view.
	 */
	protected ItemImageView.OnGetItemImageListener mOnGetItemImageDefaultListener = new ItemImageView.OnGetItemImageListener(){

		@Override
		public Bitmap onGetItemImage(ItemImageView imageView){
			Bitmap result = null;
			
			try{
				if(isActive()){
					int position = imageView.getPosition();
					if(position >=0 && position < size())
						result = getImage(position);
				}
			}
			catch(Throwable e){
				processException(e, "");
			}
			
			return result;
		}
		
	};
	
	public Handler getHandler(){
		return getDialog() != null ? getDialog().getHandler() : null;
	}
	
	public BaseInputDialog getDialog() {
		return mDialog;
	}

	public void setDialog(BaseInputDialog value) {
		mDialog = value;
	}

	public ImagesListView getListView() {
		return mListView;
	}
	
	public void setListView(ImagesListView value) {
		mListView = value;
	}
	
	/**
	 * The adapter is asked to rebind the row, with the currently shown child passed as the
	 * reusable view. The child index is position minus the first visible position: position 12
	 * with first visible 10 gives child 2, and an off-screen row passes a null child.
	 */
	public View updateItemAtPosition(int position) {
		View result = null;
		
		if(checkDialog()){
			
			try {
				if(checkListView()){
					synchronized (getListView()) {
						final int visiblePosition = getListView().getFirstVisiblePosition();
						final View view = getListView().getChildAt(position - visiblePosition);

						if(getListView().getAdapter() != null){
							result = getListView().getAdapter().getView(position, view, getListView());
						}
					}
				
				}
			}
			catch(Throwable e){
				processException(e, RunnableTask.getClassName(this) + ".updateItemAtPosition");
			}
			
		}
		
		return result;
	}
	
	/**
	 * Uses the same child lookup as updateItemAtPosition, then finds the image view by its id
	 * inside the row; a row that is not a ViewGroup gives null.
	 */
	public ItemImageView getImageViewAtPosition(int position){
		ItemImageView result = null;
		
		if(checkDialog()){
			try {
				if(checkListView() && position >= 0 && position < size()){
					final int visiblePosition = getListView().getFirstVisiblePosition();
					final View itemView = getListView().getChildAt(position - visiblePosition);
					
					if(itemView != null && itemView instanceof ViewGroup){
						result = (ItemImageView)((itemView.findViewById(R.id.ofd_item_image)));
					}
				}
			}
			catch(Throwable e){
				processException(e, RunnableTask.getClassName(this) + ".updateItemAtPosition");
			}
			
		}
		
		return result;
	}
	
	/**
	 * The message carries this list in obj and the position in arg1 so the handler can route it
	 * back; nothing is sent without a dialog handler.
	 */
	public void sendMessage(int position, int what){
		if(getHandler() != null){
			final Message msg = getHandler().obtainMessage();
			msg.obj = this;
			msg.arg1 = position;
			msg.what = what;
			
			msg.sendToTarget();
		}
	}
	
	public void onHandleMessage(Message m){
	}
	
	/**
	 * Only the lower bound is checked, with header rows subtracted: with first visible 5 and one
	 * header, every position from 4 up returns true.
	 */
	public boolean isVisiblePosition(int pos){
		boolean result = false;
		
		if(checkListView()){
			final int first=(getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount());
			
			result = pos >= first;
		}
		
		return result;
	}
	
	public ImageItem get(int position) {
		ImageItem result = null;
		
		if(position >= 0 && mItems != null && position < mItems.size()){
			result = mItems.get(position);
		}
		
		return result;
	}

	public void set(int position, ImageItem value) {
		if(position >= 0 && mItems != null && position < mItems.size()){
			mItems.set(position, value);
		}
	}

	public boolean isTaskExists(int position){
		return mItems != null && position >= 0 && position < mItems.size() && mItems.get(position).getTask() != null;
	}

	/**
	 * The dialog's handler is preferred, with a null message replaced by an empty string; ExHelper
	 * is used when no dialog is attached.
	 */
	protected void processException(Throwable e, String message){
		if(e != null){
			if(getDialog() != null){
				getDialog().processException(e, message != null ? message : "");
			}
			else{
				ExHelper.processException(e);
			}
		}
	}
	
	public boolean isTaskStarted(Startable startable){
		return startable != null && startable.isStarted();
	}

	/**
	 * Rows are touched only when the list view exists, is active and has an adapter.
	 */
	public boolean checkListView(){
		return getListView() != null && getListView().isActive() && getListView().getAdapter() != null;
	}
	
	/**
	 * Requires a handler, an attached dialog, and a dialog that is not dismissed.
	 */
	public boolean checkDialog(){
		return getHandler() != null && getDialog() != null && !getDialog().isDismissed();
	}
	
	public static Bitmap getUpdatingBitmap() {
		return mUpdatingBitmap;
	}

	public static void setUpdatingBitmap(Bitmap value) {
		ImagesList.mUpdatingBitmap = value;
	}

	public boolean isActive() {
		return mIsActiveFlag;
	}
}
