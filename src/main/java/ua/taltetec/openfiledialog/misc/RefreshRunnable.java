/*
 * Polls the visible rows of an ImagesList on its own single-thread executor. Each row's pending
 * loader task is submitted to a cached pool, and a redraw is requested once the task finishes.
 * Passes repeat every sleep interval until every task has been applied to its row or no entry
 * still holds the placeholder bitmap; then the whole list is refreshed once. checkState gates each
 * step, so release stops work mid-pass by clearing the active flag and shutting down both
 * executors.
 */
package ua.taltetec.openfiledialog.misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.taltetec.openfiledialog.controls.RowLayout;

public class RefreshRunnable implements Runnable {

	private ImagesList mImagesList = null;
	
	private volatile ExecutorService mRefreshExecutor = null;
	private volatile ExecutorService mGetImagesExecutor = null;
	
	private volatile boolean mIsActiveFlag = false;
	private int mSleepInterval = 100;
	
	public RefreshRunnable(ImagesList imagesList, int sleepInterval){
		mImagesList = imagesList;
		mRefreshExecutor = Executors.newFixedThreadPool(1);
		mGetImagesExecutor = null;
		mIsActiveFlag = false;
		// A negative interval becomes 50 ms, and zero turns off the sleeps.
		mSleepInterval = sleepInterval < 0 ? 50 : sleepInterval;
	}
	
	/**
	 * The active flag keeps a second start from submitting a second polling loop.
	 */
	public void start(){
		if(getRefreshExecutor() != null && !isActive()){
			mIsActiveFlag = true;
			getRefreshExecutor().submit(this);
		}
	}
	
	public void release(){
		mIsActiveFlag = false;
		releaseGetImages();
		releaseRefresh();
	}			

	public void run(){
		boolean isAllTasksApplyedFlag = false;
		boolean isAllImagesLoadedFlag = false;
		
		boolean checkState = checkState();
		
		try {

			if(checkState){
				// The loader pool is created inside run; if release happened in the meantime, it
				// is released at once.
				mGetImagesExecutor = Executors.newCachedThreadPool();
				if(!checkState()){
					releaseGetImages();
				}
		
				while(checkState() && !isAllTasksApplyedFlag && !isAllImagesLoadedFlag){
		
					// Positions are list-view positions minus header rows, so they index the
					// ImagesList entries: first visible 3, last visible 8 and one header give
					// entries 2 to 7.
					int startPos = mImagesList != null 
									? (mImagesList.getListView().getFirstVisiblePosition() - mImagesList.getListView().getHeaderViewsCount())
									: (0);
	
					int endPos = mImagesList != null
									? (mImagesList.getListView().getLastVisiblePosition() - mImagesList.getListView().getHeaderViewsCount())
									: (-1);
	
					for(int pos = startPos; pos <= endPos && checkState(); pos++){
						
						if(!isAllImagesLoadedFlag){
							addGetImageTask(pos);
						}
	
						updateImageView(pos);
					}
	
					if(!isAllTasksApplyedFlag){
						isAllTasksApplyedFlag = isAllTasksApplyed();
					}
					
					if(!isAllImagesLoadedFlag){
						isAllImagesLoadedFlag = isAllImagesLoaded();
					}
					
					if(mSleepInterval > 0 && !isAllTasksApplyedFlag && !isAllImagesLoadedFlag && checkState()){
						Thread.sleep(mSleepInterval);
					}
				}
	
				// One final full refresh redraws all rows after polling ends.
				if(checkState() && mImagesList.getListView() != null){
					mImagesList.getListView().notifyDataSetChanged();
				}
			}
		}
		catch(InterruptedException interruptedException){
		}
	}
	
	/**
	 * Only tasks that are neither started nor finished are submitted, and only while the loader
	 * pool is still open.
	 */
	protected boolean addGetImageTask(int position){
		boolean result = false;
		
		if(checkState()){
			RunnableWrapper task = mImagesList.getTask(position);
			if(task != null && !task.isStarted() && !task.isFinished()){
				if(checkState() && mGetImagesExecutor != null && !mGetImagesExecutor.isShutdown()){
					mGetImagesExecutor.submit(task);
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The row's updated mark is cleared, the redraw is posted, and the thread sleeps for one
	 * interval. The task is marked applied only if the row has reported itself updated by then;
	 * otherwise a later pass retries.
	 */
	protected boolean updateImageView(int pos){
		boolean result = false;
		
		try{
			if(checkState()){
				RunnableWrapper task = mImagesList.getTask(pos);
				if(task != null && task.isFinished() && !task.isApplyed()){
					RowLayout itemView = mImagesList.getView(pos);
					if(itemView != null){
						if(checkState()){
							itemView.setUpdated(false);
							
							mImagesList.refreshImageView(pos);
							
							if(mSleepInterval > 0){
								Thread.sleep(mSleepInterval);
							}
							
							if(checkState() && itemView.isUpdated()){
								task.setApplyed(true);
								result = true;
							}
						}
					}
				}
			}
		}
		catch(InterruptedException interruptedException){
		}
		
		return result;
	}

	protected void releaseGetImages(){
		final ExecutorService executor = mGetImagesExecutor;
		mGetImagesExecutor = null;
		
		if(executor != null){
			RunnableWrapper.releaseExecutor(executor, false, null);
		}
	}
	
	protected void releaseRefresh(){
		final ExecutorService executor = mRefreshExecutor;
		mRefreshExecutor = null;
		
		if(executor != null){
			RunnableWrapper.releaseExecutor(executor, false, null);
		}
	}
	
	/**
	 * Compares each entry by reference against the shared placeholder; an empty list counts as
	 * fully loaded.
	 */
	protected boolean isAllImagesLoaded(){
		boolean result = true;
		
		for(int i = 0; checkState() && i < mImagesList.size(); i++){
			result &= mImagesList.getImage(i) != ImagesList.getUpdatingBitmap();
			
			if(!result){
				break;
			}
		}
		
		return result;
	}

	/**
	 * Every entry needs a finished and applied task; an entry without a task keeps the result
	 * false.
	 */
	protected boolean isAllTasksApplyed(){
		boolean result = true;
		
		for(int i = 0; checkState() && i < mImagesList.size(); i++){
			RunnableWrapper task = mImagesList.getTask(i);
			result &= task != null && task.isFinished() && task.isApplyed();
			
			if(!result){
				break;
			}
		}
		
		return result;
	}
	
	public ExecutorService getRefreshExecutor(){
		return mRefreshExecutor;
	}
	
	public boolean isActive(){
		return mIsActiveFlag;
	}
	
	/**
	 * Work continues only while active, with an open refresh executor and a list to poll.
	 */
	public boolean checkState(){
		return isActive() && 
				getRefreshExecutor() != null && !getRefreshExecutor().isShutdown() &&
				mImagesList != null;
	}

	public boolean checkListView(){
		return mImagesList != null && mImagesList.checkListView();
	}
	
}
