/*
 * Exports the photos listed in a PhotosExportSession to local storage for the active group.
 * onStart reads the group and photo list, then starts a new thread running savePhotos. That thread
 * downloads each photo and writes it under Settings.ROOT in a folder named by the group id, shows
 * one notification naming that folder and stops the service. exportPhoto writes a file only when
 * its resolved path stays inside the group folder.
 */
package com.dordatec.binto.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.tasks.LoadImageTask;
import com.dordatec.binto.utils.BintoNotificationsManager;
import com.dordatec.binto.utils.FileSystemUtils;
import com.dordatec.binto.utils.PhotosExportSession;

import java.io.File;
import java.util.List;

public class ExportPhotosService extends Service
{
	/**
	 * =====================================================================================================================
	 * Declarations
	 * =====================================================================================================================
	 */

	// Debugging
	protected static final String TAG = "ExportPhotosService";
	
	// Members
	private BintoGroup group;
	/**
	 * Assigned in onStart before the worker thread starts, and read only by that thread.
	 */
	private List<BintoPhoto> photos;

	/**
	 * =====================================================================================================================
	 * Service Handlers
	 * =====================================================================================================================
	 */

	@Override
	public IBinder onBind(Intent intent)
	{
		// We do not support binding for this service
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
		group = BintoGroup.getActiveGroup(getApplicationContext());
		
		PhotosExportSession session = new PhotosExportSession(getApplicationContext());
		this.photos = session.getPhotos();
		
		Log.d(TAG, "Exporting " + photos.size() + " photos...");
		new Thread(savePhotos).start();
	}

	/**
	 * =====================================================================================================================
	 * Background Tasks
	 * =====================================================================================================================
	 */

	private Runnable savePhotos = new Runnable()
	{
		@Override
		public void run()
		{
			// This folder is named in the final notification; validateDirectory receives only the
			// group id as a relative name.
			File path = new File(Settings.ROOT, Integer.toString(group.getId()));
			FileSystemUtils.validateDirectory(Integer.toString(group.getId()));
			
			Log.d(TAG, "Exporting " + photos.size() + " photos...");
			// Errors for each photo stay inside exportPhoto, so one failed download or rejected
			// name does not stop the rest; the notification is shown once after the loop, whatever
			// the outcome.
			for(BintoPhoto photo : photos)
			{
				exportPhoto(photo);
			}
			
			Intent intent = new Intent();
			BintoNotificationsManager.getInstance(getApplicationContext()).create(intent, "Images downloaded successfully", "Images downloaded successfully", "Files are in " + path.toString(), R.drawable.icon, false);
			
			// Stop service
			stopSelf();
		}
	};
	
	/**
	 * =====================================================================================================================
	 * Utilities Methods
	 * =====================================================================================================================
	 */
	
	private void exportPhoto(BintoPhoto photo)
	{
		// Any exception, including an IOException from resolving canonical paths, is printed and
		// only this photo is skipped.
		try
		{
			Log.d(TAG, "Exporting " + photo.getThumbnailUrl());
			Bitmap image = LoadImageTask.getGenericImage(photo.getUrl());
			if(image != null)
			{
				String subDir = group.getId() + "/" + photo.getFileName();
				File fullPath = new File(Settings.ROOT, subDir);
				// A file name such as "../other/a.jpg" for group 7 resolves outside the group 7
				// folder, fails this check and is not written.
				if(!isInsideDirectory(new File(Settings.ROOT, Integer.toString(group.getId())), fullPath))
				{
					Log.w(TAG, "Skipping photo with invalid file name: " + photo.getFileName());
					return;
				}
				FileSystemUtils.saveImageToFileSystem(image, fullPath);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
	 * sibling such as a folder named 70 from passing as inside 7, and the base folder itself also
	 * fails because it lacks that separator.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws java.io.IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
