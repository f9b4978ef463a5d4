/*
 * Supplies item images for a BaseItemsDialog by loading a resource image at the requested size and
 * tinting it; subclasses provide the Context and a default face color.
 */
package ua.taltetec.openfiledialog.misc;

import android.content.Context;
import android.graphics.Bitmap;

import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;

public abstract class SimpleGetItemImageListener<T extends ItemText> implements BaseItemsDialog.OnGetItemImageListener<T> {
	
	public abstract int getFaceColor();
	public abstract Context getContext();
	
	@Override
	public Bitmap onGetItemImage(BaseItemsDialog<?> dlg, T it, Integer iId, int[] iBlendColors, int iWidth, int iHeight) {
		Bitmap img = OfdImageButton.getResourceImage(this.getContext(), iId, iWidth, iHeight, new int[1] );
        // With an empty blend array, getFaceColor is used instead.
        return OfdImageButton.getBlendBitmap(img, iBlendColors.length > 0 ? iBlendColors[0] : this.getFaceColor());
	}

}
