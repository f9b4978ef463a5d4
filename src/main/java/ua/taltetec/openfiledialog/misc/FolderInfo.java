/*
 * Walks a folder tree recursively, summing file sizes and counting the subfolders and files it
 * finds. The constructor keeps the folder only if it exists and is a directory. execute resets the
 * totals and then fills them, so repeated runs do not accumulate.
 */
package ua.taltetec.openfiledialog.misc;

import java.io.File;

public class FolderInfo
{
  private File mFolder = null;
  private int mTotalFolders = 0;
  private int mTotalFiles = 0;
  private long mTotalSize = 0L;
  
  public FolderInfo(File folder)
  {
    mFolder = (!isFolder(folder)) ? null : folder;
    clear();
  }
  
  protected void clear()
  {
    mTotalFolders = 0;
    mTotalFiles = 0;
    mTotalSize = 0L;
  }
  
  // returns false when no valid folder was given
  public boolean execute()
  {
    boolean result = false;
    clear();
    if (mFolder != null)
    {
      mTotalSize = getFileSize(mFolder);
      result = true;
    }
    return result;
  }
  
  /**
   * Counts every nested folder but not the starting one: a folder holding a.txt (10 bytes) and
   * sub/b.txt (5 bytes) gives 1 folder, 2 files and 15 bytes. A folder whose listFiles returns
   * null adds nothing.
   */
  private long getFileSize(File folder)
  {
    long result = 0L;
    if (isFolder(folder))
    {
      File[] filelist = folder.listFiles();
      if (filelist != null)
      {
        for (int i = 0; i < filelist.length; i++)
        {
          if (isFolder(filelist[i]))
          {
            mTotalFolders++;
            result += getFileSize(filelist[i]);
          }
          else
          if (isFile(filelist[i]))
          {
            mTotalFiles++;
            result += filelist[i].length();
          } 
        } 
      }
    
    }
    else
    if (isFile(folder))
    {
      mTotalFiles++;
      result += folder.length();
    }
    return result;
  }
  
  public boolean isFolder(File folder)
  {
    return ((folder != null) && (folder.exists()) && (folder.isDirectory()));
  }
  
  public boolean isFile(File file)
  {
    return ((file != null) && (file.exists()) && (file.isFile()));
  }
  
  public int getTotalFolders()
  {
    return mTotalFolders;
  }
  public int getTotalFiles()
  {
    return mTotalFiles;
  }
  public long getTotalSize()
  {
    return mTotalSize;
  }
}
