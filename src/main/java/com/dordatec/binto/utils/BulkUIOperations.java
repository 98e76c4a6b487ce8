package com.dordatec.binto.utils;

import android.view.View;

/**
 * Enables or disables several controls at once, e.g. while a request is in flight.
 */
public class BulkUIOperations {

	public static void enable(View... views) {
		setEnabled(true, views);
	}

	public static void disable(View... views) {
		setEnabled(false, views);
	}

	private static void setEnabled(boolean enabled, View... views) {
		// No view may be null. With none passed, nothing changes.
		for (View view : views) {
			view.setEnabled(enabled);
		}
	}
}
