package ua.taltetec.movesexplorer.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.viewutils.VideoSegment;


/**
 * ListHelpers - helper class
 *
 */
public class ListHelpers
{
	/**
	 * Check List for empty
	 * @param iList - list to check
	 * @return = false - not valid
	 * @return = true - valid
	 */
	public static boolean checkList( List<?> iList )
	{
		// Only null is rejected; an empty list passes.
		return iList != null;
	}


	/**
	 * Check list item index thr belonging to list and
	 * is legal index value
	 * @param iList - list where index used
	 * @param iIndex - index to check
	 * @return = false - not valid
	 * @return = true - valid
	 */
	public static boolean checkIndex( List<?> iList, int iIndex )
	{
		// Checks run left to right, so size() is never called on a null list.
		return iIndex >= 0 && iList != null && iIndex < iList.size();
	}


	/**
	 * Check item data for empty
	 * @param iItem - item to check
	 * @return = false - not valid
	 * @return = true - valid
	 */
	public static boolean checkItem( Object iItem )
	{
		// Only VideoSegment, ItemData and String are recognised, and any other type or null is
		// invalid. A path is valid only if the file exists at the moment of the call, so the
		// result can change between calls.
		return	iItem instanceof VideoSegment?
					checkVideoSegmentItem( (VideoSegment)iItem ) :
					(
						iItem instanceof ItemData?
						checkFilePathItem( ((ItemData)iItem).getText() ) :
						(
							iItem instanceof String?
							checkFilePathItem( (String)iItem ) :
							false
						)
					);
	}


	/**
	 * Check item data for empty
	 * @param iItem - item to check
	 * @return = false - not valid
	 * @return = true - valid
	 */
	public static boolean checkVideoSegmentItem( VideoSegment iItem )
	{
		return iItem != null && iItem.isValid();
	}


	/**
	 * Check item data for empty
	 * @param iItem - item to check
	 * @return = false - not valid
	 * @return = true - valid
	 */
	public static boolean checkFilePathItem( String iItem )
	{
		boolean res						= false;
		
		// A missing file or a directory is rejected.
		if( !Helpers.isEmpty( iItem ) )
		{
			File file = new File( iItem );

			if( file.exists() && !file.isDirectory() )
				res						= true;
		}

		return res;
	}


	/**
	 * Check item data for equals
	 * @param iLeft - left data object
	 * @param iRight - right data object
	 * @return = false - not equal
	 * @return = true - items is equals
	 */
	public static boolean isEquals( Object iLeft, Object iRight )
	{
		boolean	res = true;

		// A null on either side is never equal, not even null to null.
		if( iLeft == null || iRight == null )
			res						= false;
		else if( iLeft instanceof String && iRight instanceof String)
		{
			// Strings and ItemData texts compare ignoring case. A String against an ItemData falls
			// through to equals().
			if( ((String)iLeft).compareToIgnoreCase( (String)iRight ) != 0 )
				res					= false;
		}
		else
		{
			if( iLeft instanceof ItemData && iRight instanceof ItemData )
			{
				if( (((ItemData)iLeft).getText()).compareToIgnoreCase(
						(((ItemData)iRight).getText()) ) != 0 )
					res				= false;
			}
			else
				res					= iLeft.equals( iRight );
		}

		return res;
	}


	/**
	 * Check two VideoSegment for equals
	 * @param iLeft - left data object
	 * @param iRight - right data object
	 * @return = false - not equal
	 * @return = true - items is equals
	 */
	public static boolean isEqualsSegments( VideoSegment iLeft, VideoSegment iRight )
	{
		return iLeft != null && iRight != null && iLeft.equals( iRight );
	}


	/**
	 * Adds item to the end of list
	 * @param ioList - list where item appended
	 * @param iItem - item to add
	 */
	public static <T> void add( List<T> ioList, T iItem )
	{
		if( ioList != null )
		{
			// Adding marks a VideoSegment as stored and remove() clears the mark, so the flag
			// follows list membership while these helpers are used.
			ioList.add( iItem );
			
			if( iItem != null && iItem instanceof VideoSegment )
				((VideoSegment)iItem).setStored( true );
		}
	}


	/**
	 * Inserts item into list at index position
	 * @param ioList - list where item appended
	 * @param iIndex - index where item insert
	 * @param iItem - item to insert
	 */
	public static <T> void add( List<T> ioList, int iIndex, T iItem )
	{
		// A negative index is ignored silently. An index past size() goes to List.add unchecked.
		if( ioList != null && iIndex >= 0 )
		{
			ioList.add( iIndex, iItem );
			
			if( iItem != null && iItem instanceof VideoSegment )
				((VideoSegment)iItem).setStored( true );
		}
	}


	/**
	 * Remove item from list at index position
	 * @param ioList - list
	 * @param iIndex - index where item remove
	 */
	public static void remove( List<?> ioList, int iIndex )
	{
		// Out-of-range indices are ignored instead of throwing.
		if( ioList != null && iIndex >= 0 && iIndex < ioList.size() )
		{
			Object item = ioList.remove( iIndex );
			
			if( item != null && item instanceof VideoSegment )
				((VideoSegment)item).setStored( false );
		}
	}
	

	/**
	 * Find file path item in the list
	 * @param ioList - list where item will find
	 * @param iPath - path of item to finded
	 * @return >= 0 - index of item in the list
	 * @return < 0 - item not findded
	 */
	public static int findPathItem( List<String> ioList, String iPath )
	{
		int res						= -1;
		try
		{
			// The path is made canonical first, so only canonical entries can match. Any failure
			// is logged and -1 is returned.
			res						= findItem( ioList, 0, new File( iPath ).getCanonicalPath() );
		}
		catch ( Throwable e )
		{
			ExHelper.processException( e );
		}

		return res;
	}


	/**
	 * Find file path item in the list
	 * @param ioList - list where item will find
	 * @param iItem - item for find
	 * @return >= 0 - index of item in the list
	 * @return < 0 - item not findded
	 */
	public static int findPathItem( List<ItemData> ioList, ItemData iItem )
	{
		int res						= -1;
		try
		{
			if( iItem != null )
			{
				// The item is replaced by a canonical FileItemData, so the match is by canonical
				// text, ignoring case.
				iItem				= new FileItemData( new File( iItem.getText() ).getCanonicalPath() );
				res					= findItem( ioList, 0, iItem );
			}
		}
		catch ( Throwable e )
		{
			ExHelper.processException( e );
		}

		return res;
	}


	/**
	 * Find item in the list
	 * @param ioList - list where item will find
	 * @param iIndexToStart - index from where item search starts
	 * @param iItem - item for find
	 * @return >= 0 - index of item in the list
	 * @return < 0 - item not findded
	 */
	public static <T> int findItem( List<T> ioList, int iIndexToStart, T iItem )
	{
		int		res 				= -1;

		if( !Helpers.isEmpty( ioList ) )
		{
			// A negative start is clamped to 0.
			int	startIndex = Math.max( iIndexToStart, 0 );

			for( int i = startIndex; i < ioList.size(); ++i )
			{
				T item				= ioList.get(i);

				if( isEquals( item, iItem ) )
				{
					res				= i;

					break;
				}
			}
		}

		return res;
	}
	

	/**
	 * Find all occurrences of item in the list
	 * @param ioList - list where item will find
	 * @param iItem - item for find
	 * @return - list of indexes of matching items in the list
	 */
	public static <T> List<Integer> findItems( List<T> ioList, T iItem )
	{
		List<Integer>	res 						= new ArrayList<Integer>();

		if( !Helpers.isEmpty( ioList ) )
		{
			// Each search resumes one past the previous hit, and i only caps the passes at size().
			// Example: ["a","b","A"] and "a" give [0, 2].
			for( int	ndx = -1, i = 0; i < ioList.size(); ++i )
			{
				ndx					= findItem( ioList, ndx + 1, iItem );
				
				if( ndx < 0 )
					break;

				add( res, ndx );
			}
		}

		return res;
	}


	/**
	 * Convert list of VideoSegment items to the list of formated strings
	 * @param iSegmentsList - input list to convert
	 * @param iFieldSeparator - separator string to use for format string
	 * @return - output list of items
	 */
	public static List<String> segmentsToStrings( List<VideoSegment> iSegmentsList, String iFieldSeparator )
	{
		List<String> res			= new ArrayList<String>();

		if( !Helpers.isEmpty( iSegmentsList ) )
		{
			// An empty separator falls back to "&". Invalid segments are skipped, so the output
			// can be shorter than the input.
			if( Helpers.isEmpty( iFieldSeparator ) )
				iFieldSeparator		= "&";

			for( VideoSegment vs : iSegmentsList )
			{
				if( vs.isValid() )
					add( res, vs.toString( iFieldSeparator ) );
			}
		}

		return res;
	}


	/**
	 * Convert list of formated strings to the list of VideoSegment items
	 * @param iStringsList - input list to convert
	 * @param ioSegmentsList - output list of VideoSegment items to fill
	 * @param iFieldSeparator - separator string to use for format string
	 * @return - output list of items
	 */
	public static List<VideoSegment> stringsToSegments(
									List<String> iStringsList,
									List<VideoSegment> ioSegmentsList,
									String iFieldSeparator )
	{
		// A null output list is replaced by a new one, which is why the list is returned. Strings
		// that fail to parse or validate are dropped, and added segments are marked stored.
		if( ioSegmentsList == null )
			ioSegmentsList			= new ArrayList<VideoSegment>();

		if( ioSegmentsList != null )
		{
			if( Helpers.isEmpty( iFieldSeparator ) )
				iFieldSeparator		= "&";

			for( String vs : iStringsList )
			{
				VideoSegment vseg	= VideoSegment.fromString( vs, iFieldSeparator );
				if( vseg != null && vseg.isValid() )
					add( ioSegmentsList, vseg );
			}
		}
		
		return ioSegmentsList;
	}


	/**
	 * Correct list size to not more then iMaxListSize - 1 value
	 * @param iMaxListSize - max list size
	 * @param iList - list to correct size
	 * @param iRemoveFirst - flag of oder of elements removal (true - from the end, false - from the start)
	 * @return true - list size corrected
	 * @return false - list size not corrected
	 */
	public static boolean correctListSize( int iMaxListSize, List<?> iList, boolean iRemoveFirst )
	{
		boolean res					= false;

		if( !Helpers.isEmpty( iList ) && iMaxListSize > 0 )
		{
			// Trims to one below the limit to leave room for the next item. Example: a limit of 10
			// with 12 items removes 3 and leaves 9. A true flag removes from the end, false from
			// the start.
			while( iList.size() > iMaxListSize - 1 )
			{
				remove( iList, iRemoveFirst? iList.size() - 1 : 0 );
			}

			// The result is true whenever trimming ran, even if nothing was removed. A
			// non-positive limit or an empty list leaves the list unchanged.
			res						= true;
		}

		return res;
	}


	/**
	 * Remove item from the list
	 * @param ioList - list
	 * @param iItem - item for remove
	 * @param iRemoveAllOccurrences - flag of removal all occurrences of item
	 * @return true - item was removed
	 * @return false - item was not removed
	 */
	public static <T> boolean removeItem( List<T> ioList, T iItem, boolean iRemoveAllOccurrences )
	{
		boolean res					= false;

		// The item must pass checkItem, so a path whose file no longer exists is never removed.
		if( checkList( ioList ) && checkItem( iItem ))
		{
			do
			{
				// Each pass searches from 0 again because removal shifts later indices. Without
				// the flag the loop runs once.
				int ndx				= findItem( ioList, 0, iItem );
				if( ndx < 0 )
					break;

				remove( ioList, ndx );
				res					= true;
			}while( iRemoveAllOccurrences );
		}

		return res;
	}


	/**
	 * Insert file path item from String to list if not exist or move it to index
	 * @param ioList - list of item to prepare
	 * @param iItem - path to the file
	 * @param iMaxListSize - max list size
	 * @param iIndexToInsert - index where to insert
	 * @return >= 0 - item can be used with index of item in the list
	 * @return < 0 - item can't be used
	 */
	public static int insertPathItem( List<ItemData> ioList, String iItem, int iMaxListSize, int iIndexToInsert )
	{
		int res						= -1;
		try
		{
			ItemData vsdata			= new FileItemData( new File( iItem ).getCanonicalPath() );
			res						= insertItem( ioList, vsdata, iMaxListSize, iIndexToInsert );
		}
		catch ( Throwable e )
		{
			ExHelper.processException( e );
		}

		return res;
	}


	/**
	 * Insert item to list and
	 * move to index
	 * @param ioList - list of item to prepare
	 * @param iItem - item to add to the list
	 * @param iMaxListSize - max list count
	 * @param iIndexToInsert - index where to insert
	 * @return >= 0 - item can be used with index of item in the list
	 * @return < 0 - item can't be used
	 */
	public static <T> int insertItem( List<T> ioList, T iItem, int iMaxListSize, int iIndexToInsert )
	{
		int res						= -1;
		if( ioList != null && iItem != null )
		{
			// Locks on the list itself, so other code changing the list must lock the same object.
			synchronized( ioList )
			{
				if( checkList( ioList ) && checkItem( iItem ) && iIndexToInsert >= 0  )
				{
					// When the item is moved, the caller's item replaces the matched element, so
					// its own text (case included) ends up in the list.
					int ndx			= findItem( ioList, 0, iItem );

					if( checkIndex( ioList, ndx ) )
					{
						if( checkIndex( ioList, iIndexToInsert ) )
						{
							if( iIndexToInsert < ndx )
							{
								// Removing first keeps iIndexToInsert pointing at the same slot,
								// since that slot lies before ndx.
								remove( ioList, ndx );
								add( ioList, iIndexToInsert, iItem );
							}
							else if( iIndexToInsert > ndx )
							{
								add( ioList, iIndexToInsert + 1, iItem );
								remove( ioList, ndx );
							}

							res		= iIndexToInsert;
						}
						else
						{
							// When the target is beyond the list, the item is appended and the old
							// copy removed, which leaves it last, hence size() - 1.
							add( ioList, iItem );
							remove( ioList, ndx );
							res		= ioList.size() - 1;
						}
					}
					else
					{
						// New items trim the list first. An index that was valid before trimming
						// may now be out of range and fall back to appending.
						correctListSize( iMaxListSize, ioList, true );

						if( checkIndex( ioList, iIndexToInsert ) )
						{
							add( ioList, iIndexToInsert, iItem );
							res		= iIndexToInsert;
						}
						else
						{
							add( ioList, iItem );
							res		= ioList.size() - 1;
						}
					}
				}
			}
		}

		return res;
	}


	/**
	 * Add item to list if not exist, or move existing item to the end if flag is set
	 * @param ioList - list of item to prepare
	 * @param iItem - item to add to the list
	 * @param iMaxListSize - max list count
	 * @param iRemoveExistsItem - flag of the existing item move to the end of list
	 * @return true - item is in the list
	 * @return false - item is not valid
	 */
	public static <T> boolean addItem( List<T> ioList, T iItem, int iMaxListSize, boolean iRemoveExistsItem )
	{
		boolean res					= true;
		
		if( ioList != null && iItem != null )
		{
			synchronized( ioList )
			{
				if( checkList( ioList ) && checkItem( iItem ))
				{
					int ndx			= findItem( ioList, 0, iItem );

					if( checkIndex( ioList, ndx ) )
					{
						// An item already present moves to the end only when asked and not already
						// last, and the result stays true either way.
						if( iRemoveExistsItem && ndx < ioList.size() - 1 )
						{
							remove( ioList, ndx );
							add( ioList, iItem );
						}
					}
					else
					{
						// Trimming before adding keeps the list within iMaxListSize.
						correctListSize( iMaxListSize, ioList, true );
						add( ioList, iItem );
					}
				}
				else
					res				= false;
			}
		}
		else
			res						= false;

		return res;
	}
}
