/*
 * Loads the MarkerFelt.ttc asset as a new Typeface on every call.
 */
package com.dordatec.binto.utils;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

	public static Typeface getFont(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(),"MarkerFelt.ttc");
	}
}
