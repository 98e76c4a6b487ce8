/*
 * Shows the cached locations of group users on a Google map and keeps them current. Local socket
 * broadcasts call inflateOverlay, which rebuilds the map's overlay list from BintoCacheRepository.
 * centerOverlays then reads that same list to zoom and pan so every marker fits; it runs on each
 * resume and when the find-me button is pressed. onResume also sends the user to the welcome
 * screen when there is no active group or SocketService is not running, and asks for GPS when
 * location sharing is on. Back opens an exit dialog whose confirmation signs the user out of the
 * group.
 */
package com.dordatec.binto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.LogoutService;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.ServicesUtils;
import com.dordatec.binto.views.UserMapOverlay;

import java.util.List;

public class BintoMapActivity extends MapActivity {
    private static final String TAG = "BintoMapActivity";

    /**
     * Active group, read once in onCreate; inflateOverlay compares its getUserId with each cached
     * user's id, and onResume treats null as having no group.
     */
    private BintoGroup group;
    private MapView mapview;

    /**
     * Registered for five socket message actions in onCreate; each one rebuilds every overlay from
     * the cache rather than updating a single marker, and does not recenter the map.
     */
    private BroadcastReceiver socketMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            inflateOverlay();
        }
    };

    /**
     * On lost connectivity the map is closed and the join screen is opened in its place.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // May be null when there is no active group; onResume then sends the user to the welcome
        // screen.
        group = BintoGroup.getActiveGroup(getApplicationContext());

        mapview = (MapView) findViewById(R.id.mapview);
        mapview.setBuiltInZoomControls(true);

        /* Register the socket receiver */
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_NEW_USER));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_REMOVE_USER));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_LOCATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_DISPLAY_NAME_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_PROFILE_IMAGE_CHANGED));

        // These registrations are paired with the unregister calls in onDestroy, so the receivers
        // stay active while the activity is paused and a broadcast then still rebuilds the
        // overlays.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                networkConnectivityLostReceiver, new IntentFilter(SocketExtras.NETWORK_CONNECTIVITY_LOST));

        // Builds the first overlays before onResume calls centerOverlays, so the first resume
        // already has markers to fit.
        inflateOverlay();
    }

    @Override
    protected void onResume() {
        // The background flag is cleared here and set again in onPause, so it follows whether this
        // screen is in the foreground.
        Settings.setIsInBackground(getApplicationContext(), false);
        Settings.setActiveTab(getApplicationContext(), BintoTab.Map);

        Analytics.trackPageView(this, Analytics.Pages.MAP);

        // Either check can call finish(), but execution carries on through the GPS check and
        // centerOverlays within this same call. The welcome screen is started once.
        if (group == null) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else if (!ServicesUtils.isServiceRunning(getApplicationContext(), SocketService.class)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }

        // The GPS prompt appears only when the user shares location; since it runs on every
        // resume, coming back from the system settings with GPS still off shows it again.
        if (Settings.getShareLocation(getApplicationContext())) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGPSActivationDialog();
            }
        }

        // Recenters on every resume, using the overlays built in onCreate or by the latest
        // broadcast.
        centerOverlays();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hides the built-in zoom buttons enabled in onCreate so they are not left showing while
        // paused.
        mapview.getZoomButtonsController().setVisible(false);
        Settings.setIsInBackground(getApplicationContext(), true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Unregister the socket receiver */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnectivityLostReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // In case the user hit the 'Back' button we show a dialog
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            // Returning true consumes Back, so the default handling does not finish the activity;
            // only the exit dialog's yes button leaves.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; no route is drawn on this map.
        return false;
    }

    private void inflateOverlay() {
        // Rebuild the overlays from the cached users that have a location
        BintoCacheRepository cache = new BintoCacheRepository(getApplicationContext());

        // The view's own overlay list is edited in place and cleared first, so users no longer in
        // the cache and old positions disappear.
        List<Overlay> overlays = mapview.getOverlays();
        overlays.clear();

        for (BintoUser user : cache.getUsersWithLocation()) {
            Log.d(TAG, "Adding map overlay for " + user.getDisplayName());
            UserMapOverlay overlay = new UserMapOverlay(user);

            // The group's own user is put at index 0, ahead of the others; every other user is
            // appended in the order the cache returns them.
            if (group != null && group.getUserId() == user.getId()) {
                // The group's own user goes first
                overlays.add(0, overlay);
            } else {
                overlays.add(overlay);
            }
        }

        // Requests a redraw so the rebuilt overlay list is shown.
        mapview.invalidate();
    }

    private void showGPSActivationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.gps_activation_message))
                .setTitle(getString(R.string.gps_activation_title))
                .setIcon(R.drawable.ic_location_place)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system location source settings; the GPS check in onResume
                        // runs again when the user comes back.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the dialog; it appears again on the next resume if
                        // GPS is still off.
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /****************************************************************************/
    /***
     * Centers all of the map overlays in the optimal map view.
     */
    public void findMeOnMapClicked(View view) {
        centerOverlays();
        Analytics.trackUIEvent(getApplicationContext(), "CenterMap", Analytics.Pages.MAP);
    }

    /**
     * Works in microdegrees (degrees times one million), the integer unit that GeoPoint and
     * zoomToSpan take. Each overlay is cast to UserMapOverlay, which holds because inflateOverlay
     * adds only that type. Example: users at 10.0,20.0 and 10.2,20.4 give a longitude span of
     * 400000, padded by 60000 each side to 19940000..20460000. The latitude span of 200000 is
     * padded by 30000 each side to 9970000..10230000. The map then zooms to 260000 by 520000 and
     * centres on 10100000, 20200000.
     */
    public void centerOverlays() {
        // 81,181,-81,-181 -- values for max/min
        int minLat = (int) (81 * 1E6);
        // Bounds start inverted, each minimum at the high end of its range and each maximum at the
        // low end, so the first overlay's coordinates replace them.
        int maxLat = (int) (-81 * 1E6);
        int minLon = (int) (181 * 1E6);
        int maxLon = (int) (-181 * 1E6);

        List<Overlay> overlays = mapview.getOverlays();

        for (int i = 0; i < overlays.size(); i++) {
            UserMapOverlay userMapOverlay = (UserMapOverlay)overlays.get(i);
            BintoUser user = userMapOverlay.getUser();

            // Each comparison keeps the smaller or larger value, scaling the degree value to
            // microdegrees and truncating to int.
            minLat = (int) (minLat > user.getLocationLat() * 1E6 ? user.getLocationLat() * 1E6 : minLat);
            maxLat = (int) (maxLat < user.getLocationLat() * 1E6 ? user.getLocationLat() * 1E6 : maxLat);

            minLon = (int) (minLon > user.getLocationLong() * 1E6 ? user.getLocationLong() * 1E6 : minLon);
            maxLon = (int) (maxLon < user.getLocationLong() * 1E6 ? user.getLocationLong() * 1E6 : maxLon);
        }

        // With no overlays the bounds stay inverted and the map is neither zoomed nor moved.
        if (overlays.size() > 0) {
            double fudgeFactor = Math.abs(maxLon - minLon);

            // A zero span comes from one user, or from users sharing one longitude; a fixed 10000
            // microdegree margin each side then gives a span of 20000 instead of zero.
            if (fudgeFactor == 0) {
                // All overlays share one longitude - add a buffer zone of 0.01 degrees
                maxLon += 0.01 * 1E6;
                minLon -= 0.01 * 1E6;
            } else {
                // The compound assignment converts the sum back to int by truncation toward zero.
                maxLon += fudgeFactor * .15;
                minLon -= fudgeFactor * .15; // Add 15% to left and right
            }

            fudgeFactor = Math.abs(maxLat - minLat);
            if (fudgeFactor == 0) {
                // All overlays share one latitude - add a buffer zone of 0.01 degrees
                maxLat += 0.01 * 1E6;
                minLat -= 0.01 * 1E6;
            } else {
                fudgeFactor *= 0.15;
                maxLat += fudgeFactor;
                minLat -= fudgeFactor; // Add 15% to top and bottom
            }

            // Spans are full widths (max minus min), and the centre is their integer midpoint.
            mapview.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
            mapview.getController().animateTo(
                    new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
        }
    }

    // Show the dialog that asks if the user really wants to leave
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_dialog))
                .setTitle(getResources().getString(R.string.exit_title))
                .setIcon(R.drawable.ic_alerts_and_states_warning)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a confirmed exit signs out; no dismisses the dialog and the
                                // map stays open.
                                signOut();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Exits group
     */
    private void signOut() {
        Analytics.trackUIEvent(getApplicationContext(), "LeaveEvent", Analytics.Pages.ATTENDEES);
        // Marks the user as out of the group before starting LogoutService and opening the welcome
        // screen; finishing keeps Back from returning to the map.
        Settings.setInGroup(getApplicationContext(), false);
        startService(new Intent(getApplicationContext(), LogoutService.class));
        // Move to Welcome screen
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
