package com.dordatec.binto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.dordatec.binto.preferences.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class FileSystemUtils {

	private final static String TAG = "FileSystemUtils";

    public static ExternalStorageState getExternalStorageState() {

        ExternalStorageState storageState = new ExternalStorageState();
        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means read and write; any state other than the two mounted ones is treated
        // as neither.
        if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write the media
            storageState.canWrite = true;
            storageState.canRead = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        	storageState.canRead = true;
        	storageState.canWrite = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
        	storageState.canWrite = false;
        	storageState.canRead = false;
        }
        
        return storageState;
    }
	
	public static File getImageCacheFolder()
	{
		final String picturesFolder = "ImageCache";
		File pictureFolder = new File(Settings.ROOT);
	
		// create the image cache folder
		File images = new File(pictureFolder, picturesFolder);
		// mkdirs returns false if the folder already exists; the result is ignored, so this is
		// safe to call on every lookup.
		images.mkdirs();
		
		try 
		{
			// create the '.nomedia' the file so this folder will be excluded from media scans
			File nomedia = new File(images, ".nomedia");
			// createNewFile does nothing when the file exists, so repeated calls keep one marker
			// file.
			nomedia.createNewFile();
		} catch (Exception ex) {
			Log.e(TAG, "Unable to create '.nomedia' file", ex);
		}
		
		return images;
	}
	
	public static File getTempImageFile(String extension)
	{
		// A random UUID name keeps temp files from colliding; the extension is appended without
		// its leading dot.
		return new File(getImageCacheFolder() + "/"+ UUID.randomUUID().toString() +"."+extension);
	}
	
	public static String saveImageToFileSystem(final Bitmap image, final File directory, final String fileName)
	{
		// With no dot, pos is -1 and the whole file name becomes the extension, so it is written
		// as JPEG.
		int pos = fileName.lastIndexOf('.');
		String extension = fileName.substring(pos+1);
		
		try 
		{
			// create the file
			String filePath = directory.getPath()+"/"+fileName;

			FileOutputStream fos = new FileOutputStream(filePath);

			if (extension.equalsIgnoreCase("png"))
			{		
				// write the image to the sdcard
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			else
			{
				// write the image to the sdcard
				image.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			}

			fos.flush();
			fos.close();

			return filePath;			

		} catch (Exception ex) {
			Log.e(TAG, "Failed to save file to SD Card", ex);
		}		

		// An empty string, not null, signals a failed write to callers.
		return "";
	}
	
	public static String saveImageToFileSystem(final Bitmap image, final File file)
	{		
		try 
		{
			// create the file
			String filePath = file.toString();

			FileOutputStream fos = new FileOutputStream(filePath);
			
			BitmapUtils.getAlignmentMatrix(new File(filePath));

			Bitmap orientedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight());
			
			// write the image to the sdcard
			orientedImage.compress(Bitmap.CompressFormat.JPEG, 85, fos);

			fos.flush();
			fos.close();

			return filePath;			

		} catch (Exception ex) {
			Log.e(TAG, "Failed to save file to SD Card", ex);
		}		

		return "";
	}
	
	public static String createCachedFileName(final String imageUrl)
	{
		// The URL's SHA1 gives a fixed-length name with no path characters; the suffix of the last
		// path segment's last dot is kept so the type stays visible.
		String filename = AeSimpleSHA1.SHA1(imageUrl);

		int pos = imageUrl.lastIndexOf('.');
		if (pos > 0 && pos > imageUrl.lastIndexOf('/'))
		{
			filename += imageUrl.substring(pos);
		}
	
			
		return filename;
	}
	
	public static boolean imageAlreadyCached(final String imageUrl)
	{
		String filename = createCachedFileName(imageUrl);
	
		File cacheDir = FileSystemUtils.getImageCacheFolder();
		File image = new File(cacheDir, filename);
		return image.exists();
	}
	
	public static Bitmap getImageFromFileSystem(final String imageUrl)
	{
		String fileName = createCachedFileName(imageUrl);
		File cache = getImageCacheFolder();
		return getImageFromFileSystem(cache, fileName);
	}

	public static Bitmap getImageFromFileSystem(final File directory, final String fileName)
	{
		String fullPath = directory.getPath() + "/" + fileName;
		Bitmap bitmap = null;
		try
		{
			File file = new File(fullPath);
			if(!file.exists())
			{
				return null;
			}

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions so the full bitmap is not loaded just to
			// pick a scale.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			final int IMAGE_MAX_SIZE = 600;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
			{
				// Picks the power of two nearest to longest side / 600; e.g. 2400 px gives
				// log2(4)=2, so scale 4 and a 600 px decode.
				scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			FileInputStream fis2 = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis2, null, o2);
			fis2.close();
		} 
		catch (Exception ex) 
		{
			Log.e(TAG, "Failed to load image from SD Card", ex);
		}
		
		return bitmap;
	}
	
	public static void validateDirectory(String dir)
	{
		File directory = new File(Settings.ROOT);
		
		if (dir != null)
		{
			directory = new File(directory, dir);
		}

		// ROOT itself is used when dir is null.
		if (!directory.exists() || !directory.isDirectory())
		{
			directory.mkdirs();
		}
	}
	
	public static void cleanCachedStorage() 
	{
		File dir = new File(Settings.ROOT);
		// listFiles returns null if ROOT is missing or unreadable, and then there is nothing to clean.
		File[] listFiles = dir.listFiles();
		if (listFiles == null)
		{
			return;
		}

		for (File file : listFiles) 
		{
			// userphoto.png and the images entry, compared case-insensitively, survive the
			// cleanup; everything else under ROOT is deleted.
			if (!file.getName().equalsIgnoreCase(Settings.AVATAR_FILE_NAME) && !file.getName().equalsIgnoreCase("images")) 
			{
				recursiveDirDelete(file);
			}
		}
	}

	private static void recursiveDirDelete(File root) 
	{
		if (root != null && root.isDirectory()) 
		{
			File[] filelist = root.listFiles();
			for (File file : filelist) 
			{
				if (file.isDirectory()) 
				{
					recursiveDirDelete(file);
				}
				// Children are emptied first because File.delete cannot remove a non-empty
				// directory.
				file.delete();
			}
			root.delete();
		} 
		else if (root != null) 
		{
			root.delete();
		}
	}
	
    public static class ExternalStorageState {
    	
        public boolean canWrite = false;
        public boolean canRead = false;

    }
}
