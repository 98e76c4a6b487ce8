/*
 * Hosts the main tabbed screen shown while the device has an active group, and sends the user to
 * WelcomeActivity when there is none. onCreate always adds an attendance tab, adds chat, photo and
 * map tabs according to the group's enabled features, then selects the tab index passed in
 * EXTRA_DATA. Each tab indicator keeps its selection marker view in its tag. invalidateTabs uses
 * that tag to show the marker on the current tab only, after every tab change or returning intent.
 * onResume and onPause keep the background flag in Settings up to date.
 */
package com.dordatec.binto;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.utils.ServicesUtils;
import com.dordatec.binto.utils.SoftKeyboard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BintoTabActivity extends TabActivity {

	private TabHost tabHost;
	private TabHost.TabSpec spec;
	private int initialscreen;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);

		// Without an active group no tabs are built; the early return skips all setup below once
		// the welcome screen is launched.
		BintoGroup group = BintoGroup.getActiveGroup(getApplicationContext());
		if(group == null)
		{
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
		
		tabHost = getTabHost();
		tabHost.setup();

		// The default 0 selects the attendance tab. The index counts only the tabs actually added,
		// so with chat disabled and photos enabled, 1 means the photo tab.
		initialscreen = getIntent().getIntExtra(SocketExtras.EXTRA_DATA, 0);
		tabHost.getTabWidget().setDividerDrawable(null);
		setupTabs(tabHost);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// attendance
		Intent intent = new Intent().setClass(this, BintoAttendanceActivity.class);
		spec = tabHost.newTabSpec("attendance")
				.setIndicator(createTabContent(inflater, R.drawable.tab_attendance_img))
				.setContent(intent);
		tabHost.addTab(spec);

		// chat
		if (group.isMessagesEnabled()) {
			intent = new Intent().setClass(this, BintoChatActivity.class);
			spec = tabHost.newTabSpec("chat")
					.setIndicator(createTabContent(inflater, R.drawable.tab_chat_img))
					.setContent(intent);
			tabHost.addTab(spec);
		}
		
		// photos
		if (group.isPhotosEnabled()) {
			intent = new Intent().setClass(this, BintoPhotoActivity.class);
			spec = tabHost.newTabSpec("photo")
					.setIndicator(createTabContent(inflater, R.drawable.tab_photo_img))
					.setContent(intent);
			tabHost.addTab(spec);
		}

		// location
		if (group.isLocationEnabled()) {
			intent = new Intent().setClass(this, BintoMapActivity.class);
			spec = tabHost.newTabSpec("map")
					.setIndicator(createTabContent(inflater, R.drawable.tab_map_img))
					.setContent(intent);
			tabHost.addTab(spec);
		}
		
		// The tab is selected before the listener is attached, so the first selection gets no
		// callback and invalidateTabs is called explicitly below.
		tabHost.setCurrentTab(initialscreen);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				invalidateTabs();
			}
		});
		invalidateTabs();
	}
	
	@Override
	protected void onResume() {
		// Settings is told the screen is in the foreground on resume and in the background on
		// pause, in each case before the superclass call.
		Settings.setIsInBackground(getApplicationContext(), false);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Settings.setIsInBackground(getApplicationContext(), true);
		super.onPause();
	}
	
	/**
	 * Closes the soft keyboard, hides the marker of every tab, then shows only the current tab's
	 * marker; the marker is the tag set by createTabContent, so every indicator must come from
	 * that method.
	 */
	private void invalidateTabs() {
		SoftKeyboard.close(getApplicationContext(), tabHost.getWindowToken());
		for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			((View) tabHost.getTabWidget().getChildAt(i).getTag()).setVisibility(View.INVISIBLE);
		}

		((View) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getTag()).setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates one tab indicator, shows the given drawable in it and stores its R.id.selected
	 * child as the view tag that invalidateTabs toggles.
	 */
	private View createTabContent(LayoutInflater inflater, int buttonResourceId) {
		
		View view = inflater.inflate(R.layout.tab_content, null);
		view.setTag(view.findViewById(R.id.selected));
		ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setImageResource(buttonResourceId);
		return view;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// When SocketService is not running, the welcome screen is opened and this activity is
		// finished.
		if(!ServicesUtils.isServiceRunning(getApplicationContext(), SocketService.class)){
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		}
		
		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				// Returning from the background switches to the tab index carried in EXTRA_DATA,
				// defaulting to 0 and counted the same way as in onCreate.
				if (action.equalsIgnoreCase(SocketExtras.BACK_FROM_BACKGROUND)) {
					initialscreen = intent.getIntExtra(SocketExtras.EXTRA_DATA, 0);
					tabHost.setCurrentTab(initialscreen);
					invalidateTabs();
				}
			}
		}
	}

	// Hides the TabWidget's bottom strips via reflection //
	private void setupTabs(TabHost tabHost) {
		TabWidget tw = tabHost.getTabWidget();
		try {
			// Both fields are made accessible first so the reflective set does not throw
			// IllegalAccessException, then given a blank drawable.
			Field mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");
			Field mBottomRightStrip = tw.getClass().getDeclaredField("mBottomRightStrip");
			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}
			mBottomLeftStrip.set(tw, this.getResources().getDrawable(R.drawable.blank));
			mBottomRightStrip.set(tw, this.getResources().getDrawable(R.drawable.blank));
		} catch (NoSuchFieldException e) {

			// Fields not present: fall back to setStripEnabled //
			try {
				Method m = tw.getClass().getDeclaredMethod("setStripEnabled", Boolean.TYPE);
				m.invoke(tw, false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {

		}
	}
}
