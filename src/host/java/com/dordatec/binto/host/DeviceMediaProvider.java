package com.dordatec.binto.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * The platform asks it to scan the file an image-capture intent names in EXTRA_OUTPUT; this one
 * answers scan_file with the file's own uri, so the device's camera writes into the app's file.
 */
public class DeviceMediaProvider extends ContentProvider {

	/**
	 * Nothing to set up; true means the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Any other method gets null.
		if (!"scan_file".equals(method)) {
			return null;
		}
		Bundle out = new Bundle();
		// The uri of the file named by arg is returned under EXTRA_STREAM.
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries find nothing, not even an empty cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
