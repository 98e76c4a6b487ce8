/*
 * Reports application lifecycle events to analytics: a launch event when the process starts, and a
 * close event on termination, tagged with the name of the stored active tab when the user is in a
 * group, or with the welcome page otherwise.
 */
package com.dordatec.binto;

import android.app.Application;

import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.Analytics;

public class BintoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.trackBehaviorEvent(getApplicationContext(), "ApplicaitonLaunched", Analytics.EventActions.OS);
	}

	@Override
	public void onTerminate() {
		if (Settings.getInGroup(getApplicationContext())) {
			// Each tab activity stores its tab in onResume, so this is the last tab that was
			// brought to the front.
			int tabId = Settings.getActiveTab(getApplicationContext());
			String tabName = BintoTab.getTabName(tabId);
			Analytics.trackBehaviorEvent(getApplicationContext(), "ApplicationClosed", tabName);
		} else {
			Analytics.trackBehaviorEvent(getApplicationContext(), "ApplicationClosed", Analytics.Pages.WELCOME);
		}
		super.onTerminate();
	}
}
