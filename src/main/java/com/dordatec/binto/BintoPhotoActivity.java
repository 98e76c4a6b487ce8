/*
 * Shows the group's photo album as a pull-to-refresh grid backed by a cursor over the local cache,
 * and lets the user add photos from the camera or gallery and export selected ones. Uploads go to
 * UploadImageService and are counted in Settings; invalidateUploadMessage turns that count into a
 * sliding upload banner, and socket photo broadcasts refresh both the banner and the grid. A view
 * flipper switches between the normal buttons (child 0) and export mode (child 1), kept in step
 * with the adapter's export state by onDownloadClicked, onSaveClicked, onKeyDown and onPause.
 * Pulling the grid fetches older photos from the web service into the cache in a background task.
 */
package com.dordatec.binto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dordatec.binto.activities.BaseActivity;
import com.dordatec.binto.adapters.PhotosAdapter;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.ExportPhotosService;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.UploadImageService;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.FileSystemUtils;
import com.dordatec.binto.utils.PhotosExportSession;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.views.PullToRefreshBase;
import com.dordatec.binto.views.PullToRefreshGridView;
import com.dordatec.binto.webservice.ErrorCode;
import com.dordatec.binto.webservice.WebServiceResponse;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;

public class BintoPhotoActivity extends BaseActivity {
    /**
     * Created on the first populatePhotosGridView call; later calls reuse it and only requery the
     * cursor.
     */
    private PhotosAdapter adapter;
    protected static final String TAG = "BintoPhotoActivity";
    private ViewFlipper viewflipper;
    private TextView txtUploadMessage;
    private View uploadMessageContainer;
    private ProgressBar progressbar;
    private PullToRefreshGridView gridview;
    private Button btnExport;
    /**
     * File the camera writes into; it is kept in the saved instance state so a result delivered to
     * a recreated activity still finds it.
     */
    private File tempFile;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int SELECT_PHOTO = 0;
    private final int TAKE_PHOTO = 1;

    /**
     * Registered only for photo messages, in onCreate, and removed in onDestroy.
     */
    private BroadcastReceiver socketMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* Invalidate the Uploads indicator */
            invalidateUploadMessage();

            /* Invalidate the photos */
            populatePhotosGridView();
        }
    };

    /**
     * Pulling the grid loads older photos; the task calls onRefreshComplete when it finishes.
     */
    private PullToRefreshBase.OnRefreshListener getOlderPhotos = new PullToRefreshBase.OnRefreshListener() {
        public void onRefresh() {
            Analytics.trackUIEvent(getApplicationContext(), "MorePhotosRequested", Analytics.Pages.ALBUM);
            new LoadOlderPhotosTask().execute();
        }
    };

    private AdapterView.OnItemClickListener onPhotoClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Start the gallery activity and pass it the position

            Intent galleryIntent = new Intent(BintoPhotoActivity.this, BintoGalleryActivity.class);
            // Only the clicked grid position is passed to the gallery, as EXTRA_DATA.
            galleryIntent.putExtra(SocketExtras.EXTRA_DATA, position);
            startActivity(galleryIntent);
        }
    };

    private Runnable exportSelectionChanged = new Runnable() {
        @Override
        public void run() {
            // Runs when the adapter's selection changes: with nothing selected the button reads
            // cancel, otherwise save. onSaveClicked handles both labels and leaves export mode
            // either way.
            if (adapter.getSelectedPhotosCount() == 0) {
                btnExport.setText(R.string.cancel);
            } else {
                btnExport.setText(R.string.save);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);

        /* Register the socket receiver */
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketMessageReceiver, new IntentFilter(SocketExtras.MESSAGE_PHOTO));

        // initParams has to come before populatePhotosGridView, which uses the grid view and
        // progress bar looked up there.
        initParams();
        populatePhotosGridView();

        // A camera photo may come back to a new instance of this activity
        if (savedInstanceState != null) {
            tempFile = (File) savedInstanceState.getSerializable("tempFile");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends export mode. The flipper's animations are removed around
        // setDisplayedChild so the switch back to child 0 happens at once, then restored for later
        // switches.
        if (adapter.getExportState()) {
            // Need to cancel the export state
            adapter.setExportState(false);

            Animation in = viewflipper.getInAnimation();
            Animation out = viewflipper.getOutAnimation();
            viewflipper.setInAnimation(null);
            viewflipper.setOutAnimation(null);
            viewflipper.setDisplayedChild(0);
            viewflipper.setInAnimation(in);
            viewflipper.setOutAnimation(out);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackPageView(this, Analytics.Pages.ALBUM);
    }

    @Override
    protected void onDestroy() {
        /* Unregister the socket receiver */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketMessageReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // 'Back' while exporting leaves the export state

        if (keyCode == KeyEvent.KEYCODE_BACK && viewflipper.getDisplayedChild() != 0) {
            // Back is consumed only while the export panel (child 1) is shown; otherwise the base
            // class handles it.
            viewflipper.setDisplayedChild(0);
            adapter.setExportState(false);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected int getHidBubbleAnimationId() {
        return R.anim.hide_bubble_left;
    }

    @Override
    protected void initParams() {
        // The superclass setup runs first; the views looked up below are used by
        // populatePhotosGridView and the export handlers.
        super.initParams();

        gridview = (PullToRefreshGridView) findViewById(R.id.photo_grid);
        gridview.setOnRefreshListener(getOlderPhotos);
        gridview.setOnItemClickListener(onPhotoClicked);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        viewflipper = (ViewFlipper) findViewById(R.id.downloadsave);
        txtUploadMessage = (TextView) findViewById(R.id.uploadmessage);
        uploadMessageContainer = findViewById(R.id.uploadmessage_container);
        btnExport = (Button) findViewById(R.id.export);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d(TAG, "onActivityResult = " + requestCode + "/" + resultCode);

        // Switches on the result code first, so any result other than RESULT_OK, such as a
        // cancelled camera or picker, is ignored and the upload count stays the same.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case SELECT_PHOTO:
                        try {
                            // If the picker returns no intent or no data, toString throws before
                            // the service starts; the exception is logged and the counter is left
                            // unchanged.
                            Uri selectedImage = imageReturnedIntent.getData();
                            Log.d(TAG, "Selected image path = " + selectedImage);

                            Intent intent = new Intent(this, UploadImageService.class);
                            // The picked content URI reaches UploadImageService as a string in
                            // EXTRA_DATA.
                            intent.putExtra(SocketExtras.EXTRA_DATA, selectedImage.toString());
                            startService(intent);

                            Analytics.trackUIEvent(getApplicationContext(), "UploadFromGallery", Analytics.Pages.ALBUM);

                            // Update number of uploads
                            int numberOfUploads = Settings.getNumberOfUploads(getApplicationContext()) + 1;
                            // The counter is kept in Settings, outside this activity;
                            // invalidateUploadMessage reads it back for the banner text. Example:
                            // two pending uploads plus this one store 3.
                            Settings.setNumberOfUploads(getApplicationContext(), numberOfUploads);

                            // Update the UI
                            invalidateUploadMessage();
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to process image", e);
                        }
                        break;

                    case TAKE_PHOTO:
                        try {
                            Intent intent = new Intent(this, UploadImageService.class);
                            // tempFile is set in onTakePictureClicked, and restored in onCreate
                            // if the activity was recreated in the meantime.
                            intent.putExtra(SocketExtras.EXTRA_DATA, tempFile.getAbsolutePath());
                            // Camera results send the local file path instead of a content URI; a
                            // null tempFile throws and is logged as in the gallery case.
                            startService(intent);

                            Analytics.trackUIEvent(getApplicationContext(), "UploadFromCamera", Analytics.Pages.ALBUM);

                            // Update number of uploads
                            int numberOfUploads = Settings.getNumberOfUploads(getApplicationContext()) + 1;
                            Settings.setNumberOfUploads(getApplicationContext(), numberOfUploads);

                            // Update the UI
                            invalidateUploadMessage();
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to process image", e);
                        }
                        break;
                }
        }

    }

    private void invalidateUploadMessage() {
        // The banner is animated only when its visibility actually changes, so repeated calls in
        // the same state just update the text.
        int numberOfOngoingUploads = Settings.getNumberOfUploads(getApplicationContext());
        Log.d(TAG, "invalidateUploadMessage, numberOfOngoingUploads=" + numberOfOngoingUploads);

        String message;
        if (numberOfOngoingUploads == 0) {
            if (uploadMessageContainer.getVisibility() != View.GONE) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_bottom);
                uploadMessageContainer.setAnimation(anim);
                anim.start();
                uploadMessageContainer.setVisibility(View.GONE);
            }
        } else {
            if (numberOfOngoingUploads > 1) {
                // Example: a count of 3 shows "Uploading 3 photos...", while a count of 1 shows
                // the singular text.
                message = String.format("Uploading %d photos...", numberOfOngoingUploads);
            } else {
                message = "Uploading photo...";
            }

            txtUploadMessage.setText(message);
            Log.d(TAG, message);

            if (uploadMessageContainer.getVisibility() == View.GONE) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_bottom);
                uploadMessageContainer.setAnimation(anim);
                // The container is made visible before the slide-in starts, so the animation can
                // be seen.
                uploadMessageContainer.setVisibility(View.VISIBLE);
                anim.start();
            }
        }
    }

    /******************************************************************************/
    /* Camera Button Handler */
    public void onTakePictureClicked(View view) {
        // A new temporary jpg file is made for each capture, and the camera is told through
        // EXTRA_OUTPUT to write into it; the TAKE_PHOTO branch therefore reads tempFile instead of
        // the result intent.
        tempFile = FileSystemUtils.getTempImageFile("jpg");
        Intent picintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        picintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

        /* Take image with native camera */
        startActivityForResult(picintent, TAKE_PHOTO);
    }

    /* From Gallery Button Handler */
    public void onSelectFromGalleryClicked(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Any image MIME type may be picked; the result arrives with request code SELECT_PHOTO.
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /* Select photo to download Button Handler */
    public void onDownloadClicked(View view) {
        // Enters export mode: the flipper shows the export panel and the adapter switches to
        // selection. The button starts as cancel because nothing is selected yet.
        viewflipper.setDisplayedChild(1);
        adapter.setExportState(true);
        btnExport.setText(R.string.cancel);

        // The selected count is recorded as it stands when export mode begins.
        Analytics.trackUIEvent(getApplicationContext(), "DownloadPhotos", Analytics.Pages.ALBUM, adapter.getSelectedPhotosCount());

        // Make sure to clear the photos export session
        (new PhotosExportSession(getApplicationContext())).clear();
    }

    /**************************************************************************/
    private void populatePhotosGridView() {
        // Make sure the progress bar is unseen
        if (progressbar != null) {
            progressbar.setVisibility(View.INVISIBLE);
        }

        // Load the photos to the adapter
        if (managedCursor == null) {
            // First call only: the display width is given to the adapter and used as the grid
            // column width, and the cache's photo cursor backs the adapter. Later calls just
            // requery that same cursor.
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();

            gridview.setColumnWidth(width);

            BintoCacheRepository cache = new BintoCacheRepository(getApplicationContext());
            managedCursor = cache.getPhotosCursor();
            adapter = new PhotosAdapter(getApplicationContext(), managedCursor, width);
            // Hooks up the listener that switches the export button between cancel and save.
            adapter.setOnSelectionChangedListener(exportSelectionChanged);
            gridview.setAdapter(adapter);
        } else {
            managedCursor.requery();
        }

        if (bubble != null) {
            // Show/hide according to the cursor size
            if (managedCursor.getCount() > 0) {
                // With photos present the bubble is hidden. With none, it is shown only if it was
                // not dismissed, and otherwise left as it is.
                bubble.setVisibility(View.GONE);
            } else if (!bubbleDismissed) {
                bubble.setVisibility(View.VISIBLE);
            }
        }

        // Scroll to last photo
        gridview.scrollToBottom();
    }

    /******************************************************************************/
    /* Save Button Handler */
    public void onSaveClicked(View view) {
        // The count comes from the export session, not the adapter; with zero the export service
        // is not started.
        PhotosExportSession session = new PhotosExportSession(getApplicationContext());

        int selectedPictures = session.getCount();
        if (selectedPictures != 0) {
            if (selectedPictures == 1) {
                Toast.makeText(getApplicationContext(), R.string.export_message_exporting_photo, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.export_message_exporting_photos, Toast.LENGTH_SHORT).show();
            }

            /* Start the service that will export the pictures */
            Intent intent = new Intent(this, ExportPhotosService.class);
            // The intent carries no extras.
            startService(intent);
        }

        // Export mode ends whether or not anything was exported, so this handler is also the
        // cancel action.
        viewflipper.setDisplayedChild(0);
        adapter.setExportState(false);
    }

    /**
     * Runs the web request off the UI thread, then requeries the grid's cursor and ends the pull
     * indicator on the UI thread.
     */
    class LoadOlderPhotosTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            BintoCacheRepository cache = new BintoCacheRepository(getApplicationContext());
            String iemi = TeleManager.getInstance(getApplicationContext()).getDeviceIMEI();
            // The oldest cached photo id is passed to the photos call along with the device id and
            // the group id.
            int photoId = cache.getOldestPhotoId();

            WebServiceResponse<Iterable<BintoPhoto>> res = WebServices.Groups.Get.photos(iemi, group.getId(), photoId);
            // Results are stored only when the error code is ErrorCode.NONE. Any other code is
            // logged and the cache is left unchanged, but onPostExecute still runs.
            if (res.getErrorCode().getCode() == ErrorCode.NONE) {
                for (BintoPhoto photo : res.getResponse()) {
                    cache.savePhoto(photo);
                }
            } else {
                Log.e(TAG, "Failed to load old photos - " + res.getErrorCode().getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs after doInBackground even on an error code, so the requery and
            // onRefreshComplete also stop the pull indicator after a failed request.
            managedCursor.requery();
            gridview.onRefreshComplete();
        }
    }
}
