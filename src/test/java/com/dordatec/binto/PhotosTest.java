package com.dordatec.binto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dordatec.binto.host.AppHost;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.ExportPhotosService;
import com.dordatec.binto.services.UploadImageService;
import com.dordatec.binto.views.PullToRefreshGridView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PhotosTest extends BintoTestBase {

	private BintoPhotoActivity album;
	private GridView grid;
	private int groupId;

	/** The phone joins a group whose owner has posted the given number of photos, and opens the album. */
	private void openAlbum(String owner, int photos) throws Exception {
		groupId = otherCreatesGroup(owner, "Owner", 1, 1, 1);
		for (int i = 0; i < photos; i++) {
			postImage(owner, "/group/add/photo", "photo", groupId, png(40, 30, Color.rgb(10 * i, 0, 200)));
		}
		BintoTabActivity tabs = join(groupId, "Lior");
		awaitEvents(owner, groupId, member(owner, groupId, "Owner").getInt("userId"));
		tabs.getTabHost().setCurrentTab(BintoTab.Album);
		album = (BintoPhotoActivity) currentTab(tabs);
		grid = (GridView) ((PullToRefreshGridView) album.findViewById(R.id.photo_grid)).getChildAt(0);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == Math.min(photos, 20)));
	}

	/** Picks the photo in the gallery, from the album's Gallery button. */
	private void pickFromGallery(int id, byte[] image) {
		click(album.getWindow().getDecorView(), "Gallery");
		pickInGallery(album, id, image);
	}

	@Test
	public void galleryPhotosAreUploadedAndShownWhenTheServerSendsThemBack() throws Exception {
		openAlbum("owner-album", 1);
		View banner = album.findViewById(R.id.uploadmessage_container);
		assertEquals(View.GONE, banner.getVisibility());
		pickFromGallery(12, png(120, 90, Color.YELLOW));
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Uploading photo...", ((TextView) album.findViewById(R.id.uploadmessage)).getText().toString());
		pickFromGallery(13, png(90, 120, Color.CYAN));
		assertEquals("Uploading 2 photos...", ((TextView) album.findViewById(R.id.uploadmessage)).getText().toString());

		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 3));
		assertTrue(AppHost.waitFor(() -> thumbnailsShown(3)));
		assertTrue(AppHost.waitFor(() -> !AppHost.isRunning(UploadImageService.class)));
		assertEquals(0, Settings.getNumberOfUploads(app));
		JSONArray photos = post("owner-album", "/group/get/photos", "group_uid", groupId).getJSONArray("photos");
		Set<Integer> widths = new HashSet<>();
		for (int i = 0; i < photos.length(); i++) {
			widths.add(bounds(Uri.decode(photos.getJSONObject(i).getString("url"))).outWidth);
		}
		assertEquals(Set.of(40, 120, 90), widths);
	}

	@Test
	public void cameraPhotoIsUploadedFromItsFileAndEveryCellShowsItsThumbnail() throws Exception {
		openAlbum("owner-camera", 2);
		click(album.getWindow().getDecorView(), "Camera");
		takePhoto(album, 80, 60, ExifInterface.ORIENTATION_NORMAL);

		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 3));
		assertEquals(3, post("owner-camera", "/group/get/photos", "group_uid", groupId).getJSONArray("photos").length());
		assertTrue(AppHost.waitFor(() -> thumbnailsShown(3)));

		ActivityController<BintoPhotoActivity> recreated = Robolectric.buildActivity(BintoPhotoActivity.class).setup();
		click(recreated.get().getWindow().getDecorView(), "Camera");
		recreated.recreate();
		takePhoto(recreated.get(), 70, 50, ExifInterface.ORIENTATION_NORMAL);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 4));
	}

	/** Each of the grid's cells shows its photo's thumbnail, and none its spinner. */
	private boolean thumbnailsShown(int cells) {
		if (grid.getChildCount() != cells) {
			return false;
		}
		for (int i = 0; i < cells; i++) {
			View cell = grid.getChildAt(i);
			if (cell.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE
					|| cell.findViewById(R.id.image).getTag(R.string.tag_image_url) == null) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void pullAtTheTopOfTheAlbumLoadsOlderPhotosAndTapOpensTheGallery() throws Exception {
		openAlbum("owner-older", 21);
		PullToRefreshGridView pullView = (PullToRefreshGridView) album.findViewById(R.id.photo_grid);
		grid.setSelection(0);
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0 && grid.getFirstVisiblePosition() == 0));
		InGroupTest.pull(pullView, 100, 400);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 21));

		assertTrue(grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1)));
		BintoGalleryActivity gallery = next(BintoGalleryActivity.class);
		assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void galleryShowsEachPhotoWithItsOwnerAndShares() throws Exception {
		openAlbum("owner-gallery", 2);
		BintoGalleryActivity gallery = AppHost.start(BintoGalleryActivity.class,
				new Intent(app, BintoGalleryActivity.class).putExtra("com.dordatec.binto.services.intent.data", 1));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewpager);
		TextView owner = (TextView) gallery.findViewById(R.id.gallery_info_username);
		TextView time = (TextView) gallery.findViewById(R.id.gallery_info_timestamp);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Owner", owner.getText().toString());
		assertEquals("Few seconds ago...", time.getText().toString());

		click(gallery.getWindow().getDecorView(), "Next");
		assertEquals(1, pager.getCurrentItem());
		click(gallery.getWindow().getDecorView(), "Previous");
		assertEquals(0, pager.getCurrentItem());

		click(gallery.getWindow().getDecorView(), "Share");
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(AppHost.waitFor(shared::exists));
	}

	@Test
	public void exportSavesTheSelectedPhotosIntoTheGroupsFolder() throws Exception {
		openAlbum("owner-export", 2);
		ViewFlipper flipper = (ViewFlipper) album.findViewById(R.id.downloadsave);
		Button export = (Button) album.findViewById(R.id.export);

		click(album.getWindow().getDecorView(), "Download");
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(app.getString(R.string.cancel), export.getText().toString());
		View checkbox = grid.getChildAt(0).findViewById(R.id.checkbox);
		assertEquals(View.VISIBLE, checkbox.getVisibility());
		checkbox.performClick();
		assertEquals(app.getString(R.string.save), export.getText().toString());

		click(album, R.id.export);
		assertEquals(0, flipper.getDisplayedChild());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
		ShadowNotification notification = shadowOf(shadowOf(notifications).getAllNotifications().get(0));
		assertEquals("Images downloaded successfully", notification.getContentTitle().toString());
		File folder = new File(Settings.ROOT, Integer.toString(BintoGroup.getActiveGroup(app).getId()));
		assertEquals(1, folder.listFiles().length);
	}

	@Test
	public void saveWithNothingSelectedOnlyLeavesSelection() throws Exception {
		openAlbum("owner-none", 1);
		ViewFlipper flipper = (ViewFlipper) album.findViewById(R.id.downloadsave);
		click(album.getWindow().getDecorView(), "Download");
		click(album, R.id.export);

		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(AppHost.isRunning(ExportPhotosService.class));
	}
}
