/*
 * Reacts to connectivity broadcasts by checking the active network; when the saved state is not
 * connected, it stops SocketService, sends NETWORK_CONNECTIVITY_LOST locally and records an
 * analytics event.
 */
package com.dordatec.binto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.dordatec.binto.utils.Analytics;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * ====================================================================================================================
	 * Declarations
	 * ====================================================================================================================
	 */

	private boolean isConnected = true;

	/**
	 * ====================================================================================================================
	 * General Event Handlers
	 * ====================================================================================================================
	 */

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Check the state of the active network connection
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network sets the flag false and a CONNECTED network sets it true; any other
		// state, such as CONNECTING, leaves the value from the previous broadcast, which starts as
		// true.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if(activeNetwork == null)
		{
			isConnected = false;
		}
		else if (activeNetwork.getState() == NetworkInfo.State.CONNECTED)
		{
			isConnected = true;
		}

		// In case network is lost (Isn't connected)
		if (!isConnected)
		{
			// Stop socket service
			context.stopService(new Intent(context, SocketService.class));
			
			// Send network connectivity broadcast
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SocketExtras.NETWORK_CONNECTIVITY_LOST));
			
			// Track event
			Analytics.trackServiceEvent(context, "NetworkLost", Analytics.EventActions.BACKGROUND_SERVICE);
		}
	}

}
