/*
 * Saves a Play Store install referrer as the referring group id, which JoinActivity prefills when
 * no group is active.
 */
package com.dordatec.binto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordatec.binto.preferences.Settings;

public class PlayStoreInvitationReceiver extends BroadcastReceiver
{
    private static final String TAG = "PlayStoreInvitationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getExtras().getString("referrer");
        Log.d(TAG, "Referrer: " + referrer);

        try
        {
            // The referrer must be a plain integer. A missing or non-numeric value throws and is
            // only logged, so the stored id stays unchanged.
            int groupId = Integer.parseInt(referrer);
            Settings.setReferringGroupId(context, groupId);
            Log.e(TAG, "Referral group id stored successfully");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to store referral group id", e);
        }
    }
}
