/*
 * Lists help entries, each an image with text, in an items dialog that an OnHelpListener fills
 * before it is shown. The constructor installs listeners that supply this dialog's context and,
 * for item images, the buttons face color with no pattern. It then builds color arrays from the
 * dialog's colors. The add methods pass these arrays and fixed text sizes to the shared item
 * builders.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Map;

import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.OnHelpGetItemImageListener;
import ua.taltetec.openfiledialog.misc.OnHelpItemSelectedListener;

public class BasicHelpDialog extends BaseItemsDialog<ItemText> {

	/**
	 * Text sizes passed with each title and item entry.
	 */
	protected final float mTitleTextSize = 20;
	protected final float mItemTextSize = 18;

	protected int[] mTextColors = null;
	protected int[] mButtonsColors = null;
	protected int[] mNoButtonsColors = null;
	protected int[] mYesButtonsColors = null;
	protected int[] mMenuColors = null;

	protected OnHelpItemSelectedListener mOnHelpItemSelectedListener = null;
	protected OnHelpGetItemImageListener mOnHelpGetItemImageListener = null;

	public BasicHelpDialog(Context context, String title, Map<String, Integer> colors, CreateDrawablesListener iCreateDrawablesListener) {
		super(context, title, R.drawable.ofd_help_dialog_light, -1, convertDpToPixels(context, 42), convertDpToPixels(context, 42), 
				colors, true, iCreateDrawablesListener, null, null, null, null, true);
		mOnHelpItemSelectedListener = new OnHelpItemSelectedListener() {
			@Override
			public Context getContext() {
				return BasicHelpDialog.this.getContext();
			}
		};
		mOnHelpGetItemImageListener = new OnHelpGetItemImageListener() {

			@Override
			public Drawable getPattern() {
				return null;
			}

			@Override
			public Context getContext() {
				return BasicHelpDialog.this.getContext();
			}

			@Override
			public int getFaceColor() {
				return getButtonsFaceColor();
			}
		};
		setOnItemSelectedListener (mOnHelpItemSelectedListener);
		setOnGetItemImageListener (mOnHelpGetItemImageListener);
		// Runs after the base constructor so the colors map is in place; the arrays are not
		// rebuilt if colors change later.
		initColors();
	}

	protected void initColors() {
		mTextColors = new int[] { getTextColor(), getTextShadowColor() };
		mButtonsColors = new int[] { getButtonsFaceColor() };
		// Each pair is a face color and that color scaled by 0.7; missing No or Yes colors fall
		// back to the buttons face color.
		mNoButtonsColors = new int[] { getColor("NoButtonsFaceColor", getButtonsFaceColor()), 
				OfdImageButton.scaleColor(0.7f, getColor("NoButtonsFaceColor", getButtonsFaceColor())) };
		mYesButtonsColors = new int[] { getColor("YesButtonsFaceColor", getButtonsFaceColor()), 
				OfdImageButton.scaleColor(0.7f, getColor("YesButtonsFaceColor", getButtonsFaceColor())) };
		mMenuColors = new int[] { getMenuButtonsFaceColor(), OfdImageButton.scaleColor(0.7f, getMenuButtonsFaceColor()) };
	}

	public void addTitleItem(int titleTextId) {
		addDialogTitleItem(this, titleTextId, mTitleTextSize, mButtonsColors);
	}

	public void addItem(int imgId, int textId, int[] imgColors) {
		addDialogItem(this, imgId, textId, mItemTextSize, imgColors, mTextColors);
	}

	/**
	 * Without explicit colors the image uses the single buttons face color.
	 */
	public void addItem(int imgId, int textId) {
		addDialogItem(this, imgId, textId, mItemTextSize, mButtonsColors, mTextColors);
	}

	@Override
	public void show() {
		// Set on every show, overriding any animation style applied earlier.
		setAnimationStyle(R.style.ofd_menu_dialog_animation);
		super.show();
	}

	/**
	 * The getters return the live arrays, so writing into one changes the colors of items added
	 * afterwards.
	 */
	public int[] getTextColors() {
		return mTextColors;
	}

	public int[] getButtonsColors() {
		return mButtonsColors;
	}

	public int[] getNoButtonsColors() {
		return mNoButtonsColors;
	}

	public int[] getYesButtonsColors() {
		return mYesButtonsColors;
	}

	public int[] getMenuColors() {
		return mMenuColors;
	}

	/**
	 * Called by the input dialog's help click with a new, not yet shown dialog to fill.
	 */
	public interface OnHelpListener {
		void onHelp(BasicHelpDialog dialog);
	}
}
