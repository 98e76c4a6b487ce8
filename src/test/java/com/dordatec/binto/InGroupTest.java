/*
 * Checks what the app does once inside a group: the tab set, the first cache fill, live events,
 * notifications, event socket retries, the attendance, chat and map screens, location sharing,
 * lost connectivity, and install referrers. Most tests have another client create a group and join
 * it through the UI. That client then changes things on the server, and the test polls with
 * AppHost.waitFor until the BintoCacheRepository cache or the open screen shows each change. Small
 * helpers read state that has no direct getter: tab markers through view tags, cached message
 * texts through a cursor, and pending main-looper posts through reflection on MessageQueue.
 */
package com.dordatec.binto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import com.dordatec.binto.adapters.MessagesAdapter;
import com.dordatec.binto.host.AppHost;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.preferences.Settings;
import com.dordatec.binto.services.BackgroundLocationListener;
import com.dordatec.binto.services.SocketExtras;
import com.dordatec.binto.services.SocketService;
import com.dordatec.binto.views.GroupNumberEditText;
import com.dordatec.binto.views.PullToRefreshListView;
import com.dordatec.binto.views.UserMapOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class InGroupTest extends BintoTestBase {

	/**
	 * Each tab view carries another view in its tag, and that view's visibility is read as the
	 * tab's marker; the tests expect VISIBLE or INVISIBLE.
	 */
	private static int marker(TabWidget widget, int tab) {
		return ((View) widget.getChildTabViewAt(tab).getTag()).getVisibility();
	}

	/**
	 * Collects the text of every cached message in cursor order and closes the cursor, so callers
	 * that poll repeatedly can test membership without leaving cursors open.
	 */
	private static List<String> messages(BintoCacheRepository cache) {
		List<String> texts = new ArrayList<>();
		Cursor cursor = cache.getMessagesCursor();
		while (cursor.moveToNext()) {
			texts.add(new BintoMessage(cursor).getText());
		}
		cursor.close();
		return texts;
	}

	/**
	 * Fakes a drag at x=50: a press at fromY, moves to the midpoint and then to toY, and a
	 * release, each 50 ms apart and all sharing one down time.
	 */
	static void pull(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	/**
	 * Stamping the location with the current time makes it count as recent.
	 */
	private static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void tabsFollowTheGroupsFeaturesAndOpenAtTheAskedTab() throws Exception {
		int groupId = otherCreatesGroup("owner-tabs", "Owner", 1, 0, 1);
		BintoTabActivity tabs = join(groupId, "Tal");
		// A (1, 0, 1) group opens at the attendance tab with its marker shown and the map tab's
		// marker hidden.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertTrue(currentTab(tabs) instanceof BintoAttendanceActivity);
		assertEquals(View.VISIBLE, marker(tabs.getTabWidget(), 0));
		assertEquals(View.INVISIBLE, marker(tabs.getTabWidget(), 2));

		// EXTRA_DATA picks the tab to open: 2 opens the map, and a BACK_FROM_BACKGROUND intent
		// carrying 1 moves the running tab screen to chat, whose marker then shows while the map's
		// is hidden.
		ActivityController<BintoTabActivity> opened = Robolectric.buildActivity(BintoTabActivity.class,
				new Intent(app, BintoTabActivity.class).putExtra(SocketExtras.EXTRA_DATA, 2)).setup();
		assertTrue(currentTab(opened.get()) instanceof BintoMapActivity);
		opened.newIntent(new Intent(SocketExtras.BACK_FROM_BACKGROUND).putExtra(SocketExtras.EXTRA_DATA, 1));
		assertTrue(currentTab(opened.get()) instanceof BintoChatActivity);
		assertEquals(View.VISIBLE, marker(opened.get().getTabWidget(), 1));
		assertEquals(View.INVISIBLE, marker(opened.get().getTabWidget(), 2));
	}

	@Test
	public void firstLoadFillsTheCache() throws Exception {
		int groupId = otherCreatesGroup("owner-load", "Owner", 1, 1, 1);
		// The message and photo are posted before the user joins, so only the first load can bring
		// them into the cache.
		post("owner-load", "/group/add/message", "group_uid", groupId, "text", "Hello all");
		postImage("owner-load", "/group/add/photo", "photo", groupId, png(40, 30, Color.BLUE));
		join(groupId, "Uri");

		BintoCacheRepository cache = new BintoCacheRepository(app);
		assertTrue(AppHost.waitFor(() -> cache.getPhotosCursor().getCount() == 1));
		// The two cached users are the owner and the joining user; "Weekend trip" must also be
		// among the cached messages.
		assertEquals(2, cache.getUsersCursor().getCount());
		assertTrue(messages(cache).contains("Hello all"));
		assertTrue(messages(cache).contains("Weekend trip"));
	}

	@Test
	public void eachEventUpdatesTheCacheAndTheOpenScreens() throws Exception {
		int groupId = otherCreatesGroup("owner-events", "Owner", 1, 1, 1);
		int ownerId = member("owner-events", groupId, "Owner").getInt("userId");
		BintoTabActivity tabs = join(groupId, "Vered");
		// From here on, each step makes one change as another client and polls until the cache or
		// the open attendance list shows it.
		awaitEvents("owner-events", groupId, ownerId);
		BintoCacheRepository cache = new BintoCacheRepository(app);
		ListView attendees = (ListView) currentTab(tabs).findViewById(R.id.attendance_listview);

		post("guest-events", "/user/update/display-name", "display_name", "Guest");
		post("guest-events", "/group/join", "group_uid", groupId);
		// A third member takes the list to three rows, and a message naming the guest as joined is
		// cached.
		assertTrue(AppHost.waitFor(() -> attendees.getAdapter().getCount() == 3));
		assertTrue(messages(cache).contains("Guest joined the group"));

		post("owner-events", "/group/add/message", "group_uid", groupId, "text", "Lunch at one");
		assertTrue(AppHost.waitFor(() -> messages(cache).contains("Lunch at one")));

		postImage("owner-events", "/group/add/photo", "photo", groupId, png(30, 30, Color.GREEN));
		assertTrue(AppHost.waitFor(() -> cache.getPhotosCursor().getCount() == 1));

		post("owner-events", "/user/update/display-name", "display_name", "Oren");
		assertTrue(AppHost.waitFor(() -> "Oren".equals(cache.getUser(ownerId).getDisplayName())));

		postImage("owner-events", "/user/update/profile-image", "profile_image", groupId, png(50, 50, Color.RED));
		// The owner's new profile image reaches the cache as a thumbnail URL.
		assertTrue(AppHost.waitFor(() -> cache.getUser(ownerId).getProfileImageThumbnailUrl() != null));

		post("guest-events", "/group/leave", "group_uid", groupId);
		// The guest leaving takes the list back to two rows and caches a matching message.
		assertTrue(AppHost.waitFor(() -> attendees.getAdapter().getCount() == 2));
		assertTrue(messages(cache).contains("Guest left the group"));
	}

	@Test
	public void inTheBackgroundAMessageRaisesANotificationThatOpensTheChat() throws Exception {
		int groupId = otherCreatesGroup("owner-notify", "Owner", 1, 1, 1);
		join(groupId, "Yael");
		awaitEvents("owner-notify", groupId, member("owner-notify", groupId, "Owner").getInt("userId"));
		// Marks the app as in the background, so the incoming message is expected to raise a
		// notification.
		Settings.setIsInBackground(app, true);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		post("owner-notify", "/group/add/message", "group_uid", groupId, "text", "Are you there?");
		assertTrue(AppHost.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's pending intent must reopen BintoTabActivity with the
		// BACK_FROM_BACKGROUND action and the chat tab in EXTRA_DATA, the same intent form the tab
		// test uses to switch tabs.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BintoTabActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SocketExtras.BACK_FROM_BACKGROUND, open.getAction());
		assertEquals(BintoTab.Chat, open.getIntExtra(SocketExtras.EXTRA_DATA, -1));
	}

	/** The event server accepts the app's connection and reads the group id it sends first. */
	private static Socket acceptGroup(ServerSocket events) throws Exception {
		// Waits up to 15 s, longer than one 10-second retry, before accept throws
		// SocketTimeoutException; the first line the app writes must be "77", the group id set by
		// the test.
		events.setSoTimeout(15000);
		Socket socket = events.accept();
		assertEquals("77", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		return socket;
	}

	@Test
	public void lostEventSocketIsRetriedEveryTenSecondsUntilTheServiceStops() throws Exception {
		// The service is started once before any group is stored, then again after group 77 is
		// stored pointing at a local ServerSocket on a free port (port 0).
		app.startService(new Intent(app, SocketService.class));
		AppHost.runServices();
		ServerSocket events = new ServerSocket(0);
		int port = events.getLocalPort();
		BintoGroup group = new BintoGroup();
		group.setId(77);
		group.setServerUrl("localhost");
		group.setServerPort(port);
		group.storeInPreferences(app);
		app.startService(new Intent(app, SocketService.class));
		AppHost.runServices();

		// The first connection is accepted and dropped and the listener closed, so the next
		// attempt fails; timing starts from this moment.
		acceptGroup(events).close();
		events.close();
		long lost = System.currentTimeMillis();
		// The retry at about 10 s finds nothing listening, and the listener reopens at 12 s, so
		// the next retry near 20 s connects; at least 19 s elapsed shows the app waited a full
		// period rather than reconnecting at once.
		Thread.sleep(12000);
		events = new ServerSocket(port);
		acceptGroup(events).close();
		assertTrue(System.currentTimeMillis() - lost >= 19000);

		Thread.sleep(1000);
		// After the service stops, 12 s without a connection, more than one retry period, shows
		// that no further attempts are made.
		app.stopService(new Intent(app, SocketService.class));
		AppHost.runServices();
		events.setSoTimeout(12000);
		try {
			events.accept();
			fail("the stopped service connected again");
		} catch (SocketTimeoutException expected) {
		} finally {
			events.close();
		}
	}

	@Test
	public void attendeesListTheMembersAndInvite() throws Exception {
		post("owner-att", "/user/update/display-name", "display_name", "Owner");
		// The group is created by a direct request without the owner joining, so the list starts
		// with only the joiner.
		int groupId = post("owner-att", "/group/create", "description", "Hike", "messages", 1, "photos", 1,
				"location", 1).getJSONObject("group").getInt("uid");
		BintoTabActivity tabs = join(groupId, "Zohar");
		BintoAttendanceActivity attendance = (BintoAttendanceActivity) currentTab(tabs);
		ListView list = (ListView) attendance.findViewById(R.id.attendance_listview);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1));
		// With a single member, the invite bubble and the group number are shown; once a second
		// member joins, the bubble is hidden.
		assertEquals(View.VISIBLE, attendance.findViewById(R.id.bubble).getVisibility());
		assertEquals(Integer.toString(groupId), ((android.widget.TextView) attendance.findViewById(R.id.attendance_eventid)).getText().toString());

		post("owner-att", "/group/join", "group_uid", groupId);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals(View.GONE, attendance.findViewById(R.id.bubble).getVisibility());
		// Row 0 is the user's own row and shows an edit button; other members' rows hide it.
		View mine = list.getAdapter().getView(0, null, list);
		View theirs = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, theirs.findViewById(R.id.edit).getVisibility());

		// Invite starts a chooser that wraps an ACTION_SEND intent whose text ends with the
		// group's invite path.
		click(tabs.getWindow().getDecorView(), "Invite");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/invite/" + groupId));
	}

	@Test
	public void chatSendsAndShowsWhatTheServerSendsBack() throws Exception {
		int groupId = otherCreatesGroup("owner-chat", "Owner", 1, 1, 1);
		BintoTabActivity tabs = join(groupId, "Adi");
		awaitEvents("owner-chat", groupId, member("owner-chat", groupId, "Owner").getInt("userId"));
		tabs.getTabHost().setCurrentTab(BintoTab.Chat);
		BintoChatActivity chat = (BintoChatActivity) currentTab(tabs);
		ListView list = (ListView) ((PullToRefreshListView) chat.findViewById(R.id.chat_listview)).getChildAt(0);
		EditText input = (EditText) chat.findViewById(R.id.chat_edittext);
		// Records the row count before sending, so the new message can be checked as exactly one
		// more row.
		int shown = list.getAdapter().getCount();

		// Focusing the input must reveal the share button.
		input.requestFocus();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.share).getVisibility());
		// Whitespace-only text must send nothing: the server still lists no messages for the
		// group.
		input.setText("   ");
		click(chat, R.id.share);
		AppHost.idle();
		assertEquals(0, post("owner-chat", "/group/get/Messages", "group_uid", groupId).getJSONArray("messages").length());

		input.requestFocus();
		input.setText("See you at eight");
		click(chat, R.id.share);
		// The input clears at once, and the new row appears once the server's copy of the message
		// arrives.
		assertEquals("", input.getText().toString());
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == shown + 1));
		assertTrue(messages(new BintoCacheRepository(app)).contains("See you at eight"));
	}

	/** The posts of the class's own runnables that wait on the main looper. */
	private static int pendingPosts(Class<?> poster) throws Exception {
		// Walks the main looper's queue through its private head and next fields, counting
		// messages whose callback class name starts with the poster's name, which also matches
		// nested and anonymous classes such as Name$1.
		Field head = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int pending = 0;
		for (Message message = (Message) head.get(Looper.getMainLooper().getQueue()); message != null; message = (Message) next.get(message)) {
			if (message.getCallback() != null && message.getCallback().getClass().getName().startsWith(poster.getName())) {
				pending++;
			}
		}
		return pending;
	}

	@Test
	public void chatRowsRefreshTheirTimeUntilTheChatCloses() throws Exception {
		int groupId = otherCreatesGroup("owner-time", "Owner", 1, 1, 1);
		post("owner-time", "/group/add/message", "group_uid", groupId, "text", "Hi");
		join(groupId, "Lea");
		ActivityController<BintoChatActivity> chat = Robolectric.buildActivity(BintoChatActivity.class).setup();
		ListView list = (ListView) ((PullToRefreshListView) chat.get().findViewById(R.id.chat_listview)).getChildAt(0);
		// With two rows shown, at least two MessagesAdapter callbacks must be waiting on the main
		// looper.
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2));
		assertTrue(pendingPosts(MessagesAdapter.class) >= 2);

		// After destroy, running the looper 11 s ahead must leave no adapter posts, so the
		// callbacks stop instead of scheduling themselves again.
		chat.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(0, pendingPosts(MessagesAdapter.class));
	}

	@Test
	public void pullAtTheTopOfTheChatLoadsOlderMessagesAndKeepsThePlace() throws Exception {
		int groupId = otherCreatesGroup("owner-pull", "Owner", 1, 1, 1);
		// 25 messages plus "Weekend trip" make 26; the first load shows 21, so 5 older messages
		// are left for the pull.
		for (int i = 1; i <= 25; i++) {
			post("owner-pull", "/group/add/message", "group_uid", groupId, "text", "Message " + i);
		}
		BintoTabActivity tabs = join(groupId, "Ben");
		BintoCacheRepository cache = new BintoCacheRepository(app);
		assertTrue(AppHost.waitFor(() -> messages(cache).contains("Message 25") && messages(cache).contains("Weekend trip")));
		tabs.getTabHost().setCurrentTab(BintoTab.Chat);
		PullToRefreshListView pullView = (PullToRefreshListView) currentTab(tabs).findViewById(R.id.chat_listview);
		ListView list = (ListView) pullView.getChildAt(0);
		// The chat must open scrolled away from the top, with a first visible position above 0.
		assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() > 0));
		assertEquals(21, list.getAdapter().getCount());

		list.setSelection(0);
		assertTrue(AppHost.waitFor(() -> list.getFirstVisiblePosition() == 0));
		// A 300 px downward drag at the top loads the 5 older rows; a first visible position of 5
		// means the inserted rows sit above the row that was previously at the top.
		pull(pullView, 100, 400);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 26));
		assertTrue(messages(cache).contains("Message 1"));
		assertEquals(5, list.getFirstVisiblePosition());

		// Nothing older remains, so the second pull must hide its header view at once and load no
		// rows.
		pull(pullView, 100, 400);
		assertEquals(View.GONE, pullView.getChildAt(1).getVisibility());
		AppHost.idle();
		assertEquals(26, list.getAdapter().getCount());
	}

	@Test
	public void mapShowsEachMemberWithALocationOwnFirstAndFitsThem() throws Exception {
		int groupId = otherCreatesGroup("owner-map", "Owner", 1, 0, 1);
		// The owner's location is on the server before the join, and the joiner's own comes from a
		// simulated GPS reading, giving two located users.
		post("owner-map", "/group/add/location", "group_uid", groupId, "lat", 32.08, "long", 34.78);
		BintoTabActivity tabs = join(groupId, "Carmel");
		int me = BintoGroup.getActiveGroup(app).getUserId();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		BintoCacheRepository cache = new BintoCacheRepository(app);
		assertTrue(AppHost.waitFor(() -> cache.getUsersWithLocation().size() == 1));
		shadowOf(locations).simulateLocation(location(31.77, 35.21));
		assertTrue(AppHost.waitFor(() -> cache.getUsersWithLocation().size() == 2));

		tabs.getTabHost().setCurrentTab(2);
		BintoMapActivity map = (BintoMapActivity) currentTab(tabs);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		List<Overlay> overlays = mapView.getOverlays();
		// There is one overlay per located user, with the user's own overlay first.
		assertEquals(2, overlays.size());
		assertEquals(me, ((UserMapOverlay) overlays.get(0)).getUser().getId());

		// The map is given a 480x640 size so that projected points have bounds, and "Find us" must
		// place every located user strictly inside them.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 480, 640);
		click(map.getWindow().getDecorView(), "Find us");
		Point point = null;
		for (Overlay overlay : overlays) {
			UserMapOverlay user = (UserMapOverlay) overlay;
			point = mapView.getProjection().toPixels(new com.google.android.maps.GeoPoint(
					(int) (user.getUser().getLocationLat() * 1E6), (int) (user.getUser().getLocationLong() * 1E6)), null);
			assertTrue(point.toString(), point.x > 0 && point.x < 480 && point.y > 0 && point.y < 640);
		}
		long now = SystemClock.uptimeMillis();
		// point ends as the last overlay's point, which is the owner's; a tap 20 px to its left
		// and 10 px above it must show the owner's name.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x - 20, point.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x - 20, point.y - 10, 0));
		assertEquals("Owner", ShadowToast.getTextOfLatestToast());

		// Back on the map tab must also open the exit dialog.
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(app.getString(R.string.exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void mapWithNoGroupSendsTheUserToWelcome() throws Exception {
		BintoCacheRepository cache = new BintoCacheRepository(app);
		// A located user is cached but no group is stored, so opening the map must send the user
		// to Welcome.
		cache.saveUser(new BintoUser(5, 1, "Owner", null, null));
		cache.updateUserLocation(5, 32.08, 34.78, System.currentTimeMillis());
		AppHost.start(BintoMapActivity.class, null);
		next(WelcomeActivity.class);
	}

	@Test
	public void mapAsksToTurnOnGpsWhenSharingWithGpsOff() throws Exception {
		int groupId = otherCreatesGroup("owner-gps", "Owner", 1, 0, 1);
		BintoTabActivity tabs = join(groupId, "Dor");
		// GPS is switched off after joining, so opening the map tab must show the GPS activation
		// dialog.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tabs.getTabHost().setCurrentTab(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_activation_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void locationSharingSendsClearsAndExpiresLocations() throws Exception {
		int groupId = otherCreatesGroup("owner-loc", "Owner", 1, 1, 1);
		int ownerId = member("owner-loc", groupId, "Owner").getInt("userId");
		post("guest-loc", "/user/update/display-name", "display_name", "Guest");
		post("guest-loc", "/group/join", "group_uid", groupId);
		post("guest-loc", "/group/add/location", "group_uid", groupId, "lat", 30.6, "long", 34.8);
		int guestId = member("owner-loc", groupId, "Guest").getInt("userId");
		join(groupId, "Erez");
		awaitEvents("owner-loc", groupId, ownerId);
		int me = BintoGroup.getActiveGroup(app).getUserId();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS updates must be requested every 60 s, with exactly one BackgroundLocationListener
		// post queued.
		assertEquals(60000, shadowOf(locations).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(1, pendingPosts(BackgroundLocationListener.class));

		// The simulated location must reach the server as Erez's lat and then the cache; a lookup
		// that throws while the change is pending counts as not yet done.
		shadowOf(locations).simulateLocation(location(29.55, 34.95));
		assertTrue(AppHost.waitFor(() -> {
			try {
				return member("owner-loc", groupId, "Erez").optDouble("lat") == 29.55;
			} catch (Exception e) {
				return false;
			}
		}));
		BintoCacheRepository cache = new BintoCacheRepository(app);
		assertTrue(AppHost.waitFor(() -> cache.getUser(me).getLocationLat() != null));

		// The owner's location is backdated 5 minutes; on the share-location broadcast it must be
		// cleared while the user's and the guest's remain, and the listener must still have one
		// post queued, not two.
		cache.updateUserLocation(ownerId, 1.0, 2.0, System.currentTimeMillis() - 5 * 60 * 1000);
		Intent changed = new Intent(SocketExtras.EVENT_SHARE_LOCATION_CHANGED);
		LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
		AppHost.idle();
		assertNull(cache.getUser(ownerId).getLocationLat());
		assertEquals(1, pendingPosts(BackgroundLocationListener.class));
		assertTrue(cache.getUser(me).getLocationLat() != null);
		assertTrue(cache.getUser(guestId).getLocationLat() != null);

		// Turning sharing off and broadcasting again must remove every location listener and clear
		// the user's own cached location.
		Settings.setShareLocation(app, false);
		LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
		AppHost.idle();
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
		assertNull(cache.getUser(me).getLocationLat());
	}

	@Test
	public void lostConnectivityStopsTheSocketAndSendsTheScreenToJoin() throws Exception {
		int groupId = otherCreatesGroup("owner-net", "Owner", 1, 1, 1);
		join(groupId, "Gal");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus the connectivity broadcast must stop the socket and open Join
		// with the lost-connectivity toast and the group number filled in.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		JoinActivity join = next(JoinActivity.class);
		assertFalse(AppHost.isRunning(SocketService.class));
		assertEquals(app.getString(R.string.lost_connectivity), ShadowToast.getTextOfLatestToast());
		assertEquals(groupId, ((GroupNumberEditText) join.findViewById(R.id.groupnumber)).getGroupNumber());
	}

	@Test
	public void numericInvitationReferrerPrefillsJoin() throws Exception {
		// A referrer that is not a number leaves the referring group at 0; the numeric referrer 42
		// must then fill in Join's group number.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail"));
		AppHost.idle();
		assertEquals(0, Settings.getReferringGroupId(app));

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "42"));
		AppHost.idle();
		JoinActivity join = AppHost.start(JoinActivity.class, null);
		assertEquals(42, ((GroupNumberEditText) join.findViewById(R.id.groupnumber)).getGroupNumber());
	}
}
