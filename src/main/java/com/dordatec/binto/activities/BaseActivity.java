/*
 * Base activity for screens used inside a group. Each onResume reloads the active group. If there
 * is no group, or the socket service is not running, it sends the user to WelcomeActivity and
 * finishes. Settings gets a background flag that is cleared in onResume and set in onPause. A
 * local broadcast for lost network connectivity is registered in onCreate and unregistered in
 * onDestroy; it shows a toast and switches to JoinActivity. Back opens an exit dialog whose yes
 * button signs out. Subclasses must call initParams after setting their content view, because it
 * looks up the bubble views.
 */
package com.dordatec.binto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dordatec.binto.JoinActivity;
import com.dordatec.binto.R;
import com.dordatec.binto.WelcomeActivity;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.LogoutService;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.Fonts;
import com.dordatec.binto.utils.ServicesUtils;

public class BaseActivity extends Activity {
    /**
     * Subclasses may store a cursor here; onDestroy closes it and clears the field, so it must not
     * be used after that.
     */
    protected Cursor managedCursor;
    protected View bubble;
    /**
     * initParams resets this to false, and onBubbleClicked sets it to true once the user has
     * hidden the bubble.
     */
    protected boolean bubbleDismissed;
    /**
     * Refreshed on every onResume. Null means there is no active group, and in that case the
     * activity leaves for WelcomeActivity.
     */
    protected BintoGroup group;

    /**
     * Fires for the lost-connectivity broadcast at any point between onCreate and onDestroy,
     * including while the activity is paused.
     */
    private BroadcastReceiver networkConnectivityLostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.lost_connectivity, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), JoinActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                networkConnectivityLostReceiver,
                new IntentFilter(SocketExtras.NETWORK_CONNECTIVITY_LOST));
    }

    protected void initParams() {
        bubbleDismissed = false;
        // findViewById returns null if no content view is set yet, and then setTypeface on the
        // next lines throws.
        bubble = findViewById(R.id.bubble);
        TextView bubbleText = (TextView) findViewById(R.id.bubbleText);
        bubbleText.setTypeface(Fonts.getFont(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        group = BintoGroup.getActiveGroup(getApplicationContext());
        // Cleared here and set again in onPause, so the flag is true only while no screen of this
        // type is in the foreground.
        Settings.setIsInBackground(getApplicationContext(), false);

        // finish() does not stop the rest of this method, so the second check runs only when the
        // first did not already start WelcomeActivity.
        if (group == null) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else if (!ServicesUtils.isServiceRunning(getApplicationContext(), SocketService.class)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Settings.setIsInBackground(getApplicationContext(), true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (managedCursor != null) {
            managedCursor.close();
            managedCursor = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnectivityLostReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Returning true consumes the back key, so the default finish never runs; leaving happens
        // only through the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back or an outside touch cannot close it; only yes
        // (sign out) or no (stay) ends it.
        builder.setMessage(
                getResources().getString(R.string.exit_dialog))
                .setTitle(getResources().getString(R.string.exit_title))
                .setIcon(R.drawable.ic_alerts_and_states_warning)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        signOut();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Starts the hide animation and then sets the view to GONE right away. The animation id comes
     * from getHidBubbleAnimationId, so subclasses can replace it.
     */
    public void onBubbleClicked(View view) {
        Animation animation = AnimationUtils.loadAnimation(
                getApplicationContext(), getHidBubbleAnimationId());
        view.setAnimation(animation);
        animation.start();
        view.setVisibility(View.GONE);
        bubbleDismissed = true;
    }

    /**
     * Clears the in-group flag before starting LogoutService and WelcomeActivity, then records a
     * LeaveEvent and finishes this screen.
     */
    protected void signOut() {
        Settings.setInGroup(getApplicationContext(), false);
        startService(new Intent(getApplicationContext(), LogoutService.class));

        startActivity(new Intent(this, WelcomeActivity.class));
        Analytics.trackUIEvent(getApplicationContext(), "LeaveEvent", Analytics.Pages.ATTENDEES);
        finish();
    }

    /**
     * Hook for subclasses; the default is the centered hide animation.
     */
    protected int getHidBubbleAnimationId() {
        return R.anim.hide_bubble_center;
    }
}
