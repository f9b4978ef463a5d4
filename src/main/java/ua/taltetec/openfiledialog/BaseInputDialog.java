/*
 * Builds the shared parts of input-style dialogs on top of the base dialog. These are a negative,
 * a positive and an optional help button looked up by name in the content view, styling helpers
 * for edit and text views, and text-height measuring used to size list rows. Subclasses call init
 * with their layout id. It runs the base init first, then binds the buttons, whose clicks go to
 * doPositiveClick, doNegativeClick and doHelpClick. The help button is visible only while a help
 * listener is set, and setOnHelpListener keeps that in step later.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ua.taltetec.common.ExHelper;
import ua.taltetec.openfiledialog.controls.ItemImageView;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ImagesList;

public class BaseInputDialog extends BaseDialog {
	protected OfdImageButton mNegativeButton = null;
	protected OfdImageButton mPositiveButton = null;
	protected OfdImageButton mHelpButton = null;
	
	/**
	 * Only stored and returned by getTextSize and setTextSize; nothing in this class applies it to
	 * a view.
	 */
	protected int mTextSize = 18;
	
	protected BasicHelpDialog.OnHelpListener mOnHelpListener = null;
	
	/**
	 * Starts as an empty string rather than null, so getFindText returns non-null until
	 * setFindText is given null.
	 */
	private String mFindText = "";

	public BaseInputDialog(Context iContext, String iTitle, int iTitleImageId, Map<String, Integer> colors,
		int iAnimationStyle, CreateDrawablesListener iCreateDrawablesListener, DialogListener dialogListener,
			BasicHelpDialog.OnHelpListener onHelpListener, int theme) {
		
		super(iContext, iTitle, iTitleImageId, colors, iAnimationStyle, iCreateDrawablesListener, dialogListener, theme);
		mOnHelpListener = onHelpListener;
	}
	
	/**
	 * The base init must run first so findViewById can see the layout; any button id missing from
	 * the layout leaves its field null.
	 */
	protected void init(int iContentViewId) {
		super.init(iContentViewId);
		mNegativeButton = initNegativeButton("negativeButton", convertDpToPixels(63), convertDpToPixels(35));
		mPositiveButton = initPositiveButton("positiveButton", convertDpToPixels(63), convertDpToPixels(35));

		// Looked up by resource name, so a layout without this id skips the block and leaves
		// mHelpButton null.
		mHelpButton = (OfdImageButton)findViewById(getResourceIdByName(
				getContext().getPackageName(), "id", "ofd_help_button"));
		if (mHelpButton != null) {
			// Width and height of 0 make initButton keep the layout's own size; the help button
			// gets the pattern but no border.
			initButton(mHelpButton, 
					R.drawable.ofd_btn_help_light,
					getButtonsFaceColor(),
					0, 0,
					false, true,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doHelpClick(v);
						}
					});
			// help button is visible if a listener is set
			mHelpButton.setVisibility(getOnHelpListener() == null ? View.GONE : View.VISIBLE);
		}

		setCancelable(true);
		getWindow().getAttributes().windowAnimations = mAnimationStyle;
	}

	/**
	 * Clears the text and forces a single line each call; the watcher is added rather than
	 * replaced, so calling this twice with the same listener attaches it twice.
	 */
	public void initEditText(final EditText iEditText, TextWatcher iListener) {
		if (iEditText != null) {
			iEditText.setText("");
			iEditText.setSingleLine(true);
			iEditText.setTextColor(getTextColor());
			iEditText.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
			iEditText.setBackgroundDrawable(createBackgroundDrawable());
			iEditText.setVisibility(View.VISIBLE);
			
			if (iListener != null)
				iEditText.addTextChangedListener(iListener);
			iEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The dialog listener is fetched on every focus event, so one set after this
					// call still receives the changes.
					if (getDialogListener() != null)
						getDialogListener().onEditFocusChanged(BaseInputDialog.this, iEditText, hasFocus);
				}
			});
		}
	}
	
	public void initTextView(TextView iTextView) {
		if (iTextView != null) {
			iTextView.setTextColor(getTextColor());
			iTextView.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
			// Padding is cleared so the text starts at the view's edge.
			iTextView.setPadding(0, 0, 0, 0);
		}		
	}

	/**
	 * Returns null when there is no context, and an unattached, unstyled button when owner is
	 * null.
	 */
	protected OfdImageButton createButton(ViewGroup owner, int imgId, int leftMargin,  View.OnClickListener onClickListener) {
		OfdImageButton button = null;
		if (getContext() != null) {
			button = new OfdImageButton(getContext());
		}
		
		if (owner != null && button != null) {			
			// Added to the owner before initButton because initButton writes width and height into
			// the layout params, which the view gets only once it has a parent.
			owner.addView(button);
			
			initButton(button,
					imgId,
					getButtonsFaceColor(),
					convertDpToPixels(63), 
					convertDpToPixels(35), 
					true, 
					true,
					onClickListener);					
			
			setLeftMargin(button, leftMargin);
			
		}
		return button;
	}
	
	/**
	 * A width or height of 0 or less keeps the layout's value; otherwise getLayoutParams must be
	 * non-null, so the button must already be attached.
	 */
	protected void initButton(OfdImageButton button, int imgId, int faceColor, int w, int h, boolean isBorder,
			boolean isPattern, View.OnClickListener onClickListener)
	{
		if (button != null) {
			button.setFaceColor(faceColor);
			button.setImageResource(imgId);
			// Clears the background; the border, when asked for, is set as a separate drawable.
			button.setBackgroundDrawable(null);
			if (isBorder)
				button.setBorderDrawable(createButtonsDrawable());
			if (isPattern)
				button.setPatternId(getColor("PatternId", 0));
			if (w > 0)
				button.getLayoutParams().width = w;
			if (h > 0)
				button.getLayoutParams().height = h;
			// A null listener leaves the button with no click handler.
			button.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * Builds a new map on each call: text colors follow this dialog, both backgrounds are 0, and
	 * border and face use fixed RGB values.
	 */
	public Map<String, Integer> getContextMenuColors() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put("TextColor", getTextColor());
		result.put("TextShadowColor", getTextShadowColor());
		result.put("BackgroundColor", 0);
		result.put("BkColor", 0);
		result.put("BorderColor", Color.rgb(71, 61, 61));
		result.put("ButtonsFaceColor", Color.rgb(160, 136, 136));
		result.put("MenuButtonsFaceColor", getMenuButtonsFaceColor());
		result.put("ProgressColor", getTextColor());
		return result;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int value) {
		mTextSize = value;
	}

	/**
	 * Walks the view tree depth first, setting the size on each TextView and recursing into
	 * groups; other views are left alone.
	 */
	public static void arrangeTextSize(View v, float textSize) {
		if (v != null) {
			if (v instanceof TextView) {
				((TextView)v).setTextSize(textSize);
			} else if (v instanceof EditText) {
				((EditText)v).setTextSize(textSize);
			} else if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					arrangeTextSize(vg.getChildAt(i), textSize);
				}
			}
		}
	}

	/**
	 * Horizontal gradient with the full color in the middle and half its alpha at both ends; an
	 * opaque color (alpha 255) gives edges of alpha 127, since 127.5 is truncated.
	 */
	public static Drawable getTextBkDrawable(int iTextBkColor) {

		int a = (int)(0.5f * (float)Color.alpha(iTextBkColor));
		int r = Color.red(iTextBkColor);
		int g = Color.green(iTextBkColor);
		int b = Color.blue(iTextBkColor);
		
		GradientDrawable result = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, 
				new int[] { 
					Color.argb(a, r, g, b), iTextBkColor, Color.argb(a, r, g, b)
				});
		
		result.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		result.setShape(GradientDrawable.RECTANGLE);
		return result;
	}
	
	/**
	 * Sets a row's text width to the list width minus padding, image and remove button, then sets
	 * its height from the tallest part. Example: 400 wide with 20 padding, a 48 image and a 40
	 * button leaves 292 for text.
	 */
	public void updateLabelHeight(View itemView) {
		View lw = findViewById(R.id.ofd_list_view);
		if (lw != null && itemView != null) {
			TextView tw = (TextView)itemView.findViewById(R.id.ofd_item_text);
			if (tw != null) {
				int minHeight = 0;
				int w = lw.getMeasuredWidth() - getPaddingWidth(lw); 
				// set image size
				ItemImageView iw = (ItemImageView)itemView.findViewById(R.id.ofd_item_image);
				if (iw != null && iw.getVisibility() == View.VISIBLE) {
					requestLayout(iw);
					// Measured with UNSPECIFIED specs to get the natural size before it is
					// deducted from the width.
					iw.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

					// The image slot is never smaller than the shared image size from ImagesList,
					// even if the drawable is smaller.
					int iww = Math.max(iw.getMeasuredWidth() + getMarginsWidth(iw), ImagesList.getImageWidth());
					int iwh = Math.max(iw.getMeasuredHeight() + getMarginsHeight(iw), ImagesList.getImageHeight());
					w -= iww;
					minHeight = Math.max(minHeight, iwh);
				}
				// set clear button size
				OfdImageButton rb = (OfdImageButton)itemView.findViewById(R.id.ofd_remove_btn);
				if (rb != null && rb.getVisibility() == View.VISIBLE) {
					requestLayout(rb);
					rb.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					w -= (rb.getMeasuredWidth() + getMarginsWidth(rb));
					minHeight = Math.max(minHeight, rb.getMeasuredHeight() + getMarginsHeight(rb));
				}
				// set text size
				if (w >= 0){
					tw.getLayoutParams().width = w;
					
					int textHeight = getTextHeight(tw, w);
					minHeight = Math.max(minHeight, textHeight);					
					minHeight = Math.max(minHeight, getMinimumItemHeight());
					if (minHeight >= 0) {
						// Empty text collapses the row and label to height 0, overriding every
						// minimum above.
						if (tw.getText() == null || tw.getText().length() <= 0)
							minHeight = 0;
						
						itemView.getLayoutParams().height = minHeight;
						tw.getLayoutParams().height = minHeight;
					}
				}
			}
		}
	}

	/**
	 * Returns 0 for null or empty text, for a width of 0 or less, or when layout throws. A Paint
	 * that is not a TextPaint is replaced by one built from the typeface, size and shadow.
	 */
	public int getTextHeight(String text, Typeface typeface, float textSize, int w, Paint tp) {
		int result = 0;
		try {
			if (text != null && text.length() > 0 && w > 0) {
				if (tp == null || !(tp instanceof TextPaint)) {
					tp = new TextPaint();
					tp.setTypeface(typeface);
					tp.setTextSize(textSize);
					tp.setTextAlign(Paint.Align.LEFT);
					tp.setUnderlineText(false);
					tp.setShadowLayer(mShadowRadius, 1, 1, getTextShadowColor());
				}
				
				if (tp != null) {
					DynamicLayout tl = new DynamicLayout(text,
							(TextPaint)tp,
							Math.max(1, w),
							Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
					
					if (tl != null) {
						int lines = tl.getLineCount();
						// The result is the larger of the layout height and lines times text size;
						// 3 lines at size 40 give 120, so a layout height of 141 returns 141.
						int linesHeight = (int)(lines * textSize);
						int textHeight = tl.getHeight();
						result = Math.max(textHeight, linesHeight);
					}
				}
			}
		}
		catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}
	/**
	 * Always measures with bold monospace and a fresh paint, whatever the view's own typeface; the
	 * view's text size is in pixels.
	 */
	public int getTextHeight(TextView tw, int w) {
		if (tw == null)
			return 0;
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		String text = tw.getText().toString();
		float textSize = tw.getTextSize();
		Paint tpaint = null;
		return getTextHeight(text, tf, textSize, w, tpaint);
	}
	
	/**
	 * Builds a new help dialog on every click, lets the listener fill it, then shows it; with no
	 * listener nothing happens.
	 */
	protected void doHelpClick(View v) {
		if (getOnHelpListener() != null) {
			BasicHelpDialog dlg = new BasicHelpDialog(
					getContext(),
					getString(R.string.ofd_help_item),
					getColors(),
					getCreateDrawablesListener()
					);
			getOnHelpListener().onHelp(dlg);
			dlg.show();
		}		
	}
	
	public BasicHelpDialog.OnHelpListener getOnHelpListener() {
		return mOnHelpListener;
	}

	/**
	 * The field is stored even when the button is not found, so a later init still sees it and
	 * sets the button's visibility from it.
	 */
	public void setOnHelpListener(BasicHelpDialog.OnHelpListener listener) {
		mOnHelpListener = listener;
		View help_button = (OfdImageButton)findViewById(getResourceIdByName(
												getContext().getPackageName(), 
												"id", "ofd_help_button"));
		if (help_button != null) {
			help_button.setVisibility(getOnHelpListener() != null ? View.VISIBLE : View.GONE);
		}
	}
	
	protected void showButtonsPanel(boolean iShowFlag, boolean showNegativeFlag, boolean showPositiveFlag) {
		// hide bottom panel
		setVisibility(findViewById(R.id.ofd_bottom_separator), iShowFlag ? View.VISIBLE : View.GONE);
		setVisibility(findViewById(R.id.ofd_buttons_layout), iShowFlag ? View.VISIBLE : View.GONE);
		
		// Button flags apply only when the panel is shown; hiding the panel leaves each button's
		// visibility as it was.
		if (iShowFlag) {
			// show or hide all buttons
			setVisibility(findViewById(R.id.negativeButton), showNegativeFlag ? View.VISIBLE : View.GONE);
			setVisibility(findViewById(R.id.positiveButton), showPositiveFlag ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * A null id becomes an empty name. Uses the "YesButtonsFaceColor" face, falling back to the
	 * buttons face color, with a border and no pattern. Returns null when the id is not in the
	 * layout.
	 */
	protected OfdImageButton initPositiveButton(String id, int w, int h) {
		OfdImageButton result = 
				(OfdImageButton)findViewById(getResourceIdByName(
						getContext().getPackageName(), "id", id == null ? "" : id));
		if (result != null) {
			initButton(result, 
					R.drawable.btn_ok_light, getColor("YesButtonsFaceColor", getButtonsFaceColor()),
					w, h, true, false,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doPositiveClick(v);
						}
					});
		}
		
		return result;
	}    
	
	protected OfdImageButton initNegativeButton(String id, int w, int h) {
		OfdImageButton result = 
				(OfdImageButton)findViewById(getResourceIdByName(
						getContext().getPackageName(), "id", id == null ? "" : id));
		// Same as the positive button, but with the cancel image and the "NoButtonsFaceColor"
		// face.
		if (result != null) {
			initButton(result, 
					R.drawable.btn_cancel_light, getColor("NoButtonsFaceColor", getButtonsFaceColor()),
					w, h, true, false,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doNegativeClick(v);
						}
					});
		}
		return result;
	}

	/**
	 * A null throwable is ignored; otherwise it is passed to ExHelper, then shown with a title of
	 * the class name plus ".doException" and the optional message, and the exception message as
	 * text.
	 */
	public void processException(Throwable e, String message) {
		if (e != null) {
			ExHelper.processException(e);
			showMessage(
					getClass().getName() + ".doException" + (!isEmpty(message) ? ": " + message : ""),
					R.drawable.ofd_alert_light,
					e.getMessage());
		}
	}
	
	protected void positiveClick() {
		// Passes the stored button, which is null if the layout had no positive button.
		doPositiveClick(mPositiveButton);
	}

	protected void negativeClick() {
		doNegativeClick(mNegativeButton);
	}
	
	protected void helpClick() {
		doHelpClick(mHelpButton);
	}
	
	public String getFindText() {
		return mFindText;
	}

	public void setFindText(String value)
	{
		mFindText = value;
	}
}
