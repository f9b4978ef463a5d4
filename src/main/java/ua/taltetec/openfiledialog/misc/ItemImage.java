/*
 * Pairs an image id with blend colours; an id of 0 marks the item inactive, and release sets the
 * id to 0.
 */
package ua.taltetec.openfiledialog.misc;

public class ItemImage {
	private int mId = 0;
	private int[] mBlendColors = new int[1];
	
	public ItemImage(int iId, int[] iBlendColors){
		mId = iId;
		mBlendColors = iBlendColors;
	}
	
	public void release(){
		mId = 0;
	}
	
	public int getId(){
		return mId;
	}

	public void setId(int value){
		mId = value;
	}
	
	public int[] getBlendColors(){
		return mBlendColors;
	}
	
	public boolean isActive(){
		return getId() != 0;
	}
	
}
