package com.dordatec.binto.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that let the real TabActivity and TabHost run, as on a device, in place of Robolectric's
 * own; each tab's activity is created as the device's LocalActivityManager would. Register them
 * with @Config(shadows = {...}).
 */
public final class HostShadows {

	private HostShadows() {
	}

	/**
	 * Registering these replaces Robolectric's default shadow for each class.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Loaded with the app's class loader, as AppHost.nextActivity does.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName(), true, AppHost.context().getClassLoader());
			// The tab host places the decor view of the returned window in the tab.
			return Robolectric.buildActivity(type, intent).create().start().resume().get().getWindow();
		}
	}
}
