/*
 * Accepts file names by extension. The constructor lower-cases the given extensions and joins them
 * into one dot-delimited string, and accept looks up the name's last extension in that string. A
 * null list makes the filter reject every name.
 */
package ua.taltetec.openfiledialog.misc;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import ua.taltetec.common.ExHelper;

public class FilesFilter implements FilenameFilter
{
  private String[] mExtensionsList = null;
  private String mExtensions = "";
  
  /**
   * Lower-cases the entries of the passed array in place, so the caller's array changes too. For
   * {"MP4","avi"} the lookup string becomes ".mp4.avi."; an empty array leaves it "", which
   * matches nothing.
   */
  public FilesFilter(String[] extensions)
  {
    mExtensionsList = extensions;
    if ((mExtensionsList != null) && (mExtensionsList.length>0))
    {
      for (int i=0; i<mExtensionsList.length; i++)
      {
        mExtensionsList[i] = mExtensionsList[i].toLowerCase(Locale.getDefault());
        mExtensions = mExtensions + "." + mExtensionsList[i];
      }
      
      // tail
      mExtensions = mExtensions + ".";
    }
  }

  @Override
  public boolean accept(File dir, String filename)
  {
    boolean result = false;
    try
    {
      if (isAccepted() && (filename!=null) && (checkExtensions(extractFileExtension(filename))))
        return true;
        else
        return false;
    } catch (Throwable e)
    {
      ExHelper.processException(e);
    }
    return result;
  }
  
  /**
   * Wrapping the extension in dots means only whole entries match: "mp4" finds ".mp4." in
   * ".mp4.avi.", while "p4" does not.
   */
  public boolean checkExtensions(String fileExtension)
  {
    return (mExtensions.indexOf("."+fileExtension + ".") >= 0);
  }
  
  /**
   * Takes the text after the last dot and lower-cases it: "clip.Old.MP4" gives "mp4", while a name
   * without a dot, or null, gives "".
   */
  public static String extractFileExtension(String iFilePath)
  {
    String s = "";
    try
    {
      if ((iFilePath != null) && (iFilePath.length() > 0))
      {
        int ndx = iFilePath.lastIndexOf('.');
        if (ndx >= 0)
          return iFilePath.substring(ndx + 1).toLowerCase(Locale.getDefault());
      }
    } catch (Exception e){}
    return s;
  }
  
  /**
   * Name without its last extension: "/sd/movie.old.mp4" gives "movie.old", "/sd/movie" gives
   * "movie". Null gives "".
   */
  public static String extractFileName(String path)
  {
    String result = path;
    try
    {
      if ((path != null) && (path.length()>0))
      {
        File f = new File(path);
        if (f != null)
        {
          String name = f.getName();
          int ndx = name.lastIndexOf('.');
          result = (ndx>=0) ? name.substring(0, ndx) : name;
        }
      }
    } catch (Throwable e)
    {
      result = path;
    }
    if (result == null)
      result = "";
    return result;
  }
  
  public boolean isAccepted()
  {
    return (mExtensionsList != null);
  }
  
  public String[] getExtensionsList()
  {
    return mExtensionsList;
  }
}
