/*
 * Sink that stores a list of ItemData under a key, with accompanying text and item.
 */
package ua.taltetec.openfiledialog.misc;

import java.util.List;

public interface ItemDataWriterInterface {
	 public void putList(String key, List<ItemData> val, String iText, ItemData iItem);	
}
