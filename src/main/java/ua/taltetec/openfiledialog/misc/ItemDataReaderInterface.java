/*
 * Source that yields a list of ItemData for a key, given a default list, a text and an item.
 */
package ua.taltetec.openfiledialog.misc;

import java.util.List;

public interface ItemDataReaderInterface {
	 public List<ItemData> getList(String key, List<ItemData> defVal, String iText, ItemData iItem);	
}
