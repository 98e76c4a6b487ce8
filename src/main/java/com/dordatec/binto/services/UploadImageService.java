/*
 * Uploads photos to the active group in the background, one worker thread per upload request. Each
 * onStart with a non-empty path in the SocketExtras.EXTRA_DATA extra adds that path to the queue,
 * raises the running count and starts a worker. The worker takes one path, copies content URIs
 * into a temporary JPEG, and posts the file through WebServices.Groups.Add.photo. The last worker
 * to finish stops the service, and onDestroy then lowers the stored pending-upload count.
 */
package com.dordatec.binto.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.utils.FileSystemUtils;
import com.dordatec.binto.utils.TeleManager;
import com.dordatec.binto.webservice.WebServices;

import java.io.File;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadImageService extends Service {

	private static final String TAG = "UploadImageService";
	
	/**
	 * Set in onStart before any worker starts, read by the workers and by
	 * loadFileFromConetentProvider, and cleared in onDestroy.
	 */
	private Context context;
	/** The files of the uploads started, each taken by one worker. */
	private final Queue<String> filePaths = new ConcurrentLinkedQueue<String>();
	/**
	 * Atomic because onStart raises it on the main thread while each worker lowers it on its own
	 * thread; it counts workers not yet finished.
	 */
	private final AtomicInteger runningUploads = new AtomicInteger();
	/**
	 * Counts every start, including ones stopped at once for a missing intent or path. Only the
	 * lifecycle callbacks on the main thread touch it.
	 */
	private int startedUploads;

	private Runnable serviceStartImpl = new Runnable() {
		@Override
		public void run() {

			
			String iemi = TeleManager.getInstance(context).getDeviceIMEI();
			BintoGroup group = BintoGroup.getActiveGroup(context);
			// Every start adds one path before it starts one worker, so each worker finds a path,
			// though not always the one its own start added.
			String filePath = filePaths.poll();

			File fileToUpload;

			// A content URI can't be opened as a File, so its image is first copied into a
			// temporary file.
			if(filePath.startsWith("content://")) {
				fileToUpload = loadFileFromConetentProvider(filePath);
			} else {
				fileToUpload = new File(filePath);
			}

			if(fileToUpload != null && fileToUpload.exists()) {
				WebServices.Groups.Add.photo(iemi, group.getId(), fileToUpload);
			}
			// The service stops after the last running upload attempt, whether or not the file
			// existed.
			if (runningUploads.decrementAndGet() == 0) {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		this.context = getApplicationContext();
		super.onStart(intent, startid); 
		// Each start stands for one upload in the pending upload count
		startedUploads++;
		if(intent != null) {
			String filePath = intent.getStringExtra(SocketExtras.EXTRA_DATA);
			if(!TextUtils.isEmpty(filePath)) {
				filePaths.add(filePath);
				runningUploads.incrementAndGet();
				new Thread(serviceStartImpl).start();
			} else {
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The pending upload count loses this service's starts but never goes below zero.
		int numberOfUploads = Settings.getNumberOfUploads(getApplicationContext());
		if(numberOfUploads > 0) {
			Settings.setNumberOfUploads(getApplicationContext(), Math.max(numberOfUploads - startedUploads, 0));
		}
		
		context = null;
	}
	
	/**
	 * Decodes the provider's stream into a bitmap and re-encodes it into a temporary JPEG file.
	 * Any exception, including the one from recycling a null bitmap when the data can't be
	 * decoded, makes it return null, which the worker treats as nothing to upload.
	 */
	private File loadFileFromConetentProvider(String filePath) {
		File file = null;
		
		try {
			Log.d(TAG, "Loading file from content provider - " + filePath);
			
			file = FileSystemUtils.getTempImageFile("jpeg");
			
			Uri selectedImage = Uri.parse(filePath);
			InputStream is = context.getContentResolver().openInputStream(selectedImage);
			
			Bitmap bitmap = BitmapFactory.decodeStream(is);    		
			is.close();
			FileSystemUtils.saveImageToFileSystem(bitmap, file);
			
			bitmap.recycle();
		} catch (Exception e) {
			Log.e(TAG, "Failed to load image from content provider", e);
			file = null;
		}
		
		return file;
	}
}
