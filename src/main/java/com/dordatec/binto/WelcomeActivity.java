package com.dordatec.binto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordatec.binto.utils.Analytics;

/**
 * Launcher screen: the user chooses to join an existing group or to create a new one.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both buttons' handlers are set in this layout by name.
		setContentView(R.layout.welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackPageView(this, Analytics.Pages.WELCOME);
	}

	/**
	 * Called from the layout, so it must stay public and take a View.
	 */
	public void onJoinClicked(View view) {
		startActivity(new Intent(this, JoinActivity.class));
		// Finished, so Back from the next screen leaves the app rather than returning here.
		finish();
	}

	public void onCreateClicked(View view) {
		startActivity(new Intent(this, CreateActivity.class));
		finish();
	}
}
