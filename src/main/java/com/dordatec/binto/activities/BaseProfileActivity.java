/*
 * Base activity for screens that let the user set an avatar picture. A context menu offers the
 * camera or the gallery. Both paths end with the picture in one temporary file under
 * Settings.ROOT, which is handed to setNewUserPhoto for subclasses to use. onCreate builds that
 * file before any menu action can need it. The request code decides in onActivityResult how the
 * result is stored. Like BaseActivity, it sets the background flag in Settings in onResume and
 * onPause.
 */
package com.dordatec.binto.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dordatec.binto.R;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.BitmapUtils;
import com.dordatec.binto.utils.FileSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BaseProfileActivity extends Activity {
    private static final String TAG = "BintoLoginActivity";
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    private final int SELECT_PHOTO = 0;
    private final int TAKE_PHOTO = 1;

    /**
     * Shared by both paths: the camera writes straight into it, and a gallery pick is re-encoded
     * into it. Each new choice overwrites the previous picture.
     */
    private File avatarFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FileSystemUtils.validateDirectory(null);
        avatarFile = new File(Settings.ROOT,
                Settings.AVATAR_FILE_NAME_TEMP);
    }

    @Override
    protected void onResume() {
        Settings.setIsInBackground(getApplicationContext(), false);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Settings.setIsInBackground(getApplicationContext(), true);
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.login_dialog_text);
        MenuInflater inflater = getMenuInflater();
        // The inflated menu's camera and gallery item ids are the ones onContextItemSelected
        // checks.
        inflater.inflate(R.menu.contextmenu_lead_full, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(TAG, item.getTitle().toString() + " selected");

        if (item.getItemId() == R.id.camera) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            // With EXTRA_OUTPUT set, the camera app writes the full image to avatarFile instead of
            // returning it in the result intent. That is why the TAKE_PHOTO branch reads the file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(avatarFile));

            startActivityForResult(intent, TAKE_PHOTO);

        } else if (item.getItemId() == R.id.gallery) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);

        }

        // Returns the superclass result even when a camera or gallery item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d(TAG, "onActivityResult = " + requestCode + "/" + resultCode);

        // On cancel or failure, nothing is written and setNewUserPhoto is not called.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedImage = imageReturnedIntent.getData();

                        // The picked image is decoded by BitmapUtils and saved to avatarFile as
                        // PNG. PNG ignores the quality value of 100.
                        Bitmap yourSelectedImage = BitmapUtils.decodeUri(getApplicationContext(),
                                selectedImage);
                        FileOutputStream out = new FileOutputStream(avatarFile);
                        yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();

                        setNewUserPhoto(avatarFile);

                    } catch (IOException e) {
                        // On an I/O error the failure is only logged, and setNewUserPhoto is
                        // skipped.
                        Log.e("TEST", "IOException " + e);
                        e.printStackTrace();
                    }
                }
                break;

            case TAKE_PHOTO:
                // Take a photo with a camera
                if (FileSystemUtils.getExternalStorageState().canWrite) {
                    // Runs only when external storage reports it can be written; otherwise the
                    // camera result is dropped. The file is resized and aligned in place before
                    // being handed on.
                    File avatar = new File(avatarFile.getAbsolutePath());
                    BitmapUtils.resizeAndAlignImage(avatar);

                    setNewUserPhoto(avatarFile);
                }
                break;
        }
    }

    /**
     * Empty hook; subclasses override it to receive the finished avatar file.
     */
    protected void setNewUserPhoto(File file) {

    }
}
