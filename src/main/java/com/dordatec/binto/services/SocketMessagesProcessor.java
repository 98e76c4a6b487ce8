/*
 * Turns one parsed socket JSON message into cache updates, an optional notification and a local
 * broadcast. process reads "type" and dispatches to a handler method, which writes through
 * BintoCacheRepository and returns the stored object. process then broadcasts that object with the
 * type code. Notifications are shown only while the app is in the background. A JSONException from
 * a missing field reaches the caller before anything is broadcast.
 */
package com.dordatec.binto.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.dordatec.binto.BintoTab;
import com.dordatec.binto.BintoTabActivity;
import com.dordatec.binto.R;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.BintoNotificationsManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMessagesProcessor
{
	/**
	 * ====================================================================================================================
	 * Declarations
	 * ====================================================================================================================
	 */

	// Context
	private Context context;

	/**
	 * ====================================================================================================================
	 * Constructors
	 * ====================================================================================================================
	 */

	public SocketMessagesProcessor(Context context)
	{
		this.context = context;
	}

	/**
	 * ====================================================================================================================
	 * Methods
	 * ====================================================================================================================
	 */

	public void process(JSONObject jmessage) throws JSONException
	{
		// Stays null for a type code without a case, so nothing is broadcast.
		Intent intent = null;
		int messageType = jmessage.getInt("type");
		switch (messageType)
		{
			// A ping carries no data and changes no cache.
			case SocketExtras.TYPE_PING:
			{
				intent = new Intent(SocketExtras.MESSAGE_PING);
				break;
			}
			case SocketExtras.TYPE_MESSAGE:
			{
				intent = new Intent(SocketExtras.MESSAGE_MESSAGE);
				// The message is saved before the broadcast, so receivers that read the cache find
				// it there.
				BintoMessage message = processNewMessage(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, message);
				// The first argument is the tab to open.
				notify(BintoTab.Chat, "New Message", "New binto message", message.getText());
				break;
			}
			case SocketExtras.TYPE_PHOTO:
			{
				intent = new Intent(SocketExtras.MESSAGE_PHOTO);
				BintoPhoto photo = processNewPhoto(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, photo);
				// Photo notifications have empty body text.
				notify(BintoTab.Album, "New Photo", "New photo was uploaded", "");
				break;
			}
			case SocketExtras.TYPE_LOCATION:
			{
				intent = new Intent(SocketExtras.MESSAGE_LOCATION);
				// Location updates change the cache but never notify.
				BintoUser user = processUpdateUserLocation(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, user);
				break;
			}
			case SocketExtras.TYPE_NEW_USER:
			{
				intent = new Intent(SocketExtras.MESSAGE_NEW_USER);
				BintoUser user = processNewUser(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, user);
				notify(BintoTab.Attendees, "New User Joined", "A new user joined group", user.getDisplayName() + " has just joined the group");
				break;
			}
			case SocketExtras.TYPE_REMOVE_USER:
			{
				intent = new Intent(SocketExtras.MESSAGE_REMOVE_USER);
				BintoUser user = processRemoveUser(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, user);
				// The notification is shown even when the user was not in the cache, unlike the
				// chat system message, which needs a successful removal.
				notify(BintoTab.Attendees, "User Logged Out", "A user has left the group", user.getDisplayName() + " has just left the group");
				break;
			}
			case SocketExtras.TYPE_USER_DISPLAY_NAME_CHANGED:
			{
				intent = new Intent(SocketExtras.MESSAGE_USER_DISPLAY_NAME_CHANGED);
				BintoUser user = processUpdateUserName(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, user);
				break;
			}
			case SocketExtras.TYPE_USER_PROFILE_IMAGE_CHANGED:
			{
				intent = new Intent(SocketExtras.MESSAGE_USER_PROFILE_IMAGE_CHANGED);
				BintoUser user = processUpdateUserImage(jmessage);
				intent.putExtra(SocketExtras.EXTRA_DATA, user);
				break;
			}
		}
		
		// Broadcast the message locally
		if(intent != null)
		{
			// The code is added so that receivers handling several actions can switch on one
			// value.
			intent.putExtra(SocketExtras.EXTRA_TYPE, messageType);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public BintoUser processNewUser(JSONObject message) throws JSONException
	{
		// Read user from dto
		BintoUser user = new BintoUser(message);

		// Add it local cache
		BintoCacheRepository repo = new BintoCacheRepository(context);
		repo.saveUser(user);

		// Add new system chat message
		String text = context.getString(R.string.chat_system_newuser);
		// dateTimeUtc is in seconds and Date needs milliseconds, so 1 000 seconds becomes 1 000
		// 000 ms.
		Date time = new Date(message.getLong("dateTimeUtc") * 1000);
		repo.systemChatMessage(time, String.format(text, user.getDisplayName()));
		
		return user;
	}

	public BintoUser processRemoveUser(JSONObject jmessage) throws JSONException
	{
		// Read removed user
		BintoUser user = new BintoUser(jmessage);

		// Remove user from cache
		BintoCacheRepository repo = new BintoCacheRepository(context);
		// The chat line is added only when the repository reports that it removed a cached user.
		boolean wasRemoved = repo.removeUser(user.getId());

		// Add system message to chat
		if (wasRemoved)
		{
			String text = context.getString(R.string.chat_system_removeuser);
			Date time = new Date(jmessage.getLong("dateTimeUtc") * 1000);
			repo.systemChatMessage(time, String.format(text, user.getDisplayName()));
		}
		
		return user;

	}

	public BintoPhoto processNewPhoto(JSONObject message) throws JSONException
	{
		// Read new photo from message
		BintoPhoto photo = new BintoPhoto(message);

		// Save photo
		BintoCacheRepository repo = new BintoCacheRepository(context);
		repo.savePhoto(photo);
		
		return photo;
	}

	public BintoMessage processNewMessage(JSONObject jmessage) throws JSONException
	{
		// Read new message from json
		BintoMessage message = new BintoMessage(jmessage);

		// Save message to cache
		BintoCacheRepository repo = new BintoCacheRepository(context);
		repo.saveMessage(message);
		
		return message;
	}

	public BintoUser processUpdateUserLocation(JSONObject message) throws JSONException
	{
		// Reading message data
		int userId = message.getInt("userId");
		double lat = message.getDouble("lat");
		double lng = message.getDouble("long");
		// The time recorded is when this device processed the message; BackgroundLocationListener
		// clears the location once that time is older than the group's interval.
		long locationTime = new Date().getTime();

		// Update cache
		BintoCacheRepository repo = new BintoCacheRepository(context);
		repo.updateUserLocation(userId, lat, lng, locationTime);

		// The user is read back from the cache, so the returned object carries the coordinates
		// just written.
		return repo.getUser(userId);
	}

	private BintoUser processUpdateUserName(JSONObject message) throws JSONException
	{
		int userId = message.getInt("userId");
		String newName = message.getString("displayName");
		BintoCacheRepository repo = new BintoCacheRepository(context);
		return repo.updateUserDisplayName(userId, newName);
	}

	private BintoUser processUpdateUserImage(JSONObject message) throws JSONException
	{
		int userId = message.getInt("userId");
		// Both URLs are percent-decoded before storing, so "%20" becomes a space.
		String url = Uri.decode(message.getString("profileImageUrl"));
		String thumbnailUrl = Uri.decode(message.getString("profileImageThumbnailUrl"));
		BintoCacheRepository repo = new BintoCacheRepository(context);
		return repo.updateUserProfileImage(userId, url, thumbnailUrl);
	}

	public void notify(int tab, String ticker, String title, String text)
	{
		// Only while the background flag is set; the tab is saved as the active tab and also sent
		// in the intent, whose BACK_FROM_BACKGROUND action marks it as opened from a notification.
		if(Settings.getIsInBackground(context))
		{
			Intent intent = new Intent(context, BintoTabActivity.class);
			Settings.setActiveTab(context, tab);
			intent.putExtra(SocketExtras.EXTRA_DATA, tab);
			intent.setAction(SocketExtras.BACK_FROM_BACKGROUND);
			BintoNotificationsManager.getInstance(context).create(intent, ticker, title, text, R.drawable.icon, true);
		}
	}
}
