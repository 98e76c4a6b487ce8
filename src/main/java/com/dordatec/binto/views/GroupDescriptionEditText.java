package com.dordatec.binto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry of the description of a new group.
 */
public class GroupDescriptionEditText extends EditText {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public GroupDescriptionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
