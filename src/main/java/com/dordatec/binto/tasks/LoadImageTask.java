/*
 * Loads a bitmap into an ImageView on a background thread while a progress bar is shown. The
 * constructor cancels any earlier task stored in the view's tag and stores itself there, so only
 * the newest task for a view shows its result. onPreExecute shows the progress bar and a
 * placeholder. doInBackground reads the image from the disk cache or downloads it downsampled and
 * caches it. onPostExecute then shows the image or the placeholder, unless the task was cancelled.
 */
package com.dordatec.binto.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.dordatec.binto.R;
import com.dordatec.binto.utils.FileSystemUtils;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
{
    private static final String TAG = "LoadImageTask";

    /**
     * Kept in a field so that cancel, onCancelled and finalize can recycle it.
     */
    private Bitmap bitmap;
    private ImageView image;
    private ProgressBar progressbar;
    private String imageUrl;


    public LoadImageTask(ImageView image, ProgressBar progress, String imageUrl)
    {
    	this.imageUrl = imageUrl;
    	this.image = image;
    	
    	// Cancels the earlier task only if one is stored, which lets a reused view drop a download
    	// it no longer needs.
    	if (image.getTag(R.string.tag_task_reference) != null)
        {
            LoadImageTask lastTask = (LoadImageTask)image.getTag(R.string.tag_task_reference);
            lastTask.cancel();
        }

        // Save this task as the current one for the ImageView for task-overlap management.
        this.image.setTag(R.string.tag_task_reference, this);
        
        progressbar = progress;
    }

    /**
     * Recycles any bitmap still held when the task object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		super.finalize();
    }


    @Override
    protected void onCancelled()
    {
        if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
        }
    }


    @Override
    protected void onPreExecute()
    {
        if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
        }
        progressbar.setVisibility(View.VISIBLE);
        // The placeholder is stretched with FIT_XY until a loaded image replaces it with
        // FIT_CENTER.
        image.setImageResource(R.drawable.attenders_numberbg);
        image.setScaleType(ScaleType.FIT_XY);
    }


    @Override
    protected Bitmap doInBackground(Void... params)
    {
        bitmap = getGenericImage(imageUrl);

        // A task cancelled during the download drops its image and returns null, so no bitmap
        // outlives it.
        if(isCancelled())
        {
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }

            bitmap = null;
        }

        return bitmap;
    }


    /**
     * cancel(true) also interrupts the background thread if it is running, and the held bitmap is
     * freed at once instead of waiting for onCancelled.
     */
    public void cancel()
    {
        cancel(true);

        if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
        }
    }


    /**
     * Static, so it needs no task or view. It looks in the disk cache first and downloads only on
     * a miss.
     */
    public static Bitmap getGenericImage(String imageUrl)
    {
        Bitmap bitmap = null;
        
        // A null imageUrl throws here. An empty string or the text "null" in any case gives null
        // without touching storage or the network.
        if (!(imageUrl.length() == 0 || imageUrl.equalsIgnoreCase("null")))
        {
            String fileName = null;
            FileSystemUtils.ExternalStorageState currentState = FileSystemUtils.getExternalStorageState();
            File folder = null;

            // The cache file name and folder are computed only when storage is readable. Later,
            // the download is saved only if they were.
            if (currentState.canRead)
            {
                fileName = FileSystemUtils.createCachedFileName(imageUrl);
                folder = FileSystemUtils.getImageCacheFolder();
                bitmap = FileSystemUtils.getImageFromFileSystem(folder, fileName);
            }

            if (bitmap == null)
            {
                bitmap = loadImageFromTheWeb(imageUrl);

                // Cache the downloaded image in storage
                if ((bitmap != null) && (currentState.canWrite) && (fileName.length() > 0) && (folder != null))
                {
                    FileSystemUtils.saveImageToFileSystem(bitmap, folder, fileName);
                }
            }
        }
        
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        // A cancelled task frees its bitmap and leaves the view alone, since a newer task now owns
        // it.
        if(isCancelled())
        {
            if (bitmap != null)
            {
                bitmap.recycle();
            }
        }
        else
        {
        	progressbar.setVisibility(View.GONE);
            if (bitmap != null)
            {
            	image.setScaleType(ScaleType.FIT_CENTER);
                image.setImageBitmap(bitmap);
                if (image.getBackground() != null)
                {
                    image.getBackground().setCallback(null);
                }
                // Records which URL the view now shows.
                image.setTag(R.string.tag_image_url, imageUrl);
            }
            else
            {
                image.setImageResource(R.drawable.attenders_numberbg);
            }
        }
    }

    /**
     * Load Bitmap from the web, downscaled when larger than 500 pixels.
     *
     * @param imageUrl remote image URL
     * @return bitmap or null
     */
    private static Bitmap loadImageFromTheWeb(String imageUrl)
    {
    	Bitmap bitmap = null;

    	if (imageUrl != null && imageUrl.length() != 0)
        {
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(imageUrl);
                HttpResponse response = httpclient.execute(request);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                	final int MAX_SIZE = 500;
                	
                    HttpEntity entity = response.getEntity();

                    // BufferedHttpEntity allows you to "get" the content stream
                    // multiple times (automatically resetting it if possible).
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                    InputStream instream = bufHttpEntity.getContent();

                	//Decode image size
                	BitmapFactory.Options o = new BitmapFactory.Options();
                	// This first pass reads only outWidth and outHeight and allocates no pixels.
                	o.inJustDecodeBounds = true;

                	BitmapFactory.decodeStream(instream, null, o);
                	
                	instream.close();

                	int scale = 1;
                	
                	if(o.outHeight > MAX_SIZE || o.outWidth > MAX_SIZE) {
                		// The exponent is the power of 0.5 closest to MAX_SIZE over the larger
                		// side, rounded. For 2000x1500, 500/2000=0.25 gives exponent 2 and scale
                		// 4, so the result is 500x375. For 800 pixels, 0.625 gives about 0.68,
                		// rounded to 1, so the scale is 2 and the result is 400 pixels. For 600
                		// pixels, the exponent rounds to 0, so the image stays 600 pixels.
                		scale=(int)Math.pow(2, (int) Math.round(Math.log(MAX_SIZE / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                	}
                	
                	//Decode image
            		instream = bufHttpEntity.getContent();
                    BitmapFactory.Options options= new BitmapFactory.Options();
                    // inSampleSize keeps one pixel out of each scale-by-scale block, dividing both
                    // sides by scale.
                    options.inSampleSize = scale;
                    options.inTempStorage = new byte[16*1024];
                    bitmap = BitmapFactory.decodeStream(instream, null, options);
                }
            }
            catch (Exception e)
            {
                // Network and decode failures end here and give null, as does a status other than
                // 200.
                Log.e(TAG, "Failed to load image from: " + imageUrl, e);
            }
        }

        return bitmap;
    }
}
