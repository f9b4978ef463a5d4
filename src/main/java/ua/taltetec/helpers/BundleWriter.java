/*
 * Adapts an Android Bundle to WriterInterface: each put call writes directly into the wrapped
 * Bundle under the given key, and commit does nothing.
 */
package ua.taltetec.helpers;

import android.os.Bundle;

import java.util.List;

/////////////////////////////
//  Helper abstraction class for saving data to a Bundle
public class BundleWriter implements WriterInterface
{
  private Bundle mWriter = null;

  public BundleWriter(Bundle iWriter)
  {
    mWriter = iWriter;
  }




  public void putBoolean(String iName,boolean iValue)
  {
    mWriter.putBoolean(iName,iValue);
  }


  public void putInteger(String iName,int iValue)
  {
    mWriter.putInt(iName,iValue );
  }


  public void putString(String iName,String iValue)
  {
    mWriter.putString(iName,iValue );
  }


  public void putList(String iName,List<String> iList,String separator)
  {
    try
    {
      if (iList!=null)
      {
        // A null list leaves the key unset, a separator that Helpers.isEmpty rejects becomes ";",
        // and any exception while joining or storing is swallowed.
        String Data = Helpers.stringsToString(iList, Helpers.isEmpty(separator)? ";":separator, -1);
        mWriter.putString(iName,Data );
      }
    }
    catch (Exception exp) {}
  }


  public void commit()
  {
  }
}
