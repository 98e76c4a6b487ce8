package com.dordatec.binto.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

/**
 * Service used to perform logout operation in background 
 */
public class LogoutService extends Service
{
	/**
	 * =====================================================================================================================
	 * Declarations
	 * =====================================================================================================================
	 */
	
	// Member
	private BintoGroup group;
	/**
	 * Captured on the main thread before the worker runs.
	 */
	private String imei;
	
	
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
		imei = TeleManager.getInstance(getApplicationContext()).getDeviceIMEI();
		// The server call and the deletion would block, so they run off the main thread.
		new Thread(onStartImpl).start();		
	}
	
	/**
	 * =====================================================================================================================
	 * Background Tasks
	 * =====================================================================================================================
	 */
	
	private Runnable onStartImpl = new Runnable()
	{
		// Order: the socket is stopped first so no messages arrive while leaving. The image cache
		// is deleted afterwards.
		@Override
		public void run()
		{
			// Stop socket service
			stopService(new Intent(getApplicationContext(), SocketService.class));
			
			// Calling logout on server
			WebServices.Groups.leave(imei, group.getId());
			
			// Remove cache directory
			File cache = new File(Settings.CACHED_IMAGES);
			// The return value is ignored, so a failed deletion still ends the service.
			removeDirectory(cache);
			
			// Stop service
			stopSelf();
		}
	};
	
	/**
	 * =====================================================================================================================
	 * Utilities Methods
	 * =====================================================================================================================
	 */
	
	public static boolean removeDirectory(File path)
	{
		// Returns true when the path is missing or fully deleted. Returns false for null, for a
		// plain file (which is not deleted), or on the first entry that fails to delete, leaving
		// the rest in place.
		if (path != null)
		{
			if (!path.exists())
			{
				return true;
			}
			else
			{
				if (path.isDirectory())
				{
					// Get a listing of the directory content
					String[] dirContents = path.list();
					// For each element in the directory, delete it
					if (dirContents != null)
					{
						// Deletion is depth first: a directory can only be removed once it is
						// empty.
						for (int i = 0; i < dirContents.length; i++)
						{
							// Create a File object for this element in the directory
							File entry = new File(path, dirContents[i]);
							// Determine if the element is a sub-directory
							if (entry.isDirectory())
							{
								// Recursively delete the sub-directory
								if (!removeDirectory(entry)) return false;
							}
							else
							{
								// Attempt to delete the file
								if (!entry.delete())
								{
									return false;
								}
							}
						}
					}
					// Once the directory is empty, delete the directory itself
					return path.delete();
				}
			}
		}
		return false;
	}
}
