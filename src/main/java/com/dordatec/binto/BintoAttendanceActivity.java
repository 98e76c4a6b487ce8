/*
 * Shows the group's attendee list from the local cache and keeps it current. One receiver,
 * registered in onCreate for five socket message types and unregistered in onDestroy, requeries
 * the list when a member joins, leaves, moves or changes name or image. onResume records the tab,
 * logs the page view and runs initParams, which binds the views and fills the list, so the list is
 * refreshed on every resume. The row count decides whether the hint bubble shows, and the invite
 * button shares a link built from the group id.
 */
package com.dordatec.binto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordatec.binto.activities.BaseActivity;
import com.dordatec.binto.adapters.UsersAdapter;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.utils.Analytics;

public class BintoAttendanceActivity extends BaseActivity {
	
	protected static final String TAG = "BintoAttendanceActivity";
	private ListView list;
	private TextView txtGroupId;
	private ProgressBar progressbar;
	
	/**
	 * One receiver instance serves all five filters, so the single unregister call in onDestroy
	 * removes every registration.
	 */
	private BroadcastReceiver socketMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// attendee list changed, refresh it.
			populateUsersListView();
		}
	};
	
	private View.OnClickListener onEditProfileClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(BintoAttendanceActivity.this, EditProfileActivity.class));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance);
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_NEW_USER));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_REMOVE_USER));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_LOCATION));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_DISPLAY_NAME_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_USER_PROFILE_IMAGE_CHANGED));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tab is stored so the close event can report which tab was showing.
		Settings.setActiveTab(getApplicationContext(), BintoTab.Attendees);
		Analytics.trackPageView(this, Analytics.Pages.ATTENDEES);
		// initParams runs here rather than in onCreate, so views are looked up and the list
		// refreshed each time the activity returns to the foreground.
		initParams();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(socketMessageReceiver);
	}
	
	
	public void onInviteClicked(View view) {
		invite();
	}
	
	public void onLeaveClicked(View view) {
		signOut();
	}
	
	/**
	 * Builds a plain-text send intent whose body ends with the current group's id and opens a
	 * chooser; it always returns true, and onInviteClicked ignores the result.
	 */
	private boolean invite() {
		Analytics.trackUIEvent(getApplicationContext(), "Invite", Analytics.Pages.ATTENDEES);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);	
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "An invitation to join my Binto group");
	    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Click the link below to join my Binto group http://www.groupapp.example/invite/"+group.getId());
	    startActivity(Intent.createChooser(sendIntent, "Send Binto Invitation"));
		return true;
	}
	
	@Override
	protected void initParams() {
		super.initParams();
		list = (ListView) findViewById(R.id.attendance_listview);
		txtGroupId = (TextView) findViewById(R.id.attendance_eventid);
		// The id is shown as decimal text, e.g. group 42 shows "42".
		txtGroupId.setText(Integer.toString(group.getId()));
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// bubble is assigned here so populateUsersListView can show or hide it.
		bubble = findViewById(R.id.bubble);
		populateUsersListView();
	}
	
	/**
	 * The first call creates the users cursor, hands it to startManagingCursor so the activity
	 * lifecycle manages it, and wires an adapter carrying the edit-profile listener; later calls
	 * only requery so the same adapter sees fresh rows.
	 */
	private void populateUsersListView() {
		if (progressbar != null) {
			progressbar.setVisibility(View.INVISIBLE);
		}

		if (managedCursor == null) {
			
			BintoCacheRepository repo = new BintoCacheRepository(getApplicationContext());
			managedCursor = repo.getUsersCursor();
			startManagingCursor(managedCursor);
			UsersAdapter adapter = new UsersAdapter(getApplicationContext(), managedCursor);
			adapter.setOnEditClickedListener(onEditProfileClicked);
			list.setAdapter(adapter);
		} else {
			managedCursor.requery();
		}
		
		// With zero rows the bubble is left as it is; with more than one attendee it is hidden;
		// with exactly one it is shown unless the user has dismissed it.
		if (bubble != null && managedCursor.getCount() > 0) {
			if (managedCursor.getCount() > 1) {
				bubble.setVisibility(View.GONE);
			} else if (!bubbleDismissed){
				bubble.setVisibility(View.VISIBLE);	
			}
		}
	}
	
	@Override
	protected int getHidBubbleAnimationId() {
		return R.anim.hide_bubble_right;
	}
}
