/*
 * Text and string-id pair describing a list item, with getters and setters.
 */
package ua.taltetec.openfiledialog.misc;

public interface ItemData {
	 public String getText();
	 public void setText(String text);
	 public String getId();
	 public void setId(String id);
}
