/*
 * Describes one row of the file list: a display name, an icon resource id, an enabled flag and
 * whether the entry is a directory. An entry is filled from a File or copied from another entry.
 * Static helpers look up storage locations through android.os.Environment and return "" rather
 * than null when a location is missing or unreadable. The constructor uses one of those helpers to
 * swap in the SD-card icon for the entry at the storage root, and compare puts directories ahead
 * of files.
 */
package ua.taltetec.openfiledialog.misc;

import android.os.Environment;

import java.io.File;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.R;

public class FileData
{
  /**
   * Icon resource ids that callers can pass as imageId; the only one chosen inside this class is
   * GlobalSdResId, which the constructor applies.
   */
  public static final int GlobalRamResId = R.drawable.ic_ram;
  public static final int GlobalSdResId = R.drawable.ic_sd;
  public static final int GlobalFolderResId = R.drawable.ic_folder;
  public static final int GlobalEmptyFolderResId = R.drawable.ic_empty_folder;
  public static final int GlobalFileResId = R.drawable.ic_file;
  public static final int GlobalVideoFileResId = R.drawable.ic_video_file;
  
  private String mText = "";
  private int mImageId = 0;
  private boolean mEnabled = false;
  private boolean mIsDirectoryFlag = false;
  
  public FileData(File f, int imageId, boolean enabled)
  {
    if (f != null)
    {
      mText = f.getName();
      setImageId(imageId);
      
      // The storage root is the parent of the external storage directory. When the file's absolute
      // path matches it, ignoring case, the given icon is replaced by the SD icon. An empty root,
      // which the helper returns on any failure, skips the check.
      String rootPath = getExternalStorageRootDirectory();
      if ((rootPath != null) && (rootPath.length()>0) && (f.getAbsolutePath().compareToIgnoreCase(rootPath)==0))
        setImageId(GlobalSdResId);
      
      mEnabled = enabled;
      mIsDirectoryFlag = f.isDirectory();
    }
    else
    {
      mText = "";
      setImageId(0);
      mEnabled = false;
      mIsDirectoryFlag = false;
    }
  }
  
  public FileData (FileData fd )
  {
    if (fd != null)
    {
      mText = fd.mText;
      setImageId(fd.getImageId());
      mEnabled = fd.mEnabled;
      mIsDirectoryFlag = fd.mIsDirectoryFlag;
    }
    else
    {
      mText = "";
      setImageId(0);
      mEnabled = false;
      mIsDirectoryFlag = false;
    }
  }
  
  /**
   * Two entries are equal when their names match ignoring case and their icon, enabled state and
   * directory flag are identical, so "Music" and "music" folders with the same icon compare equal.
   */
  @Override
  public boolean equals(Object o)
  {
    boolean result = false;
    if ((o!=null) && (o instanceof FileData))
    {
      FileData fd = (FileData)o;
      if ((getText().compareToIgnoreCase(fd.getText())==0) && 
          (getImageId() == fd.getImageId()) && 
          (isEnabled() == fd.isEnabled()) &&
          (isDirectory() == fd.isDirectory()))
        result = true; 
    }
    return result;
  }
  
  /**
   * Orders by kind only: a directory against a file gives -1, a file against a directory gives 1,
   * and two of the same kind give 0, so names play no part. fd must not be null.
   */
  public int compare(FileData fd)
  {
    int result = 0;
    if (isDirectory() && !fd.isDirectory())
      result = -1;
    else
    if (!isDirectory() && fd.isDirectory())
      result = 1;
    return result;
  }

  /**
   * Static form suited to a Comparator; null or non-FileData arguments give 0 and are treated as
   * equal.
   */
  public static int compare(Object o1, Object o2)
  {
    int result = 0;
    if ((o1!=null) && (o2!=null) && 
        (o1 instanceof FileData) && (o2 instanceof FileData))
    {
      FileData fd1 = (FileData)o1;
      FileData fd2 = (FileData)o2;
      result = fd1.compare(fd2);
    }
    return result;
  }  
  
  public boolean isDirectory()
  {
    return mIsDirectoryFlag;
  }
  
  public String getText()
  {
    return mText;
  }
  
  public int getImageId()
  {
    return mImageId;
  }
  public void setImageId(int value)
  {
    mImageId = value;
  }
  
  public boolean isEnabled()
  {
    return mEnabled;
  }
  public void setEnabled(boolean value)
  {
    mEnabled = value;
  }
  
  public void setPath(String path)
  {
    setFile(new File((path==null) ? "" : path));
  }

  /**
   * Refreshes the name and directory flag from the file but leaves the icon and enabled state
   * unchanged; a null file also disables the entry.
   */
  public void setFile(File file)
  {
    if (file != null)
    {
      mText = file.getName();
      mIsDirectoryFlag = file.isDirectory();
    }
    else
    {
      mText = "";
      mIsDirectoryFlag = false;
      mEnabled = false;
    }
  }
  
  public static String getExternalStorageDirectory()
  {
    File sdPath =Environment.getExternalStorageDirectory();
    return ((sdPath!= null) && (sdPath.canRead())) ? sdPath.getAbsolutePath() : "";
  }
  
  /**
   * Any exception while reading the storage location is swallowed and yields "".
   */
  public static String getExternalStorageRootDirectory()
  {
    String result = "";
    try
    {
      File sdFile = Environment.getExternalStorageDirectory();
      if (sdFile != null)
      {
        File rootFile = sdFile.getParentFile(); 
        result = ((rootFile != null) && (rootFile.canRead())) ? rootFile.getAbsolutePath() : "";
      }
    }
    catch (Throwable e){}
    
    if (result == null)
      result = "";
    
    return result;
  }
  
  public static boolean isExternalStorageWritable()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  public static boolean isExternalStorageReadable()
  {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state) || 
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
  }
  
  /**
   * Tries the filesystem root "/" first, then "/mnt/", then the system root directory, keeping the
   * first readable one. The last fallback is returned without a readability check;
   * createExternalRootPath applies that check.
   */
  public static File createExternalRootDir()
  {
    File root = null;
    try
    {
      root = new File(File.separator);
      if ((root == null) || (!root.canRead()))
      {
        root=new File(File.separator+"mnt"+File.separator);
        if ((root == null) || (!root.canRead()))
          root = Environment.getRootDirectory();
      }

    }
    catch (Throwable e)
    {
      ExHelper.processException(e);
      root = null;
    }
    return root;
  }

  public static String createExternalRootPath()
  {
    String result = "";
    try
    {
      File root = createExternalRootDir();
      result = ((root != null) && (root.canRead())) ? root.getAbsolutePath() : "";
      result = (result == null) ? "" : result;
    }
    catch (Throwable e)
    {
      ExHelper.processException(e);
      result = "";
    }
    
    return result; 
  }
  
}
