/*
 * Read-only photo record holding the owner user id, full and thumbnail URLs and a time, filled
 * from a BintoDB.Photos cursor row or a server JSON object.
 */
package com.dordatec.binto.objects;

import android.database.Cursor;
import android.net.Uri;

import com.dordatec.binto.localcache.BintoDB;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BintoPhoto implements Serializable {

	private static final long serialVersionUID = -5642709527676734520L;
	private int id;
	private int userId;
	private String url;
	private String thumbnailUrl;
	private Date time;
	
	
	/**
	 * URLs are read from the cursor as stored, without the percent-decoding that the JSON
	 * constructor applies.
	 */
	public BintoPhoto(Cursor cursor) {
		this.id = cursor.getInt(BintoDB.Photos.COLUMNS.ID.INDEX);
	    this.userId = cursor.getInt(BintoDB.Photos.COLUMNS.USER_ID.INDEX);
	    this.url = cursor.getString(BintoDB.Photos.COLUMNS.URL.INDEX);
	    this.thumbnailUrl = cursor.getString(BintoDB.Photos.COLUMNS.THUMBNAIL_URL.INDEX);
	    this.time = new Date(cursor.getLong(BintoDB.Photos.COLUMNS.DATETIME.INDEX));
	}
	
	public BintoPhoto(JSONObject jsonPhoto) throws JSONException{
		
		id = jsonPhoto.getInt("id");
		userId = jsonPhoto.getInt("userId");
		url = Uri.decode(jsonPhoto.getString("url"));
		thumbnailUrl = Uri.decode(jsonPhoto.getString("thumbnailUrl"));
		// Seconds from the server are scaled to milliseconds: 90 becomes 90000.
		time = new Date(jsonPhoto.getLong("dateTimeUtc") * 1000);
	}
	
	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Date getTime() {
		return time;
	}
	
	/**
	 * Returns the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg"; with no slash
	 * lastIndexOf returns -1 and the whole URL comes back.
	 */
	public String getFileName()
	{
		int lastSlashPosition = url.lastIndexOf('/');
		return url.substring(lastSlashPosition + 1);
	}
}
