package com.dordatec.binto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.dordatec.binto.preferences.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Decodes images no larger than Settings.IMAGE_MAX_SIZE and turns camera photos upright.
 */
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";

	/**
	 * Decodes the image behind a content or file uri, scaled down by a power of two.
	 */
	public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass reads only width and height. The stream is opened again because this one
		// has been read.
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, bounds);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Nothing is known when the bounds pass failed: outWidth is then -1, and the scale stays
		// 1.
		options.inSampleSize = getSampleSize(bounds);
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
	}

	/**
	 * Rewrites the image file scaled down and turned as its EXIF orientation says.
	 */
	public static void resizeAndAlignImage(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getSampleSize(bounds);
		Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
		// A file that does not decode is left as it is.
		if (image == null) {
			Log.e(TAG, "Not an image: " + file);
			return;
		}

		Bitmap aligned = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
				getAlignmentMatrix(file), true);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Written as JPEG over the original, whatever its format. The new file has no EXIF
			// orientation, so getAlignmentMatrix on it turns nothing.
			aligned.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to write " + file, e);
		}
	}

	/**
	 * The rotation that turns the image upright; no rotation when the file has no EXIF data.
	 */
	public static Matrix getAlignmentMatrix(File file) {
		Matrix matrix = new Matrix();
		try {
			// A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations are not turned
			// either.
			int orientation = new ExifInterface(file.getPath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		} catch (Exception e) {
			Log.d(TAG, "No EXIF data in " + file);
		}
		return matrix;
	}

	private static int getSampleSize(BitmapFactory.Options bounds) {
		int scale = 1;
		// Integer division; for example, with a limit of 1024 a 3000-pixel side tries 1 and 2,
		// then stops at 4 (3000 / 4 = 750).
		while (Math.max(bounds.outWidth, bounds.outHeight) / scale > Settings.IMAGE_MAX_SIZE) {
			scale *= 2;
		}
		return scale;
	}
}
