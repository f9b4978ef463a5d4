/*
 * Describes how a text item is shown: either a literal string or a resource id, plus size,
 * colours, bold and italic flags and a click listener. The string constructor sets the id to 0 and
 * the id constructor sets the text to empty, so whichever one is set marks the source. getStyle
 * combines the two flags into a Typeface style; bold and italic together give BOLD|ITALIC, and
 * neither gives 0.
 */
package ua.taltetec.openfiledialog.misc;

import android.graphics.Color;
import android.graphics.Typeface;

import ua.taltetec.openfiledialog.BaseItemsDialog.OnItemClickListener;

public class ItemText {

	private String mText = "";
	private int mTextId = 0;
	private float mTextSize = 18;
	private int[] mTextColors = new int[]{Color.WHITE};
	private boolean mBold = false;
	private boolean mItalic = false;
	private OnItemClickListener<ItemText> mOnItemClickListener = null;
	
	/**
	 * Shorthand for white, non-bold, non-italic text with no click listener.
	 */
	public ItemText(String iText, float iTextSize){
		this(iText, iTextSize, new int[]{Color.WHITE}, false, false, null);
	}
	
	public ItemText(int iTextId, float iTextSize, int[] iTextColors, boolean iBold, boolean iItalic, OnItemClickListener<ItemText> onItemClickListener){
		mText = "";
		mTextId = iTextId;
		mTextSize = iTextSize;
		mTextColors = iTextColors;
		mBold = iBold;
		mItalic = iItalic;
		mOnItemClickListener = onItemClickListener; 
	}
	
	public ItemText(String iText, float iTextSize, int[] iTextColors, boolean iBold, boolean iItalic, OnItemClickListener<ItemText> onItemClickListener){
		mText = iText;
		mTextId = 0;
		mTextSize = iTextSize;
		mTextColors = iTextColors;
		mBold = iBold;
		mItalic = iItalic;
		mOnItemClickListener = onItemClickListener; 
	}
	
	public String getText() {
		return mText;
	}

	public int getTextId() {
		return mTextId;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public int[] getTextColors() {
		return mTextColors;
	}

	public boolean isBold() {
		return mBold;
	}

	public boolean isItalic() {
		return mItalic;
	}

	public int getStyle() {
		return (isBold() ? Typeface.BOLD : 0) | (isItalic() ? Typeface.ITALIC : 0);
	}
	
	public OnItemClickListener<ItemText> getOnItemClickListener() {
		return mOnItemClickListener;
	}

}
