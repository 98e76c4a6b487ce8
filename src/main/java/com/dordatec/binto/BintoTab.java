/*
 * Integer ids for the four tabs, as passed to Settings.setActiveTab, with a lookup from id to
 * name.
 */
package com.dordatec.binto;

public class BintoTab {

	public static final int Attendees = 0;
	public static final int Chat = 1;
	public static final int Album = 2;
	public static final int Map = 3;

	public static String getTabName(int tabId) {
		// Any id other than the four constants yields this empty string.
		String tabName = "";
		switch (tabId) {
		case Attendees:
			tabName = "Attendees";
			break;
		case Chat:
			tabName = "Chat";
			break;
		case Album:
			tabName = "Album";
			break;
		case Map:
			tabName = "Map";
			break;
		}

		return tabName;
	}

}
