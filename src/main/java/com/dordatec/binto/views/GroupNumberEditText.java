package com.dordatec.binto.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry of a group number; digits only.
 */
public class GroupNumberEditText extends EditText {

	public GroupNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Digits only: no sign and no decimal point.
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void setGroupNumber(int groupNumber) {
		setText(Integer.toString(groupNumber));
	}

	/**
	 * Returns 0 when no number has been entered.
	 */
	public int getGroupNumber() {
		try {
			// A number above 2147483647 also gives 0, and an entered 0 cannot be told from none.
			return Integer.parseInt(getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void focus() {
		requestFocus();
	}
}
