/*
 * Lets the user change the display name, the profile photo and the location sharing choice.
 * onSaveClicked saves the sharing choice locally, broadcasts when it changed, uploads a changed
 * photo and starts UpdateDisplayNameAsyncTask. That task stores the name in Settings and sends it
 * to the server. processResponse closes the screen on a valid response and otherwise shows the
 * error as a toast. Only one name update runs at a time, and it is cancelled when the screen
 * pauses.
 */
package com.dordatec.binto;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dordatec.binto.activities.BaseProfileActivity;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.BulkUIOperations;
import com.dordatec.binto.utils.SoftKeyboard;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.views.UploadUserProfileImage;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

public class EditProfileActivity extends BaseProfileActivity {

	private static final String TAG = "EditProfileActivity";

	private CheckBox cbxLocationSettings;
	private EditText txtUsername;
	private ProgressBar progressbar;
	private ImageButton btnJoin;
	private UploadUserProfileImage uploadUserProfileImage;

	private UpdateDisplayNameAsyncTask asyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editprofile);

		btnJoin = (ImageButton) findViewById(R.id.join);
		uploadUserProfileImage = (UploadUserProfileImage) findViewById(R.id.uploadUserProfile);

		cbxLocationSettings = (CheckBox) findViewById(R.id.sharelocation);
		txtUsername = (EditText) findViewById(R.id.name);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		// The checkbox starts from the stored setting, which onSaveClicked compares against to
		// detect a change.
		cbxLocationSettings.setChecked(Settings.getShareLocation(getApplicationContext()));
	}

	@Override
	protected void onPause() {
		// A cancelled save never reaches onPostExecute, so its controls are enabled here
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
			BulkUIOperations.enable(btnJoin, uploadUserProfileImage, txtUsername, cbxLocationSettings);
			progressbar.setVisibility(View.GONE);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.trackPageView(this, Analytics.Pages.EDIT_PROFILE);
	}

	@Override
	protected void setNewUserPhoto(File file) {
		uploadUserProfileImage.setNewUserPhoto(file);
		// The chosen photo is only displayed here; it is uploaded on save when the view reports
		// itself dirty.
		uploadUserProfileImage.loadImage();
	}

	public void onSaveClicked(View view) {
		// An empty name starts nothing: focus moves to the field and no setting is saved.
		if (TextUtils.isEmpty(txtUsername.getText()))
			txtUsername.requestFocus();
		else {
			// check if the location sharing setting has changed
			boolean shareLocationChanged = Settings.getShareLocation(getApplicationContext()) != cbxLocationSettings.isChecked();

			// save the user settings
			Settings.setShareLocation(getApplicationContext(), cbxLocationSettings.isChecked());
			if (shareLocationChanged) {
				// let the background service know that the location sharing setting has changed
				Log.d(TAG, "Let the background service know that the location sharing setting has changed");
				Intent intent = new Intent(SocketExtras.EVENT_SHARE_LOCATION_CHANGED);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}

			// save the user changes
			if (asyncTask == null) {
				if (uploadUserProfileImage.getIsDirty()) {
					uploadUserProfileImage.upload();
					Analytics.trackUIEvent(getApplicationContext(), "ProfileImageUpdated", Analytics.Pages.EDIT_PROFILE);
				}

				asyncTask = new UpdateDisplayNameAsyncTask();
				asyncTask.execute();
			}
		}
	}

	private void processResponse(WebServiceResponse<?> result) {
		// Cleared first so that the next save can start a new task.
		asyncTask = null;
		Log.d(TAG, "Processing login response - " + result.getErrorCode().getLoclizableMessage(getApplicationContext()));

		// Success closes the screen; failure keeps it open with the error as a toast so the user
		// can try again.
		if (!result.isValid()) {
			Context context = getApplicationContext();
			Toast.makeText(context, result.getErrorCode().getLoclizableMessage(context), Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}

	class UpdateDisplayNameAsyncTask extends AsyncTask<Void, Void, WebServiceResponse<?>> {

		@Override
		protected void onPreExecute() {
			SoftKeyboard.close(EditProfileActivity.this, txtUsername.getWindowToken());
			progressbar.setVisibility(View.VISIBLE);

			BulkUIOperations.disable(btnJoin, uploadUserProfileImage, txtUsername, cbxLocationSettings);

			super.onPreExecute();
		}

		@Override
		protected WebServiceResponse<?> doInBackground(Void... params) {
			String iemi = TeleManager.getInstance(EditProfileActivity.this).getDeviceIMEI();
			String username = txtUsername.getText().toString();
			// The name is stored locally before the server call, so Settings holds it even when
			// the update fails.
			Settings.setUsername(getApplicationContext(), username);

			return WebServices.Users.updateDisplayName(iemi, username);
		}

		@Override
		protected void onPostExecute(WebServiceResponse<?> result) {
			super.onPostExecute(result);

			// Controls come back before processResponse, which may finish the activity.
			BulkUIOperations.enable(btnJoin, uploadUserProfileImage, txtUsername, cbxLocationSettings);

			progressbar.setVisibility(View.GONE);

			processResponse(result);
		}
	}
}
