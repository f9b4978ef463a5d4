/*
 * Holds a bitmap, the task that produces it and the row that shows it, and marks itself active
 * from construction, even when all three parts are null. release drops all three references and
 * clears the flag; after that isActive stays false, because no method sets the flag again.
 */
package ua.taltetec.openfiledialog.misc;

import android.graphics.Bitmap;

import ua.taltetec.openfiledialog.controls.RowLayout;

public class ImageItem
{
  private Bitmap mImage = null;
  private RunnableWrapper mTask = null;
  private RowLayout mView = null;
  private boolean mIsActiveFlag = false;
  
  public ImageItem(Bitmap image, RunnableWrapper task, RowLayout view)
  {
    mImage = image;
    mTask = task;
    mView = view;
    mIsActiveFlag = true;
  }
  public ImageItem()
  {
    this(null, null, null);
  }
  
  public ImageItem(Bitmap image, RunnableWrapper task)
  {
    this(image, task, null);
  }
  
  public void release()
  {
    mImage = null;
    mTask = null;
    mView = null;
    mIsActiveFlag = false;
  }
  
  public Bitmap getImage()
  {
    return mImage;
  }
  
  public void setImage(Bitmap value)
  {
    mImage = value;
  }
  
  public RunnableWrapper getTask()
  {
    return mTask;
  }
  
  public void setTask(RunnableWrapper value)
  {
    mTask = value;
  }
  
  public RowLayout getView()
  {
    return mView;
  }
  
  public void setView(RowLayout value)
  {
    mView = value;
  }
  
  public boolean isActive()
  {
    return mIsActiveFlag;
  }
}
