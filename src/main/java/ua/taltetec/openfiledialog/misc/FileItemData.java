/*
 * Holds a list item's id and path and exposes the path as the ItemData text. Equality and hashing
 * look only at the path, ignoring case, so two items with different ids and the paths "/SD/A" and
 * "/sd/a" are equal.
 */
package ua.taltetec.openfiledialog.misc;

public class FileItemData implements ItemData
{
  protected String mId = "";
  protected String mPath = "";
  
  /**
   * Null arguments become "", so a newly built item never holds null; the setters store values as
   * given.
   */
  public FileItemData(String id, String path)
  {
    mId = (id==null) ? "" : id;
    mPath = (path==null) ? "" : path;
  }
  
  public FileItemData()
  {
    this("","");
  }
  
  public FileItemData(String path)
  {
    this("",path);
  }
  
  @Override
  public String getId()
  {
    return mId;
  }
  
  @Override
  public void setId(String value)
  {
    mId = value;
  }
  
  @Override
  public String getText()
  {
    return mPath;
  }
  
  @Override
  public void setText(String value)
  {
    mPath = value;
  }
  
  @Override
  public boolean equals(Object o)
  {
    boolean result = false;
    if ((o!=null) && (o instanceof ItemData))
    {
      ItemData item_data = (ItemData)o;
      result = (getText().compareToIgnoreCase(item_data.getText())==0);
    }
    return result;
  }
  
  /**
   * Consistent with equals: the path is hashed ignoring case.
   */
  @Override
  public int hashCode()
  {
    String text = getText();
    int h = 0;
    if (text!=null)
    {
      for (int i = 0; i < text.length(); i++)
      {
        h = 31*h + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
      }
    }
    return h;
  }
  
  @Override
  public String toString()
  {
    return getText();
  }
}
