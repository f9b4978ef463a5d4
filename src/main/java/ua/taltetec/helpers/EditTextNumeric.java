/*
 * Keeps a numeric-only EditText's integer within optional bounds. onTextChanged caps each edit at
 * the maximum, while the minimum waits until focus is lost. Integer.MIN_VALUE and
 * Integer.MAX_VALUE stand for no bound.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for digits only. After each change it clamps the parsed value to mMaxValue, and to
 * mMinValue when the user is not typing in it (a value below mMinValue is raised when focus
 * leaves), but only where those bounds were set.
 */
public class EditTextNumeric extends EditText {
	protected int 	mMinValue = Integer.MIN_VALUE;
	protected int 	mMaxValue = Integer.MAX_VALUE;

	
	public EditTextNumeric(Context context) {
		super(context);
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public EditTextNumeric(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public EditTextNumeric(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if (mMaxValue != Integer.MAX_VALUE) {
			try {
				// Empty or out-of-int-range text throws and is left alone. The setText below
				// re-enters this method with text equal to the maximum, which stops there.
				if (Integer.parseInt(getText().toString()) > mMaxValue) {
					int selection = getSelectionStart();
					setText(String.valueOf(mMaxValue));
					// Keeps the caret inside the shorter text: caret 5 in 99999 capped to 100
					// lands at 3.
					if (selection >= getText().toString().length()) selection = getText().toString().length();
					setSelection(selection);
				}
			}
			catch (NumberFormatException e) {
				super.onTextChanged(text, start, before, after);
			}
		}
		
		// With a minimum of 10, typing 1 on the way to 15 is not replaced mid-entry, because the
		// field has focus.
		if ((mMinValue != Integer.MIN_VALUE) && !hasFocus()) {
			try {
				if (Integer.parseInt(getText().toString()) < mMinValue) {
					int selection = getSelectionStart();
					setText(String.valueOf(mMinValue));
					if (selection >= getText().toString().length()) selection = getText().toString().length();
					setSelection(selection);
					
				}
			}
			catch (NumberFormatException e) {
				super.onTextChanged(text, start, before, after);
			}
		}
		
		super.onTextChanged(text, start, before, after);
	}
	
	public void setMaxLength(int length) {
		InputFilter[] FilterArray = new InputFilter[1];
		// Zero gives 8, and negative lengths use their absolute value. Any filters set before are
		// replaced.
		FilterArray[0] = new InputFilter.LengthFilter(length != 0 ? Math.abs(length) : 8);
		this.setFilters(FilterArray);
	}
	
	public void setMaxValue(int value) { mMaxValue = value; }
	public void setMinValue(int value) { mMinValue = value; }
	
	public int getValue() {
		// Empty or unparsable text returns mMinValue, which is Integer.MIN_VALUE when no minimum
		// was set.
		int result = mMinValue;
		
		try {
			result = Integer.parseInt(getText().toString());
		}
		catch (NumberFormatException e) {}
		
		return(result);
	}
	public void setValue(int value) {
		try {
			// Writes only if the field is empty or holds a different number, so the same number
			// causes no onTextChanged pass.
			if ((getText().length() <= 0) || (getValue() != value)) {
				setText(String.valueOf(value));
			}
		}
		catch (Exception e) {
			setText("");
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// Leaving the field empty or below mMinValue and losing focus fills in mMinValue, if one
		// was set.
		if ((gainFocus == false) && (mMinValue != Integer.MIN_VALUE) && ((getText().length() <= 0) || (getValue() < mMinValue))) {
			setValue(mMinValue);
		}
	}
	
}
