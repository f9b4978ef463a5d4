/*
 * Shows a confirm dialog with one edit field, an optional label and optional min and max captions,
 * and passes the typed text to a listener when the positive button is pressed. The constructor
 * looks up these views right after the superclass constructor returns, so the layout must already
 * be in place by then. initInputView then picks the keyboard type from the InputMode. doShow
 * focuses the field, and doPositiveClick closes the dialog only when the listener accepts the
 * text.
 */
package ua.taltetec.openfiledialog;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

public class BasicInputBox extends BasicConfirmDialog {

    private String mLabelText = "";
    private String mInputText = "";
    private InputMode mInputMode = InputMode.IM_TEXT;
    private TextView mLabelTextView = null;
    private EditText mInputEditText = null;
    /**
     * Decides whether a positive click closes the dialog; while it is null the positive button
     * never closes the box.
     */
    private OnInputDialogListener mListener = null;

    public BasicInputBox(final Context iContext,
                         final String iTitle,
                         final int iTitleImageId,
                         final String iMessage,
                         final String iLabelText,
                         final String iInputText,
                         final String iMinText,
                         final String iMaxText,
                         final InputMode iInputMode,
                         final Map<String, Integer> colors,
                         final int iTextColor,
                         final int iBkColor,
                         final OnInputDialogListener iListener,
                         final CreateDrawablesListener iCreateDrawablesListener)
    {
        super(iContext, iTitle, iTitleImageId, iMessage, colors, iTextColor, iBkColor, true, null, iCreateDrawablesListener);
        mLabelText = iLabelText;
        mInputText = iInputText;
        mInputMode = iInputMode;
        mListener = iListener;

        mLabelTextView = (TextView) findViewById(R.id.inputLabel);
        // The label is shown only when its view exists and the text is non-empty; otherwise the
        // view keeps the visibility the layout gives it.
        if(mLabelTextView != null && mLabelText.length() > 0) {
            initTextView(mLabelTextView);
            mLabelTextView.setText(mLabelText);
            mLabelTextView.setVisibility(View.VISIBLE);
        }

        // The min and max captions follow the same rule as the label: an empty string leaves the
        // view as the layout defines it.
        TextView minTextView = (TextView) findViewById(R.id.minText);
        if(minTextView != null && iMinText.length() > 0) {
            initTextView(minTextView);
            minTextView.setText(iMinText);
            minTextView.setVisibility(View.VISIBLE);
        }

        TextView maxTextView = (TextView) findViewById(R.id.maxText);
        if(maxTextView != null && iMaxText.length() > 0) {
            initTextView(maxTextView);
            maxTextView.setText(iMaxText);
            maxTextView.setVisibility(View.VISIBLE);
        }

        initInputView();
    }

    @Override
    public void init() {
        super.init(R.layout.ofd_input_box);

        // Touches outside the window do not close the box, so a stray tap cannot throw away typed
        // input.
        setCanceledOnTouchOutside(false);
    }

    protected void initInputView() {
        mInputEditText = (EditText) findViewById(R.id.inputEdit);
        if(mInputEditText != null) {
            initEditText(mInputEditText, null);
            mInputEditText.setHorizontallyScrolling(true);
            mInputEditText.setFocusable(true);
            // IM_NUMBER allows a decimal point, so values such as 3.5 can be typed; IM_TIME asks
            // for a time keyboard; any other mode gets plain text.
            if(mInputMode == InputMode.IM_NUMBER) {
                mInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else if(mInputMode == InputMode.IM_TIME) {
                mInputEditText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
            }
            else {
                mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            mInputEditText.setText(mInputText);
       }
    }

    @Override
    protected int getMinMessagesViewHeight() {
        // Keeps at least 24 dp for a non-empty message, and a single pixel when there is no
        // message.
        return mMessageText.length() > 0 ? convertDpToPixels(24.0f) : 1;
    }

    /**
     * Overridden with an empty body, so no message background is set up for this box.
     */
    @Override
    protected void initMessageBackground() {
    }

    @Override
    public void doShow() {
        super.doShow();

        if(mInputEditText != null) {
            mInputEditText.requestFocus();
            // Puts the cursor after the preset text, e.g. at index 3 for "abc", so typing appends
            // to it.
            mInputEditText.setSelection(mInputEditText.getText().length());
        }

        if(mMessageTextView != null) {
            mMessageTextView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void doPositiveClick(View v) {
        // The listener returns true to accept the text; on false the box stays open so the user
        // can correct the input.
        if(mListener != null && mListener.onInput(mInputEditText, mInputEditText.getText().toString())) {
            super.doPositiveClick(v);
            dismiss();
        }
    }

    public enum InputMode {
        IM_TEXT,
        IM_NUMBER,
        IM_TIME;
    }

    public interface OnInputDialogListener {
        boolean onInput(View iInputEditText, String iText);
    }
}
