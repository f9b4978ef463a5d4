/*
 * Holds a file to open in the main activity: open() splits the file into its parent directory and
 * name, hands both to MovesExplorerActivity, then asks it to process the selected file; nothing
 * happens if the activity or file is null.
 */
package ua.taltetec.movesexplorer.misc;

import java.io.File;

import ua.taltetec.movesexplorer.MovesExplorerActivity;

public class OpenFileData extends BaseFileData
{
	public File				mFile				= null;
	

	protected OpenFileData( MovesExplorerActivity movesExplorerActivity, File iFile )
	{
		super( movesExplorerActivity );

		mFile				= iFile;
	}
	
	
	public void open()
	{
		if( getMovesExplorerActivity() != null && mFile != null )
		{
			// For a bare file name with no directory part, getParent() returns null and that null
			// is passed to setPath.
			getMovesExplorerActivity().setPath( mFile.getParent() );
			getMovesExplorerActivity().setFileName( mFile.getName() );
			getMovesExplorerActivity().processSelectedFile( 0, true );
		}
	}
	
	
	public static OpenFileData create( MovesExplorerActivity movesExplorerActivity, File iFile )
	{
		return new OpenFileData( movesExplorerActivity, iFile );
	}
}
