/*
 * Default OnItemSelectedListener for subclasses to override. Every item is selectable, no info or
 * preview is given, removal is unavailable and exceptions go to ExHelper.
 */
package ua.taltetec.openfiledialog.misc;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;

public class SimpleItemSelectedListener<T extends ItemText> implements BaseItemsDialog.OnItemSelectedListener<T> {
	public boolean isItemSelectable( BaseItemsDialog<?> iDialog, int index ) { return true; }
	/**
	 * Delegates to isItemSelectable, so a subclass that overrides only that method also changes
	 * what onItemSelected returns.
	 */
	public boolean onItemSelected( BaseItemsDialog<?> iDialog, int index ) { return this.isItemSelectable(iDialog, index); }
	public boolean isInfoNeeded( BaseItemsDialog<?> iDialog, int index ) { return false; }
	public boolean onGetItemInfo( BaseItemsDialog<?> iDialog, int index, String iDescription ) { return false; }
	public boolean onGetItemPreview( BaseItemsDialog<?> iDialog, int index, String iDescription ) { return false; }
	public void onException( BaseItemsDialog<?> iDialog, Throwable e ) {
		ExHelper.processException(e);
	}
	@Override
	public void onInitContextMenuItems(BaseItemsDialog<?> dialog, ContextMenuDialog view, int selectedIndex, float itemTextSize, int[] textColors, int[] buttonsColors ) {
	}
	
	/**
	 * Removing one item or all items is reported as unavailable, and the matching remove calls
	 * return false without changing anything.
	 */
	@Override
	public boolean isRemoveAvailable(BaseItemsDialog<?> iDialog, int index) {
	    return false;
	}

	@Override
	public boolean onRemoveItem(BaseItemsDialog<?> iDialog, int index) {
	    return false;
	}

	@Override
	public boolean isRemoveAllAvailable(BaseItemsDialog<?> iDialog) {
	    return false;
	}

	@Override
	public boolean onRemoveAll(BaseItemsDialog<?> iDialog) {
	    return false;
	}
	
}
