package ua.taltetec.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Every callback is a no-op, so subclasses override only the ones they need.
 */
public class SimpleTextWatcher implements TextWatcher {
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	public void afterTextChanged(Editable s) {}
}
