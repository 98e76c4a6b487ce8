package com.dordatec.binto.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * Starts the app as the launcher does, against the stand-in server, and prints what its first
 * screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		// A random udid, so the server sees a new device on every run.
		AppHost.setUpDevice("device-" + UUID.randomUUID());
		// This names the launcher activity from the manifest.
		Intent launch = AppHost.context().getPackageManager().getLaunchIntentForPackage(AppHost.context().getPackageName());
		@SuppressWarnings("unchecked")
		Activity activity = AppHost.start((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		// android.R.id.content holds the app's layout without the window decor.
		System.out.print(AppHost.describe(activity.getWindow().getDecorView().findViewById(android.R.id.content)));
	}
}
