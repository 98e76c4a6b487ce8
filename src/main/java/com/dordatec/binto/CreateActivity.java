/*
 * Creates a new group for the device and joins it, from a screen where the user enters a display
 * name, a group description and an optional profile photo. A tap on create runs
 * CreateEventAsyncTask, which updates the display name, creates the group, leaves any previously
 * active group and joins the new one, returning whichever response ended the chain.
 * processResponse then either shows the error as a toast or clears the cache, restarts
 * SocketService and opens BintoTabActivity. The form controls stay disabled while the task or a
 * photo upload runs, and come back when either finishes or the screen resumes.
 */
package com.dordatec.binto;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.BulkUIOperations;
import com.dordatec.binto.utils.ServicesUtils;
import com.dordatec.binto.utils.SoftKeyboard;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.views.GroupDescriptionEditText;
import com.dordatec.binto.views.UploadUserProfileImage;
import com.dordatec.binto.webservice.ErrorCode;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

public class CreateActivity extends BaseProfileActivity {

	private ImageButton btnCreate;
	private UploadUserProfileImage uploadUserProfileImage;
	private EditText txtUsername;
	private GroupDescriptionEditText txtDescription;
	private ProgressBar progressbar;

	/**
	 * Non-null means a create is in progress; this blocks a second tap, and onPause cancels the
	 * task.
	 */
	private CreateEventAsyncTask asyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create);

		btnCreate = (ImageButton) findViewById(R.id.create);
		uploadUserProfileImage = (UploadUserProfileImage) findViewById(R.id.uploadUserProfile);
		uploadUserProfileImage.setUploadCompletedCallback(profileImageUploaded);

		txtUsername = (EditText) findViewById(R.id.name);
		txtDescription = (GroupDescriptionEditText) findViewById(R.id.description);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	@Override
	protected void onPause() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A task cancelled in onPause never re-enables the controls itself, so they are restored
		// here each time the screen comes back.
		BulkUIOperations.enable(uploadUserProfileImage, txtUsername, txtDescription, btnCreate);
		progressbar.setVisibility(View.GONE);

		Analytics.trackPageView(this, Analytics.Pages.CREATE);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the welcome screen and finishes this one, and the key event is still passed
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The upload view runs this when the photo upload completes, re-enabling the controls that
	 * setNewUserPhoto disabled.
	 */
	private Runnable profileImageUploaded = new Runnable() {

		@Override
		public void run() {
			BulkUIOperations.enable(uploadUserProfileImage, txtUsername, txtDescription, btnCreate);
		}
	};

	@Override
	protected void setNewUserPhoto(File file) {
		// The chosen photo is uploaded at once, and the form stays disabled until
		// profileImageUploaded runs.
		uploadUserProfileImage.setNewUserPhoto(file);
		uploadUserProfileImage.upload();

		Analytics.trackUIEvent(getApplicationContext(), "ProfileImageUpdated", Analytics.Pages.CREATE);
		BulkUIOperations.disable(uploadUserProfileImage, txtUsername, txtDescription, btnCreate);
	}

	public void onCreateClicked(View view) {
		if (asyncTask == null) {
			asyncTask = new CreateEventAsyncTask();
			asyncTask.execute();
		}
	}

	private void processResponse(WebServiceResponse<?> result) {
		// Cleared first so that a later tap can start a new task, whether this one failed or not.
		asyncTask = null;

		if (result.getErrorCode().getCode() != ErrorCode.NONE) {
			Context context = getApplicationContext();
			Toast.makeText(context, result.getErrorCode().getLoclizableMessage(context), Toast.LENGTH_SHORT).show();
		} else {
			// On success the cache is cleared and SocketService is stopped if it is running. It is
			// then started again with the in-group flag set, before the tab screen opens.
			BintoCacheRepository cache = new BintoCacheRepository(getApplicationContext());
			cache.clearCache();

			if (ServicesUtils.isServiceRunning(this.getApplicationContext(), SocketService.class))
				stopService(new Intent(this, SocketService.class));
			Settings.setInGroup(getApplicationContext(), true);
			startService(new Intent(this, SocketService.class));
			startActivity(new Intent(this, BintoTabActivity.class));
			finish();
		}
	}

	class CreateEventAsyncTask extends AsyncTask<Void, Void, WebServiceResponse<?>> {

		@Override
		protected void onPreExecute() {
			SoftKeyboard.close(CreateActivity.this, txtDescription.getWindowToken());
			progressbar.setVisibility(View.VISIBLE);

			BulkUIOperations.disable(uploadUserProfileImage, txtUsername, txtDescription, btnCreate);

			super.onPreExecute();
		}

		@Override
		protected WebServiceResponse<?> doInBackground(Void... params) {
			String iemi = TeleManager.getInstance(CreateActivity.this).getDeviceIMEI();
			String username = txtUsername.getText().toString();

			// update the display name
			WebServiceResponse<Void> updateNameResponse = WebServices.Users.updateDisplayName(iemi, username);
			
			// The group is created only after the name update succeeds; otherwise the name
			// response, with its error code, is returned.
			if(updateNameResponse.getErrorCode().getCode() == ErrorCode.NONE) {
				// create the group
				WebServiceResponse<BintoGroup> response = WebServices.Groups.create(iemi, txtDescription.getText().toString(), true, true, true);
				// A refused create is returned as it is, so processResponse shows the server's
				// message.
				if (response.isValid()) {
					Analytics.trackUIEvent(getApplicationContext(), "EventCreated", Analytics.Pages.CREATE);

					BintoGroup group = response.getResponse();

					// Any previously active group is left first. The leave response is not
					// checked, so the join runs even if leaving fails.
					BintoGroup oldGroup = BintoGroup.getActiveGroup(getApplicationContext());
					if (oldGroup != null) {
						WebServices.Groups.leave(iemi, oldGroup.getId());
						Analytics.trackBehaviorEvent(getApplicationContext(), "EventChanged", Analytics.Pages.CREATE);
					}
					
					// join the group
					WebServiceResponse<BintoGroup> joinGroupResponse = WebServices.Groups.join(iemi, group.getId());
					// A failed join is returned so processResponse shows its error, and the new
					// group is then not stored.
					if (joinGroupResponse.getErrorCode().getCode() != ErrorCode.NONE) {
						return joinGroupResponse;
					}
					
					// store the group in the application preferences
					group = joinGroupResponse.getResponse();
					// The group from the join response, not the one from the create response, is
					// the one written to preferences.
					group.storeInPreferences(getApplicationContext());
					Analytics.trackUIEvent(getApplicationContext(), "EventJoined", Analytics.Pages.CREATE);
					
					return joinGroupResponse;
				}
				return response;
			}
			
			// otherwise return the update name response
			return updateNameResponse;
		}

		@Override
		protected void onPostExecute(WebServiceResponse<?> result) {
			super.onPostExecute(result);

			// Controls are enabled and the progress bar hidden before processResponse, which on
			// success finishes the activity.
			BulkUIOperations.enable(uploadUserProfileImage, txtUsername, txtDescription, btnCreate);
			progressbar.setVisibility(View.GONE);

			processResponse(result);
		}
	}
}
