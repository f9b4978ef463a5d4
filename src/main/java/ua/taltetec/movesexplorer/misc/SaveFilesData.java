/*
 * Carries a list of video segment pairs to be saved through the explorer activity; save first
 * closes the activity's files dialog, then hands the list to saveFiles, and does nothing when the
 * activity or the list is null.
 */
package ua.taltetec.movesexplorer.misc;

import java.util.List;

import ua.taltetec.movesexplorer.MovesExplorerActivity;

public class SaveFilesData extends BaseFileData {
	public List<VideoSegmentsPair> mSegmentsPairs = null;
	
	public SaveFilesData(MovesExplorerActivity iMovesExplorerActivity, List<VideoSegmentsPair> iSegmentsPairs) {
		super(iMovesExplorerActivity);
		mSegmentsPairs = iSegmentsPairs; 
	}
		
	public void save() {
        if ((getMovesExplorerActivity() != null) && (mSegmentsPairs != null)) {
        	getMovesExplorerActivity().cancelFilesDialog();
        	getMovesExplorerActivity().saveFiles(mSegmentsPairs, null);
		}		
	}
	
	public static SaveFilesData create(MovesExplorerActivity iMovesExplorerActivity, List<VideoSegmentsPair> iSegmentsPairs) {
		return new SaveFilesData(iMovesExplorerActivity, iSegmentsPairs);
	}
}
