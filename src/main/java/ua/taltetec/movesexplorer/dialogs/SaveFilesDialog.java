/*
 * Runs a save dialog for exporting video: it shows the source path in a read-only field and lets
 * the user choose a destination folder, an output format, a quality step and an output size (or
 * GIF size settings for GIF). The constructor stores the caller's data, then init builds and wires
 * the views, then setEncodeFormat applies mp4/h264 as the default format. Every format change goes
 * through doEncodeFormatChange, which sets the extension and button faces and rebuilds the
 * dimension and quality labels from mDimensions and mQuality. The formats, quality and dimensions
 * menus share the single mContextMenuDialog field, so only one of them can be open at a time. The
 * static helpers turn a list of source files into whole-file VideoSegment jobs using the chosen
 * folder, size, quality and file type.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.MovesExplorerActivity;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseFilePathDialog;
import ua.taltetec.openfiledialog.BaseFilesListDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemData;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.NotEditableTextWatcher;
import ua.taltetec.viewutils.EncoderType;
import ua.taltetec.viewutils.FileType;
import ua.taltetec.viewutils.NativeFFMpegEncoder;
import ua.taltetec.viewutils.VideoSegment;

public class SaveFilesDialog extends BaseFilePathDialog {
	/**
	 * Set while any of the formats, quality or dimensions menus is shown; each show method does
	 * nothing while it is non-null, and every menu's onClosed sets it back to null so the next
	 * menu can open.
	 */
	protected ContextMenuDialog mContextMenuDialog = null;
	
	protected TextView mQualityTitleTextView = null;
	protected TextView mQualityTextView = null;
	protected TimerImageButton mQualityChangeButton = null;
	
	protected TextView mDimensionsTitleTextView = null;
	protected TextView mDimensionsTextView = null;
	protected TimerImageButton mDimensionsChangeButton = null;
	
	/**
	 * Chosen output width at [0] and height at [1] in pixels; 0 x 0 means automatic size, shown
	 * with the auto text, and getVideoSegments applies a size only when both are non-zero.
	 */
	protected int[] mDimensions = new int[2];
	
	/**
	 * Holds the exact value passed to initQuality, while the label shows the alias of the highest
	 * mQualityValues step that is not above it.
	 */
	protected float mQuality = 1.0f;
	
	/**
	 * Parallel to mQualityAliases: step i is shown with alias i, so both arrays need the same
	 * length, and the values must stay ascending for findQualityIndex to pick the right step.
	 */
	protected final double[] mQualityValues = { 0.2, 0.4, 0.6, 0.8, 1.0 };
	protected final int[] mQualityAliases = { 
		R.string.quality_poor_text, R.string.quality_low_text, 
		R.string.quality_middle_text, R.string.quality_normal_text,
		R.string.quality_high_text };
	
	protected TimerImageButton mFileAndEncoderTypeBtn = null;
	protected TimerImageButton mEncoderTypeBtn = null;
	protected TimerImageButton mFileTypeBtn = null;
	protected TimerImageButton mAddSegmentBtn = null;
	protected SelectFileTypeListener mSelectFileTypeListener = null;
	
	/**
	 * Both types start undefined, so the constructor's setEncodeFormat sees a change whenever the
	 * parsed defaults differ from undefined, and the refresh runs.
	 */
	protected FileType mFileType = FileType.FT_UNDEFINED;
	protected EncoderType mEncoderType = EncoderType.ET_UNDEFINED;
	
	/**
	 * Its last path segment is copied to the clipboard in init, and the whole path is shown in the
	 * read-only source field.
	 */
	protected String mSourcePath = "";
	
	protected EditText mSourcePathEdit = null;
	
	/**
	 * Kept as passed in and handed back by getFiles.
	 */
	protected List<ItemData> mSourceFiles = null;

	/**
	 * Passes a null-safe title and destination folder, the dialog colours and the activity's file
	 * listeners to the base dialog, with empty file name and extension.
	 */
	public SaveFilesDialog(MovesExplorerActivity activity, 
			int iTilteImageId, String title, String src_path, 
			List<ItemData> src_files, 
			String dst_path, BaseDialog.CreateDrawablesListener iCreateDrawablesListener, 
			SelectFileTypeListener iSelectFileTypeListener, 
			SaveFilesDialog.DialogListener iDialogListener) 
	{
		// initialize base class
		super(activity, 
				Helpers.notNullString(title), 
				iTilteImageId, 
				Helpers.notNullString(dst_path), "", "", true, 
				PreferencesActivity.getData().getDialogColors(), 
				iCreateDrawablesListener, iDialogListener, null, 
				activity.getOnRenamedFileProcessListener(), activity.getOnGetFileInfoListener(), 
				activity.getOnGetFilePreviewListener(), activity.getGetFileImageListener());
		// Assigned before init, because init reads it for the clipboard and the source path field.
		mSourcePath = src_path;
		mTitleBase = activity.getResources().getString(R.string.save_file_text);
		mSelectFileTypeListener = iSelectFileTypeListener;
		mSourceFiles = src_files;
		// initialize
		init(R.layout.save_dialog, Helpers.notNullString(dst_path), "", "");
		// Runs after init because the refresh it triggers writes to the type buttons and the
		// dimension and quality views that init creates.
		setEncodeFormat(FileType.fromString("mp4"), EncoderType.fromString("h264"));
	}
	
	/**
	 * The base init runs first so the OK and Cancel buttons exist; their sizes are then used to
	 * size the segment and format buttons below.
	 */
	@Override
	protected void init(int iContentViewId, String dir, String file, String ext) {
		super.init(iContentViewId, dir, file, ext);
		File sourcePath = new File(mSourcePath);
		// Copies only the last path segment of the source; for example, /sdcard/a/clip.mp4 puts
		// clip.mp4 on the clipboard.
		AppHelper.copyToClipboard(getContext(), sourcePath != null ? sourcePath.getName() : "");
		// OK and Cancel get the same 63 dp width; the add-segment and combined format buttons copy
		// this width and the OK button's height.
		mPositiveButton.getLayoutParams().width = 	
			mNegativeButton.getLayoutParams().width = convertDpToPixels(63);
		ViewGroup sv = (ViewGroup) findViewById(R.id.messageVertScrollView);
		if (sv != null) {
			sv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		// The base message text is hidden and a new EditText is added to message_area in its place
		// to show the source path.
		findViewById(R.id.messageText).setVisibility(View.GONE);
		mSourcePathEdit = new EditText(getContext());
		((ViewGroup) findViewById(R.id.message_area)).addView(mSourcePathEdit);
		if (mSourcePathEdit != null) {
			initEditText(mSourcePathEdit, 
	            new NotEditableTextWatcher(mSourcePathEdit, mSourcePath) );	
			mSourcePathEdit.setTextColor(getButtonsFaceColor());
			mSourcePathEdit.setBackgroundDrawable(null);
			mSourcePathEdit.setText(mSourcePath);
			// The source field takes no space when there is no source path.
			mSourcePathEdit.setVisibility(isEmpty(mSourcePath) ? View.GONE : View.VISIBLE);
			mSourcePathEdit.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			Helpers.setLeftMargin(mSourcePathEdit, convertDpToPixels(3.5f));
			Helpers.setRightMargin(mSourcePathEdit, convertDpToPixels(3.5f));
		}
		mAddSegmentBtn = (TimerImageButton) findViewById(R.id.addSegmentButton);
		if (mAddSegmentBtn != null) {
			mAddSegmentBtn.setFaceColor(getButtonsFaceColor());
			mAddSegmentBtn.setPatternDrawable(getColor("PatternId", 0));
			mAddSegmentBtn.setEnabled(true);
			mAddSegmentBtn.setBorderDrawable(createButtonsDrawable());
			mAddSegmentBtn.getLayoutParams().width = mPositiveButton.getLayoutParams().width;
			mAddSegmentBtn.getLayoutParams().height = mPositiveButton.getLayoutParams().height;
			// Visibility follows isAvalableSaveSegmentButton, which a subclass can override; the
			// help list checks the same method.
			mAddSegmentBtn.setVisibility(isAvalableSaveSegmentButton() ? View.VISIBLE : View.GONE);
			mAddSegmentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doAddSegmentClick(v);
				}
			});
		}
		// The combined format button, the file-type button and the encoder button all open the
		// same formats menu; each is optional in the layout, hence the null checks.
		mFileAndEncoderTypeBtn = (TimerImageButton) findViewById(R.id.encoderChangeButton);
		if (mFileAndEncoderTypeBtn != null) {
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
		mFileTypeBtn = (TimerImageButton) findViewById(R.id.fileTypeButton);
		if (mFileTypeBtn != null) {
			mFileTypeBtn.setFaceColor(getButtonsFaceColor());
			mFileTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mFileTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormatsMenuDialog();
				}
			});
		}
		
		// Unlike the optional buttons, the dimension and quality views are used without null
		// checks, so save_dialog must contain all of them.
		mDimensionsChangeButton = (TimerImageButton) findViewById(R.id.dimensions_change_button);
		mDimensionsChangeButton.setFaceColor(getButtonsFaceColor());
		mDimensionsChangeButton.setPatternDrawable(getColor("PatternId", 0));
		mDimensionsChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDimensionsMenuDialog();
			}
		});
		
		mEncoderTypeBtn = (TimerImageButton) findViewById(R.id.encoder_type_button);
		if (mEncoderTypeBtn != null) {
			mEncoderTypeBtn.setFaceColor(getButtonsFaceColor());
			mEncoderTypeBtn.setPatternDrawable(getColor("PatternId", 0));
			mEncoderTypeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormatsMenuDialog();
				}
			});
		}
		
		mQualityTitleTextView = (TextView) findViewById(R.id.quality_title_text);
		initTextView(mQualityTitleTextView);
		mQualityTextView = (TextView) findViewById(R.id.quality_text);
		initTextView(mQualityTextView);
		// Tapping either the quality label or its button opens the same quality menu.
		mQualityTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityMenuDialog();
			}
		});
		
		View quality_text_layout = findViewById(R.id.quality_text_layout);
		quality_text_layout.setBackgroundDrawable(createBackgroundDrawable());
		
		mQualityChangeButton = (TimerImageButton) findViewById(R.id.quality_change_button);
		mQualityChangeButton.setFaceColor(getButtonsFaceColor());
		mQualityChangeButton.setPatternDrawable(	
			getColor("PatternId", 0));	
		mQualityChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityMenuDialog();
			}
		});
		
		mDimensionsTitleTextView = (TextView) findViewById(R.id.dimensions_title_text);
		initTextView(mDimensionsTitleTextView);
		mDimensionsTextView = (TextView) findViewById(R.id.dimensions_text);
		initTextView(mDimensionsTextView);
		mDimensionsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDimensionsMenuDialog();
			}
		});
		
		View dimensions_text_layout = findViewById(R.id.dimensions_text_layout);
		dimensions_text_layout.setBackgroundDrawable(createBackgroundDrawable());
		
		// The size is 11 * 1.4 dp converted to pixels and capped at 18; for example, at a density
		// of 2 this is about 31, so 18 is used.
		setTextSize(Math.min(convertDpToPixels(11 * 1.4f), 18));
		
		arrangeTextSize(findViewById(R.id.message_area), getTextSize());
		arrangeTextSize(findViewById(R.id.pathFileNameTableLayout), getTextSize());
		arrangeTextSize(findViewById(R.id.sizeGifLayout), getTextSize());
		arrangeTextSize(findViewById(R.id.dimensions_layout), getTextSize());
		// Lists the folder, cancel, save and file type buttons, and the add-segment button only
		// when it is shown; nothing is added once the help dialog is dismissed.
		setOnHelpListener(new BasicHelpDialog.OnHelpListener() {
			@Override
			public void onHelp(BasicHelpDialog dialog) {
				if (dialog != null && !dialog.isDismissed()) {
					dialog.addTitleItem(R.string.ofd_help_buttons_title);
					dialog.addItem(R.drawable.ofd_folder_light, R.string.choose_folder_title_text);
					dialog.addItem(R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, dialog.getNoButtonsColors());
					dialog.addItem(R.drawable.btn_ok_light, R.string.save_segment_item, dialog.getYesButtonsColors());
					dialog.addItem(R.drawable.btn_mp4_light, R.string.choose_file_type_text);
					if (isAvalableSaveSegmentButton()) {
						dialog.addItem(R.drawable.btn_add_save_segment_light, R.string.add_save_segments_text);
					}
				}
			}
		});
		// The file name row is hidden, so the user picks only a folder; getVideoSegments derives
		// each output name from its source path.
		findViewById(R.id.fileNameRow).setVisibility(View.GONE);
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * The base positive handling runs only when a listener is set and checkFields passes;
	 * otherwise the click is ignored and the dialog stays open.
	 */
	@Override
	protected void doPositiveClick(View v) {
		if (mDialogListener != null && checkFields()) {
			super.doPositiveClick(v);
		}
	}
	
	/**
	 * After the base show and the size check, the format refresh runs again so the combined button
	 * is sized from measured sizes, then focus moves to the path field; both steps are skipped
	 * once the dialog is dismissed.
	 */
	@Override
	protected void doShow() {
		super.doShow();
		checkSize(R.id.main_layout);
		if (!isDismissed()) {
			doEncodeFormatChange();
			mPathNameEdit.requestFocus();
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * Repeats the layout size check after a rotation.
	 */
	@Override
	public void onOrientationChanged(int orientation) {
		super.onOrientationChanged(orientation);
		checkSize(R.id.main_layout);
	}
	
	public FileType getFileType() {
		return mFileType;
	}
	
	/**
	 * Like the other setters, this refreshes only when the value actually changes; setEncodeFormat
	 * changes both types with a single refresh.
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
	 * Reads mFileType and mEncoderType, so callers set them first; the string forms are the keys
	 * for the encoder's dimension tables.
	 */
	public void doEncodeFormatChange() {
		String ft = FileType.toString(mFileType);
		String et = EncoderType.toString(mEncoderType);
		updateEncodeFormat(mFileType, mEncoderType);
		// GIF output uses its own size settings instead of the dimensions list
		if (mFileType == FileType.FT_GIF) {
			findViewById(R.id.sizeGifLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.dimensions_layout).setVisibility(View.GONE);
			resetDimensions();
		} else {
			findViewById(R.id.sizeGifLayout).setVisibility(View.GONE);
			findViewById(R.id.dimensions_layout).setVisibility(View.VISIBLE);
			// Reads the size chosen under the previous format so it can be matched in the new
			// format's table.
			int w = getImageWidth();
			int h = getImageHeight();
			int dimensionIndex = NativeFFMpegEncoder.findDimensionIndex(ft, et, w, h, null);
			// For other formats the dimension and quality labels are rebuilt for the new format.
			// initDimensions takes a menu position (0 is auto), so a chosen size keeps its row.
			initDimensions(w != 0 && h != 0 ? dimensionIndex + 1 : 0);
			// The stored quality is kept and only its label is rebuilt.
			initQuality(getQuality());
		}
	}
	
	/**
	 * Sets the destination extension from the file type; every visible type button, including the
	 * encoder button, gets the file-type image.
	 */
	protected void updateEncodeFormat(FileType file_type, EncoderType encoder_type) {
		// file type
		String ext = FileType.toString(file_type);
		setFileExtension(ext);
		// encoder type
		mEncoderType = encoder_type;
		Drawable faceDrawable = getFileTypeDrawable(ext);
		if (mFileTypeBtn != null && Helpers.isVisible(mFileTypeBtn)) {
			mFileTypeBtn.setFaceDrawable(faceDrawable);
		}
		if (mEncoderTypeBtn != null && Helpers.isVisible(mEncoderTypeBtn)) {
			mEncoderTypeBtn.setFaceDrawable(faceDrawable);
		}
		if (mFileAndEncoderTypeBtn != null && Helpers.isVisible(mFileAndEncoderTypeBtn)) {
			mFileAndEncoderTypeBtn.setFaceDrawable(faceDrawable);
			// Measured sizes are 0 before layout, so the minimums apply then; for example, width 0
			// becomes 56 dp, and height follows Cancel's measured height with at least 21 dp.
			int w = mFileAndEncoderTypeBtn.getMeasuredWidth();
			w = Math.max(w, Helpers.convertDpToPixels(56, getContext()));
			int h = mFileAndEncoderTypeBtn.getMeasuredHeight();
			if (mNegativeButton != null) {
				h = Math.max(mNegativeButton.getMeasuredHeight(), 
					Helpers.convertDpToPixels(21, getContext()));
			}
			Helpers.setSize(mFileAndEncoderTypeBtn, w , h);
		}
	}
	
	/**
	 * Needs the listener to be a SaveFilesDialog.DialogListener, valid fields, and onAddSegment
	 * returning true; the dialog then closes with mResult false, unlike the OK path.
	 */
	protected void doAddSegmentClick(View v) {
		if (mDialogListener != null && 
			mDialogListener instanceof SaveFilesDialog.DialogListener && 
			checkFields() && 
			((SaveFilesDialog.DialogListener) mDialogListener).onAddSegment(this)) 
		{
			mResult = false;
			dismiss();
		}
	}
	
	/**
	 * Returns 0 for an empty extension or a type without an image; getFileTypeDrawable turns 0
	 * into a null drawable.
	 */
	public int getFileTypeImageId(String ext) {
		int result = 0;
		if (!isEmpty(ext)) {
			FileType ft = FileType.fromString(ext);
			switch (ft) {
			case FT_3GP:
				result = R.drawable.btn_3gp_light;
				break;
				
			case FT_AVI:
				result = R.drawable.btn_avi_light;
				break;
				
			case FT_FLV:
				result = R.drawable.btn_flv_light;
				break;
				
			case FT_MOV:
				result = R.drawable.btn_mov_light;
				break;
				
			case FT_MP4:
				result = R.drawable.btn_mp4_light;
				break;
				
			case FT_GIF:
				result = R.drawable.btn_gif_light;
				break;
				
			default:
				break;
			}
		}
		return result;
	}
	
	public Drawable getFileTypeDrawable(String ext) {
		int id = getFileTypeImageId(ext);
		return id != 0 ? getContext().getResources().getDrawable(id) : null;
	}
	
	/**
	 * Maps encoder names to images as getFileTypeImageId does for extensions; MPEG4 uses the mpeg
	 * image, and 0 means no image.
	 */
	public int getEncoderTypeImageId(String type) {
		int result = 0;
		if (!isEmpty(type)) {
			EncoderType et = EncoderType.fromString(type);
			switch (et) {
			case ET_GIF:
				result = R.drawable.btn_gif_light;
				break;
				
			case ET_H263:
				result = R.drawable.btn_h263_light;
				break;
				
			case ET_H264:
				result = R.drawable.btn_h264_light;
				break;
				
			case ET_MPEG4:
				result = R.drawable.btn_mpeg_light;
				break;
				
			default:
				break;
			}
		}
		return result;
	}
	
	public Drawable getEncoderTypeDrawable(String type) {
		int id = getEncoderTypeImageId(type);
		return id != 0 ? getContext().getResources().getDrawable(id) : null;
	}
	
	/**
	 * Builds one item per EncodeFormats row from row 1 on, using column 3 as the extension for the
	 * image, column 7 as the label and column 5 as the encoder name on click.
	 */
	public void showFormatsMenuDialog() {
		if (mContextMenuDialog == null) {
			// findTypeIndex returns a row of EncodeFormats; subtracting 1 turns it into the menu
			// position of the current format.
			int formatIndex = NativeFFMpegEncoder.findTypeIndex(mFileType, mEncoderType) - 1;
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
			int[] buttonsColors = new int[] {
				PreferencesActivity.getData().getMenuButtonsFaceColor(), 
				OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
			};
			// the first encode format is skipped, so menu item indexes are shifted by one
			for (int i = 1; i < NativeFFMpegEncoder.EncodeFormats.length; ++i) {
				Object[] encodeFormat = NativeFFMpegEncoder.EncodeFormats[i];
				mContextMenuDialog.addItem(mContextMenuDialog.createEntry(
						getFileTypeImageId((String) encodeFormat[3]), 
						buttonsColors, 
						new ItemText((String) encodeFormat[7], itemTextSize, textColors, false, false, 
						new BaseItemsDialog.OnItemClickListener<ItemText>() {
							@Override
							public void onClick(BaseItemsDialog<?> dialog, 
													ItemText it, int ndx) 
							{
								// Turns the menu position back into a table row; for example, the
								// first item (ndx 0) applies row 1.
								int index = ndx + 1;
								if (index >= 0 && index < NativeFFMpegEncoder.EncodeFormats.length) {
									String ext = (String) NativeFFMpegEncoder.EncodeFormats[index][3];
									String fmt = (String) NativeFFMpegEncoder.EncodeFormats[index][5];
									setEncodeFormat(FileType.fromString(ext), EncoderType.fromString(fmt));
								}
							}
						})));
			}
			mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
		}
	}
	
	/**
	 * Scans from the highest step down and returns the first step the value reaches, allowing a
	 * tiny tolerance below each step; for example, 0.7 gives 2 (0.6), 1.0 gives 4, and 0.1 or an
	 * empty array gives -1.
	 */
	public int findQualityIndex(double[] qualities, double quality) {
		int result = -1;
		if (qualities != null && qualities.length > 0) {
			for (int i = qualities.length - 1; i >= 0; --i) {
				if (quality >= qualities[i] - 0.00001f) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Preselects the step found for the current quality; a click stores that step's value, falling
	 * back to 1.0 for an index outside the table.
	 */
	public void showQualityMenuDialog() {
		if (mContextMenuDialog == null) {
			int qualityAmount = mQualityValues.length;
			double quality = getQuality();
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
			int[] buttonsColors = new int[] {
				PreferencesActivity.getData().getMenuButtonsFaceColor(), 
				OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
			};
			// Iterates over the values count while reading aliases, relying on the two arrays
			// having equal length.
			for (int i = 0; i < qualityAmount; ++i) {
				String qualityText = getString(mQualityAliases[i]);
				mContextMenuDialog.addItem(mContextMenuDialog.createEntry(
						0, 
						buttonsColors, 
						new ItemText(qualityText, itemTextSize, textColors, false, false, 
							new BaseItemsDialog.OnItemClickListener<ItemText>() {
								@Override
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
									double d = (index >= 0 && index < mQualityValues.length) ? 
										mQualityValues[index] : 1.0;
									initQuality(d);
								}
							})));
			}
			mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
		}
	}
	
	/**
	 * Opens only when the size labels and size values for the current format are both present,
	 * non-empty and of equal length; otherwise nothing is shown.
	 */
	public void showDimensionsMenuDialog() {
		if (mContextMenuDialog == null) {
			String ft = FileType.toString(mFileType);
			String et = EncoderType.toString(mEncoderType);
			String[] dimensionsStrings = NativeFFMpegEncoder.getDimensionsStrings(ft, et);
			int[][] dimensions = NativeFFMpegEncoder.getDimensions(ft, et);
			if (dimensions != null && dimensionsStrings != null && 
				dimensionsStrings.length > 0 && dimensions.length == dimensionsStrings.length) 
			{
				int w = getImageWidth();
				int h = getImageHeight();
				// item 0 is the "auto" entry
				int dimensionIndex = NativeFFMpegEncoder.findDimensionIndex(ft, et, w, h, null) + 1;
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
				int[] buttonsColors = new int[] {
					PreferencesActivity.getData().getMenuButtonsFaceColor(), 
					OfdImageButton.scaleColor(0.7f, PreferencesActivity.getData().getMenuButtonsFaceColor()) 
				};
				// The auto item sits at position 0, so table row k appears at menu position k + 1.
				mContextMenuDialog.addItem(mContextMenuDialog.createEntry(
						0, 
						buttonsColors, 
						new ItemText(getString(R.string.auto_dimension_text), itemTextSize, textColors, false, false, 
							new BaseItemsDialog.OnItemClickListener<ItemText>() {
								@Override
								public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
									initDimensions(0);
								}
							})));
				for (int i = 0; i < dimensionsStrings.length; ++i) {
					String dimensionStr = dimensionsStrings[i];
					int[] dimension = dimensions[i];
					int sw = dimension != null ? dimension[0] : 0;
					int sh = dimension != null ? dimension[1] : 0;
					// Width over height, or 0 when the row is missing or its height is 0; for
					// example, 1280 x 720 gives about 1.78 before ERatioMode converts it to ratio
					// text.
					float f = sh != 0 ? ((float) sw) / sh : 0;
					mContextMenuDialog.addItem(mContextMenuDialog.createEntry(
							0, 
							buttonsColors, 
							new ItemText((dimensionStr + " (" + Helpers.ERatioMode.convert(f) + ")"), itemTextSize, textColors, false, false, 
								new BaseItemsDialog.OnItemClickListener<ItemText>() {
									@Override
									public void onClick(BaseItemsDialog<?> dialog, ItemText it, int index) {
										// Passes the menu position unchanged; initDimensions
										// subtracts 1 to skip the auto item.
										initDimensions(index);
									}
								})));
				}
				mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
			}
		}
	}
	
	/**
	 * 0 x 0 is the automatic size used for GIF output and for the auto menu item.
	 */
	protected void resetDimensions() {
		mDimensions[0] = 0;
		mDimensions[1] = 0;
		mDimensionsTextView.setText(getString(R.string.auto_dimension_text));
	}
	
	/**
	 * Stores the exact value even when it falls between steps; the label is empty when the value
	 * is below the lowest step.
	 */
	protected void initQuality(double quality) {
		int qualityIndex = findQualityIndex(mQualityValues, quality);
		String s = (qualityIndex >= 0 && qualityIndex < mQualityAliases.length) ? 
			getString(mQualityAliases[qualityIndex]) : "";
		setQuality((float) quality);
		mQualityTextView.setText(s);
	}
	
	/**
	 * ndx is a menu position: 0, or any position outside the current format's table, resets to
	 * auto. For example, ndx 2 loads row 1 and shows a label such as 640 x 480 (ratio).
	 */
	public void initDimensions(int ndx) {
		int index = ndx - 1;
		String ft = FileType.toString(mFileType);
		String et = EncoderType.toString(mEncoderType);
		int[][] dimensions = NativeFFMpegEncoder.getDimensions(ft, et);
		if (dimensions != null && index >= 0 && index < dimensions.length) {
			mDimensions[0] = dimensions[index][0];
			mDimensions[1] = dimensions[index][1];
			float f = mDimensions[1] != 0 ? ((float) mDimensions[0]) / mDimensions[1] : 0;
			mDimensionsTextView.setText(mDimensions[0] + " x " + mDimensions[1] + " (" + Helpers.ERatioMode.convert(f) + ")");
		} else {
			resetDimensions();
		}
	}
	
	// static
	public static String makeDestinationName(String src_root, String src_file_path) {
		// Keeps the source's subfolders below a readable root; for example, root /sdcard/Movies
		// and source /sdcard/Movies/trip/a.mp4 give /trip/a, including the leading separator. It
		// falls back to Helpers.extractFileName when there is no root, no prefix match or no
		// extension after the root.
		String result = "";
		if (!isEmpty(src_root)) {
			File root = new File(src_root);
			if (BaseFilesListDialog.isReadable(root)) {
				String root_path = root.getAbsolutePath();
				// This is a case-insensitive string prefix test on the absolute root path;
				// src_file_path must be non-null once this point is reached.
				if (!isEmpty(root_path) && src_file_path.toLowerCase().startsWith(root_path.toLowerCase())) {
					int root_parent_index = root_path.length();
					if (root_parent_index >= 0 && root_parent_index < src_file_path.length()) {
						int dot_index = src_file_path.lastIndexOf('.');
						// Requires the extension dot to lie past the root, so a source with no dot
						// after the root falls back to the plain file name.
						if (dot_index > root_parent_index) {
							result = src_file_path.substring(root_parent_index, dot_index);
						}
					}
				}
			}
		}
		if (isEmpty(result)) {
			result = Helpers.extractFileName(src_file_path);
		}
		return result;
	}
	
	public static VideoSegment getVideoSegment(
		String src_file_path, 
		String dst_file_path, 
		boolean isWholeFile) 
	{
		// Returns null when either path is empty, when the source is not readable, or when
		// VideoSegment.create throws; the exception goes to ExHelper.
		VideoSegment result = null;
		try {
			if (!isEmpty(src_file_path) && !isEmpty(dst_file_path)) {
				File src_file = new File(src_file_path);
				if (BaseFilesListDialog.isReadable(src_file)) {
					result = VideoSegment.create(src_file_path, dst_file_path, isWholeFile);
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}
	
	// static
	public static List<VideoSegment> getVideoSegments(
		String dst_path, 
		String src_root, 
		List<ItemData> src_files, 
		int w, 
		int h, 
		float quality, 
		FileType ft, 
		OnGetVideoSegmentsListener onGetVideoSegmentsListener) 
	{
		// Builds one whole-file segment for each non-null item with a non-empty path, written to
		// dst_path as the derived name plus the extension of ft, and keeps only segments that pass
		// VideoSegment.isValid. An exception goes to ExHelper and returns the segments gathered so
		// far.
		List<VideoSegment> result = new ArrayList<VideoSegment>();
		try {
			if (onGetVideoSegmentsListener != null) {
				// onStart and onEnd report the full list size, including items that are skipped.
				onGetVideoSegmentsListener.onStart(src_files != null ? src_files.size() : 0);
			}
			if (!Helpers.isEmpty(src_files)) {
				for (int i = 0; i < src_files.size(); ++i) {
					ItemData item_data = src_files.get(i);
					if (item_data != null) {
						String src_file_path = item_data.getText();
						VideoSegment vs;
						if (!isEmpty(src_file_path)) {
							String file_name = SaveFilesDialog.makeDestinationName(src_root, src_file_path);
							String dst_file_path = Helpers.makePath(dst_path, file_name + "." + FileType.toString(ft));
							// The segment's source is not checked for readability here, unlike in
							// getVideoSegment.
							vs = VideoSegment.create(src_file_path, dst_file_path, true);
							if (vs != null) {
								vs.setSegmentQuality(quality);
								// Size is applied only when both sides are set; 0 x 0 keeps the
								// segment's own size.
								if (w != 0 && h != 0) {
									vs.setSegmentWidth(w);
									vs.setSegmentHeight(h);
								}
								if (VideoSegment.isValid(vs)) {
									result.add(vs);
								}
							}
							// onProgress reports the item's 0-based list index, and the segment
							// may be null or invalid. For example, with three files and a null
							// second item, it is called with 0 and 2.
							if (onGetVideoSegmentsListener != null) {
								onGetVideoSegmentsListener.onProgress(i, src_files.size(), vs);
							}
						}
					}
				}
			}
			if (onGetVideoSegmentsListener != null) {
				onGetVideoSegmentsListener.onEnd(src_files != null ? src_files.size() : 0, result);
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}
	
	/**
	 * Returns 0 when the size is automatic, as does getImageHeight.
	 */
	public int getImageWidth() {
		return mDimensions[0];
	}
	
	public int getImageHeight() {
		return mDimensions[1];
	}
	
	public float getQuality() {
		return mQuality;
	}
	
	public void setQuality(float value) {
		mQuality = value;
	}
	
	/**
	 * Always true here; init and the help list read it to decide whether to show the add-segment
	 * button.
	 */
	public boolean isAvalableSaveSegmentButton() {
		return true;
	}
	
	public List<ItemData> getFiles() {
		return mSourceFiles;
	}
	
	public String getSourcePath() {
		return mSourcePath;
	}
	
	public static interface SelectFileTypeListener {
		public void onSelect(SaveFilesDialog dialog, TimerImageButton btn);
	}
	
	/**
	 * Returning true from onAddSegment makes doAddSegmentClick close the dialog with a false
	 * result.
	 */
	public static interface DialogListener extends BaseDialog.DialogListener {
		public boolean onAddSegment(BaseDialog dialog);
	}
	
	/**
	 * getVideoSegments calls onStart once, then onProgress for each item with a path, then onEnd
	 * with the final list.
	 */
	public static interface OnGetVideoSegmentsListener {
		public void onStart(int files_amount);
		public void onProgress(int processed, int files_amount, VideoSegment video_segment);
		public void onEnd(int files_amount, List<VideoSegment> video_segment);
	}
}
