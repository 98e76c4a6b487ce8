/*
 * Holds preference key names, storage paths and static helpers that read and write app state in
 * the default shared preferences. Every write opens its own editor and commits synchronously.
 * Several setters read the current value first and write nothing when it is unchanged, which also
 * skips their side effects such as analytics events. Group keys live in the nested Group class
 * under a common prefix.
 */
package com.dordatec.binto.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordatec.binto.utils.Analytics;

import java.util.Date;

public class Settings {
	public static final String PREFERENCES = "BintoPrefs";
	public static final String PLAYSOUNDS = "PLAYSOUNDS";
	
	public static final String IS_IN_BACKGROUND = "IS_IN_BACKGROUND";
	public static final String SENT_TO_BACKGROUND_TIME = "SENT_TO_BACKGROUND_TIME";
	public static final String C2DM_REGISTRATION_KEY = "C2DM_REGISTRATION_KEY";
	public static final String ACTIVE_TAB = "ACTIVE_TAB";
	public static final String USER_ID = "USER_ID";
	public static final String LOGGED_TO_EVENT = "LOGGED_TO_EVENT";
	public static final String EVENT_ID = "EVENT_ID";
	public static final String SERVER_URL = "SERVER_URL";
	public static final String SERVER_PORT = "SERVER_PORT";
	public static final String NUMBER_OF_UPLOADS = "NUMBER_OF_UPLOADS";
	public static final String GROUP_REFERRAL_FROM_INVITATION = "GROUP_REFERRAL_FROM_INVITATION";
	public static final String IS_FIRST_RUN = "IS_FIRST_RUN";
	public static final String KEEP_ALIVE_INTERVAL = "KEEP_ALIVE_INTERVAL";
	public static final String LOCATION_INTERVAL = "LOCATION_INTERVAL";
	public static final String SHARE_LOCATION = "SHARE_LOCATION";
	public static final String REMOVE_CACHE_ON_SIGNOUT = "REMOVE_CACHE_ON_SIGNOUT";
	public static final String IS_IN_GROUP = "IS_IN_GROUP";
	public static final String USER_NAME = "USER_NAME";	
	
	// Group data keys
	public class Group
	{
		/**
		 * Every group key starts with this prefix, so GROUP_ID is stored as
		 * "GROUP_CONTEXTGROUP_ID" and cannot match a top-level key such as USER_ID.
		 */
		public static final String CONTEXT = "GROUP_CONTEXT";
		public static final String GROUP_ID = CONTEXT + "GROUP_ID";
		public static final String GROUP_DESCRIPTION = CONTEXT + "GROUP_DESCRIPTION";
		public static final String GROUP_MESSAGES_ENABLED = CONTEXT + "GROUP_MESSAGES_ENABLED";
		public static final String GROUP_PHOTOS_ENABLED = CONTEXT + "GROUP_PHOTOS_ENABLED";
		public static final String GROUP_LOCATION_ENABLED = CONTEXT + "GROUP_LOCATION_ENABLED";
		public static final String GROUP_SERVER_URL = CONTEXT + "GROUP_SERVER_URL";
		public static final String GROUP_SERVER_PORT = CONTEXT + "GROUP_SERVER_PORT";
		public static final String GROUP_SERVER_KEEP_ALIVE_INTERVAL = CONTEXT + "GROUP_SERVER_KEEP_ALIVE_INTERVAL";
		public static final String GROUP_MAX_LOCATION_INTERVAL_SECS = CONTEXT + "GROUP_MAX_LOCATION_INTERVAL_SECS";
		public static final String GROUP_USER_ID = CONTEXT + "GROUP_USER_ID";
	}

	//image publish values
	public static final int IMAGE_MAX_SIZE = 500;
    
	private static final String TAG = "Settings";
	
	//external storage values
	public static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Binto/";
	public static final String SAVED_IMAGES_FOLDER = "images/";
	
	/**
	 * Absolute path under ROOT, whereas SAVED_IMAGES_FOLDER is only a relative folder name.
	 */
	public static final String CACHED_IMAGES = ROOT +"ImageCache/";
	public static final String AVATAR_FILE_NAME = "userphoto.png";
	public static final String AVATAR_FILE_NAME_TEMP = "userphoto_temp.png";
	
	/**
	 * Writes only on a real change: going to the background stamps SENT_TO_BACKGROUND_TIME with
	 * the current epoch milliseconds, and coming back resets it to 0. Because the getter defaults
	 * to true, a first call with true writes nothing and the time stays 0.
	 */
	static public void setIsInBackground(Context context,Boolean isOnBackground)
	{
		
		boolean value = getIsInBackground(context);
		// Mixing boolean and Boolean unboxes the argument, so values are compared, not references.
		if (value != isOnBackground)
		{
			Log.d(TAG, "isOnBackground = " + isOnBackground);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(IS_IN_BACKGROUND, isOnBackground);
			if (isOnBackground)
			{
				editor.putLong(SENT_TO_BACKGROUND_TIME, new Date().getTime());
			}
			else
			{
				editor.putLong(SENT_TO_BACKGROUND_TIME, 0);
			}
			editor.commit(); 			
		}
	}
	
	static public Boolean getIsInBackground(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
		// Defaults to true, so before any call the app counts as in the background.
		return prefs.getBoolean(IS_IN_BACKGROUND, true);
	}
	
	/**
	 * Epoch milliseconds of the last switch to background, or 0 when never set or after returning
	 * to the foreground.
	 */
	static public long getSentToBackgroundTime(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getLong(SENT_TO_BACKGROUND_TIME, 0);
	}
	
	/**
	 * Saves and reports only a real change, so repeated calls with the same value send no
	 * analytics event; the commit happens before the event is sent.
	 */
	static public void setShareLocation(Context context,Boolean isSharingEnabled)
	{		
		boolean value = getShareLocation(context);
		if (value != isSharingEnabled)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SHARE_LOCATION, isSharingEnabled);
			editor.commit();	
			if (isSharingEnabled)
			{
				Analytics.trackUIEvent(context, "LocationShareEnabled", Analytics.Pages.EDIT_PROFILE);
			}
			else
			{
				Analytics.trackUIEvent(context, "LocationShareDisabled", Analytics.Pages.EDIT_PROFILE);
			}
		}
	}
	
	static public Boolean getShareLocation(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
		// Sharing counts as on until a value has been stored.
		return prefs.getBoolean(SHARE_LOCATION, true);
	}
	
	/**
	 * Writes unconditionally; getActiveTab returns 0 when nothing was stored.
	 */
	static public void setActiveTab(Context context,int activeTab)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(ACTIVE_TAB, activeTab);
		editor.commit();			
	}
	
	static public int getActiveTab(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
		return prefs.getInt(ACTIVE_TAB, 0);
	}
	
	static public void setNumberOfUploads(Context context,int numberOfUploads)
	{
		Log.d(TAG, "setNumberOfUploads = " + numberOfUploads);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(NUMBER_OF_UPLOADS, numberOfUploads);
		editor.commit();			
	}
	
	static public int getNumberOfUploads(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(NUMBER_OF_UPLOADS, 0);
	}		
	
	/**
	 * Also sets IS_FIRST_RUN back to true, so the next getIsFirstRun returns true once more.
	 */
	static public void setReferringGroupId(Context context,int referringGroupId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(GROUP_REFERRAL_FROM_INVITATION, referringGroupId);
		editor.putBoolean(IS_FIRST_RUN, true);
		editor.commit();					
	}
	
	static public int getReferringGroupId(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(GROUP_REFERRAL_FROM_INVITATION, 0);						
	}	
	
	/**
	 * Read-and-clear: returns true when the flag is absent or set, and writes false at once, so
	 * only the first of two calls in a row returns true.
	 */
	static public boolean getIsFirstRun(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean firstRun = prefs.getBoolean(IS_FIRST_RUN, true);	
		if (firstRun)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(IS_FIRST_RUN, false);
			editor.commit();
		}
		return firstRun;						
	}	
	
	/**
	 * Writes unconditionally; getInGroup reports false until a value has been stored.
	 */
	static public void setInGroup(Context context,Boolean isShareingEnabled)
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(IS_IN_GROUP, isShareingEnabled);
		editor.commit();				
	}
	
	static public Boolean getInGroup(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_IN_GROUP, false);
	}
	
	/**
	 * Compares ignoring case, so changing only the capitals, e.g. "abc" to "ABC", is neither saved
	 * nor tracked.
	 */
	static public void setUsername(Context context,String username)
	{
		String value = getUsername(context);
		if (!value.equalsIgnoreCase(username))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USER_NAME, username);
			editor.commit();	
			Analytics.trackUIEvent(context, "NameUpdated", Analytics.Pages.EDIT_PROFILE);
		}
	}
	
	static public String getUsername(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when unset, which keeps the comparison in setUsername working on
		// a non-null value.
		return prefs.getString(USER_NAME, "");
	}
		
}
