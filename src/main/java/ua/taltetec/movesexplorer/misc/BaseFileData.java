/*
 * Holds the activity passed at construction so that subclasses can reach it later through the
 * getter; the reference may be null.
 */
package ua.taltetec.movesexplorer.misc;

import ua.taltetec.movesexplorer.MovesExplorerActivity;

public class BaseFileData {
	private MovesExplorerActivity mMovesExplorerActivity = null;

	public BaseFileData (MovesExplorerActivity movesExplorerActivity) {
		mMovesExplorerActivity = movesExplorerActivity;
	}

   	public MovesExplorerActivity getMovesExplorerActivity() {
   		return mMovesExplorerActivity;
   	}
}
