package com.dordatec.binto.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class BintoNotificationsManager {

	/**
	 * Tag name is only a label for log lines and is not used in this class.
	 */
	public static final String TAG = "IORunNotification";
	
	private static BintoNotificationsManager mInstance = null;
	private NotificationManager mNotificationManager;
	private Context context;
	/**
	 * Every notification posted by create uses this id, so a new one replaces the previous one
	 * instead of stacking.
	 */
	private final int DEFAULT_ID = 0; // For now, use one NE only				

	public BintoNotificationsManager(Context context)
	{
		this.context = context;
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Lazy singleton without synchronization; the first caller's context is kept for the life of
	 * the process, and later contexts are ignored.
	 */
	public static BintoNotificationsManager getInstance(Context context)
	{
        if (mInstance == null)
        {
        	mInstance = new BintoNotificationsManager(context);
        }
        return mInstance;
	}
		
	   /**
     * Put a notification into the notification status bar.
     */
    public void create(final Intent onClickIntent, String tickerText, String contentTitle, String contentText, int icon, boolean soundAndVibrate) {

        // Reuse the activity if it is already at the top of the stack.
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Defaults stay at zero unless soundAndVibrate is set, so a quiet notification makes no
        // sound, vibration or light.
        Notification notification = new Notification();
        
        if (soundAndVibrate)
        {
	        /* Sound*/
		    notification.defaults |= Notification.DEFAULT_SOUND;
	
		    // Vibrate and lights
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
		    
		// The PendingIntent to launch our activity if the user selects this notification
	    final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.icon  = icon; 
        notification.tickerText = tickerText;
        
        // Remove the notification once the user selects it
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Send the notification.
        mNotificationManager.notify(DEFAULT_ID, notification);
    }
    
    /**
     * Only DEFAULT_ID (0) is ever posted here, so other ids have nothing to cancel.
     */
    public void cancel(int notificationId) {
        mNotificationManager.cancel(notificationId);
    }
    
    public void cancelAll() {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancelAll();
    }
}
