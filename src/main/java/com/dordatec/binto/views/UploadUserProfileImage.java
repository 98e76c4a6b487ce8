/*
 * A profile-photo view that shows the stored avatar, opens a context menu from its replace button
 * and uploads a newly chosen photo in the background. setNewUserPhoto records the new file and
 * marks the view dirty, and upload starts UploadUserAvatarTask only while it is dirty. The task
 * shows progress and disables the button on the UI thread, then sends the file through WebServices
 * on a background thread. Back on the UI thread it enables the button and redisplays the photo.
 * After a successful upload it moves the file to the fixed avatar path and clears the dirty flag.
 * The avatarFile and isDirty fields are shared between the view's methods and the task.
 */
package com.dordatec.binto.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dordatec.binto.R;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.BulkUIOperations;
import com.dordatec.binto.utils.SoftKeyboard;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

public class UploadUserProfileImage extends RelativeLayout {

	public static final String TAG = "UploadUserProfileImage";
	
	private ProgressBar progressbar;
	
	private ImageButton btnUpload;
	
	private ImageView imgAvatar;
	private ImageView imgFrame;
	private ImageView imgEmptyAvatar;
	
	/**
	 * Starts at the fixed avatar path, points at a chosen file after setNewUserPhoto, and points
	 * back at the fixed path after a successful upload.
	 */
	private File avatarFile;
	/**
	 * True from a non-null setNewUserPhoto until an upload succeeds.
	 */
	private boolean isDirty;
	
	/**
	 * Optional, and run after every finished upload, whether it succeeded or not.
	 */
	private Runnable uploadCompletedCallback;
	
	public UploadUserProfileImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	  	   
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_uploaduserprofileimage, this, true);
		
		avatarFile = new File(Settings.ROOT, Settings.AVATAR_FILE_NAME);
		
		progressbar = (ProgressBar) findViewById(R.id.upload_user_profile_progressbar);
		
		imgAvatar = (ImageView) findViewById(R.id.avatar);
		imgFrame = (ImageView) findViewById(R.id.frame);
		imgEmptyAvatar = (ImageView) findViewById(R.id.empty_avatar);
	   	btnUpload = (ImageButton) findViewById(R.id.replace_photo);
		isDirty = false;
		
		// The context must be an Activity, or the cast that registers the context menu throws
		// ClassCastException.
		btnUpload.setOnClickListener(onReplaceClick);
		((Activity) context).registerForContextMenu(btnUpload);
		
		// With no stored photo, the layout's empty state is left as inflated.
		if(avatarFile.exists()){
			loadImage();
		}
  	}
	
	public OnClickListener onReplaceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnUpload.showContextMenu();
		}
	};
	
	public void loadImage(){
		// Repeats the existence check, so a call with no file on disk changes nothing on screen.
		if(avatarFile.exists()){
		
			progressbar.setVisibility(View.INVISIBLE);
			imgFrame.setImageResource(R.drawable.user_photo_frame);
			imgEmptyAvatar.setVisibility(View.INVISIBLE);
			imgAvatar.setVisibility(View.VISIBLE);
			imgAvatar.setImageDrawable(Drawable.createFromPath(avatarFile.getPath()));
		}
	}
	
	public boolean getIsDirty(){
			return this.isDirty;
	}
	
	public void setUploadCompletedCallback(Runnable uploadCompletedCallback) {
		this.uploadCompletedCallback = uploadCompletedCallback;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Disables the button as well as the container, since the button handles its own clicks.
		btnUpload.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	public void setNewUserPhoto(File saveFile) {
		
		// A null file is ignored, keeping the previous file and dirty flag, and the preview is not
		// refreshed here.
		if(saveFile != null){
			isDirty = true;
			avatarFile = saveFile;
		}
	}
	
	public void upload(){
		// Does nothing when clean, so calling upload again after a success does not resend the
		// photo.
		if(avatarFile != null && isDirty){
			new UploadUserAvatarTask().execute();
		}
	}
	
	class UploadUserAvatarTask extends AsyncTask<Void, Void, WebServiceResponse<?>>{
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, swapping in the empty frame for
			// the duration of the upload.
			SoftKeyboard.close(getContext(), btnUpload.getWindowToken());
			progressbar.setVisibility(View.VISIBLE);
			BulkUIOperations.disable(btnUpload);
			imgFrame.setImageResource(R.drawable.user_photo_frame_empty);
			imgEmptyAvatar.setVisibility(View.VISIBLE);
			imgAvatar.setVisibility(View.INVISIBLE);
			
			super.onPreExecute();
		}

		@Override
		protected WebServiceResponse<?> doInBackground(Void... params) {
			// The device id from TeleManager is sent along with the file to updateProfileImage.
			String iemi = TeleManager.getInstance(getContext()).getDeviceIMEI();
			File avatar = new File(avatarFile.getAbsolutePath());

			Log.d(TAG, "Uploading new user photo");
			WebServiceResponse<Void> uploadeImageResponse =
					WebServices.Users.updateProfileImage(iemi, avatar);

			// Only a valid response waits 2000 ms on the background thread, delaying
			// onPostExecute, and an interruption is just printed.
			if (uploadeImageResponse.isValid()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return uploadeImageResponse;
		}
		
		@Override
		protected void onPostExecute(WebServiceResponse<?> result) {
			super.onPostExecute(result);
			// Reads the error code on every result, including a successful one.
			Log.d(TAG, "User's avatar image uploaded - ErrorCode=" + result.getErrorCode().getLoclizableMessage(getContext()));
			BulkUIOperations.enable(btnUpload);
			progressbar.setVisibility(View.GONE);
			
			if(result.isValid()){
				File file = new File(Settings.ROOT, Settings.AVATAR_FILE_NAME);
				// The upload succeeded, so the new photo is moved to the fixed userphoto.png path
				// that the constructor reloads from on the next start, and is not sent again.
				avatarFile.renameTo(file);
				avatarFile = file;
				isDirty = false;
			}
			// On failure the photo stays dirty, so a later upload sends it again.
			loadImage();

			// Runs on the UI thread after the photo has been redisplayed.
			if(uploadCompletedCallback != null)
				uploadCompletedCallback.run();
		}	
       
    }
}
