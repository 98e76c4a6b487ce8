package com.dordatec.binto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatec.binto.host.AppHost;
import com.dordatec.binto.host.HostShadows;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.views.GroupNumberEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Each test is a phone of its own against the stand-in server; other members are other devices
 * that post to the server directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.RealTabActivity.class, HostShadows.RealTabHost.class,
		HostShadows.RealTabSpec.class, HostShadows.TabActivities.class })
public abstract class BintoTestBase {

	protected Application app;

	@Before
	public void setUpPhone() throws Exception {
		AppHost.startServer();
		// A new udid per test, so the server never sees the phone of an earlier test.
		AppHost.setUpDevice("phone-" + UUID.randomUUID());
		app = AppHost.context();
	}

	/** A post of another device to the server; fields are name, value pairs. */
	protected static JSONObject post(String udid, String path, Object... fields) throws Exception {
		// Fields come in name, value pairs, and an odd count throws. Values are URL-encoded, but
		// names and udid are not.
		StringBuilder body = new StringBuilder("udid=" + udid);
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(fields[i + 1]), StandardCharsets.UTF_8));
		}
		return send(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Posts the body to the server at the path and reads its JSON answer. */
	private static JSONObject send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("binto.api.url") + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		// An answer outside 2xx throws IOException here and fails the test.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The group's member of that name, as the server lists it to the given device. */
	protected static JSONObject member(String udid, int groupId, String name) throws Exception {
		JSONArray users = post(udid, "/group/get/users", "group_uid", groupId).getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			// displayName is compared after Uri.decode.
			if (Uri.decode(users.getJSONObject(i).getString("displayName")).equals(name)) {
				return users.getJSONObject(i);
			}
		}
		// null when no member has that name.
		return null;
	}

	/** Another device names itself, creates a group with the given features and joins it. */
	protected static int otherCreatesGroup(String udid, String name, int messages, int photos, int location) throws Exception {
		post(udid, "/user/update/display-name", "display_name", name);
		// Posts need the other device's udid. The device joins its own group after creating it, so
		// it is a member.
		int groupId = post(udid, "/group/create", "description", "Weekend trip", "messages", messages,
				"photos", photos, "location", location).getJSONObject("group").getInt("uid");
		post(udid, "/group/join", "group_uid", groupId);
		return groupId;
	}

	/** A photo of the given size in one colour, as PNG bytes. */
	protected static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/**
	 * The device's camera: takes a photo of the given size into the file that the activity named,
	 * with EXIF data that says how to turn it upright, and returns to the activity.
	 */
	protected static void takePhoto(Activity activity, int width, int height, int orientation) throws Exception {
		// The next activity started for a result must be an image capture.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The photo is written straight to the path of the EXTRA_OUTPUT uri, where the app looks
		// for it.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// EXIF is added after the JPEG is written, since ExifInterface edits an existing file.
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		// No data intent: the app finds the photo in its own file.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** The device's gallery: the user picks the image in the picker that the activity opened. */
	protected void pickInGallery(Activity activity, int id, byte[] image) {
		// The id only makes the uri unique. Each open gets a new stream from the supplier, so a
		// two-pass decode can read it twice.
		Uri picked = Uri.parse("content://media/external/images/media/" + id);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The size of the image at the url, as the server serves it. */
	protected static BitmapFactory.Options bounds(String url) throws Exception {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = new URL(url).openStream()) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		return bounds;
	}

	/** Another device posts an image: a photo of the group, or its profile image. */
	protected static JSONObject postImage(String udid, String path, String part, int groupId, byte[] image) throws Exception {
		// A random boundary, so it does not occur in the image bytes.
		String boundary = "b" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] field : new String[][] { { "udid", udid }, { "group_uid", Integer.toString(groupId) } }) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
					+ field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// Named p.png whatever the image bytes are.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"p.png\"\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(image);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * Waits until the phone has loaded the other member and gets the group's events: the other
	 * device posts locations until one reaches the phone's cache.
	 */
	protected void awaitEvents(String udid, int groupId, int userId) throws Exception {
		BintoCacheRepository cache = new BintoCacheRepository(app);
		// The user must be cached first, or getUser below is null.
		assertTrue(AppHost.waitFor(() -> cache.getUser(userId) != null));
		// Each round posts a new latitude (1, 2, …), so a match proves that this post arrived, not
		// an earlier one. Up to 99 rounds of 300 ms, about 30 seconds.
		for (int i = 1; i < 100; i++) {
			double lat = i;
			post(udid, "/group/add/location", "group_uid", groupId, "lat", lat, "long", 0);
			long until = System.currentTimeMillis() + 300;
			while (System.currentTimeMillis() < until) {
				AppHost.idle();
				// equals is false for a null location rather than throwing.
				if (Double.valueOf(lat).equals(cache.getUser(userId).getLocationLat())) {
					return;
				}
				Thread.sleep(20);
			}
		}
		throw new AssertionError("the phone gets no events");
	}

	/** The activity of the tab shown now. */
	protected static Activity currentTab(BintoTabActivity tabs) {
		View content = tabs.getTabHost().getCurrentView().findViewById(android.R.id.content);
		// The tab's layout holds its activity as context.
		return (Activity) ((ViewGroup) content).getChildAt(0).getContext();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		// performClick is true only when a click listener ran.
		assertTrue(view.performClick());
	}

	/** Clicks the view that shows the text, as the user taps a button. */
	protected static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		assertTrue(view.performClick());
	}

	private static View find(View view, String text) {
		// The first match in depth-first order, with the view itself before its children.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the next activity the app starts and shows it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> type) throws Exception {
		// An array lets the lambda hand out the activity it got.
		Activity[] started = { null };
		// Each call consumes one started activity, so an unexpected one fails the type check
		// below.
		assertTrue("no activity started", AppHost.waitFor(() -> (started[0] = AppHost.nextActivity()) != null));
		assertTrue(started[0].getClass().getName(), type.isInstance(started[0]));
		return (T) started[0];
	}

	/** Joins the group through the Join screen, as the user does, and returns the tabs it opens. */
	protected BintoTabActivity join(int groupId, String name) throws Exception {
		// A new Join screen, started with no intent.
		return join(AppHost.start(JoinActivity.class, null), groupId, name);
	}

	/** Fills in the Join screen shown and joins, as the user does, and returns the tabs it opens. */
	protected static BintoTabActivity join(JoinActivity join, int groupId, String name) throws Exception {
		((EditText) join.findViewById(R.id.name)).setText(name);
		((GroupNumberEditText) join.findViewById(R.id.groupnumber)).setGroupNumber(groupId);
		click(join, R.id.join);
		return next(BintoTabActivity.class);
	}
}
