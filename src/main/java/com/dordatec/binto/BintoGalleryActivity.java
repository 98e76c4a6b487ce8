/*
 * Pages through the group's cached photos one at a time and shows each photo's owner and age in a
 * header. onCreate binds views, builds the adapter over the photos cursor, jumps to the position
 * passed in the launching intent's EXTRA_DATA (0 when absent) and refreshes the header on every
 * page change. Sharing sends the locally cached image file for the current photo; back finishes
 * the activity, and onDestroy releases the adapter.
 */
package com.dordatec.binto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordatec.binto.activities.BaseActivity;
import com.dordatec.binto.adapters.GalleryAdapter;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.utils.Analytics;
import com.dordatec.binto.utils.FileSystemUtils;
import com.dordatec.binto.views.AvatarImage;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BintoGalleryActivity extends BaseActivity {
	
	private ProgressBar progressbar;
	
	private ViewPager viewpager;
	private TextView txtOwnerName;
	private TextView txtTimestamp;
	private AvatarImage avatar;
	private GalleryAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		initParams();
		// The adapter must exist before setCurrentItem and updateHeader, since updateHeader does
		// nothing while adapter is null.
		populatePhotosGridView();
		int startpos = getIntent().getIntExtra(SocketExtras.EXTRA_DATA, 0); 
		viewpager.setCurrentItem(startpos);
		updateHeader(startpos);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateHeader(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tab is stored so the close event can report which tab was showing.
		Settings.setActiveTab(getApplicationContext(), BintoTab.Album);
		Analytics.trackPageView(this, Analytics.Pages.GALLERY);
	}
	
	private void populatePhotosGridView() {
		if (managedCursor == null) {
			BintoCacheRepository repo = new BintoCacheRepository(getApplicationContext());
			managedCursor = repo.getPhotosCursor();
			adapter = new GalleryAdapter(getApplicationContext(), managedCursor);
			viewpager.setAdapter(adapter);
		} else {
			managedCursor.requery();
		}
	}
	
	@Override
	protected void onDestroy() {
		// adapter is created during onCreate, so it is set by the time this runs; it is released
		// before the base class teardown.
		adapter.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the gallery directly and reports the key as handled; other keys get default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onShareClicked(View view) {
		// The shared stream is the file in the image cache folder named from the photo URL by
		// createCachedFileName, so the chooser receives a local file rather than the URL.
		final BintoPhoto photo = adapter.getPhoto(viewpager.getCurrentItem());
		final String photoName = FileSystemUtils.createCachedFileName(photo.getUrl());
		final File cachefolder = FileSystemUtils.getImageCacheFolder();
		
		Intent intent = new Intent(Intent.ACTION_SEND);			
		intent.setType("image/jpg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cachefolder, photoName))); 
		startActivity(Intent.createChooser(intent, "Share Binto Image using:"));
	}
	
	public void onNextImage(View view) {
		int count = viewpager.getAdapter().getCount();
		int current = viewpager.getCurrentItem();
		if (count > current) {
			viewpager.setCurrentItem(current + 1, true);
		}
	}
	
	public void onPreviousImage(View view) {
		int current = viewpager.getCurrentItem();
		// Stops at the first page: position 0 leaves the pager where it is.
		if (current > 0) {
			viewpager.setCurrentItem(current - 1, true);
		}
	}
	
	@Override
	protected void initParams() {
		progressbar = (ProgressBar) findViewById(R.id.gallery_pb);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		txtOwnerName = (TextView) findViewById(R.id.gallery_info_username);
		txtTimestamp = (TextView) findViewById(R.id.gallery_info_timestamp);
		avatar = (AvatarImage) findViewById(R.id.avatar);
		progressbar.setVisibility(View.GONE);
	}
	
	private void updateHeader(int position) {
		if (adapter != null) {
			// A scroll event is logged for each header update, including the initial one from
			// onCreate.
			Analytics.trackUIEvent(getApplicationContext(), "PhotoScroll", Analytics.Pages.GALLERY);
			BintoCacheRepository repo = new BintoCacheRepository(getApplicationContext());
			BintoPhoto photo = adapter.getPhoto(position);
			BintoUser user = repo.getUser(photo.getUserId());			
			// The owner name falls back to the numeric user id, e.g. user 17 missing from the
			// cache shows "17", with the avatar set from the id alone.
			String ownerName = Integer.toString(photo.getUserId());
			if (user != null) {
				ownerName = user.getDisplayName();
				avatar.setUser(user);
			} else {
				avatar.setUser(photo.getUserId());
			}
			txtOwnerName.setText(ownerName);
			updateTimeStamp(photo);
		}
	}
	
	public void updateTimeStamp(final BintoPhoto photo){		
		// Date values are instants, so the UTC calendar does not change the comparison; a photo
		// taken within the last minute shows "Few seconds ago...", and older ones get a relative
		// string with minute resolution that switches to an absolute date past one week.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));    
		cal.add(Calendar.MINUTE, -1);
		Date nowMinusOneMinute = cal.getTime();
		if(nowMinusOneMinute.before(photo.getTime())){
			txtTimestamp.setText("Few seconds ago...");
		}else{
			txtTimestamp.setText(
					DateUtils.getRelativeDateTimeString(getApplicationContext(), 
							photo.getTime().getTime(),
							DateUtils.MINUTE_IN_MILLIS, 
							DateUtils.WEEK_IN_MILLIS, 0));
		}	
	}
}
