package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

/**
 * Draws a title made of items, each an image followed by a string, in one row centred in the
 * title area. Subclasses supply the items and choose which of them are drawn.
 */
public abstract class SimpleDrawTitleListener implements RangeScrollBar.DrawTitleListener {

	public abstract List<String> getStrings();
	public abstract List<Bitmap> getImages();

	/**
	 * Gap in dp between the image and the string of one item.
	 */
	public abstract int getSmallInterval();

	/**
	 * Gap in dp between two items.
	 */
	public abstract int getBigInterval();

	/**
	 * Text size in dp.
	 */
	public abstract float getTextSize();

	public abstract boolean isDrawItem(int iIndex);

	/**
	 * Images are tinted with iColor and scaled down to the height of iRect when taller; strings
	 * use iColor with the iShadowColor shadow (0 for none). Whatever does not fit is clipped.
	 */
	public void onDrawTitle(RangeScrollBar iSender, Canvas iCanvas, Rect iRect, int iColor, int iShadowColor) {
		List<String> strings = getStrings();
		List<Bitmap> images = getImages();
		Context context = iSender.getContext();
		float textSize = Helpers.convertDpToPixels(getTextSize(), context);
		int smallInterval = Helpers.convertDpToPixels(getSmallInterval(), context);
		int bigInterval = Helpers.convertDpToPixels(getBigInterval(), context);
		int count = Math.max((strings != null) ? strings.size() : 0, (images != null) ? images.size() : 0);

		// The first pass only measures, so the row can be centred.
		int width = -bigInterval;
		for (int i = 0; i < count; i++) {
			if (isDrawItem(i)) {
				width += drawItem(null, 0, iRect, getItem(images, i), getItem(strings, i), iColor, iShadowColor, textSize, smallInterval) + bigInterval;
			}
		}

		int x = iRect.centerX() - width / 2;
		iCanvas.save();
		iCanvas.clipRect(iRect);
		for (int i = 0; i < count; i++) {
			if (isDrawItem(i)) {
				x += drawItem(iCanvas, x, iRect, getItem(images, i), getItem(strings, i), iColor, iShadowColor, textSize, smallInterval) + bigInterval;
			}
		}
		iCanvas.restore();
	}

	private static <T> T getItem(List<T> iList, int iIndex) {
		return (iList != null && iIndex < iList.size()) ? iList.get(iIndex) : null;
	}

	/**
	 * Draws one item from iX, vertically centred in iRect, and returns its width. A null canvas
	 * only measures.
	 */
	private static int drawItem(Canvas iCanvas, int iX, Rect iRect, Bitmap iImage, String iText, int iColor, int iShadowColor, float iTextSize, int iSmallInterval) {
		int x = iX;
		if (iImage != null && iImage.getHeight() > 0) {
			int h = Math.min(iImage.getHeight(), iRect.height());
			int w = iImage.getWidth() * h / iImage.getHeight();
			if (iCanvas != null) {
				Helpers.drawBlendBitmap(iCanvas, iImage, iColor, x, iRect.centerY(), w, h, Paint.Align.LEFT, Helpers.VertAlign.CENTER, true);
			}
			x += w;
			if (!Helpers.isEmpty(iText)) {
				x += iSmallInterval;
			}
		}
		if (!Helpers.isEmpty(iText)) {
			if (iCanvas != null) {
				Helpers.drawText(iCanvas, x, iRect.centerY(), Paint.Align.LEFT, Helpers.VertAlign.CENTER, new int[]{ iColor }, iShadowColor, iTextSize, false, iText);
			}
			x += Helpers.getTextWidth(iText, iTextSize);
		}
		return x - iX;
	}
}
