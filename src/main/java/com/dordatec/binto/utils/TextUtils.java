/*
 * Gives a TextView an opaque black shadow with blur radius 1.4, shifted 1 px right and 1.3 px up.
 */
package com.dordatec.binto.utils;

import android.graphics.Color;
import android.widget.TextView;

public class TextUtils {

	public static void formatNumericFont(TextView textview)
	{
		textview.setShadowLayer(1.4f, 1, -1.3f, Color.parseColor("#FF000000"));
	}
}
