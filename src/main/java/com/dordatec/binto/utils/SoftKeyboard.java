/*
 * Hides the soft keyboard for the window identified by the given token, passing no flags.
 */
package com.dordatec.binto.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboard {

	public static void close(Context context, IBinder windowToken)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
}
