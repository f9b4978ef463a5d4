/*
 * Base task tied to an images list view; checkState is true only while the view and its images
 * list both exist and report active.
 */
package ua.taltetec.openfiledialog.misc;

import ua.taltetec.openfiledialog.controls.ImagesListView;

public abstract class GetImageRunnable implements Runnable
{
  private ImagesListView mListView = null;
  
  public GetImageRunnable(ImagesListView lv)
  {
    mListView = lv;
  }
  
  public ImagesListView getListView()
  {
    return mListView;
  }
  
  public boolean checkState()
  {
    return ((getListView()!=null) && 
        (getListView().isActive()) && 
        (getListView().getImagesList() != null) &&
        (getListView().getImagesList().isActive()));
  }
}
