/*
 * Selection listener for help text items in which no item is selectable, and item-info requests
 * report the same false; subclasses supply the context.
 */
package ua.taltetec.openfiledialog.misc;

import android.content.Context;

import ua.taltetec.openfiledialog.BaseItemsDialog;

public abstract class OnHelpItemSelectedListener extends SimpleItemSelectedListener<ItemText>{
	
	public abstract Context getContext();
	
	@Override
	public boolean isItemSelectable(BaseItemsDialog<?> iDialog, int index){
		return false;
	}
	
	@Override
	public boolean onGetItemInfo(BaseItemsDialog<?> iDialog, int index, String iDescription){
		return isItemSelectable(iDialog, index);
	}
		
	@Override
	public void onException(BaseItemsDialog<?> iDialog, Throwable e){
		super.onException(iDialog, e);
	}

}
