package com.dordatec.binto.objects;

import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message built either from a database row or from a server JSON object.
 */
public class BintoMessage implements Serializable {

	private static final long serialVersionUID = -8260920857086529111L;
	/**
	 * Special userId value for messages that no user sent.
	 */
	public static final int SYSTEM_MESSAGE = -1;
	
	private int id;
	private int userId;
	private String text;
	private Date time;
	
	
	/**
	 * Column 0 is skipped, so columns 1 to 4 hold id, userId, text and time in epoch milliseconds.
	 */
	public BintoMessage(Cursor cursor) {
		this.id = cursor.getInt(1);
		this.userId = cursor.getInt(2);
    	this.text = cursor.getString(3);
    	this.time = new Date(cursor.getLong(4));	
	}
	
	public BintoMessage(JSONObject jsonUser) throws JSONException{
		
		id = jsonUser.getInt("id");
		userId = jsonUser.getInt("userId");
		text = Uri.decode(jsonUser.getString("text"));
		// The server sends seconds, so 1700000000 becomes 1700000000000 ms.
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
