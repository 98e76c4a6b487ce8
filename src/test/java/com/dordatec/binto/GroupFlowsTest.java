/*
 * Drives the group screens end to end under Robolectric against a local server: creating, joining,
 * choosing a profile photo, editing the profile, leaving, and the failure paths. Each test starts
 * a screen through AppHost, fills its fields, taps a button, and then checks the app's stored
 * group, its running services and its toasts. Each test also checks the server's side through
 * requests made as another client, such as "owner-join". Tests that need an existing group have
 * another client create it with otherCreatesGroup and then join it through the UI. Only one test
 * stops the server, and it restarts it in a finally block so that later tests still reach it.
 */
package com.dordatec.binto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.dordatec.binto.host.AppHost;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.LogoutService;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.views.GroupNumberEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class GroupFlowsTest extends BintoTestBase {

	@Test
	public void createMakesTheGroupJoinsItAndOpensTheTabs() throws Exception {
		CreateActivity create = AppHost.start(CreateActivity.class, null);
		((EditText) create.findViewById(R.id.name)).setText("Dana");
		((EditText) create.findViewById(R.id.description)).setText("Picnic");
		// next() returns the tab screen that the tap is expected to start, so that its tab count
		// can be read.
		click(create, R.id.create);
		BintoTabActivity tabs = next(BintoTabActivity.class);

		// The created group becomes the active group, so its id and the user's own id are read
		// from what the app stored.
		BintoGroup group = BintoGroup.getActiveGroup(app);
		assertEquals("Picnic", group.getDescription());
		assertTrue(AppHost.isRunning(SocketService.class));
		// Four tabs here, against three for groups made with the flags (1, 0, 1), so the tab set
		// depends on how the group was made.
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// A second client joins so that its member lookup can confirm the creator is listed under
		// the typed name with the same user id the app stored.
		post("other", "/group/join", "group_uid", group.getId());
		assertEquals(group.getUserId(), member("other", group.getId(), "Dana").getInt("userId"));
	}

	@Test
	public void refusedCreateShowsTheServersMessage() throws Exception {
		CreateActivity create = AppHost.start(CreateActivity.class, null);
		// The tap is made with the description left empty, and the server's refusal text must
		// appear unchanged as a toast.
		click(create, R.id.create);
		assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("Missing field: description", ShadowToast.getTextOfLatestToast());
		// After a refusal no activity may start, and the create button must be enabled again for
		// another try.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(create.findViewById(R.id.create).isEnabled());
	}

	@Test
	public void joinStoresTheGroupStartsTheSocketAndOpensTheTabs() throws Exception {
		// The flags (1, 0, 1) give a group that is expected to show three tabs.
		int groupId = otherCreatesGroup("owner-join", "Owner", 1, 0, 1);
		BintoTabActivity tabs = join(groupId, "Eli");

		assertEquals(groupId, BintoGroup.getActiveGroup(app).getId());
		assertTrue(Settings.getInGroup(app));
		assertTrue(AppHost.isRunning(SocketService.class));
		assertEquals(3, tabs.getTabWidget().getTabCount());
		// member returns the server's JSON record for the named user; isInGroup 1 means the server
		// counts the user in the group.
		assertEquals(1, member("owner-join", groupId, "Eli").getInt("isInGroup"));
	}

	@Test
	public void joinAsksForNameAndNumberBeforeAnyRequest() throws Exception {
		JoinActivity join = AppHost.start(JoinActivity.class, null);
		EditText name = (EditText) join.findViewById(R.id.name);
		GroupNumberEditText number = (GroupNumberEditText) join.findViewById(R.id.groupnumber);
		// An empty name with a filled number must move focus to the name field; a filled name with
		// an empty number must move focus to the number field.
		name.setText("");
		number.setText("5");
		click(join, R.id.join);
		assertTrue(name.hasFocus());

		name.setText("Gil");
		number.setText("");
		click(join, R.id.join);
		assertTrue(number.hasFocus());
		// After idling, a hidden progress bar and the absence of any toast show that neither tap
		// sent a request.
		AppHost.idle();
		assertEquals(View.GONE, join.findViewById(R.id.progressbar).getVisibility());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void unknownNumberShowsTheServersMessage() throws Exception {
		JoinActivity join = AppHost.start(JoinActivity.class, null);
		((EditText) join.findViewById(R.id.name)).setText("Hila");
		((GroupNumberEditText) join.findViewById(R.id.groupnumber)).setGroupNumber(987654);
		// 987654 is a group number the test expects the server not to know.
		click(join, R.id.join);
		assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("There is no group with this number", ShadowToast.getTextOfLatestToast());
		// A failed join must leave no active group stored.
		assertNull(BintoGroup.getActiveGroup(app));
	}

	@Test
	public void joiningAnotherGroupLeavesTheOldOne() throws Exception {
		int first = otherCreatesGroup("owner-first", "First", 1, 1, 1);
		int second = otherCreatesGroup("owner-second", "Second", 1, 1, 1);
		join(first, "Ido");
		// Joining the second group while in the first must make the server report the user as out
		// of the first group.
		join(second, "Ido");

		assertEquals(0, member("owner-first", first, "Ido").getInt("isInGroup"));
		assertEquals(1, member("owner-second", second, "Ido").getInt("isInGroup"));
	}

	/** Opens the Join screen and picks the item of its profile photo menu. */
	private JoinActivity chooseProfilePhoto(int item) {
		JoinActivity join = AppHost.start(JoinActivity.class, null);
		RoboMenu menu = new RoboMenu(app);
		// The menu is inflated into a RoboMenu and the chosen item is passed straight to
		// onContextItemSelected, so no long press or shown menu is needed.
		join.getMenuInflater().inflate(R.menu.contextmenu_lead_full, menu);
		join.onContextItemSelected(menu.findItem(item));
		return join;
	}

	/** Picks a photo in the gallery as the profile photo of a new Join screen. */
	private JoinActivity pickProfilePhotoFromGallery() {
		JoinActivity join = chooseProfilePhoto(R.id.gallery);
		// Hands the screen a generated 64x48 red PNG as the gallery result.
		pickInGallery(join, 7, png(64, 48, Color.RED));
		return join;
	}

	@Test
	public void galleryPhotoBecomesTheUploadedAvatar() throws Exception {
		int groupId = otherCreatesGroup("owner-photo", "Owner", 1, 1, 1);
		JoinActivity join = pickProfilePhotoFromGallery();

		// The chosen photo is written to the avatar file under Settings.ROOT asynchronously, so
		// the test polls for the file before joining.
		File avatar = new File(Settings.ROOT, Settings.AVATAR_FILE_NAME);
		assertTrue(AppHost.waitFor(avatar::exists));
		assertEquals(View.VISIBLE, join.findViewById(R.id.avatar).getVisibility());
		join(join, groupId, "Noa");
		// The thumbnail URL comes back encoded; once decoded, it must point at the local test
		// server, which shows that the avatar was uploaded.
		String thumbnail = Uri.decode(member("owner-photo", groupId, "Noa").getString("profileImageThumbnailUrl"));
		assertTrue(thumbnail, thumbnail.startsWith("http://localhost:"));
	}

	@Test
	public void cameraPhotoIsTurnedUprightScaledAndBecomesTheUploadedAvatar() throws Exception {
		int groupId = otherCreatesGroup("owner-camera", "Owner", 1, 1, 1);
		JoinActivity join = chooseProfilePhoto(R.id.camera);
		// A 1600x1200 photo tagged with a 90-degree EXIF rotation.
		takePhoto(join, 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);

		File avatar = new File(Settings.ROOT, Settings.AVATAR_FILE_NAME);
		assertTrue(AppHost.waitFor(avatar::exists));
		assertEquals(View.VISIBLE, join.findViewById(R.id.avatar).getVisibility());
		join(join, groupId, "Dana");
		// bounds reads only the size of the uploaded image. Turning 1600x1200 by 90 degrees gives
		// 1200x1600, and the expected upload keeps that portrait shape at a quarter of each side:
		// 300x400.
		BitmapFactory.Options uploaded = bounds(Uri.decode(member("owner-camera", groupId, "Dana").getString("profileImageUrl")));
		assertEquals(300, uploaded.outWidth);
		assertEquals(400, uploaded.outHeight);
	}

	@Test
	public void editProfileSavesTheNameAndTheLocationChoice() throws Exception {
		int groupId = otherCreatesGroup("owner-edit", "Owner", 1, 1, 1);
		BintoTabActivity tabs = join(groupId, "Omer");
		int me = BintoGroup.getActiveGroup(app).getUserId();
		// A one-element array lets the anonymous receiver set a flag that the test reads
		// afterwards.
		boolean[] locationChanged = { false };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				locationChanged[0] = true;
			}
		}, new IntentFilter("com.dordatec.binto.services.event.sharelocationchanged"));

		BintoCacheRepository cache = new BintoCacheRepository(app);
		// The own user's record must be cached before the list row with the edit button can be
		// relied on.
		assertTrue(AppHost.waitFor(() -> cache.getUser(me) != null));
		Activity attendance = currentTab(tabs);
		// The test takes child 1 of the attendance list as the user's own row, the one with an
		// edit button.
		View ownRow = ((android.widget.ListView) attendance.findViewById(R.id.attendance_listview)).getChildAt(1);
		assertTrue(ownRow.findViewById(R.id.edit).performClick());
		EditProfileActivity edit = next(EditProfileActivity.class);
		((EditText) edit.findViewById(R.id.name)).setText("Omri");
		((CheckBox) edit.findViewById(R.id.sharelocation)).setChecked(false);
		// The Edit Profile screen's save button uses the id join.
		click(edit, R.id.join);

		// Once the screen finishes, the broadcast, both settings, the server's member name and the
		// cached display name must all reflect the edit.
		assertTrue(AppHost.waitFor(edit::isFinishing));
		assertTrue(locationChanged[0]);
		assertFalse(Settings.getShareLocation(app));
		assertEquals("Omri", Settings.getUsername(app));
		assertNotNull(member("owner-edit", groupId, "Omri"));
		assertTrue(AppHost.waitFor(() -> "Omri".equals(cache.getUser(me).getDisplayName())));
	}

	@Test
	public void leaveStopsTheSocketLeavesTheGroupAndReturnsToWelcome() throws Exception {
		int groupId = otherCreatesGroup("owner-leave", "Owner", 1, 1, 1);
		BintoTabActivity tabs = join(groupId, "Paz");
		// The image cache folder is created so the test can check that leaving deletes it.
		File imageCache = new File(Settings.CACHED_IMAGES);
		imageCache.mkdirs();
		click(tabs.getWindow().getDecorView(), "Leave");
		next(WelcomeActivity.class);
		// The Leave action runs through LogoutService; once that service stops, the socket service
		// must be down, the image cache gone and the server showing the user out.
		assertTrue(AppHost.waitFor(() -> !AppHost.isRunning(LogoutService.class)));
		assertFalse(AppHost.isRunning(SocketService.class));
		assertFalse(imageCache.exists());
		assertEquals(0, member("owner-leave", groupId, "Paz").getInt("isInGroup"));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		int groupId = otherCreatesGroup("owner-back", "Owner", 1, 1, 1);
		BintoTabActivity tabs = join(groupId, "Ran");
		TabHost host = tabs.getTabHost();
		// The back key goes to the chat tab, at index 1, so this checks that a tab other than the
		// first also asks before leaving.
		host.setCurrentTab(1);
		Activity chat = currentTab(tabs);
		// onKeyDown must consume the back key and show the exit dialog rather than close the
		// screen.
		assertTrue(chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		next(WelcomeActivity.class);
		// Leaving continues after the dialog closes, so the socket stop and the server state are
		// both polled; a member lookup that throws counts as not yet done.
		assertTrue(AppHost.waitFor(() -> !AppHost.isRunning(SocketService.class)));
		assertTrue(AppHost.waitFor(() -> {
			try {
				return member("owner-back", groupId, "Ran").getInt("isInGroup") == 0;
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void unreachableServerShowsTheConnectionError() throws Exception {
		// With the server stopped every request fails to connect; the finally block restarts the
		// server for the tests that follow.
		AppHost.stopServer();
		try {
			JoinActivity join = AppHost.start(JoinActivity.class, null);
			((EditText) join.findViewById(R.id.name)).setText("Shir");
			((GroupNumberEditText) join.findViewById(R.id.groupnumber)).setGroupNumber(1);
			assertConnectionError(join, R.id.join);

			CreateActivity create = AppHost.start(CreateActivity.class, null);
			((EditText) create.findViewById(R.id.description)).setText("Picnic");
			// Join, create and save must each show the connection error toast and leave their
			// button enabled.
			assertConnectionError(create, R.id.create);

			EditProfileActivity edit = AppHost.start(EditProfileActivity.class, null);
			assertConnectionError(edit, R.id.join);
			// A failed save must not close the Edit Profile screen.
			assertFalse(edit.isFinishing());

			JoinActivity photo = pickProfilePhotoFromGallery();
			View uploading = photo.findViewById(R.id.upload_user_profile_progressbar);
			// A failed photo upload must still hide the upload spinner and keep the chosen avatar
			// on screen.
			assertTrue(AppHost.waitFor(() -> uploading.getVisibility() != View.VISIBLE));
			assertEquals(View.VISIBLE, photo.findViewById(R.id.avatar).getVisibility());
		} finally {
			AppHost.startServer();
		}
	}

	@Test
	public void requestCancelledByLeavingTheScreenLeavesItReadyOnReturn() throws Exception {
		// ActivityController is used here instead of AppHost.start so that the test can pause and
		// resume the screen.
		ActivityController<JoinActivity> join = Robolectric.buildActivity(JoinActivity.class).setup();
		((EditText) join.get().findViewById(R.id.name)).setText("Tom");
		((GroupNumberEditText) join.get().findViewById(R.id.groupnumber)).setGroupNumber(987654);
		assertReadyAfterPause(join, R.id.join);

		ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
		((EditText) edit.get().findViewById(R.id.name)).setText("Tom");
		assertReadyAfterPause(edit, R.id.join);
	}

	/** Taps the button and leaves the screen while the request runs, then comes back to it. */
	private void assertReadyAfterPause(ActivityController<? extends Activity> screen, int button) {
		click(screen.get(), button);
		assertFalse(screen.get().findViewById(button).isEnabled());
		// Pausing while the request runs, then resuming and idling, must leave the button enabled
		// and the progress bar hidden, ready for another tap.
		screen.pause().resume();
		AppHost.idle();
		assertTrue(screen.get().findViewById(button).isEnabled());
		assertEquals(View.GONE, screen.get().findViewById(R.id.progressbar).getVisibility());
	}

	/** Taps the button: the connection error shows and the button can be tapped again. */
	private void assertConnectionError(Activity activity, int button) throws Exception {
		// Clears earlier toasts so that waitFor sees only the toast from this tap.
		ShadowToast.reset();
		click(activity, button);
		assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(button).isEnabled());
	}
}
