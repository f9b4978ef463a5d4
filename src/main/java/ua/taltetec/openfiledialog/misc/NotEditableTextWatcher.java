/*
 * Keeps a text view's content fixed: whenever the text differs from the stored string it is
 * written back, so typing has no lasting effect.
 */
package ua.taltetec.openfiledialog.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class NotEditableTextWatcher implements TextWatcher{
	
	private TextView mControl = null;
	private String mText = "";
	
	public NotEditableTextWatcher(EditText edit, String text){
		init(edit, text);
	}
	
	public NotEditableTextWatcher(){
		this(null, "");
	}
	
	@Override
	public void afterTextChanged(Editable s){
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){
		if(mControl != null){
			// Writing the text back fires this method again, and that call does nothing because
			// the text now matches. The selection then covers the replaced range when more than
			// one character was replaced, otherwise it sits just after it; for example, start 4
			// with before 3 selects 4 to 7.
			if(s.toString().compareTo(mText) != 0){
				mControl.setText(mText);

				if(mControl instanceof EditText){
					if(before > 1)
						((EditText)mControl).setSelection(start, start  + before);
					else
						((EditText)mControl).setSelection(start + before, start  + before);
				}
			}
		}
	}

	public void init(TextView control, String text){
		mControl = control;
		// A null text is stored as empty, so the compareTo check is not handed null through this
		// path.
		mText = text != null ? text : "";
	}	

	public TextView getControl(){
		return mControl;
	}

	public void setControl(TextView value){
		mControl = value;
	}
	
	public String getText(){
		return mText;
	}
	
	public void setText(String text){
		mText = text;
	}
}
