/*
 * Base for toolbar button initializers that return a fixed id and image id; the one-argument
 * constructor leaves the id at -1, and the class stays abstract, so a subclass completes the
 * listener.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.movesexplorer.dialogs.BaseToolbarDialog;

public abstract class SimpeOnInitializeButtonListener implements BaseToolbarDialog.OnInitializeButtonListener {
	private int mId = -1;
	private int mImageId = -1;

	public SimpeOnInitializeButtonListener(int iId, int iImageId) {
		mId = iId;
		mImageId = iImageId;
	}
	
	public SimpeOnInitializeButtonListener(int iImageId) {
		this(-1, iImageId);
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public int getImageId() {
		return mImageId;
	}
}
