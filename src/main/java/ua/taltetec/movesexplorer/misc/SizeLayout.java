/*
 * Binds a dialog's width and height edit fields, range labels and aspect label to a stored image
 * size. It keeps both values inside min/max bounds and, while an aspect ratio is locked, derives
 * one dimension from the other. The caller builds it with the dialog, calls init once the dialog's
 * views exist, then calls setImageSize to set bounds and starting values. Typed edits reach the
 * watchers, which store the value and push the derived one back through setImageWidth or
 * setImageHeight. The ratio is width divided by height, and tapping the aspect label opens a menu
 * that replaces it.
 */
package ua.taltetec.movesexplorer.misc;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.SimpleTextWatcher;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemText;

public class SizeLayout {
    /**
     * Host dialog; it supplies views, colours, strings and context, and its isShowing state gates
     * every recalculation.
     */
    protected BaseInputDialog mDialog = null;
    /**
     * Aspect menu currently open, or null; a non-null value blocks a second menu until the close
     * callback clears it.
     */
    protected ContextMenuDialog mContextMenuDialog = null;
    /**
     * Bounds and current size; setImageSize orders each min/max pair so the minimum is never above
     * the maximum.
     */
    protected int mMinImageWidth = 0;
    protected int mImageWidth = 0;
    protected int mMaxImageWidth = 0;
    protected int mMinImageHeight = 0;
    protected int mImageHeight = 0;
    protected int mMaxImageHeight = 0;
    protected TextView mMinWidthText = null;
    protected EditText mWidthEdit = null;
    protected TextView mMaxWidthText = null;
    protected TextView mAspectTextView = null;
    /**
     * Width divided by height; 0 means no ratio, which isKeepAspectRatio treats as unlocked.
     */
    protected float mAspectRatio = 0.0f;
    /**
     * User choice to lock the ratio; it only takes effect while mAspectRatio is non-zero.
     */
    protected boolean mKeepAspectRatio = true;
    /**
     * Whether the aspect label can be tapped to change the ratio.
     */
    protected boolean mEnableAspectRatio = true;
    protected TextView mMinHeightText = null;
    protected EditText mHeightEdit = null;
    protected TextView mMaxHeightText = null;

    /**
     * Reacts to typing in the width field: it stores the parsed width and, with the ratio locked,
     * derives the height rounded to nearest. For example, ratio 1.5 and width 301 give 301 / 1.5 +
     * 0.5 = 201.17, so the height becomes 201.
     */
    protected SimpleTextWatcher mWidthTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Skips changes made while the dialog is hidden, such as text written during
                // setup.
                if ((mDialog.isShowing())) {
                    // An empty field counts as 0; text that does not parse throws, and the catch
                    // below leaves the stored values as they were.
                    float currentValue = (s.length() > 0)
                                         ? Float.valueOf(s.toString())
                                         : 0;

                    if (mImageWidth != currentValue) {
                        // The fraction is dropped, so a typed 12.7 is stored as 12.
                        mImageWidth = (int) currentValue;

                        if (isKeepAspectRatio()) {
                            float newValue = (mImageWidth > 0)
                                             ? (currentValue / getAspectRatio() + 0.5f)
                                             : 0;

                            setImageHeight((int) newValue);
                        }
                    }
                }
            } catch (Throwable e) {
                ;
            }
        }
    };
    /**
     * Mirror of the width watcher: a typed height gives width = height × ratio, rounded. For
     * example, ratio 1.5 and height 201 give 302.
     */
    protected SimpleTextWatcher mHeightTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            try {
                if ((mDialog.isShowing())) {
                    float currentValue = (s.length() > 0)
                                         ? Float.valueOf(s.toString())
                                         : 0;

                    if (mImageHeight != currentValue) {
                        mImageHeight = (int) currentValue;

                        if (isKeepAspectRatio()) {
                            float newValue = (mImageHeight > 0)
                                             ? (currentValue * getAspectRatio() + 0.5f)
                                             : 0;

                            setImageWidth((int) newValue);
                        }
                    }
                }
            } catch (Throwable e) {
                ;
            }
        }
    };

    /**
     * keepAspectRatio sets the initial lock, and enableAspectRatio decides whether the aspect
     * label accepts taps. The ratio starts at 0, so nothing is derived until setImageSize or
     * setAspectRatio supplies one; init must follow once the dialog's layout exists.
     */
    public SizeLayout(BaseInputDialog dlg, boolean keepAspectRatio, boolean enableAspectRatio) {
        super();

        this.mAspectRatio = 0.0f;
        this.mKeepAspectRatio = keepAspectRatio;
        this.mEnableAspectRatio = enableAspectRatio;
        this.mDialog = dlg;
    }

    public void init() {
        if (mDialog != null) {
            // The two caption labels are only styled; they are not kept because nothing updates
            // them later.
            mDialog.initTextView((TextView) mDialog.findViewById(R.id.widthText));
            mDialog.initTextView((TextView) mDialog.findViewById(R.id.heightText));
            mMinWidthText = (TextView) mDialog.findViewById(R.id.minWidthText);
            mDialog.initTextView(mMinWidthText);
            mWidthEdit = (EditText) mDialog.findViewById(R.id.widthEdit);
            // Attaching the watcher here means every later setText on this field, including those
            // from setImageWidth, runs the width watcher.
            mDialog.initEditText(mWidthEdit, mWidthTextWatcher);
            mMaxWidthText = (TextView) mDialog.findViewById(R.id.maxWidthText);
            mDialog.initTextView(mMaxWidthText);
            mAspectTextView = (TextView) mDialog.findViewById(R.id.aspectText);
            mDialog.initTextView(mAspectTextView);
            // The label acts as a button; a disabled label ignores taps, and showAspectMenuDialog
            // checks the same flag again.
            mAspectTextView.setClickable(true);
            mAspectTextView.setEnabled(isEnableAspectRatio());
            mAspectTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAspectMenuDialog(0);
                }
            });
            mMinHeightText = (TextView) mDialog.findViewById(R.id.minHeightText);
            mDialog.initTextView(mMinHeightText);
            mHeightEdit = (EditText) mDialog.findViewById(R.id.heightEdit);
            mDialog.initEditText(mHeightEdit, mHeightTextWatcher);
            mMaxHeightText = (TextView) mDialog.findViewById(R.id.maxHeightText);
            mDialog.initTextView(mMaxHeightText);
        }
    }

    public int getMinImageWidth() {
        return mMinImageWidth;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public int getMinImageHeight() {
        return mMinImageHeight;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getMaxImageHeight() {
        return mMaxImageHeight;
    }

    /**
     * Writes a width to both the stored field and the edit field. The text is rewritten when the
     * stored value differs, the field is empty, or its parsed number differs, so the field is
     * brought back in line even if the stored width already matched. Does nothing before init.
     */
    public void setImageWidth(int iValue) {
        try {
            if (mWidthEdit != null) {
                if ((mImageWidth != iValue)
                        || (mWidthEdit.getText().length() <= 0)
                        || (Float.valueOf(mWidthEdit.getText().toString()) != iValue)
                ) {
                    // Set before setText so the width watcher, fired by setText, finds no change
                    // and does not derive the height a second time; this stops the two fields from
                    // feeding each other.
                    mImageWidth = iValue;
                    mWidthEdit.setText(String.valueOf(mImageWidth));
                }
            }
        } catch (Throwable e) {
            ;
        }
    }

    /**
     * Sets the width and, with the ratio locked, derives the height; if that height would exceed
     * the maximum, the height is pinned to the maximum and the width is derived from it instead.
     * With ratio 2, max height 100 and max width 150, width 300 gives height 150, which is too
     * tall. updateHeight(100) then gives width 200, which is too wide, so updateWidth(150) gives
     * height 75, which fits. forceUpdate recalculates even when the width is unchanged.
     */
    protected void updateWidth(int w, boolean forceUpdate) {
        if (mDialog.isShowing()
                && (forceUpdate || (mImageWidth != w))) {
            mImageWidth = w;

            if (isKeepAspectRatio()) {
                final float aspect = getAspectRatio();

                if (Math.abs(aspect) > 0.00001) {
                    int h = (int) (w > 0
                                   ? (w / aspect + 0.5f)
                                   : 0);

                    // Only the upper bound is compared here; a derived height below the minimum is
                    // written as it is and left for checkFields.
                    if (h <= (mMaxImageHeight - 0.00001f)) {
                        setImageHeight(h);
                    } else {//need correction for height
                        updateHeight(mMaxImageHeight, forceUpdate);
                    }
                }
            }
        }
    }

    /**
     * Height counterpart of setImageWidth, with the same rewrite rule and the same reason for
     * storing the value before setText.
     */
    public void setImageHeight(int iValue) {
        try {
            if (mHeightEdit != null) {
                if ((mImageHeight != iValue)
                        || (mHeightEdit.getText().length() <= 0)
                        || (Float.valueOf(mHeightEdit.getText().toString()) != iValue)
                ) {
                    mImageHeight = iValue;
                    mHeightEdit.setText(String.valueOf(mImageHeight));
                }
            }
        } catch (Throwable e) {
            ;
        }
    }

    /**
     * Height counterpart of updateWidth: it derives width = height × ratio, rounded. When that
     * exceeds the maximum width, it falls back to updateWidth with the maximum width.
     */
    protected void updateHeight(int h, boolean forceUpdate) {
        if (mDialog.isShowing()
                && (forceUpdate || (mImageHeight != h))) {
            mImageHeight = h;

            if (isKeepAspectRatio()) {
                int w = (int) (h > 0
                               ? (h * getAspectRatio() + 0.5f)
                               : 0);

                if (w <= (mMaxImageWidth - 0.00001f)) {
                    setImageWidth(w);
                } else {//need correction for width
                    updateWidth(mMaxImageWidth, forceUpdate);
                }
            }
        }
    }

    /**
     * Keeps the current bounds and changes only the size, which is clamped into them.
     */
    public void setImageSize(int iW, int iH) {
        setImageSize(getMinImageWidth(), iW, getMaxImageWidth(),
                     getMinImageHeight(), iH, getMaxImageHeight());
    }

    /**
     * Orders each bound pair, clamps the requested size, derives the aspect ratio from the clamped
     * pair, shows the bounds and writes both fields. For example, bounds 100..50 become 50..100,
     * and a requested width of 120 becomes 100. The range labels must exist, so init has to run
     * first.
     */
    public void setImageSize(int iMinW, int iW, int iMaxW, int iMinH, int iH, int iMaxH) {
        mMinImageWidth = iMinW;
        mMaxImageWidth = iMaxW;

        if (mMinImageWidth > mMaxImageWidth) {
            final int Aux = mMinImageWidth;
            mMinImageWidth = mMaxImageWidth;
            mMaxImageWidth = Aux;
        }

        final int w = correctImageWidth(iW);

        mMinImageHeight = iMinH;
        mMaxImageHeight = iMaxH;

        if (mMinImageHeight > mMaxImageHeight) {
            final int Aux = mMinImageHeight;
            mMinImageHeight = mMaxImageHeight;
            mMaxImageHeight = Aux;
        }

        final int h = correctImageHeight(iH);

        // Runs before the new width and height are written, so the forced recalculation it
        // triggers uses the width stored until now. setImageWidth and setImageHeight below then
        // write the clamped pair, which already matches the new ratio.
        setAspectRatio((float) w / (float) h);
        mMinWidthText.setText(String.valueOf(mMinImageWidth));
        mMaxWidthText.setText(String.valueOf(mMaxImageWidth));
        mMinHeightText.setText(String.valueOf(mMinImageHeight));
        mMaxHeightText.setText(String.valueOf(mMaxImageHeight));
        setImageWidth(w);
        setImageHeight(h);
    }

    /**
     * Clamps into [min, max]; with bounds 50..100, 20 maps to 50 and 150 maps to 100.
     */
    public int correctImageWidth(int iValue) {
        return Math.max(mMinImageWidth,
                        Math.min(iValue, mMaxImageWidth));
    }

    public int correctImageHeight(int iValue) {
        return Math.max(mMinImageHeight,
                        Math.min(iValue, mMaxImageHeight));
    }

    public boolean checkFields() {
        return checkFields(true);
    }

    /**
     * Validates the stored size against the bounds and, when displayWarning is set, shows at most
     * one message. Width is checked first, so an out-of-range width hides a height problem.
     * Returns false without a message when there is no context.
     */
    public boolean checkFields(boolean displayWarning) {
        boolean result = false;

        if (getContext() != null) {
            int w = getImageWidth();
            int h = getImageHeight();

            if ((w >= mMinImageWidth) && (w <= mMaxImageWidth)) {
                if ((h >= mMinImageHeight) && (h <= mMaxImageHeight)) {
                    result = true;
                } else if (displayWarning) {//warning
                    AppHelper.showMessage(getContext(), getContext().getResources().getString(R.string.save_file_text), 0,
                                          getContext().getResources().getString(R.string.save_file_height_is_out_of_range_warning_message_text)
                                         );
                }
            } else if (displayWarning) {//warning
                AppHelper.showMessage(getContext(), getContext().getResources().getString(R.string.save_file_text), 0,
                                      getContext().getResources().getString(R.string.save_file_width_is_out_of_range_warning_message_text)
                                     );
            }
        }

        return result;
    }

    public Context getContext() {
        return (mDialog != null)
               ? mDialog.getContext()
               : null;
    }

    /**
     * Checks a candidate size against the bounds without touching the stored size or showing
     * anything.
     */
    public boolean checkSize(int w, int h) {
        return checkWidth(w) && checkHeight(h);
    }

    public boolean checkWidth(int w) {
        return Helpers.checkRange(mMinImageWidth, w, mMaxImageWidth);
    }

    public boolean checkHeight(int h) {
        return Helpers.checkRange(mMinImageHeight, h, mMaxImageHeight);
    }

    public String getAspectRatioText() {
        return getAspectRatioText(getAspectRatio());
    }

    public String getAspectRatioText(float ratio) {
        return Helpers.ERatioMode.convert(ratio);
    }

    /**
     * The two arrays are parallel. Index 0 is the undefined entry, which has no image (-1) and
     * unlocks the ratio; each later index selects the matching entry of
     * Helpers.ERatioMode.Coefficients. Nothing opens if ratio changes are disabled or a menu is
     * already open.
     */
    protected void showAspectMenuDialog(int selectedIndex) {
        if (isEnableAspectRatio() && (mContextMenuDialog == null)) {
            final int[] aspectItems = new int[] {
                R.string.aspect_undefined_item_text,
                R.string.aspect_square_item_text,
                R.string.aspect_web_item_text,
                R.string.aspect_television_item_text,
                R.string.aspect_academy_item_text,
                R.string.aspect_flat_item_text,
                R.string.aspect_television_hd_item_text,
                R.string.aspect_wide_text,
                R.string.aspect_cinema_item_text,
                R.string.aspect_panavision_item_text
            };
            final int[] aspectImages = new int[] {
                -1,
                R.drawable.btn_ratio_square_light,
                R.drawable.btn_ratio_web_light,
                R.drawable.btn_ratio_tele_light,
                R.drawable.btn_ratio_academy_light,
                R.drawable.btn_ratio_flat_light,
                R.drawable.btn_ratio_tele_hd_light,
                R.drawable.btn_ratio_wide_light,
                R.drawable.btn_ratio_cinema_light,
                R.drawable.btn_ratio_panavision_light
            };

            showContextMenuDialog(aspectItems, aspectImages);
        }
    }

    /**
     * Shows the ratio text when locked, or the slash string when not. It then forces updateWidth
     * on the current width so the height follows the new ratio; that recalculation only happens
     * while the dialog is showing.
     */
    protected void updateAspectControls() {
        if (mAspectTextView != null) {
            float aspect = getAspectRatio();
            mAspectTextView.setText(isKeepAspectRatio()
                                    ? getAspectRatioText(aspect)
                                    : mDialog.getString(R.string.slash_text));

            int w = getImageWidth();
            updateWidth(w, true);//recalculate height for the current width
        }
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Every assignment refreshes the label and may rewrite the height field through
     * updateAspectControls.
     */
    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        updateAspectControls();
    }

    /**
     * A ratio of 0 turns derivation off whatever the flag says; the 0.00001 threshold also guards
     * the divisions in the watchers and updateWidth.
     */
    public boolean isKeepAspectRatio() {
        return mKeepAspectRatio && (Math.abs(getAspectRatio()) > 0.00001f);
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        mKeepAspectRatio = keepAspectRatio;
        updateAspectControls();
    }

    public boolean isEnableAspectRatio() {
        return mEnableAspectRatio;
    }

    /**
     * Affects only whether the label takes taps; the current ratio and lock stay as they are.
     */
    public void setEnableAspectRatio(boolean enableAspectRatio) {
        mEnableAspectRatio = enableAspectRatio;

        if (mAspectTextView != null) {
            mAspectTextView.setEnabled(isEnableAspectRatio());
        }
    }

    /**
     * Builds and shows the ratio menu only when none is open and both arrays have one entry per
     * Helpers.ERatioMode.Coefficients value; otherwise nothing happens. onClosed clears
     * mContextMenuDialog so the label can open the menu again.
     */
    public void showContextMenuDialog(int[] aItems, int[] aDrawables) {
        if ((mContextMenuDialog == null) && (aItems.length == Helpers.ERatioMode.Coefficients.length)
                && (aItems.length == aDrawables.length)) {
            mContextMenuDialog = new ContextMenuDialog(getContext(), mDialog.getString(R.string.aspect_menu_title_text),
                    R.drawable.ofd_btn_context_menu_light,
                    -1, mDialog.getContextMenuColors(), false, new ContextMenuDialog.OnCloseMenuListener() {
                        public void onClosed(ContextMenuDialog dialog) {
                            mContextMenuDialog = null;
                        }

                        public void onCancelled(ContextMenuDialog dialog) {
                        }
                    });

            // Item labels use the dialog's text and shadow colours, and each entry's button uses
            // the face colour plus a 0.7-scaled variant of it.
            final float itemTextSize = 18.0f;
            final int[] colors = new int[] {
                mDialog.getTextColor(),
                mDialog.getTextShadowColor()
            };
            final int[] aColors = new int[] {
                mDialog.getMenuButtonsFaceColor(),
                OfdImageButton.scaleColor(0.7f, mDialog.getMenuButtonsFaceColor())
            };

            for (int el = 0; el < aItems.length; el++) {
                mContextMenuDialog.addItem(
                    mContextMenuDialog.createEntry(aDrawables[el], aColors
                                                   , new ItemText(aItems[el], itemTextSize,
                                                                  colors, false, false,
                                                                  new BaseItemsDialog.OnItemClickListener<ItemText>() {
                                                                          public void onClick(BaseItemsDialog<?> dlg, ItemText it, int position) {
                                                                              // Position 0 unlocks the ratio and sets it to 0; any
                                                                              // other position locks it to that coefficient.
                                                                              // setAspectRatio then refreshes the label and
                                                                              // recalculates the height.
                                                                              if ((position >= 0) && (position < Helpers.ERatioMode.Coefficients.length)) {
                                                                                  mKeepAspectRatio = (position > 0);
                                                                                  mAspectRatio = (position > 0)
                                                                                                 ? Helpers.ERatioMode.Coefficients[position]
                                                                                                 : 0.0f;
                                                                                  setAspectRatio(mAspectRatio);
                                                                              }
                                                                          }
                                                                  })
                                                  ));
            }

            mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
        }
    }
}
