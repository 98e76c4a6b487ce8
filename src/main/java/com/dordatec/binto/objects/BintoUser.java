/*
 * Describes one user as shown in a group: id, list position, display name, profile image URLs, a
 * membership flag and an optional last location. Instances come from plain values, where
 * membership is set to 1, from a BintoDB.Users cursor row, or from server JSON whose field names
 * and nulls vary between responses.
 */
package com.dordatec.binto.objects;

import android.database.Cursor;
import android.net.Uri;

import com.dordatec.binto.localcache.BintoDB;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BintoUser implements Serializable {

	private static final long serialVersionUID = 6428230117802466730L;
	
	private int id;
	private int position;
	private String displayName;
	private String profileImageUrl;
	private String profileImageThumbnailUrl;
	private int isInGroup;
	/**
	 * Boxed so that null can stand for an unknown location, distinct from a real 0 coordinate.
	 */
	private Double locationLong;
	private Double locationLat;
	private Date locationtime;
	
	
	public BintoUser(int userId, int userPosition, String userDisplayName, String userProfileImageUrl,  String userProfileImageThumbnailUrl) {
		this.id = userId;
		this.position = userPosition;
		this.displayName = userDisplayName;
		this.profileImageUrl = userProfileImageUrl;
		this.profileImageThumbnailUrl = userProfileImageThumbnailUrl;
		this.isInGroup = 1;
		}
	
	public BintoUser(Cursor c) {
		id = c.getInt(BintoDB.Users.COLUMNS.ID.INDEX);
		position = c.getInt(BintoDB.Users.COLUMNS.POSITION.INDEX);
		// The display name is percent-decoded here, while the image URLs on the next lines are
		// read as stored.
		displayName = Uri.decode(c.getString(BintoDB.Users.COLUMNS.DISPLAY_NAME.INDEX));
		profileImageUrl = c.getString(BintoDB.Users.COLUMNS.PROFILE_IMAGE_URL.INDEX);
		profileImageThumbnailUrl = c.getString(BintoDB.Users.COLUMNS.PROFILE_IMAGE_THUMBNAIL_URL.INDEX);
		isInGroup = c.getInt(BintoDB.Users.COLUMNS.IS_IN_GROUP.INDEX);
		
		// isNull is checked first so a NULL column yields null instead of whatever getDouble
		// returns for it.
		if (c.isNull(BintoDB.Users.COLUMNS.LOCATION_LONG.INDEX))
			locationLong = null;
		else
			locationLong =c.getDouble(BintoDB.Users.COLUMNS.LOCATION_LONG.INDEX);
		if (c.isNull(BintoDB.Users.COLUMNS.LOCATION_LAT.INDEX))
			locationLat = null;
		else
			locationLat =c.getDouble(BintoDB.Users.COLUMNS.LOCATION_LAT.INDEX);
		if (c.isNull(BintoDB.Users.COLUMNS.LOCATION_TIME.INDEX))
			locationtime = null;
		else
			locationtime =new Date(c.getLong(BintoDB.Users.COLUMNS.LOCATION_TIME.INDEX));	
		
	}
	
	public BintoUser(JSONObject jsonUser) throws JSONException{
		
		// Responses name the id either userId or id; userId wins when both are present.
		if (jsonUser.has("userId"))
			id = jsonUser.getInt("userId"); 
		else
			id = jsonUser.getInt("id");
		
		position = jsonUser.getInt("position");
		displayName = Uri.decode(jsonUser.getString("displayName"));
		profileImageUrl = Uri.decode(jsonUser.getString("profileImageUrl"));
		// Android's getString turns a JSON null into the text "null", which is matched here
		// case-insensitively and mapped back to a real null.
		if (profileImageUrl.equalsIgnoreCase("null"))
		{
			profileImageUrl = null;
		}
		profileImageThumbnailUrl =Uri.decode( jsonUser.getString("profileImageThumbnailUrl"));
		if (profileImageThumbnailUrl.equalsIgnoreCase("null"))
		{
			profileImageThumbnailUrl = null;
		}
		
		isInGroup = 1; // default when the response has no isInGroup flag
		// has() alone would not do: a key holding JSON null makes getInt throw.
		if (jsonUser.has("isInGroup") && !jsonUser.isNull("isInGroup"))
		{
			isInGroup = jsonUser.getInt("isInGroup");
		}
		
		// Each location part is set only when present and non-null; otherwise it stays null.
		if (jsonUser.has("lat") && !jsonUser.isNull("lat"))		
		{
			locationLat = jsonUser.getDouble("lat");
		}
		if (jsonUser.has("long") && !jsonUser.isNull("long"))
		{
			locationLong = jsonUser.getDouble("long");	
		}
		if (jsonUser.has("dateTimeUtc") && !jsonUser.isNull("dateTimeUtc"))
		{
			locationtime = new Date(jsonUser.getLong("dateTimeUtc"));
			
		}
	}
	
	public int getId() {
		return id;
	}
	
	public int getPosition() {
		return position;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public String getProfileImageThumbnailUrl() {
		return profileImageThumbnailUrl;
	}

	public Double getLocationLong() {
		return locationLong;
	}

	public Double getLocationLat() {
		return locationLat;
	}

	public Date getLocationTime() {
		return locationtime;
	}

	public int getIsInGroup() {
		return isInGroup;
	}
	
}
