/*
 * List item for a video segment. Its text is the segment's file name, or "Undefined" when no
 * segment is given. A null segment is replaced by an empty one, so the stored segment is never
 * null. getImage fetches a cropped frame image of the segment's source through
 * AppHelper.getSubImage, and returns null when the segment is not valid.
 */
package ua.taltetec.movesexplorer.misc;

import android.content.Context;
import android.graphics.Bitmap;

import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.VideoSegment;

public class ItemVideoSegment extends ItemText {
	private VideoSegment mVideoSegment = null;

	public ItemVideoSegment(VideoSegment iVideoSegment, int[] iForegroundColors, float iFontSize, BaseItemsDialog.OnItemClickListener<ItemText> iOnItemClickListener) {		
		super(iVideoSegment != null ? iVideoSegment.getSegmentFileName() : "Undefined", iFontSize, iForegroundColors, true, false, iOnItemClickListener);
		mVideoSegment = iVideoSegment != null ? iVideoSegment : new VideoSegment();
	}			

	public VideoSegment getVideoSegment() {
		return mVideoSegment;
	}

	//override in descendants if needed
	public Bitmap getImage(Context context, int iImageWidth, int iImageHeight) {
		return VideoSegment.isValid(mVideoSegment) ? AppHelper.getSubImage(context, mVideoSegment.getSourceResourceId(), mVideoSegment.getSourceFilePath(), 
			   mVideoSegment.getFrameIndex(), mVideoSegment.getCropArea(), iImageWidth, iImageHeight, true, mVideoSegment.isWholeFile(), null) : null;
	}

	public boolean isValid() {
		return mVideoSegment != null ? mVideoSegment.isValid() : false;
	}
}
