/*
 * Lets the user choose where and in which format a video segment is saved, building on the base
 * file-path dialog. Two VideoSegment copies are kept: the initial one as passed in, and a result
 * one that every edit writes into, including folder, name, extension, encoder, quality, size and
 * playback direction. Format changes all go through setEncodeFormat and doEncodeFormatChange.
 * Those switch between a free size layout for GIF and preset dimensions for the other formats. The
 * formats, quality and dimensions menus share one mContextMenuDialog field, so at most one of them
 * is open at a time. Dialogs are built through createSaveDialog, which for whole-file segments
 * first reads the segment data through a callback.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.misc.IndexTimeData;
import ua.taltetec.movesexplorer.misc.SizeLayout;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilePathDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.viewutils.BasicDecoderInterface;
import ua.taltetec.viewutils.EncoderType;
import ua.taltetec.viewutils.FileType;
import ua.taltetec.viewutils.Frame;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.TimeHelper;
import ua.taltetec.viewutils.VideoSegment;

public class SaveDialog extends BaseFilePathDialog {


  /**
   * Built from the result segment in the constructor, used by initMessageText to turn frame
   * indexes into times, and cleared in dismiss.
   */
  private BasicDecoderInterface mDecoder = null; 
  private SizeLayout mSizeLayout = new SizeLayout(this, true, false);
  /**
   * Set once in the constructor; it decides whether the add-segment button and its help entry are
   * shown.
   */
  protected boolean mIsAvalableSaveSegmentFlag = false;
  
  /**
   * Holds the caller's segment; createSaveDialog may replace it through setInitialVideoSegment
   * after construction.
   */
  protected VideoSegment mInitialVideoSegment = new VideoSegment();
  /**
   * Starts as a copy of the initial segment and collects every edit made in the dialog;
   * getResultVideoSegment hands out a new VideoSegment built from it.
   */
  protected VideoSegment mResultVideoSegment = new VideoSegment() {
  	@Override
  	public void setSegmentFilePath(String value) {
  		super.setSegmentFilePath(value);
  	}
  };
  /**
   * Shared by showFormatsMenuDialog, showQualityMenuDialog and showDimensionsMenuDialog: each
   * returns early while it is non-null, and each menu's close listener sets it back to null.
   */
  protected ContextMenuDialog mContextMenuDialog = null;

  /**
   * Filled by initMessageText before init runs, because init copies it into mMessageTextView.
   */
  protected String mMessageText = null;

  protected TextView mMessageTextView = null;
  protected TextView mQualityTitleTextView = null;
  protected TextView mQualityTextView = null;
  protected TimerImageButton mQualityChangeButton = null;
  protected TextView mDimensionsTitleTextView = null;
  protected TextView mDimensionsTextView = null;
  protected TimerImageButton mDimensionsChangeButton = null;

  /**
   * Width and height of the chosen preset; both are reset to zero by resetDimensions for GIF
   * output or when no preset applies.
   */
  protected int[] mDimensions = new int[2];  

  /**
   * Ascending quality levels. Index i pairs with mQualityAliases[i], and showQualityMenuDialog
   * reads aliases for every index of this array, so both arrays must keep the same length.
   */
  protected final double[] mQualityValues = new double[] { 0.2, 0.4, 0.6, 0.8, 1.0 }; 
 
  protected final int[] mQualityAliases = new int[] { 
  		R.string.quality_poor_text, R.string.quality_low_text, R.string.quality_middle_text, 
  		R.string.quality_normal_text, R.string.quality_high_text 
  	}; 

  protected TimerImageButton mFileAndEncoderTypeBtn = null;
  protected TimerImageButton mEncoderTypeBtn = null;
  protected TimerImageButton mPlaybackDirectionTypeBtn = null;
  protected TimerImageButton mFileTypeBtn = null;
  protected TimerImageButton mAddSegmentBtn = null;
  
  protected SelectFileTypeListener mSelectFileTypeListener = null;
  /**
   * Both format fields start undefined, so the constructor's setEncodeFormat call runs
   * doEncodeFormatChange unless the parsed extension and encoder are themselves undefined.
   */
  protected FileType mFileType = FileType.FT_UNDEFINED;
  protected EncoderType mEncoderType = EncoderType.ET_UNDEFINED;
  
	/**
	 * Adds the add-segment callback; a true return makes doAddSegmentClick dismiss the dialog with
	 * mResult set to false.
	 */
	public interface DialogListener extends BaseDialog.DialogListener {
		boolean onAddSegment(BaseDialog dialog);
	}

	/**
	 * Receives the dialog right after create constructs it.
	 */
	public interface OnDialogCreatedListener {
		public void onCreated(SaveDialog dialog);
	}

	public interface SelectFileTypeListener {
		public void onSelect(SaveDialog dialog, TimerImageButton fileTypeBtn);
	}
  
	/**
	 * The order of steps matters. The segments are copied before the decoder is made from the
	 * result, the message text is built before init shows it, and init runs before
	 * setFileExtension and setEncodeFormat because those touch views that init looks up.
	 */
	protected SaveDialog(MovesExplorerActivity movesExplorerActivity,
			int iTilteImageId, VideoSegment saveSegment, boolean isAvalableSaveSegment, BaseDialog.CreateDrawablesListener iCreateDrawablesListener,
			SelectFileTypeListener iSelectFileTypeListener, DialogListener iDialogListener) {
		super(movesExplorerActivity,
				":", 
				iTilteImageId,
				saveSegment.getSegmentFolder(),
				saveSegment.getSegmentFileName(),
				saveSegment.getSegmentExtension(),
				true,
        PreferencesActivity.getData().getDialogColors(), 
  			iCreateDrawablesListener,
				iDialogListener, 
				null, 
				movesExplorerActivity.getOnRenamedFileProcessListener(),
				movesExplorerActivity.getOnGetFileInfoListener(), 
				movesExplorerActivity.getOnGetFilePreviewListener(),
				movesExplorerActivity.getGetFileImageListener()
				);
		
		mInitialVideoSegment.set(saveSegment);    
		mResultVideoSegment.set(mInitialVideoSegment);    
		// Bitmap frame mode is requested; only its index-to-time conversions are used here.
		mDecoder = mResultVideoSegment.createDecoder(getContext(), Frame.FrameMode.FM_BITMAP); 
		mTitleBase = movesExplorerActivity.getResources().getString(R.string.save_file_text);   
    mSelectFileTypeListener = iSelectFileTypeListener;
    
		// Saving as a segment needs the caller's flag, plus either a non-empty source folder and
		// file name or valid source resource data.
		String filePath = mResultVideoSegment.getSourceFolder();
		boolean isCorrectPath = Helpers.isEmpty(filePath) == false;
		String fileName = mResultVideoSegment.getSourceFileName();
		boolean isCorrectName = Helpers.isEmpty(fileName) == false;
		mIsAvalableSaveSegmentFlag = isAvalableSaveSegment && 
				((isCorrectPath && isCorrectName) || mResultVideoSegment.isValidSourceResourceData());
		
    // Uses the segment's own size; a zero width or height gives the text "Undefined" instead of
    // the three-line summary.
    initMessageText(mResultVideoSegment.getSegmentWidth(), mResultVideoSegment.getSegmentHeight());
    init(R.layout.save_dialog,
      mResultVideoSegment.getSegmentFolder(), mResultVideoSegment.getSegmentFileName(false), mResultVideoSegment.getSegmentExtension());
	  	    
    setFileExtension(mResultVideoSegment.getSegmentExtension());
    String ext = getFileExtension();
    String encoder = mResultVideoSegment.getSegmentEncoderType();
    // Parses the current extension and encoder strings into enums, which normally triggers the
    // first doEncodeFormatChange and sets up the size controls.
    setEncodeFormat(FileType.fromString(ext), EncoderType.fromString(encoder));
	}
	
	/**
	 * Builds a three-line summary of the start frame and time, the frame count and duration, and
	 * the input size with its aspect ratio. Frame numbers are shown one-based: with min 10 and max
	 * 59, framesRange is 49, and the text reports start frame 11 and 50 frames.
	 */
	protected void initMessageText(int iImageWidth, int iImageHeight) {
		if (iImageWidth == 0 || iImageHeight == 0) {
			mMessageText = "Undefined";			
		} else {
			double duration = mResultVideoSegment.getSourceDuration();
			int framesAmount = mResultVideoSegment.getSourceFramesAmount();
			int minFrameIndex = mResultVideoSegment.getMinFrameIndex();
			int maxFrameIndex = mResultVideoSegment.getMaxFrameIndex();
			int framesRange = maxFrameIndex - minFrameIndex;
			
			// The helper is built over the selected range from min to max, with min passed for the
			// current index, so its index time is used as the start time.
			IndexTimeData itd = new IndexTimeData(mDecoder, duration, framesAmount, minFrameIndex, minFrameIndex, maxFrameIndex); 
			double fStartTime = itd.getIndexTime(); 
			// The duration spans framesRange index steps, from the first selected frame to the
			// last, e.g. 49 steps for frames 10 to 59.
			double fDurationTime = itd.indexToTime(framesRange);
			
			String startTimeText = String.format(getString(R.string.save_file_start_message_format_text), 
					minFrameIndex + 1, TimeHelper.getTimeText(fStartTime));			
			String durationTimeText = String.format(getString(R.string.save_file_duration_message_format_text), 
					framesRange + 1, TimeHelper.getTimeText(fDurationTime));			 
			String sizeText = String.format(getString(R.string.save_file_input_size_message_format_text),
					iImageWidth, iImageHeight,
          mSizeLayout.getAspectRatioText((float)iImageWidth / (float)iImageHeight)
			);
			
			// Each part gets a leading space and a closing period, one part per line.
			mMessageText = String.format(" %s.\n %s.\n %s.", startTimeText, durationTimeText, sizeText);			
		}
	}

	/**
	 * The base init runs first so the content view exists. Optional buttons are null-checked, but
	 * the dimensions button, the quality and dimensions text views and their layouts are used
	 * directly, so the save_dialog layout must contain them.
	 */
	@Override
	protected void init(int iContentViewId, String dir, String file, String ext) {
		super.init(iContentViewId, dir, file, ext);

		// Positive and negative buttons
    mPositiveButton.getLayoutParams().width = mNegativeButton.getLayoutParams().width = convertDpToPixels(56);

    // Size Layout
    mSizeLayout.init();		
    ViewGroup sv = (ViewGroup)findViewById(R.id.messageVertScrollView);
    // Stretches the message scroll view to the full dialog width when the layout has one.
    if(sv != null)sv.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

    // Message area
		mMessageTextView = (TextView)findViewById(R.id.messageText); 
		if(mMessageTextView != null) {
			initTextView(mMessageTextView);
			mMessageTextView.setText(mMessageText);
			mMessageTextView.setVisibility(View.VISIBLE);
		}		

		mAddSegmentBtn = (TimerImageButton)findViewById(R.id.addSegmentButton);
		if(mAddSegmentBtn != null) {
			mAddSegmentBtn.setFaceColor(getButtonsFaceColor());
			mAddSegmentBtn.setPatternDrawable(getColor("PatternId", 0));		
			mAddSegmentBtn.setEnabled(true); 
      mAddSegmentBtn.setBorderDrawable(createButtonsDrawable());
			mAddSegmentBtn.getLayoutParams().width = mPositiveButton.getLayoutParams().width;           
			mAddSegmentBtn.getLayoutParams().height = mPositiveButton.getLayoutParams().height;           
			// Uses GONE rather than hiding the button in place, so the space is removed when
			// saving as a segment is unavailable.
			mAddSegmentBtn.setVisibility(isAvalableSaveSegment() ? View.VISIBLE : View.GONE);
			mAddSegmentBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doAddSegmentClick(v);
				}
				
			});			
		}
		
		// The file-and-encoder, file-type and encoder-type buttons all open the same formats menu.
		mFileAndEncoderTypeBtn = (TimerImageButton)findViewById(R.id.encoderChangeButton);		
		if(mFileAndEncoderTypeBtn != null) {	
			mFileAndEncoderTypeBtn.setFaceColor(getButtonsFaceColor());
			mFileAndEncoderTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mFileAndEncoderTypeBtn.getLayoutParams().width = mPositiveButton.getLayoutParams().width;           
			mFileAndEncoderTypeBtn.getLayoutParams().height = mPositiveButton.getLayoutParams().height;           
			mFileAndEncoderTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormatsMenuDialog();
				}
			});
		}
		
		mPlaybackDirectionTypeBtn = (TimerImageButton)findViewById(R.id.playbackDirectionBtn);		
		if(mPlaybackDirectionTypeBtn != null) {	
			mPlaybackDirectionTypeBtn.setFaceColor(getButtonsFaceColor());
			mPlaybackDirectionTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mPlaybackDirectionTypeBtn.getLayoutParams().width = mPositiveButton.getLayoutParams().width;           
			mPlaybackDirectionTypeBtn.getLayoutParams().height = mPositiveButton.getLayoutParams().height;           
			mPlaybackDirectionTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					swapPlaybackDirection();
				}
			});
		}
		

		// File type
		mFileTypeBtn = (TimerImageButton)findViewById(R.id.fileTypeButton);
		if(mFileTypeBtn != null) {
			mFileTypeBtn.setFaceColor(getButtonsFaceColor());
			mFileTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mFileTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormatsMenuDialog();
				}
			});						
		}

		// Dimensions
		mDimensionsChangeButton = (TimerImageButton)findViewById(R.id.dimensions_change_button);
		mDimensionsChangeButton.setFaceColor(getButtonsFaceColor());
		mDimensionsChangeButton.setPatternDrawable(getColor("PatternId", 0));
  	mDimensionsChangeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDimensionsMenuDialog();				
			}
  		
  	});
  	
		mEncoderTypeBtn = (TimerImageButton)findViewById(R.id.encoder_type_button);
		if(mEncoderTypeBtn != null) {
			mEncoderTypeBtn.setFaceColor(getButtonsFaceColor());
			mEncoderTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mEncoderTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormatsMenuDialog();
				}
			});						
		}

		mQualityTitleTextView = (TextView)findViewById(R.id.quality_title_text); 
		initTextView(mQualityTitleTextView);

		mQualityTextView = (TextView)findViewById(R.id.quality_text); 
		initTextView(mQualityTextView);
		mQualityTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showQualityMenuDialog();
			}
			
		});
		View quality_text_layout = (View)findViewById(R.id.quality_text_layout);
		quality_text_layout.setBackgroundDrawable(createBackgroundDrawable());
		mQualityChangeButton = (TimerImageButton)findViewById(R.id.quality_change_button);
		mQualityChangeButton.setFaceColor(getButtonsFaceColor());
		mQualityChangeButton.setPatternDrawable(getColor("PatternId", 0));
		mQualityChangeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showQualityMenuDialog();				
			}
			
		});

		mDimensionsTitleTextView = (TextView)findViewById(R.id.dimensions_title_text); 
		initTextView(mDimensionsTitleTextView);

		mDimensionsTextView = (TextView)findViewById(R.id.dimensions_text); 
		initTextView(mDimensionsTextView);
		mDimensionsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDimensionsMenuDialog();				
			}
			
		});
		View dimensions_text_layout = (View)findViewById(R.id.dimensions_text_layout);
		dimensions_text_layout.setBackgroundDrawable(createBackgroundDrawable());
    // 15.4dp converted to pixels but capped at 18, then applied to the message, name, GIF size and
    // dimensions areas.
    setTextSize(Math.min(convertDpToPixels(15.400001F), 18));
    arrangeTextSize(findViewById(R.id.message_area), getTextSize());
    arrangeTextSize(findViewById(R.id.pathFileNameTableLayout), getTextSize());
    arrangeTextSize(findViewById(R.id.sizeGifLayout), getTextSize());
    arrangeTextSize(findViewById(R.id.dimensions_layout), getTextSize());
    
		// Help entries mirror the visible buttons; the add-segment entry follows the same
		// isAvalableSaveSegment test as the button.
		setOnHelpListener(new BasicHelpDialog.OnHelpListener() {
      @Override
      public void onHelp(BasicHelpDialog dialog) {
        // Adds nothing when the help dialog is missing or already dismissed.
        if(dialog == null || dialog.isDismissed())return;
        dialog.addTitleItem(R.string.ofd_help_buttons_title);
        dialog.addItem(R.drawable.ofd_folder_light, R.string.choose_folder_title_text);
        dialog.addItem(R.drawable.btn_file_light, R.string.choose_file_title_text);
        dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, dialog.getNoButtonsColors());
        dialog.addItem(R.drawable.btn_ok_light, R.string.save_segment_item, dialog.getYesButtonsColors());
        dialog.addItem(R.drawable.btn_mp4_light, R.string.choose_file_type_text);
        dialog.addItem(R.drawable.btn_forward_playback_light, R.string.normal_playback_text);
        dialog.addItem(R.drawable.btn_reverse_playback_light, R.string.reverse_playback_text);
        if(isAvalableSaveSegment())dialog.addItem(R.drawable.btn_add_save_segment_light, R.string.add_save_segment_text);
      }
    });

    // The dot and the extension field are hidden because the extension is set only through the
    // formats menu via setFileExtension.
    findViewById(R.id.dotTextView).setVisibility(View.GONE);
		findViewById(R.id.file_extension_layout).setVisibility(View.GONE);
		setCanceledOnTouchOutside(false);

		// The button may not be measured yet at this point, so updatePlaybackDirectionType falls
		// back to its 42x21dp minimum size.
		updatePlaybackDirectionType();
	}

	/**
	 * Does nothing when there is no listener, the frame range is over the limit, or a field check
	 * fails. The chosen size is copied into the result segment only inside the runnable, so it is
	 * written only when the existing-file helper runs that runnable.
	 */
	@Override
	protected void doPositiveClick(final View v) {
		if (mDialogListener == null || 
		   checkFramesRange() == false ||  
		   checkFields() == false
		   ) return;
		
		AppHelper.callRunnableIfFileExistsChecked(getContext(), getFilePath(), new Runnable() {

			@Override
			public void run() {
		    mResultVideoSegment.setSegmentWidth(getImageWidth());
		    mResultVideoSegment.setSegmentHeight(getImageHeight());
        // The qualified super call reaches the base implementation from inside the anonymous
        // Runnable.
        SaveDialog.super.doPositiveClick(v);		   
			}
						
		}, null);
	}
		
	@Override
	protected void doShow() {
		// After the base shows the dialog, the size is checked and the format change is run again.
		// updateEncodeFormat only touches visible buttons and reads their measured sizes, which
		// are set after the dialog is shown.
		super.doShow();		
		checkSize(R.id.main_layout);
		if(isDismissed() == false) {
			doEncodeFormatChange();
			// Puts the cursor in the path-name field when the dialog is still open.
			mPathNameEdit.requestFocus();
		} 
	}
	
	/**
	 * The decoder is cleared after the base dismiss; this also runs when doAddSegmentClick
	 * dismisses the dialog.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (mDecoder != null) {
			mDecoder.clear();
		}
	}

  @Override
  public void onOrientationChanged(int orientation) {
    super.onOrientationChanged(orientation);
    checkSize(R.id.main_layout); 
  }

  /**
   * Counts the selected frames inclusively and shows a warning when the count exceeds the limit.
   * For example, min 0 and max 399 give 400 frames; with a GIF extension the limit is 300, so it
   * warns and returns false.
   */
  public boolean checkFramesRange() {
  	boolean isFramesRangeOk = false;
		int FramesAmount =  mResultVideoSegment.getMaxFrameIndex() - mResultVideoSegment.getMinFrameIndex() + 1;
		if(FramesAmount > getMaxSaveFramesAmount()) {
			AppHelper.showMessage(getContext(), getString(R.string.save_file_text), 0, "" +  
	  			String.format(getString(R.string.save_file_selected_frames_warning_format_message_text), 			
	  			FramesAmount,
	  			getMaxSaveFramesAmount()));
		} else {
			isFramesRangeOk = true;
		}
		return isFramesRangeOk;
	}
	
	/**
	 * Short-circuits, so the size layout is checked only when the base fields pass.
	 */
	@Override
	protected boolean checkFields() {
  	return super.checkFields() && 
		       mSizeLayout.checkFields();
	}


	/**
	 * Joins the dialog's path-name field with "name.extension".
	 */
	protected String getFilePath() {			
		String path = getPathName();
	  String FileName = getFileName() + "." + getFileExtension();
	  return Helpers.makePath(path, FileName);			
	}
	
	public FileType getFileType() {
		return mFileType;
	}

	/**
	 * The file-type and encoder-type setters refresh only on a real change. setEncodeFormat
	 * assigns both fields before a single refresh, so the refresh never sees a new file type
	 * paired with the old encoder.
	 */
	public void setFileType(FileType ft) {
		if (mFileType != ft) {
			mFileType = ft;
    	doEncodeFormatChange();
		}
	}
	
	public EncoderType getEncoderType() {
		return mEncoderType;
	}
	
	public void setEncoderType(EncoderType et) {
		if (mEncoderType != et) {
			mEncoderType = et;
    	doEncodeFormatChange();
		}
	}
	
	public void setEncodeFormat(FileType ft, EncoderType et) {
		if (mFileType != ft || mEncoderType != et) {
			mFileType = ft;
			mEncoderType = et; 
    	doEncodeFormatChange();
		}
	}
	
	/**
	 * Pushes the format strings into the result segment and updates the size bounds first, so both
	 * branches work with the new format. GIF output shows the free width/height layout and drops
	 * any preset. Other formats show the preset dimensions and pick the preset matching the
	 * current width and height, then re-apply the segment's quality.
	 */
	public void doEncodeFormatChange() {
	  String ft = FileType.toString(mFileType);
	  String et = EncoderType.toString(mEncoderType); 
	  updateEncodeFormat(ft, et); 
		updateSizeLayout();
	  
		if(mFileType == FileType.FT_GIF) {			
			findViewById(R.id.sizeGifLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.dimensions_layout).setVisibility(View.GONE);
			resetDimensions();
		} else {
			findViewById(R.id.sizeGifLayout).setVisibility(View.GONE);
			findViewById(R.id.dimensions_layout).setVisibility(View.VISIBLE);
			int w = getImageWidth(); 
			int h = getImageHeight();
			// A negative index from the lookup is clamped to 0 by initDimensions, so a size with
			// no match falls back to the first preset.
			int dimensionIndex = NativeFFMpegEncoder.findDimensionIndex(ft, et, w, h, null);
			initDimensions(dimensionIndex);
			initQuality(mResultVideoSegment.getSegmentQuality());
		}
	}
	
	/**
	 * Calls the overridden setFileExtension, which also updates the segment and the title. It then
	 * stores the encoder and the MIME type derived from both strings. The button face comes from
	 * the extension alone and is null for an unknown extension.
	 */
	protected void updateEncodeFormat(String ext, String encoder_type) {
		setFileExtension(ext);
		mResultVideoSegment.setSegmentEncoderType(encoder_type);
		String mime_type = NativeFFMpegEncoder.getMimeType(ext, encoder_type);
		mResultVideoSegment.setSegmentMimeType(mime_type);
		Drawable faceDrawable = getFileTypeDrawable(ext);
		
		if(mFileTypeBtn != null && Helpers.isVisible(mFileTypeBtn)) {
			mFileTypeBtn.setFaceDrawable(faceDrawable);		
		}
		if(mEncoderTypeBtn != null && Helpers.isVisible(mEncoderTypeBtn)) {
			mEncoderTypeBtn.setFaceDrawable(faceDrawable);		
		}
		if (mFileAndEncoderTypeBtn != null && Helpers.isVisible(mFileAndEncoderTypeBtn)) {
			mFileAndEncoderTypeBtn.setFaceDrawable(faceDrawable);
  		// Set size 		
			int w = mFileAndEncoderTypeBtn .getMeasuredWidth();
			w = Math.max(w, Helpers.convertDpToPixels(56, getContext()));
			int h = mFileAndEncoderTypeBtn.getMeasuredHeight();
			if(mNegativeButton != null) h = Math.max(mNegativeButton.getMeasuredHeight(), Helpers.convertDpToPixels(21, getContext()));
			Helpers.setSize(mFileAndEncoderTypeBtn, w, h);
		}						

	}
	
	/**
	 * Does nothing while the button is hidden. Otherwise it enforces at least 42x21dp and shows
	 * the reverse or forward icon from the segment's reversed flag.
	 */
	protected void updatePlaybackDirectionType() {
		if (mPlaybackDirectionTypeBtn != null && Helpers.isVisible(mPlaybackDirectionTypeBtn)) {
  		// Set size 		
			int h = Math.max(mPlaybackDirectionTypeBtn.getMeasuredHeight(), Helpers.convertDpToPixels(21, getContext()));
			int w = Math.max(mPlaybackDirectionTypeBtn.getMeasuredWidth(), Helpers.convertDpToPixels(42, getContext()));
			Helpers.setSize(mPlaybackDirectionTypeBtn, w, h);
			mPlaybackDirectionTypeBtn.setFaceDrawable(mResultVideoSegment.isSegmentReversed() ? R.drawable.btn_reverse_playback_light : R.drawable.btn_forward_playback_light);
		}
	}
	
	public int getImageWidth() {
		return mSizeLayout != null ? mSizeLayout.getImageWidth() : 0;
	}

	public void setImageWidth(int value) {
		mSizeLayout.setImageWidth(value);
	}

	public int getImageHeight() {
		return mSizeLayout != null ? mSizeLayout.getImageHeight() : 0;
	}

	public void setImageHeight(int value) {
		mSizeLayout.setImageHeight(value);
	}
	
	/**
	 * Runs only for a listener implementing this class's DialogListener, with the same frame-range
	 * and field checks as the positive click. The chosen size is written into the result segment
	 * just for the callback, then the old size is restored. The restore also runs after a true
	 * return has dismissed the dialog.
	 */
	protected void doAddSegmentClick(View v) {
		if (mDialogListener == null || 
				(mDialogListener instanceof DialogListener) == false ||
		   checkFramesRange() == false ||  
		   checkFields() == false) return;

    int old_iw = mResultVideoSegment.getSegmentWidth();
		int iw = getImageWidth();
	  mResultVideoSegment.setSegmentWidth(iw);
    int old_ih = mResultVideoSegment.getSegmentHeight();
		int ih = getImageHeight();			
	  mResultVideoSegment.setSegmentHeight(ih);
	  if(((DialogListener)mDialogListener).onAddSegment(this)) {
	  	mResult = false;
	  	dismiss();
	  }
  	mResultVideoSegment.setSegmentWidth(old_iw);
  	mResultVideoSegment.setSegmentHeight(old_ih);
	}
	
	/**
	 * Maps an extension to its button icon; an empty or unrecognised extension gives 0, which
	 * getFileTypeDrawable turns into null.
	 */
	public int getFileTypeImageId(String ext) {
		int result = 0;
		if (Helpers.isEmpty(ext) == false) {
			FileType ft = FileType.fromString(ext);
			switch(ft) {
			case FT_GIF: result = R.drawable.btn_gif_light; break;
			case FT_3GP: result = R.drawable.btn_3gp_light; break;
			case FT_AVI: result = R.drawable.btn_avi_light; break;
			case FT_FLV: result = R.drawable.btn_flv_light; break;
			case FT_MOV: result = R.drawable.btn_mov_light; break;
			case FT_MP4: result = R.drawable.btn_mp4_light; break;			
			default: result = 0;
			}
		}
		return result;
	}
	
	public Drawable getFileTypeDrawable(String ext) {
		int id = getFileTypeImageId(ext);
		return id != 0 ? getContext().getResources().getDrawable(id) : null;
	}
	
	/**
	 * Same mapping for encoder names; MPEG4 uses the generic mpeg icon, and anything else gives 0.
	 */
	public int getEncoderTypeImageId(String type) {
		int result = 0; 
		if (Helpers.isEmpty(type) == false) {
			EncoderType et = EncoderType.fromString(type);
			switch(et) {
			case ET_GIF: result = R.drawable.btn_gif_light; break;
			case ET_H263: result = R.drawable.btn_h263_light; break;
			case ET_H264: result = R.drawable.btn_h264_light; break;
			case ET_MPEG4: result = R.drawable.btn_mpeg_light; break;
			default: result = 0;
			}
		}
		return result;		
	}
	
	public Drawable getEncoderTypeDrawable(String type) {
		int id = getEncoderTypeImageId(type);
		return id != 0 ? getContext().getResources().getDrawable(id) : null;
	}
	
	/**
	 * Builds one menu item per row of NativeFFMpegEncoder.EncodeFormats. As used here, column 3
	 * holds the extension, column 5 the encoder and column 7 the label. The row matching the
	 * current pair is preselected, and the second button colour is the face colour scaled by 0.7.
	 */
	public void showFormatsMenuDialog() {
		if (mContextMenuDialog == null) {
			int formatIndex = NativeFFMpegEncoder.findTypeIndex(mFileType, mEncoderType);
			mContextMenuDialog = new ContextMenuDialog(
					getContext(), 
					getString(R.string.save_formats_text), 
					R.drawable.ofd_btn_context_menu_light, 
					formatIndex,
					PreferencesActivity.getData().getContextMenuColors(), 
					false, 
					new ContextMenuDialog.OnCloseMenuListener() {
							@Override
							public void onClosed(ContextMenuDialog dlg) {
								mContextMenuDialog = null;
							}
							@Override
							public void onCancelled(ContextMenuDialog dlg) {}
			});
	    float itemTextSize = 18;
	  	int[] textColors = new int[] {
	  			PreferencesActivity.getData().getTextColor(),
	  			PreferencesActivity.getData().getTextShadowColor()
				};
	  	int[] buttonsColors =  new int[] { 
	  		PreferencesActivity.getData().getMenuButtonsFaceColor(), 
	  		OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
	  	};
		  for(Object[] encodeFormat : NativeFFMpegEncoder.EncodeFormats) {
		  	mContextMenuDialog.addItem(mContextMenuDialog.createEntry(getFileTypeImageId((String)encodeFormat[3]), buttonsColors
			  	, new ItemText((String)encodeFormat[7], itemTextSize, textColors
		  		, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
						@Override
						public void onClick(BaseItemsDialog<?> dialog, ItemText item, int index) {
							// Ignores out-of-range indexes; a valid row sets extension and encoder
							// together through setEncodeFormat.
							if (index >= 0 && index < NativeFFMpegEncoder.EncodeFormats.length) {
								String ext = (String)NativeFFMpegEncoder.EncodeFormats[index][3];
								String fmt = (String)NativeFFMpegEncoder.EncodeFormats[index][5];
					  		setEncodeFormat(FileType.fromString(ext), EncoderType.fromString(fmt));
							}
						}})));
		  }
	  	mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
	  }
	}
	
	/**
	 * Scans from the highest level down and returns the first index whose level is at most quality
	 * plus 1e-5, so values a hair under a level still count as that level. For example, 0.5 gives
	 * 1, 1.0 gives 4, and 0.1 or an empty array gives -1.
	 */
	public int findQualityIndex(double[] qualities, double quality) {
		int result = -1;
		if (qualities != null && qualities.length > 0) {
		  for (int i = qualities.length - 1; i >= 0; i--) {
		  	if (quality < qualities[i] - 1e-5f) continue;
		  	result = i;
		  	break;
		  }			
		}
	  return result;
	}	
	
	/**
	 * Preselects the level at or below the segment's quality; a quality under 0.2 yields index -1.
	 */
	public void showQualityMenuDialog() {
		if (mContextMenuDialog == null) {
			int qualityAmount = mQualityValues.length;
			double quality = mResultVideoSegment.getSegmentQuality();
			int qualityIndex = findQualityIndex(mQualityValues, quality);
	    mContextMenuDialog = new ContextMenuDialog(
	    		getContext(), 
	    		getString(R.string.quality_text), 
	      	R.drawable.ofd_btn_context_menu_light, 
	      	qualityIndex,
	      	PreferencesActivity.getData().getContextMenuColors(), 
		  		false, 
		  		new ContextMenuDialog.OnCloseMenuListener() {	  		
		  			@Override
		  			public void onClosed(ContextMenuDialog dlg) {
		  				mContextMenuDialog = null;
		  			}
		  			@Override
		  			public void onCancelled(ContextMenuDialog dlg) {}
		  		});	 
	    float itemTextSize = 18;
	  	int[] textColors = new int[] {
	  			PreferencesActivity.getData().getTextColor(),
	  			PreferencesActivity.getData().getTextShadowColor()
				};
	  	int[] buttonsColors =  new int[] { 
	  		PreferencesActivity.getData().getMenuButtonsFaceColor(), 
	  		OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
	  	};		
	    for (int i = 0; i < qualityAmount; i++) {
	    	String qualityText = getString(mQualityAliases[i]);
	    	mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttonsColors
				  	, new ItemText(qualityText, itemTextSize, textColors
			  		, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
							@Override
							public void onClick(BaseItemsDialog<?> dialog, ItemText item, int index) {
								// An index outside the table falls back to 1.0, the highest level.
								double d = index >= 0 && index < mQualityValues.length ? mQualityValues[index] : 1;
								initQuality(d);
							}}))); 	      
	    }
	  	mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
		}
	}
	
	/**
	 * Opens no menu when either dimensions table is missing or empty or the two have different
	 * lengths. Each item reads "WxH-string (ratio)", and the ratio uses 0 when the preset height
	 * is 0.
	 */
	public void showDimensionsMenuDialog() {
		if (mContextMenuDialog == null) {
			String ft = FileType.toString(mFileType);
		  String et = EncoderType.toString(mEncoderType); 
			String[] dimensionsStrings = NativeFFMpegEncoder.getDimensionsStrings(ft, et);
			int[][] dimensions = NativeFFMpegEncoder.getDimensions(ft, et);
			if (dimensions == null || dimensionsStrings == null || dimensionsStrings.length <= 0 || dimensions.length != dimensionsStrings.length) return;
  		int w = getImageWidth(); 
  		int h = getImageHeight();
			int dimensionIndex = NativeFFMpegEncoder.findDimensionIndex(ft, et, w, h, null);
			mContextMenuDialog = new ContextMenuDialog(
					getContext(), 
					getString(R.string.dimensions_text), 
					R.drawable.ofd_btn_context_menu_light, 
					dimensionIndex,
					PreferencesActivity.getData().getContextMenuColors(), 
					false, 
					new ContextMenuDialog.OnCloseMenuListener() {
							@Override
							public void onClosed(ContextMenuDialog dlg) {
								mContextMenuDialog = null;
							}
							@Override
							public void onCancelled(ContextMenuDialog dlg) {}
			});
	    float itemTextSize = 18;
	  	int[] textColors = new int[] {
	  			PreferencesActivity.getData().getTextColor(),
	  			PreferencesActivity.getData().getTextShadowColor()
				};
	  	int[] buttonsColors =  new int[] { 
	  		PreferencesActivity.getData().getMenuButtonsFaceColor(), 
	  		OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
	  	};
			for (int i = 0; i < dimensionsStrings.length; i++) {
				final String dimensionStr = dimensionsStrings[i];
				int[] dimension = dimensions[i];
				int sw = dimension != null ? dimension[0] : 0;
				int sh = dimension != null ? dimension[1] : 0;
				float f = sh != 0 ? (float)sw / (float)sh : 0f;
	  	  mContextMenuDialog.addItem(mContextMenuDialog.createEntry(0, buttonsColors
			  	, new ItemText(dimensionStr + " (" + Helpers.ERatioMode.convert(f) + ")", itemTextSize, textColors
		  		, false, false, new BaseItemsDialog.OnItemClickListener<ItemText>() {
							@Override
							public void onClick(BaseItemsDialog<?> dialog, ItemText item, int index) {
						  	initDimensions(index);
							}}))); 	      
	  	}
	  	mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
		}
	}
	
	/**
	 * Flips the reversed flag, confirms the new direction with a toast, then refreshes the button
	 * icon.
	 */
	protected void swapPlaybackDirection() {
		mResultVideoSegment.setSegmentReversed(mResultVideoSegment.isSegmentReversed() == false);		
		Helpers.showToast(getContext(), getString(mResultVideoSegment.isSegmentReversed() ? 
				R.string.reverse_playback_text : R.string.normal_playback_text), 18, false);		
		updatePlaybackDirectionType();
	}
		
	/**
	 * Returns to the free size mode: the aspect ratio is kept, the size is set back to the
	 * segment's own width and height, and the preset text and values are cleared.
	 */
	protected void resetDimensions() {
		mSizeLayout.setKeepAspectRatio(true);
		mSizeLayout.setImageSize(mResultVideoSegment.getSegmentWidth(), mResultVideoSegment.getSegmentHeight());
		mDimensionsTextView.setText("");
		mDimensions[0] = 0;
		mDimensions[1] = 0;		
	}
	
	/**
	 * Sets the allowed width range and height range for the current format, with the segment's
	 * width and height as the current values; each axis is passed as min, value, max.
	 */
	public void updateSizeLayout() {
		String ft = FileType.toString(mFileType);
		String et = EncoderType.toString(mEncoderType);
		Point min = NativeFFMpegEncoder.getMinDimensions(ft, et);
		Point max = NativeFFMpegEncoder.getMaxDimensions(ft, et);
		mSizeLayout.setImageSize(min.x, mResultVideoSegment.getSegmentWidth(), max.x, min.y, mResultVideoSegment.getSegmentHeight(), max.y);
	}

	/**
	 * Rebuilds the segment path from the new folder and the segment's current file name, treating
	 * nulls as empty strings.
	 */
	@Override
	protected void onFileFolderChanged(String fileFolder) {
	  String segmentFileName = mResultVideoSegment.getSegmentFileName();
	  if (fileFolder == null) fileFolder = "";
	  if (segmentFileName == null) segmentFileName = "";
		String segmentFilePath = Helpers.makePath(fileFolder, segmentFileName);
	  mResultVideoSegment.setSegmentFilePath(segmentFilePath);			
	}

  /**
   * Rebuilds the path from the new name plus the segment's extension, e.g. "clip" and "mp4" give
   * clip.mp4 in the segment folder. A null extension still leaves the trailing dot. The title then
   * shows the file name the segment reports back.
   */
  @Override
  protected void onFileNameChanged(String fileName) {
  	String segmentFileExtension = mResultVideoSegment.getSegmentExtension();
  	String segmentFileName = (fileName == null ? "" : fileName) + "." + (segmentFileExtension == null ? "" : segmentFileExtension);
  	String segmentFolder = mResultVideoSegment.getSegmentFolder();
  	if (segmentFolder == null) segmentFolder = "";
		String segmentFilePath = Helpers.makePath(segmentFolder, segmentFileName);
	  mResultVideoSegment.setSegmentFilePath(segmentFilePath);
	  segmentFileName = mResultVideoSegment.getSegmentFileName();
	  setTitle(getTitleBase() + ": " + segmentFileName);
  }

  /**
   * Stores the extension in the segment, with null stored as an empty string.
   */
  @Override
  protected void onFileExtensionChanged(String extension) {
  	mResultVideoSegment.setSegmentExtension(extension == null ? "" : extension);
  }

	/**
	 * Stores the exact value but shows the label of the level at or below it. For example, 0.5 is
	 * stored as 0.5f and shown with the low-quality text; a value under 0.2 gets an empty label.
	 */
	protected void initQuality(double quality) {
  	int qualityIndex = findQualityIndex(mQualityValues, quality);
  	String qualityText = qualityIndex >= 0 && qualityIndex < mQualityAliases.length ? 
  			getString(mQualityAliases[qualityIndex]) : "";
    mResultVideoSegment.setSegmentQuality((float)quality);
		mQualityTextView.setText(qualityText);
	}
	
	/**
	 * A negative index becomes 0. A valid preset fixes the size, turns off the aspect-ratio lock
	 * and shows "w x h (ratio)". A missing table or an index past its end resets to the free size
	 * mode.
	 */
	public void initDimensions(int ndx) {
		int index = ndx >= 0 ? ndx : 0;
		String ft = FileType.toString(mFileType);
	  String et = EncoderType.toString(mEncoderType);
	  int[][] dimensions = NativeFFMpegEncoder.getDimensions(ft, et);
	  if (dimensions != null && index >= 0 && index < dimensions.length) {
	  	mDimensions[0] = dimensions[index][0];
	  	mDimensions[1] = dimensions[index][1];
	  	float f = mDimensions[1] != 0 ? (float)mDimensions[0] / (float)mDimensions[1] : 0f;
	  	mDimensionsTextView.setText(mDimensions[0] + " x " + mDimensions[1] 
		  			+ " (" + Helpers.ERatioMode.convert(f) + ")"
		  		);
			mSizeLayout.setKeepAspectRatio(false);
			mSizeLayout.setImageSize(mDimensions[0], mDimensions[1]);
	  } else {
	  	resetDimensions();
	  }
	}

	@Override
  public void setFileExtension(String value) {
  	super.setFileExtension(value);
  	mResultVideoSegment.setSegmentExtension(value);
	  setTitle(getTitleBase() + ": " + mResultVideoSegment.getSegmentFileName());
	}

	/**
	 * GIF output, compared case-insensitively, is capped at 300 frames; other formats allow up to
	 * the source's frame count.
	 */
	private int getMaxSaveFramesAmount() {
		return mResultVideoSegment.getSegmentExtension().compareToIgnoreCase("gif") == 0 ? 300 : mResultVideoSegment.getSourceFramesAmount();
	}

	public String getSegmentEncoderType() {
		return mResultVideoSegment.getSegmentEncoderType();
	}

	public String getSegmentMimeType() {
		return mResultVideoSegment.getSegmentMimeType();
	}

	public float getSegmentFps() {
		return mResultVideoSegment.getSegmentFps();
	}

	public float getSegmentQuality() {
		return mResultVideoSegment.getSegmentQuality();
	}
	
	public boolean isAvalableSaveSegment() {
		return mIsAvalableSaveSegmentFlag;
	}
	
	@Override
	public String getTitleBase() {
		return mTitleBase;
	}		

  /**
   * Returns a new VideoSegment constructed from the stored one, not the field itself.
   */
  public VideoSegment getInitialVideoSegment() {
  	return new VideoSegment(mInitialVideoSegment);
  }

  /**
   * A null value clears the stored initial segment instead of copying.
   */
  public void setInitialVideoSegment(VideoSegment value) {
  	if (value != null) {
  		mInitialVideoSegment.set(value);
  	} else {
  		mInitialVideoSegment.clear();
  	}
  }
  
  public VideoSegment getResultVideoSegment() {
  	return new VideoSegment(mResultVideoSegment);  
  }
	
	@Override
	public boolean isFileItemEnabled(BaseFilesListDialog dialog, File f) {
		return f != null;
	}

	@Override
	public boolean isDirectoryItemEnabled(BaseFilesListDialog dialog, File dir) {
		return dir != null;
	}

	/**
	 * Constructs the dialog and passes it to the callback when one is given.
	 */
	protected static void create(MovesExplorerActivity movesExplorerActivity, int iTilteImageId,
			VideoSegment initialVideoSegment, boolean isAvalableSaveSegment,
			BaseDialog.CreateDrawablesListener iCreateDrawablesListener,
			SelectFileTypeListener iSelectFileTypeListener, DialogListener iDialogListener, final OnDialogCreatedListener onDialogCreatedListener) {
	  SaveDialog saveDialog = new SaveDialog(movesExplorerActivity, iTilteImageId, initialVideoSegment, isAvalableSaveSegment, iCreateDrawablesListener, iSelectFileTypeListener, iDialogListener);
	  if(onDialogCreatedListener != null)onDialogCreatedListener.onCreated(saveDialog);			  	
  }

	
  /**
   * Does nothing for a null activity or an invalid segment. For a whole-file segment, it reads the
   * segment data first and builds the dialog from the read result. When the read result is
   * invalid, no dialog is built and the callback never fires. Any other segment is passed to
   * create directly.
   */
  public static void createSaveDialog(final MovesExplorerActivity movesExplorerActivity, final int iTilteImageId,
  		final VideoSegment initialVideoSegment, final boolean isAvalableSaveSegment, final BaseDialog.CreateDrawablesListener iCreateDrawablesListener,
  		final SelectFileTypeListener iSelectFileTypeListener, final DialogListener iDialogListener, final OnDialogCreatedListener onDialogCreatedListener
	) {
  	if(movesExplorerActivity == null || VideoSegment.isValid(initialVideoSegment) == false) return;
  	if (initialVideoSegment.isWholeFile()) {  	   	
    	movesExplorerActivity.readVideoSegmentData(initialVideoSegment, true, new VideoSegment.OnReadVideoSegmentListener() {	

				@Override
				public void onRead(VideoSegment inputVideoSegment, VideoSegment resultVideoSegment) {
	      	if(VideoSegment.isValid(resultVideoSegment)) {
	      		SaveDialog.create(
  	    			movesExplorerActivity, iTilteImageId, resultVideoSegment, 
  	    			isAvalableSaveSegment, iCreateDrawablesListener,
  	    			iSelectFileTypeListener, iDialogListener, 
  	    			new OnDialogCreatedListener() {
	
			    		@Override
			    		public void onCreated(SaveDialog saveDialog) {
			    			if(saveDialog != null) {
			    				// Puts back the caller's segment as the initial one, so
			    				// getInitialVideoSegment returns what was passed in rather than
			    				// the data that was read.
			    				saveDialog.setInitialVideoSegment(initialVideoSegment);
			    				if(onDialogCreatedListener != null) onDialogCreatedListener.onCreated(saveDialog);			    		  		
			    			}
			    		}
			    		
			    	});
	      	}					
				}
    		
    	});  	  	
  	} else {
    	create(movesExplorerActivity, iTilteImageId, initialVideoSegment, isAvalableSaveSegment, iCreateDrawablesListener, 
			iSelectFileTypeListener, iDialogListener, onDialogCreatedListener); 
  	}
  }
  
}
