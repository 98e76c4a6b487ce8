/*
 * Lets a user pick a display name and a group number and join that group, then moves on to the tab
 * screen. onCreate prefills the number, onJoinClicked checks the fields and starts one background
 * task, and that task leaves any different current group, saves and sends the name, then joins.
 * While the task runs the controls are disabled. processResponse either shows the error or clears
 * the cache, restarts the socket service, marks the user as in a group and opens the tabs. The
 * asyncTask field is shared by all of these to stop duplicate requests.
 */
package com.dordatec.binto;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dordatec.binto.activities.BaseProfileActivity;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.BulkUIOperations;
import com.dordatec.binto.utils.ServicesUtils;
import com.dordatec.binto.utils.SoftKeyboard;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.views.GroupNumberEditText;
import com.dordatec.binto.views.UploadUserProfileImage;
import com.dordatec.binto.webservice.ErrorCode;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

public class JoinActivity extends BaseProfileActivity
{
	private static final String TAG = "JoinActivity";
	
	private ImageButton btnJoin;
	private UploadUserProfileImage uploadUserProfileImage;
	private EditText txtUsername;
	private GroupNumberEditText viewGroupNumber;
	private ProgressBar progressbar;

	/**
	 * Non-null only while a join request is pending; onJoinClicked checks it, and processResponse
	 * and onPause reset it to null.
	 */
	private JoinGroupAsyncTask asyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.join);
		
		btnJoin = (ImageButton) findViewById(R.id.join);
		uploadUserProfileImage = (UploadUserProfileImage) findViewById(R.id.uploadUserProfile);
		txtUsername = (EditText) findViewById(R.id.name);
		viewGroupNumber = (GroupNumberEditText) findViewById(R.id.groupnumber);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		
		// Prefill order: the active group's id wins, and the stored referring id is used only when
		// positive. A nonzero intent extra then overrides either, so an active group 12 with extra
		// 34 shows 34.
		BintoGroup activeGroup = BintoGroup.getActiveGroup(getApplicationContext()); 
		if (activeGroup != null)
		{
			viewGroupNumber.setGroupNumber(activeGroup.getId());
		}
		else
		{
			int storedId = Settings.getReferringGroupId(getApplicationContext());
			if (storedId > 0)
				viewGroupNumber.setGroupNumber(storedId);
		}
		
		// 0 is the default when no extra was sent, and it is the same value onJoinClicked treats
		// as no group entered.
		final int receivedEvent = getIntent().getIntExtra(SocketExtras.EXTRA_DATA, 0);
		if(receivedEvent != 0)
		{
			viewGroupNumber.setGroupNumber(receivedEvent);
		}
	}

	@Override
	protected void onPause()
	{
		// Cancelling on pause means onPostExecute never runs, so the task is dropped and the
		// controls are enabled here, or Join would stay blocked on return.
		if (asyncTask != null)
		{
			asyncTask.cancel(true);
			asyncTask = null;
			BulkUIOperations.enable(btnJoin, uploadUserProfileImage, txtUsername, viewGroupNumber);
			progressbar.setVisibility(View.GONE);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Analytics.trackPageView(this, Analytics.Pages.JOIN);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back always opens the welcome screen and finishes this activity, rather than
			// returning to whatever launched it.
			Intent intent = new Intent(this, WelcomeActivity.class); //going back to Welcome screen
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void setNewUserPhoto(File photo)
	{		
		// A newly chosen photo is uploaded at once, independent of the join request.
		uploadUserProfileImage.setNewUserPhoto(photo);
		uploadUserProfileImage.upload();
		Analytics.trackUIEvent(getApplicationContext(), 
    			"ProfileImageUpdated", Analytics.Pages.JOIN);
	}

	public void onJoinClicked(View v)
	{
		// Validation focuses the first missing field; a group number of 0 counts as unset.
		if (TextUtils.isEmpty(txtUsername.getText()))
		{
			txtUsername.requestFocus();
		}
		else if (viewGroupNumber.getGroupNumber() == 0)
		{
			viewGroupNumber.focus();
		}
		else
		{
			// A click while a request is already pending does nothing.
			if (asyncTask == null)
			{
				asyncTask = new JoinGroupAsyncTask();
				asyncTask.execute();
			}
		}
	}
	
	private void processResponse(WebServiceResponse<?> response)
	{
		// Resetting the field first lets the user press Join again after an error.
		asyncTask = null;
		
		Log.d(TAG, "Processing login reesponse - " + response.getErrorCode().getLoclizableMessage(getApplicationContext()));
		
		// Any code other than NONE, whether from the name update or from the join, is shown as a
		// toast and the user stays on this screen.
		if(response.getErrorCode().getCode() != ErrorCode.NONE)
		{
			Context context = getApplicationContext();
			Toast.makeText(context, response.getErrorCode().getLoclizableMessage(context), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The cached data belongs to the previous group, so it is dropped before switching.
			BintoCacheRepository dataMgr = new BintoCacheRepository(getApplicationContext());
			dataMgr.clearCache();
			
			//If the socket is running, kill it so the new one can start with the new group.
			if(ServicesUtils.isServiceRunning(getApplicationContext(), SocketService.class))
			{
				stopService(new Intent(this, SocketService.class));
			}
			
			Settings.setInGroup(getApplicationContext(), true);//Mark the current user as being in group

			// The service is started fresh after any running instance was stopped above, and then
			// the tab screen replaces this one.
			startService(new Intent(this, SocketService.class));
			startActivity(new Intent(this, BintoTabActivity.class));
			finish();
		}
	}

	class JoinGroupAsyncTask extends AsyncTask<Void, Void, WebServiceResponse<?>>
	{
		@Override
		protected void onPreExecute()
		{
			SoftKeyboard.close(JoinActivity.this, txtUsername.getWindowToken());
			
			progressbar.setVisibility(View.VISIBLE);
			// The controls stay disabled until onPostExecute or onPause enables them again.
			BulkUIOperations.disable(btnJoin, uploadUserProfileImage, txtUsername, viewGroupNumber);
			super.onPreExecute();
		}

		@Override
		protected WebServiceResponse<?> doInBackground(Void... params)
		{
			WebServiceResponse<?> result;
			
			String imei =  TeleManager.getInstance(JoinActivity.this).getDeviceIMEI();
			int newGroupId = viewGroupNumber.getGroupNumber();
			
			BintoGroup currentGroup = BintoGroup.getActiveGroup(getApplicationContext()); //Check if user was in group
			// The user leaves only when they were in a different group, so re-entering the same
			// number skips this step. The leave result is ignored and the join goes ahead
			// regardless.
			if ((currentGroup != null) && (currentGroup.getId() != newGroupId)) //if the user was in group and the entered group is different		
			{
				WebServices.Groups.leave(imei, currentGroup.getId());//Leave the current group
				Analytics.trackBehaviorEvent(getApplicationContext(), "EventChanged", Analytics.Pages.JOIN);
			}
			
			String name = txtUsername.getText().toString();
			
			// The name is saved locally before the server call, so it is kept even if the update
			// fails.
			Settings.setUsername(getApplicationContext(), name);//Store the new username in preferences
			WebServiceResponse<Void> userUpdateResponse = WebServices.Users.updateDisplayName(imei, name);//Send update name to server
			
			// A failed name update stops the flow here: the join is never tried and that error
			// becomes the result.
			if(userUpdateResponse.getErrorCode().getCode() != ErrorCode.NONE)
			{
				result = userUpdateResponse;
			}
			else
			{
				WebServiceResponse<BintoGroup> joinGroupUpdateResponse = WebServices.Groups.join(imei, newGroupId);
				result = joinGroupUpdateResponse;
				// Only a successful join saves the returned group to preferences.
				if(joinGroupUpdateResponse.getErrorCode().getCode() == ErrorCode.NONE)
				{					
					BintoGroup group = joinGroupUpdateResponse.getResponse();
					group.storeInPreferences(getApplicationContext());
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(WebServiceResponse<?> result)
		{
			super.onPostExecute(result);
			
			// The controls are enabled before processResponse, which may finish the activity on
			// success.
			BulkUIOperations.enable(btnJoin, uploadUserProfileImage, txtUsername, viewGroupNumber);
			progressbar.setVisibility(View.GONE);
			processResponse(result);
		}
	}
}
