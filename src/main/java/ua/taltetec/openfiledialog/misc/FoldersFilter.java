/*
 * Passes only names that are directories inside dir. When the flag is set it also drops names that
 * BaseFilesDialog.isSystemFile reports, checking this before touching the filesystem. A null dir
 * or name is rejected.
 */
package ua.taltetec.openfiledialog.misc;

import java.io.File;
import java.io.FilenameFilter;

import ua.taltetec.openfiledialog.BaseFilesDialog;

public class FoldersFilter implements FilenameFilter
{
  private boolean mIgnoreSystemFilesFlag = false;
  public FoldersFilter(boolean ignoreSystemFilesFlag)
  {
    mIgnoreSystemFilesFlag = ignoreSystemFilesFlag;
  }

  @Override
  public boolean accept(File dir, String filename)
  {
    if ((dir!=null) && (filename!=null))
    {
      String path = dir.getAbsolutePath() + File.separator + filename;
      if (!(mIgnoreSystemFilesFlag && BaseFilesDialog.isSystemFile(path)))
      {
        File file = new File(path);
        return file.isDirectory();
      }
      else
        return false;
    }
    else
      return false;
  }
}
