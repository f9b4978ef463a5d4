/*
 * Plain subclass of the platform EditText that adds no behaviour: each of its three constructors
 * passes its arguments unchanged to the matching EditText constructor.
 */
package ua.taltetec.openfiledialog.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class OfdEditText extends EditText {

	public OfdEditText(Context context) {
		super(context);
	}

	/**
	 * The layout inflater calls this two-argument form when the view is declared in an XML layout.
	 */
	public OfdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OfdEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
