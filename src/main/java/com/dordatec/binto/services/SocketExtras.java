/*
 * Holds the action names, extra keys and integer codes that the socket processor, location
 * listener and network receiver use for local broadcasts. Each TYPE_ code is a value of the "type"
 * field that SocketMessagesProcessor.process switches on, and maps to the MESSAGE_ action with the
 * same suffix. Broadcasts put the code in EXTRA_TYPE and the payload in EXTRA_DATA.
 */
package com.dordatec.binto.services;

/**
 * Class that contain the broadcast extra's on which {@link SocketService} raises events
 */
public class SocketExtras
{
	// Messages
	public static final String	MESSAGE_PING									= "com.dordatec.binto.services.socket.ping";
	/**
	 * Receivers filter on these action strings, so each must stay distinct.
	 */
	public static final String	MESSAGE_MESSAGE									= "com.dordatec.binto.services.socket.message";
	public static final String	MESSAGE_PHOTO									= "com.dordatec.binto.services.socket.photo";
	public static final String	MESSAGE_LOCATION								= "com.dordatec.binto.services.socket.location";
	public static final String	MESSAGE_NEW_USER								= "com.dordatec.binto.services.socket.newuser";
	public static final String	MESSAGE_REMOVE_USER								= "com.dordatec.binto.services.socket.removeuser";
	public static final String	MESSAGE_USER_DISPLAY_NAME_CHANGED				= "com.dordatec.binto.services.socket.usernamechanged";
	public static final String	MESSAGE_USER_PROFILE_IMAGE_CHANGED				= "com.dordatec.binto.services.socket.userprofileimagechanged";

	// Invocation types
	public static final String	NETWORK_CONNECTIVITY_LOST						= "com.dordatec.binto.networkconnectivitylost";

	// Handlers Flags
	public static final String	BACK_FROM_BACKGROUND							= "com.dordatec.binto.backfrombackground";

	// Intent Values
	public static final String	EXTRA_TYPE										= "com.dordatec.binto.services.intent.type";
	/**
	 * The payload type depends on the action: a message, photo or user object, a Boolean for
	 * location status, or a tab number for BACK_FROM_BACKGROUND.
	 */
	public static final String	EXTRA_DATA										= "com.dordatec.binto.services.intent.data";

	// Message Types
	public static final int		TYPE_PING										= 0;
	/**
	 * These must match the "type" values in incoming JSON; a code not listed here is not
	 * broadcast.
	 */
	public static final int		TYPE_MESSAGE									= 1;
	public static final int		TYPE_PHOTO										= 2;
	public static final int		TYPE_LOCATION									= 3;
	public static final int		TYPE_NEW_USER									= 4;
	public static final int		TYPE_REMOVE_USER								= 5;
	public static final int		TYPE_USER_DISPLAY_NAME_CHANGED					= 6;
	public static final int		TYPE_USER_PROFILE_IMAGE_CHANGED					= 7;
	
	// Misc Actions
	public static final String	EVENT_SHARE_LOCATION_CHANGED	= "com.dordatec.binto.services.event.sharelocationchanged";
	/**
	 * Sent with a user extra when a stale location is cleared, and with no extra when this device
	 * gets a new fix.
	 */
	public static final String	EVENT_LOCATION_CHANGED			= "com.dordatec.binto.services.event.locationchanged";
	/**
	 * Carries a Boolean in EXTRA_DATA: true when the provider is enabled, false when it is
	 * disabled or sharing is switched off.
	 */
	public static final String	EVENT_LOCATION_STATUS_CHANGED	= "com.dordatec.binto.services.event.locationstatuschanged";
}
