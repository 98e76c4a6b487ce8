/*
 * Keeps a set of selected photo IDs in a private SharedPreferences file named by TAG. Each ID is
 * stored as its decimal string key with the value true. getPhotos turns the keys back into cached
 * BintoPhoto objects.
 */
package com.dordatec.binto.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoPhoto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotosExportSession {

	/**
	 * Also used as the preferences file name, so renaming it loses any stored selection.
	 */
	private static final String TAG = "PhotosExportSession";
	
	private Context context;
	
	public PhotosExportSession(Context context)
	{
		this.context = context;
	}
	
	public boolean add(int photoId)
	{
		String key = getKey(photoId);
		
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(key, true);

		// commit writes synchronously and returns false if the write failed.
		return editor.commit();
	}
	
	public boolean remove(int photoId)
	{
		String key = getKey(photoId);
		
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Removing an ID that is not stored writes nothing and still reports success.
		if (preferences.contains(key))
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key); 
			return editor.commit();
		}
		return true;
	}
	
	public boolean exists(int photoId)
	{
		String key = getKey(photoId);
		
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		return preferences.contains(key);
	}
	
	public void clear()
	{
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	
	public List<BintoPhoto> getPhotos()
	{
		BintoCacheRepository photos = new BintoCacheRepository(context);
		List<BintoPhoto> ret = new ArrayList<BintoPhoto>(); 

		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Map<String, ?> values = preferences.getAll();

		for(String photoId: values.keySet())
		{
			// Assumes every key was written by getKey; any other key would throw
			// NumberFormatException here.
			int id = Integer.parseInt(photoId);
			BintoPhoto photo = photos.getPhoto(id);
			// IDs with no cached photo are skipped, so the list can be shorter than getCount().
			if (photo != null)
			{
				ret.add(photo);
			}
		}
		
		return ret;
	}
	
	private String getKey(int photoId)
	{
		return Integer.toString(photoId);
	}

	public int getCount() {
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Map<String, ?> values = preferences.getAll();
		// Counts stored keys, including IDs whose photo is no longer in the cache.
		return values.size();
	}
}
