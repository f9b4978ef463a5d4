/*
 * Lists device videos grouped by the upper-cased first letter of their file names, one list item
 * per letter. The task given to initTask calls addItems, which queries the internal and external
 * MediaStore video URIs and fills mVideos and mLetters. It adds one letter item per group, sorts
 * each group by name and posts the title with the total count and a list update to the handler.
 * mOnGetItemImageListener draws each letter's image from the first video of its group, or a shaded
 * resource image, and writes the group size on it. mOnItemSelectedListener opens a files list
 * dialog for the picked group and copies its find text back when it closes.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.MultiMap;
import ua.taltetec.helpers.StringsPair;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.misc.FileItemData;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemEntry;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.SimpleDialogListener;

public class GalleryDialog extends BaseItemsDialog<ItemText> 
{
	public class ItemLetterText extends ItemText
	{
		public ItemLetterText(String iLetter, float iTextSize, int[] iTextColors)
		{
			super(iLetter, iTextSize, iTextColors, false, false, null);
		}
	}
	
	private MovesExplorerActivity mMovesExplorerActivity = null;
	/**
	 * Sorted set of the group letters; addItems rebuilds it on each run, and its order is the
	 * order the letter items are added.
	 */
	private SortedSet<String> mLetters =  null;
	/**
	 * Letter to (id, path) pairs; null until addItems runs, and replaced by a new map on each run.
	 */
	private MultiMap<String, StringsPair> mVideos = null;
	
	private final OnGetItemImageListener<ItemText> mOnGetItemImageListener = 
		new OnGetItemImageListener<ItemText>()
	{
		@Override
		public Bitmap onGetItemImage(BaseItemsDialog<?> iDialog, ItemText iItem, Integer iId, int[] iColors, int iWidth, int iHeight)
		{
			Bitmap result = null;
			try
			{
				// Returns null without drawing while the dialog is not showing.
				if (iDialog != null &&
					iDialog.isShowing())
				{
		    		int videos_amount = 0;
		    		
		    		if (iItem != null &&
		    			(iItem instanceof ItemText))
		    		{
		    			// The item text is the group letter, so this lookup yields that letter's
		    			// videos.
		    			List<StringsPair> videos = mVideos.get(((ItemText)iItem).getText());
		    			if (!Helpers.isEmpty(videos))
		    			{
		    				videos_amount = videos.size();
		    				// With file preview on, the first video of the group, after the name
		    				// sort in addItems, becomes the thumbnail.
		    				if (PreferencesActivity.getData().isFilePreview())
		    				{
		    					String path = videos.get(0).getValue();
		    					// The empty text listener draws nothing; the video count is drawn
		    					// further down on whichever image is used.
		    					result = AppHelper.getSubImage(iDialog.getContext(), 0, path, 0, null, iWidth, iHeight, true, true, new AppHelper.OnDrawTextListener()
		    					{
		    						public void onDrawText(Canvas iCanvas, int[] iTextColors, int iTextShadowColor, float iTextSize)
		    						{
		    						}
		    					});
		    				}	    					
		    			}
		    		}
		    		
		    		// Used when preview is off, the group is empty, or getSubImage returned null.
		    		if (result == null)
		    		{
			    		result = blendBitmap(AppHelper.getShadedResourceImage(iDialog.getContext(), iId, iDialog.getDefaultResId(), iWidth, iHeight, PreferencesActivity.getData().isFilePreview()),
			    							 iDialog.getButtonsFaceColor());
		    		}
	
		    		if (result != null)
		    		{
		    			Canvas canvas = new Canvas(result);
		    			if (canvas != null)
		    			{
		    				int[] text_colors = new int[] { PreferencesActivity.getData().getMenuButtonsFaceColor() };
							// Shadow is the menu button face color scaled by 0.7.
							int text_shadow_color = Helpers.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor());
		    				
		    				float text_size = 24;
		    	    		// Draws the group size 3.5dp in from the left and bottom edges; it is
		    	    		// 0 when the item has no group.
		    	    		Helpers.drawText(canvas, convertDpToPixels(3.5f), canvas.getHeight() - convertDpToPixels(3.5f), Paint.Align.LEFT, Helpers.VertAlign.BOTTOM, text_colors, text_shadow_color, text_size, true, videos_amount + "");
		    			}
		    		}
				}
			}
			catch (Throwable e)
			{
				// Any failure is passed to ExHelper, and the bitmap built so far, or null, is
				// still returned.
				ExHelper.processException(e);
			}
			
			return result;
		}
	};
	
	private final OnItemSelectedListener<ItemText> mOnItemSelectedListener = 
		new OnItemSelectedListener<ItemText>()
	{
		@Override
		public boolean isItemSelectable(BaseItemsDialog<?> iDialog, int iIndex)
		{
			// Any valid position can be selected; remove, info and preview are all turned off
			// below.
			return ((iDialog != null) && 
					iDialog.checkPosition(iIndex));
		}

		@Override
		public boolean isRemoveAvailable(BaseItemsDialog<?> iDialog, int iIndex) 
		{
			return false;
		}

		@Override
		public boolean isInfoNeeded(BaseItemsDialog<?> iDialog, int iIndex)
		{
			return false;
		}

		@Override
		public boolean isRemoveAllAvailable(BaseItemsDialog<?> iDialog) 
		{
			return false;
		}

		@Override
		public boolean onRemoveItem(BaseItemsDialog<?> iDialog, int iIndex) 
		{
			return false;
		}

		@Override
		public boolean onRemoveAll(BaseItemsDialog<?> iDialog) 
		{
			return false;
		}

		@Override
		public boolean onGetItemInfo(BaseItemsDialog<?> iDialog, int iIndex, String iMessage) 
		{
			return false;
		}

		@Override
		public boolean onGetItemPreview(BaseItemsDialog<?> iDialog, int iIndex, String iMessage)
		{
			return false;
		}

		@Override
		public boolean onItemSelected(BaseItemsDialog<?> iDialog, int iIndex)
		{
			try
			{
				if (iDialog != null && 
					iDialog.checkPosition(iIndex))
				{
					// Builds one FileItemData per (id, path) pair of the letter's group and opens
					// them in a files list dialog seeded with this dialog's find text.
					ItemText itemText = iDialog.getItemValue(iIndex);
					if (itemText != null)
					{
						List<StringsPair> video_pairs = mVideos.get(itemText.getText());
						List<ItemData> files = new ArrayList<ItemData>();
						for (StringsPair video_pair: video_pairs)
							files.add(new FileItemData(video_pair.getKey(), video_pair.getValue()));
					
						BaseFilesListDialog dlg = mMovesExplorerActivity.createFilesListDialog(getContext().getString(R.string.open_videos_title_text), R.drawable.btn_open_videos_light, files, getFindText(),  
								new SimpleDialogListener()
							  	{
									@Override
									public void onDismissed(BaseDialog iDialog) 
									{
										if (iDialog != null &&
											(iDialog instanceof BaseInputDialog))
										{
											// Copies the sub-dialog's find text back, so the next
											// letter opened starts with the same filter.
											setFindText(((BaseInputDialog)iDialog).getFindText());
										}
									}
							  	}, false, false, false);
						if (dlg != null)
							dlg.show();
					}
				}
			}
			catch (Throwable e)
			{
				ExHelper.processException(e);
			}
			
			// Returns false on every path, including after a files dialog was shown.
			return false;
		}

		@Override
		public void onException(BaseItemsDialog<?> iDialog, Throwable iException) 
		{
			AppHelper.showErrorMessage(getContext(), "BaseItemsDialog.OnItemSelectedListener.onException", iException, "", null);
		}

		@Override
		public void onInitContextMenuItems(BaseItemsDialog<?> iDialog, ContextMenuDialog iContextMenuDialog, int iIndex, float iTextSize, int[] iTextColors, int[] iButtonsColors) 
		{
		}
	};
	
	public GalleryDialog(MovesExplorerActivity iMovesExplorerActivity, String iFindText, DialogListener iDialogListener)
	{
		super(iMovesExplorerActivity, iMovesExplorerActivity.getString(R.string.open_videos_title_text), R.drawable.btn_open_videos_light, -1, Helpers.convertDpToPixels(70, iMovesExplorerActivity), Helpers.convertDpToPixels(52.5f, iMovesExplorerActivity), 
				  PreferencesActivity.getData().getDialogColors(), false, AppHelper.CreateDrawablesListener, null, null, null, iDialogListener, !PreferencesActivity.getData().isFilePreview());
		
		mMovesExplorerActivity = iMovesExplorerActivity;
		// Stays null until addItems fills it, so the listeners above see no groups before then.
		mVideos = null;
		setFindText(iFindText);
		init(R.layout.ofd_layout);
		setOnItemSelectedListener(mOnItemSelectedListener);
		setOnGetItemImageListener(mOnGetItemImageListener);
		// The gallery is not closed when a letter is picked.
		setCloseAfterSelection(false);
		
		// Items are filled by addItems through initTask, not in the constructor body.
		initTask(new Runnable()
				{
					@Override
					public void run()
					{
						addItems();
					}
				});

		updateWindowLayout();
	}

	public void updateWindowLayout()
	{
		// Gallery window fills the screen; reapplied after each orientation change.
		AppHelper.updateWindowLayout(getWindow(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onOrientationChanged(int iOrientation)
	{
		super.onOrientationChanged(iOrientation);

		updateWindowLayout();
	}

	/**
	 * Builds a File from the item's text; returns null for a bad position, a null item or null
	 * text.
	 */
	protected File getItemFile(BaseItemsDialog<?> iDialog, int index)
	{
		File result = null;
		
		if (iDialog != null &&
			iDialog.checkPosition(index))
		{
			ItemText itemText = iDialog.getItemValue(index);
			if (itemText != null)
			{
				String path = ((ItemText)itemText).getText();
				if (path != null)
				{
					result = new File(path);
				}
			}			
		}
		
		return result;
	}

	/**
	 * Example: clip.mp4 and Cat.mp4 both go under C, and the group sorts as Cat.mp4 then clip.mp4
	 * since case is ignored; alpha.mkv adds group A, so the items are A then C and the title count
	 * is 3.
	 */
	protected void addItems()	
	{
		final int[] text_colors = new int[] {getTextColor(), getTextShadowColor()}; 

		if (mVideos != null)
		{
			mVideos.clear();
			mVideos = null;
		}			
		mVideos = new MultiMap<String, StringsPair>();

		List<StringsPair> videos_list = new ArrayList<StringsPair>();
	
		// The list from the internal query is passed into the external query, whose result is the
		// list used below.
		videos_list = AppHelper.getVideosList(getContext(), MediaStore.Video.Media.INTERNAL_CONTENT_URI, videos_list, PreferencesActivity.SupportedExtensions);
		videos_list = AppHelper.getVideosList(getContext(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos_list, PreferencesActivity.SupportedExtensions);
		if (mVideos != null)
		{
			int videos_amount = 0;
			
			for (StringsPair video_pair: videos_list)
			{
				String video_id = video_pair.getKey();
				String video_path = video_pair.getValue();
				// Entries with an empty path or empty file name get no group and are not counted
				// in the title.
				if (!Helpers.isEmpty(video_path))
				{
					File f = new File(video_path);
					if (f != null)
					{
						String name = f.getName();
						if (!Helpers.isEmpty(name))
						{
							// The key is the first character upper-cased with the default locale,
							// so letter grouping follows the device locale's case rules.
							mVideos.put(name.substring(0, 1).toUpperCase(Locale.getDefault()), new StringsPair(video_id, video_path));
							videos_amount++;
						}
					}
				}
			}

			Set<String> keys = mVideos.keySet();
			
			mLetters = new TreeSet<String>(); 
    		if (keys != null &&
    			mLetters != null)
    		{
    			mLetters.addAll(keys);
	   			if (mLetters != null)
	   			{
					for (String letter: mLetters)
					{
		    			if (!Helpers.isEmpty(letter))
		    			{
		    				// The letter item is added first, then its group is sorted.
		    				addItem(createEntry(-1, new int[1], new ItemLetterText(letter, getTextSize(), text_colors)));
		    				// sorting of videos in each letter group
							Comparator<StringsPair> comparator = new Comparator<StringsPair>() 
							{
								public int compare(StringsPair iObject1, StringsPair iObject2)
								{
									int result = 0;
									
									if (iObject1 != null &&
										iObject2 != null)
									{
										try
										{
                                            if (iObject1 instanceof StringsPair &&
                                                iObject2 instanceof StringsPair)
                                            {
												File file1 = new File(((StringsPair)iObject1).getValue());
												File file2 = new File(((StringsPair)iObject2).getValue());

												// Compares by file name only, ignoring case; a null
												// pair or a thrown exception leaves the result 0.
												result = file1.getName().compareToIgnoreCase(file2.getName());
                                            }
										}
										catch (Throwable e)
										{
											ExHelper.processException(e);
										}
									}
									
									return result;
								}
							};
							Collections.sort(mVideos.get(letter), comparator);
		    			}
					}

					// Set dialog title
					final String title = getContext().getString(R.string.open_videos_title_text) + ": " + videos_amount;
					// The title and list update are posted to the handler instead of being made
					// directly from this method.
					getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								setTitle(title);
							
								update(mInitialList);
							}
						});
	   			}
			}
		}
	}

	/**
	 * Posts building a PreviewDialog over the preview items as File entries, 350dp square, opened
	 * at the given index.
	 */
	protected void showPreviewDialog(final int index, File path)
	{
		final int w = Helpers.convertDpToPixels(350, getContext());
		final int h = Helpers.convertDpToPixels(350, getContext());

		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				List<ItemEntry<Integer, String>> items = getPreviewItemsList();
				List<ItemEntry<Integer, File>> files = new ArrayList<ItemEntry<Integer, File>>();
				if (items != null && 
					files != null)
				{
					for (ItemEntry<Integer, String> entry: items)
					{
						if (entry != null)
							files.add(new ItemEntry<Integer, File>(entry.getKey(), new File(entry.getValue())));
					}
					
					PreviewDialog previewDialog = new PreviewDialog(MovesExplorerActivity.getHandler(), getContext(), R.drawable.btn_preview_light, w, h, index, files, AppHelper.CreateDrawablesListener, new SimpleDialogListener(), 
							new PreviewDialog.ClosePreviewListener() 
				    					{
											public void onClose(PreviewDialog iDialog, int iOpenedItemIndex) 
											{
												// A non-negative index reported on close moves the
												// list selection to that item.
												if (iOpenedItemIndex >= 0)
													setSelection(iOpenedItemIndex, null);
											};
				    					} );
					previewDialog.show();
					return;
				}			
			}
		});
	}

	@Override
	public int getLayoutHeight() 
	{  
		// Height is the screen height capped at 700dp; at density 2 the cap is 1400 px, so a 1920
		// px screen gives 1400 and a 1280 px screen gives 1280.
		int max = convertDpToPixels(700.0f);
		
		return  (getScreenHeight() > max ? max : getScreenHeight()); 
	}

	@Override
	public int getListLayoutHeight()
	{
		return WindowManager.LayoutParams.MATCH_PARENT;
	}
}
