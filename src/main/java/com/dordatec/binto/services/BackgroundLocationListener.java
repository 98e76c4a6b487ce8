/*
 * Keeps GPS updates registered only while the location-sharing preference is on, sends this
 * device's fixes to the server, and clears cached locations of users that are older than the
 * group's maximum interval. The constructor runs the locationValidator Runnable at once, and it
 * reposts itself on a Handler while the group has location enabled. A local share-location-changed
 * broadcast cancels the pending run and runs it immediately. Location and provider callbacks store
 * the last fix, submit it and send local broadcasts so other components refresh.
 * unregisterListener stops the updates, the repost chain and the receiver.
 */
package com.dordatec.binto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.WebServices;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackgroundLocationListener implements LocationListener
{
	/**
	 * ====================================================================================================================
	 * Declarations
	 * ====================================================================================================================
	 */

	// Debugging
	protected static final String			TAG	= null;

	// Context
	private Context									context;

	// Misc
	private String									iemi;
	/**
	 * Read once in the constructor; every validator run reads the interval and the
	 * location-enabled flag from this same object, and its ids are used for server submits and for
	 * clearing this user's own location.
	 */
	private BintoGroup								group;
	/**
	 * Null until the first onLocationChanged; the validator resubmits it each cycle, so the server
	 * hears from this device even when it has not moved the 50 metres that trigger a new fix.
	 */
	private Location								lastKnownLocation;
	
	// Location
	private LocationManager					locationManager;

	// Handler
	private Handler handler;

	/**
	 * =====================================================================================================================
	 * System Event Handlers
	 * =====================================================================================================================
	 */
	
	private BroadcastReceiver locationShareChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The pending run is cancelled before running at once because run reposts itself;
			// without the cancel, two repost chains would run side by side.
			handler.removeCallbacks(locationValidator);
			locationValidator.run();
		}
	};
	
	/**
	 * ====================================================================================================================
	 * Timers
	 * ====================================================================================================================
	 */

	private Runnable locationValidator = new Runnable()
	{
		@Override
		public void run()
		{
			// Register or remove listener according to user preferences
			if(!Settings.getShareLocation(context))
			{
				// A non-null locationManager is the only record that updates are registered, so it
				// is set back to null after removal, which lets a later run register again.
				if(locationManager != null)
				{
					Log.d(TAG, "Removing location listener");
					locationManager.removeUpdates(BackgroundLocationListener.this);
					locationManager = null;
					// Treats switching sharing off like a disabled provider, which clears this
					// user's cached location and reports the status as off.
					onProviderDisabled(null);
				}
			}
			else
			{
				if(locationManager == null)
				{
					Log.d(TAG, "Registering location listener");
					locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					// requestLocationUpdates takes its minimum time in milliseconds. The second
					// value is a 50 metre minimum distance.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, group.getMaxLocationIntervalSecs() * 1000, 50, BackgroundLocationListener.this);
				}
			}
			
			// Validate users locations
			if(group.isLocationEnabled())
			{
				// The next run is posted ten seconds before the interval ends, so an interval of
				// 60 seconds gives a delay of 50 000 ms. The repost happens only in this branch,
				// so once the group has location disabled the chain stops until a share-location
				// broadcast runs it again.
				Log.d(TAG, "Validating location interval");
				
				// Share current location
				submitLocationTask(lastKnownLocation);
				
				// Schedule next validation
				handler.postDelayed(this, (group.getMaxLocationIntervalSecs() - 10) * 1000);
				
				// Calculate time threshold
				Calendar cal = Calendar.getInstance();
				// The threshold is now minus the interval; with 60 seconds, a user whose location
				// time is 90 seconds old is cleared and one 30 seconds old is kept.
				cal.add(Calendar.SECOND, -group.getMaxLocationIntervalSecs());
				Date threshold = cal.getTime();
				
				// Get current known users
				BintoCacheRepository repo = new BintoCacheRepository(context);
				List<BintoUser> users = repo.getUsersWithLocation();
				for(BintoUser user : users)
				{
					// If user's location time is older than threshold, remove it; users saved
					// without a location time are left as they are
					if(user.getLocationTime() != null && threshold.after(user.getLocationTime()))
					{
						// Coordinates and time are set to null in the cache, then the user is
						// broadcast so listeners learn of the change.
						repo.updateUserLocation(user.getId(), null, null, null);
						Intent intent = new Intent(SocketExtras.EVENT_LOCATION_CHANGED);
						intent.putExtra(SocketExtras.EXTRA_DATA, user);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			}
		}
	};
	
	/**
	 * ====================================================================================================================
	 * Constructors / Destructors
	 * ====================================================================================================================
	 */

	public BackgroundLocationListener(Context context)
	{
		this.context = context;
		this.iemi = TeleManager.getInstance(context).getDeviceIMEI();
		this.group = BintoGroup.getActiveGroup(context);
		
		// Listen to event
		handler = new Handler();
		// handler must be assigned before this first run because the run posts the next one on it;
		// Handler() binds to the constructing thread's looper, so later validator runs execute on
		// that thread.
		locationValidator.run();
		LocalBroadcastManager.getInstance(context).registerReceiver(locationShareChangedReceiver, new IntentFilter(SocketExtras.EVENT_SHARE_LOCATION_CHANGED));
	}

	/**
	 * After this, no further calls come from this object's handler or receiver; the cached own
	 * location is left unchanged.
	 */
	public void unregisterListener()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		handler.removeCallbacks(locationValidator);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(locationShareChangedReceiver);
	}

	/**
	 * ====================================================================================================================
	 * System Event Handlers
	 * ====================================================================================================================
	 */

	@Override
	public void onLocationChanged(Location location)
	{
		// Stored so the validator can resubmit it; this broadcast carries no extra, unlike the
		// expiry broadcast, which carries a user.
		lastKnownLocation = location;
		Intent intent = new Intent(SocketExtras.EVENT_LOCATION_CHANGED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		submitLocationTask(location);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Clears the cached location of the group's own user, then sends MESSAGE_LOCATION with no
		// extras and a status change carrying false.
		BintoCacheRepository repo = new BintoCacheRepository(context);
		repo.updateUserLocation(group.getUserId(), null, null, null);
		
		Intent resetLocationIntent = new Intent(SocketExtras.MESSAGE_LOCATION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(resetLocationIntent);
		
		Intent intent = new Intent(SocketExtras.EVENT_LOCATION_STATUS_CHANGED);
		intent.putExtra(SocketExtras.EXTRA_DATA, false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Intent intent = new Intent(SocketExtras.EVENT_LOCATION_STATUS_CHANGED);
		intent.putExtra(SocketExtras.EXTRA_DATA, true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Provider status changes are ignored; only enable and disable are reported.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * ====================================================================================================================
	 * Background Tasks
	 * ====================================================================================================================
	 */

	private void submitLocationTask(final Location location)
	{
		// The validator calls this every cycle, whether or not sharing is on and before any fix
		// exists, so both the preference and a null location are checked here. It runs on the
		// calling thread; any exception is printed so that a failed upload does not break the
		// caller.
		if (Settings.getShareLocation(context) && location != null)
		{
			try
			{
				// Send location to the server
				Double latitude = location.getLatitude();
				Double longitude = location.getLongitude();
				WebServices.Groups.Add.location(iemi, group.getId(), latitude, longitude);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
