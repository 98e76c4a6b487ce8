/*
 * Reports whether a service of the given class appears among the running services listed by
 * ActivityManager.
 */
package com.dordatec.binto.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServicesUtils {
	
	/**
	 * Check if service is running.
	 */
	public static boolean isServiceRunning(Context context,  Class serviceType) {
		boolean serviceIsRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String serviceTypeName = serviceType.getName();
		// Integer.MAX_VALUE asks for every running service, and the loop stops at the first fully
		// qualified class-name match.
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceTypeName.equals(service.service.getClassName())) {
				serviceIsRunning = true;
				break;
			}
		}
		return serviceIsRunning;
	}

}
