/*
 * Builds a tinted bitmap from a drawable resource at the drawable's intrinsic size. The first
 * blend colour is used, or the face colour when the array is empty. When a pattern is supplied and
 * that colour equals the face colour, the pattern is laid over the image and the result is blended
 * with white; otherwise the image is blended with the chosen colour.
 */
package ua.taltetec.openfiledialog.misc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import ua.taltetec.openfiledialog.controls.OfdImageButton;

public abstract class OnHelpGetItemImageListener extends SimpleGetItemImageListener<ItemText>{

	public abstract Drawable getPattern();
	
	public Bitmap onGetItemImage(Integer iId, int[] iBlendColors, int iWidth, int iHeight){
		Bitmap result = null;

		Drawable drawable = getContext().getResources().getDrawable(iId.intValue());
		if(drawable != null){
			final int w = drawable.getIntrinsicWidth();
			final int h = drawable.getIntrinsicHeight();
						
			final Bitmap img = OfdImageButton.getResourceImage(getContext(), iId, w, h, new int[1]);
			final Drawable pattern = getPattern();

			final int faceColor = iBlendColors.length > 0 ? iBlendColors[0] : getFaceColor();
			
			if(pattern != null && faceColor == getFaceColor()){
				result = OfdImageButton.getBlendBitmap(OfdImageButton.applyPatternToBitmap(img, pattern, w, h), Color.WHITE);
			}
			else{
				result = OfdImageButton.getBlendBitmap(img, faceColor);
			}
		}
				
		return result;
	}	
	
}
