/*
 * Read-only chat message record, filled either from the current row of a BintoDB.Messages cursor
 * or from a server JSON object.
 */
package com.dordatec.binto.objects;

import android.database.Cursor;
import android.net.Uri;

import com.dordatec.binto.localcache.BintoDB;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BintoMessage implements Serializable {

	private static final long serialVersionUID = -8260920857086529111L;
	public static final int SYSTEM_MESSAGE = -1;
	
	private int id;
	private int userId;
	private String text;
	private Date time;
	
	
	/**
	 * Reads by fixed column index, so the cursor must sit on a row with the BintoDB.Messages
	 * column layout; the stored time is taken as milliseconds.
	 */
	public BintoMessage(Cursor cursor) {
		this.id = cursor.getInt(BintoDB.Messages.COLUMNS.ID.INDEX);
		this.userId = cursor.getInt(BintoDB.Messages.COLUMNS.USER_ID.INDEX);
    	this.text = cursor.getString(BintoDB.Messages.COLUMNS.TEXT.INDEX);
    	this.time = new Date(cursor.getLong(BintoDB.Messages.COLUMNS.DATETIME.INDEX));	
	}
	
	public BintoMessage(JSONObject jsonUser) throws JSONException{
		
		id = jsonUser.getInt("id");
		userId = jsonUser.getInt("userId");
		// Text arrives percent-encoded, e.g. "hi%20all" decodes to "hi all".
		text = Uri.decode(jsonUser.getString("text"));
		// The server sends seconds, so 90 becomes 90000 milliseconds.
		time = new Date(jsonUser.getLong("dateTimeUtc") * 1000);
	}
	
	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getText() {
		return text;
	}

	public Date getTime() {
		return time;
	}
}
