package com.dordatec.binto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatec.binto.host.AppHost;
import com.dordatec.binto.host.HostShadows;
import com.dordatec.binto.views.GroupNumberEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		AppHost.setUpDevice("phone-" + UUID.randomUUID());
		app = AppHost.context();
	}

	/** A post of another device to the server; fields are name, value pairs. */
	protected static JSONObject post(String udid, String path, Object... fields) throws Exception {
		StringBuilder body = new StringBuilder("udid=" + udid);
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(fields[i + 1]), StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("binto.api.url") + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Another device names itself, creates a group with the given features and joins it. */
	protected static int otherCreatesGroup(String udid, String name, int messages, int photos, int location) throws Exception {
		post(udid, "/user/update/display-name", "display_name", name);
		int groupId = post(udid, "/group/create", "description", "Weekend trip", "messages", messages,
				"photos", photos, "location", location).getJSONObject("group").getInt("uid");
		post(udid, "/group/join", "group_uid", groupId);
		return groupId;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		assertTrue(view.performClick());
	}

	/** Clicks the view that shows the text, as the user taps a button. */
	protected static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		assertTrue(view.performClick());
	}

	private static View find(View view, String text) {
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
		Activity[] started = { null };
		assertTrue("no activity started", AppHost.waitFor(() -> (started[0] = AppHost.nextActivity()) != null));
		assertTrue(started[0].getClass().getName(), type.isInstance(started[0]));
		return (T) started[0];
	}

	/** Joins the group through the Join screen, as the user does, and returns the tabs it opens. */
	protected BintoTabActivity join(int groupId, String name) throws Exception {
		JoinActivity join = AppHost.start(JoinActivity.class, null);
		((EditText) join.findViewById(R.id.name)).setText(name);
		((GroupNumberEditText) join.findViewById(R.id.groupnumber)).setGroupNumber(groupId);
		click(join, R.id.join);
		return next(BintoTabActivity.class);
	}
}
