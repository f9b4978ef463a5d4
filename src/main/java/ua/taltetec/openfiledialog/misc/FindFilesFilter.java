/*
 * Extends the extension filter with a case-insensitive regular-expression search on the name,
 * optional acceptance of every directory, and progress reporting while a listing runs. create
 * builds an instance and returns null if construction throws. init compiles the pattern and sets
 * the validity flag, and any later exception in accept or checkPattern clears that flag. accept
 * counts each name it sees and each one it accepts, and passes both totals to the listener at most
 * once per 500 ms.
 */
package ua.taltetec.openfiledialog.misc;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.taltetec.common.ExHelper;

public class FindFilesFilter extends FilesFilter
{
  private String mPatternString = null;
  private Pattern mPattern = null;
  private boolean mIsValidFlag = false;
  private boolean mIsIgnoreFolders = false;
  private long mStartTime = 0;
  private long mProcessedAmount = 0;
  private long mAcceptedAmount = 0;
  private OnFilterProgressListener mOnFilterProgressListener = null;
  
  protected FindFilesFilter(String patternString, 
      String[] extensions, 
      boolean isIgnoreFolders,
      OnFilterProgressListener onFilterProgressListener)
  {
    super(extensions);
    mIsIgnoreFolders = isIgnoreFolders;
    mStartTime = System.currentTimeMillis();
    mProcessedAmount = 0;
    mAcceptedAmount = 0;
    mOnFilterProgressListener = onFilterProgressListener;
    
    init(patternString);
  }

  
  @Override
  public boolean accept(File dir, String filename)
  {
    boolean result = false;
    try
    {
      // Counted before the isAccepted check, so rejected and skipped names are included in the
      // processed total.
      mProcessedAmount++;
      
      if (isAccepted())
      {
        String s = (filename != null) ? filename.toLowerCase(Locale.getDefault()) : "";
        // When this flag is set, a name that is a directory is accepted without the pattern or
        // extension test.
        if (mIsIgnoreFolders)
        {
          File f = new File(dir.getAbsoluteFile() + File.separator + ((filename != null) ? filename : ""));
          result = ((f != null) && (f.isDirectory()));
        }
          
        if (!result)
          result = checkPattern(s) && super.accept(dir, s); 
       
        mAcceptedAmount += (result) ? 1 : 0;
      }
      
      if (mOnFilterProgressListener != null)
      {
        long currentTime = System.currentTimeMillis();
        // Progress fires only once 500 ms have passed since construction or the previous report;
        // calls at 0, 300 and 600 ms give one report, at 600 ms.
        if ((currentTime-mStartTime) >= 500)
        {
          mStartTime = currentTime; 
          mOnFilterProgressListener.onProgress(mProcessedAmount, mAcceptedAmount);
        }
      }
    } catch (Throwable e)
    {
      ExHelper.processException(e);
      mIsValidFlag = false;
    }
    return result;
  }
  
  public boolean checkPattern(String filename)
  {
    boolean result = false;
    try
    {
      // matcher.find searches anywhere in the name, so the pattern "rep" matches "report.pdf".
      if ((mPatternString==null) || (mPatternString.length()==0))
        result = true;
      else
      if (mPattern != null)
      {
        Matcher matcher = mPattern.matcher(filename);
        result = ((matcher != null) && (matcher.find()));
      }
    } catch (Throwable e)
    {
      ExHelper.processException(e);
      mIsValidFlag = false;
    }
    return result;
  }
  
  // return null on error
  public static FindFilesFilter create(String patternString, String[] extensions, boolean isIgnoreFolders, OnFilterProgressListener onFilterProgressListener)
  {
    FindFilesFilter result = null;
    try
    {
      result = new FindFilesFilter(patternString, extensions, isIgnoreFolders, onFilterProgressListener);
    } catch (Throwable e)
    {
      ExHelper.processException(e);
      result = null;
    }       
    return result;
  }
  
  /**
   * mPatternString keeps the lower-cased text, while the pattern is compiled from the original
   * with case-insensitive Unicode flags. A syntax error leaves both null and the filter invalid.
   */
  protected void init(String patternString)
  {
    try
    {
      mPatternString = (patternString!=null) ? patternString.toLowerCase(Locale.getDefault()) : "";
      mPattern = ((patternString != null) && (patternString.length()>0)) ? Pattern.compile(patternString, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : null;
      mIsValidFlag = true;
    }
    catch (Throwable e)
    {
      mPatternString = null;
      mPattern = null;
      mIsValidFlag = false;
    }
  }

  /**
   * Every condition must hold, so a null or empty pattern makes this filter accept no names at
   * all.
   */
  @Override
  public boolean isAccepted()
  {
    return isValid() && super.isAccepted() && (mPatternString != null) && (mPatternString.length()>0) && (mPattern != null);
  }
  
  public String getPattern()
  {
    return mPatternString;
  }
  
  public boolean isValid()
  {
    return mIsValidFlag;
  }
  
  public static boolean isValid(FindFilesFilter filter)
  {
    return (filter != null) && (filter.isValid());
  }
  
  public interface OnFilterProgressListener
  {
    public void onProgress(long processedAmount, long acceptedAmount);
  }
  
}
