/*
 * Carries a pending frame index for an activity. On execute it applies the index only when the
 * activity's frames view exists, a frame is loaded and the index lies within the view's min–max
 * range. Calls made too early or with an index out of range are dropped with no effect.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.movesexplorer.MovesExplorerActivity;

public class FrameIndexData extends BaseFileData {
	public float mFrameIndex = -1;
		
	protected FrameIndexData(MovesExplorerActivity movesExplorerActivity, float frameIndex) {
		super (movesExplorerActivity);
		mFrameIndex = frameIndex;
	}

	public void execute() {
		if (getMovesExplorerActivity() != null && getMovesExplorerActivity().getFramesView() != null && 
			mFrameIndex >= getMovesExplorerActivity().getFramesView().getMinFrameIndex() && 
			mFrameIndex <= getMovesExplorerActivity().getFramesView().getMaxFrameIndex() &&
			getMovesExplorerActivity().getFramesView().isFrameLoaded())
			getMovesExplorerActivity().updateFrameIndex(mFrameIndex, true, false);
	}
	
	public static FrameIndexData create(MovesExplorerActivity movesExplorerActivity, float frameIndex) {
		return new FrameIndexData(movesExplorerActivity, frameIndex);
	}	
}
