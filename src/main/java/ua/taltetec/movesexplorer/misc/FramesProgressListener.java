/*
 * Connects a range scroll bar to the activity's frames view. Pressing the bar marks it busy and
 * pauses playback. Each value change moves the view to that frame and posts a refresh. A reset
 * pauses again and clears the busy flag in a finally block, even if pause throws. Calls into the
 * activity are skipped unless its frames view and progress bar are both present.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.helpers.RangeScrollBar;
import ua.taltetec.helpers.SimpleValueChangeListener;
import ua.taltetec.viewutils.Log;

public class FramesProgressListener extends SimpleValueChangeListener {
	private IFramesViewActivity mActivity = null;
	
	public FramesProgressListener(IFramesViewActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onDown(RangeScrollBar iControl, float iValue) {
		if (iControl != null) {
			iControl.setBusy(true);
			iControl.invalidate();
		}
		// Bar values count from 1 while frame indexes count from 0, so a value of 5 selects frame
		// 4; the cast drops any fractional part.
		updateFrameIndex((int) (iValue - 1));
		if (isValid())
			mActivity.pause(null);
	}

	@Override
	public void onChange(RangeScrollBar iControl, float iValue) {
		updateFrameIndex((int) (iValue - 1));
	}

	@Override
	public void onEnd(RangeScrollBar iControl, float iValue) {
		updateFrameIndex((int) (iValue - 1));		
	}

	@Override
	public void onReset(RangeScrollBar iControl) {
		try {
			if (isValid())
				mActivity.pause(null);
		}
		finally {
			if (iControl != null) {
				iControl.setBusy(false);
				iControl.invalidate();
			}
		}
	}
	
	public void updateFrameIndex(int iFrameIndex) { 
		Log.i("BasicFramesView.updateFrameIndex(" + iFrameIndex + ")" + iFrameIndex + "isValid=" + isValid());
		if (isValid()) {
			mActivity.updateStatusTextView(iFrameIndex, true, null);
			mActivity.getFramesView().initFrameIndex(iFrameIndex);		
			mActivity.getFramesView().postRefresh();		
		}
	}

	public boolean isValid() {
		return mActivity != null && mActivity.getFramesView() != null && mActivity.getFramesProgress() != null;
	}		
}
