/*
 * Enables each quick-action item only when that item exists and has a listener, and does nothing
 * for a null or dismissed action.
 */
package az.mecid.android;

/**
 * ItemsChecker
 */
public class ItemsChecker {
  public ItemsChecker() { }
  //
  public boolean getEnableState(BaseQuickAction qa, int index) {
      return qa!=null&&qa.getItem(index)!=null&&qa.getItem(index).getListener()!=null;
  }
  //
  public void run(BaseQuickAction qa) {
      if(qa==null) return;
      if(qa.isDismissed()) return;
        // The item count is read again on each pass, and getEnableState checks for null items at
        // every index.
        for(int index=0; index<qa.getItemsAmount(); index++)
            qa.setItemEnabled(index, getEnableState(qa, index));
  }
}
