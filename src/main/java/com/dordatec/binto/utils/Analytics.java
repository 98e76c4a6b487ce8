/*
 * Sends page views and categorised events to Google Analytics through the library's shared tracker
 * singleton. The nested classes hold the string names callers pass as pages, actions and
 * categories. Each public method fetches the tracker through getTracker, which starts a new
 * session before returning it, so every hit passes through that setup first. Callers pick the
 * category by choosing the method, not by passing it in.
 */
package com.dordatec.binto.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Analytics {

	/**
	 * Because it extends Pages, every page name is also usable as an action name, alongside the
	 * four constants declared here.
	 */
	public class EventActions extends Pages{
		
		public static final String OS = "OS";
		public static final String SERVICE = "Service";
		public static final String BACKGROUND_SERVICE = "BackgroundService";
		public static final String INVITATION = "Invitation";

	}
	
	public class Pages {
		
		public static final String WELCOME = "Welcome";
		public static final String JOIN = "Join";
		public static final String CREATE = "Create";
		public static final String ATTENDEES = "Attendees";
		public static final String GALLERY = "Gallery";
		public static final String ALBUM = "Album";
		public static final String EDIT_PROFILE = "EditProfile";
		public static final String CHAT = "Chat";
		public static final String MAP = "Map";
		
	}
	
	/**
	 * Private, so the four categories are reachable only by calling the matching track method.
	 */
	private class EventCategories {
	
		public static final String INVITATION = "Invitation";
		public static final String SERVICE = "Service";
		public static final String BEHAVIOR = "Behavior";
		public static final String UI = "UI";

	}

	public static void trackPageView(Context context, String page) {
		getTracker(context).trackPageView(page);
	}
	
	public static void trackUIEvent(Context context, String action, String label) {
		// Events without an explicit value are sent with value 0.
		getTracker(context).trackEvent(EventCategories.UI, action, label, 0);
	}

	public static void trackUIEvent(Context context, String action, String label, int value) {
		getTracker(context).trackEvent(EventCategories.UI, action, label, value);
	}

	public static void trackBehaviorEvent(Context context, String action, String label) {
		getTracker(context).trackEvent(EventCategories.BEHAVIOR, action, label, 0);
	}

	public static void trackServiceEvent(Context context, String action, String label) {
		getTracker(context).trackEvent(EventCategories.SERVICE, action, label, 0);
	}
	
	public static void trackInvitationEvent(Context context, String action, String label) {
		getTracker(context).trackEvent(EventCategories.INVITATION, action, label, 0);
	}
	
	/**
	 * Runs startNewSession and enables debug mode on the singleton on every call, not just the
	 * first.
	 */
	private static GoogleAnalyticsTracker getTracker(Context context) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
    	tracker.startNewSession("UA-00000000-0", 10, context);
    	tracker.setDebug(true);
    	return tracker;
	}
}
