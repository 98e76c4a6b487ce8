/*
 * Holds one group's server settings, feature flags and user id, and caches them in the app's
 * default shared preferences. storeInPreferences writes every field under the Settings.Group keys
 * in one commit, and getActiveGroup reads them back into a new instance, so both methods must use
 * the same keys and value types. A stored group id of 0, or no stored id at all, means there is no
 * active group.
 */
package com.dordatec.binto.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordatec.binto.preferences.Settings;

import java.io.Serializable;

public class BintoGroup implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable by this class while the fields
	 * stay compatible, instead of relying on a computed value.
	 */
	private static final long serialVersionUID = 6471968933162336237L;
	private static final String TAG = "BintoGroup";
	
	private int id;
	private String description;
	private boolean messagesEnabled;
	private boolean photosEnabled;
	private boolean locationEnabled;
	private String serverUrl;
	private int serverPort;
	private int serverKeepAliveInterval;
	private int maxLocationIntervalSecs;
	private int userId;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isMessagesEnabled() {
		return messagesEnabled;
	}
	public void setMessagesEnabled(boolean messagesEnabled) {
		this.messagesEnabled = messagesEnabled;
	}
	public boolean isPhotosEnabled() {
		return photosEnabled;
	}
	public void setPhotosEnabled(boolean photosEnabled) {
		this.photosEnabled = photosEnabled;
	}
	public boolean isLocationEnabled() {
		return locationEnabled;
	}
	public void setLocationEnabled(boolean locationEnabled) {
		this.locationEnabled = locationEnabled;
	}
	public int getServerKeepAliveInterval() {
		return serverKeepAliveInterval;
	}
	public void setServerKeepAliveInterval(int serverKeepAliveInterval) {
		this.serverKeepAliveInterval = serverKeepAliveInterval;
	}
	public int getMaxLocationIntervalSecs() {
		return maxLocationIntervalSecs;
	}
	public void setMaxLocationIntervalSecs(int maxLocationIntervalSecs) {
		this.maxLocationIntervalSecs = maxLocationIntervalSecs;
	}
	public int getServerPort() {
		return serverPort;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getServerUrl() {
		return serverUrl;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	
	/**
	 * Writes all ten fields through one editor, so they become visible together at the commit; a
	 * group whose id is 0 can be stored, but getActiveGroup will then report no group.
	 */
	public void storeInPreferences(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Settings.Group.GROUP_ID, this.id);
		editor.putInt(Settings.Group.GROUP_MAX_LOCATION_INTERVAL_SECS, this.maxLocationIntervalSecs);
		editor.putInt(Settings.Group.GROUP_SERVER_KEEP_ALIVE_INTERVAL, this.serverKeepAliveInterval);
		editor.putInt(Settings.Group.GROUP_SERVER_PORT, this.serverPort);
		editor.putInt(Settings.Group.GROUP_USER_ID, this.userId);
		editor.putString(Settings.Group.GROUP_DESCRIPTION, this.description);
		editor.putBoolean(Settings.Group.GROUP_LOCATION_ENABLED, this.locationEnabled);
		editor.putBoolean(Settings.Group.GROUP_MESSAGES_ENABLED, this.messagesEnabled);
		editor.putBoolean(Settings.Group.GROUP_PHOTOS_ENABLED, this.photosEnabled);
		editor.putString(Settings.Group.GROUP_SERVER_URL, this.serverUrl);

		Log.d(TAG, "Caching group data in shared preferences (" + id + ")");
		
		// commit() writes synchronously on the calling thread; none of the puts above take effect
		// before it runs.
		editor.commit();
	}
	
	/**
	 * Returns null unless a non-zero group id is stored; each call builds a new object, so setters
	 * on the result change nothing in storage until storeInPreferences is called again.
	 */
	public static BintoGroup getActiveGroup(Context context)
	{
		BintoGroup group = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// 0 is both the default for a missing key and the no-group marker.
		int groupId = prefs.getInt(Settings.Group.GROUP_ID, 0);
		if (groupId != 0)
		{
			group = new BintoGroup();
			group.id = groupId;
			// Both intervals fall back to 60, port and user id to 0, strings to empty and flags to
			// false, so a partly written cache still gives non-null strings.
			group.maxLocationIntervalSecs = prefs.getInt(Settings.Group.GROUP_MAX_LOCATION_INTERVAL_SECS, 60);
			group.serverKeepAliveInterval = prefs.getInt(Settings.Group.GROUP_SERVER_KEEP_ALIVE_INTERVAL, 60);
			group.serverPort = prefs.getInt(Settings.Group.GROUP_SERVER_PORT, 0);
			group.userId = prefs.getInt(Settings.Group.GROUP_USER_ID, 0);
			group.description = prefs.getString(Settings.Group.GROUP_DESCRIPTION, "");
			group.locationEnabled = prefs.getBoolean(Settings.Group.GROUP_LOCATION_ENABLED, false);
			group.messagesEnabled = prefs.getBoolean(Settings.Group.GROUP_MESSAGES_ENABLED, false);
			group.photosEnabled = prefs.getBoolean(Settings.Group.GROUP_PHOTOS_ENABLED, false);
			group.serverUrl = prefs.getString(Settings.Group.GROUP_SERVER_URL, "");
		}

		return group;
	}
}
