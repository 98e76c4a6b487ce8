package com.dordatec.binto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordatec.binto.utils.BintoNotificationsManager;
import com.dordatec.binto.utils.TeleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The device's part that Robolectric leaves to its caller: the stand-in server on this machine, a
 * device id and mounted storage, and starting the activities and services the app asks for.
 */
public final class AppHost {

	/**
	 * Keyed by the service's class name, one controller per class, in the order the services were
	 * first started. isRunning and the list that ActivityManager reports both come from this map.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static Process server;
	/**
	 * The nanoTime up to which the main looper's clock has been moved on. idle adds only whole
	 * milliseconds to it.
	 */
	private static long lastIdle;

	private AppHost() {
	}

	/** Starts stubs/server/BintoServer.java at the port of binto.api.url, unless one answers there. */
	public static synchronized void startServer() throws Exception {
		URI api = URI.create(System.getProperty("binto.api.url"));
		// A server that already answers at that port is used as it is, and none is started.
		if (answers(api.getHost(), api.getPort())) {
			return;
		}
		// Runs the server with this JVM's own launcher. Falls back to "java" from the PATH when
		// the launcher is not known.
		String java = ProcessHandle.current().info().command().orElse("java");
		server = new ProcessBuilder(java, System.getProperty("binto.server.source"), Integer.toString(api.getPort()))
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		long until = System.currentTimeMillis() + 30000;
		// Readiness is judged by the port one above the API's. For example, an API at 8080 waits
		// for 8081.
		while (!answers(api.getHost(), api.getPort() + 1)) {
			// Gives up after 30 seconds, or at once when the process has exited.
			if (System.currentTimeMillis() > until || !server.isAlive()) {
				throw new IllegalStateException("The stand-in server did not start; see target/server.log");
			}
			Thread.sleep(100);
		}
	}

	/** Stops the stand-in server that startServer started, so the app finds it unreachable. */
	public static synchronized void stopServer() throws InterruptedException {
		server.destroy();
		// Waits for the process to end, so the server is gone before the test goes on.
		server.waitFor();
	}

	private static boolean answers(String host, int port) {
		// Any failure to connect counts as not answering.
		try (Socket socket = new Socket(host, port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A phone of its own in a fresh process: the device id the app sends as udid, external storage
	 * mounted and empty, its media provider, and none of the previous test's singletons.
	 */
	public static void setUpDevice(String udid) throws ReflectiveOperationException, IOException {
		// The previous test's services are destroyed before their singletons are dropped.
		stopServices();
		// Clears the static field mInstance of each class, so no singleton is carried over from
		// the previous test. A class without that field fails with NoSuchFieldException.
		for (Class<?> type : new Class<?>[] { TeleManager.class, BintoNotificationsManager.class, LocalBroadcastManager.class }) {
			Field instance = type.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, udid);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Settings.ROOT keeps the first test's storage folder, so the previous phone's files go.
		File root = new File(com.dordatec.binto.preferences.Settings.ROOT);
		if (root.exists()) {
			try (Stream<Path> files = Files.walk(root.toPath())) {
				// Reverse order deletes files before their folders, since a folder is deleted only
				// when empty. The root goes too.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
		// Starting the clock here means the first idle does not catch up on the set-up time.
		lastIdle = System.nanoTime();
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates, starts, resumes and shows the activity, as the launcher does. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Shows the next activity of the app's own that it started, or returns null when it started
	 * none; intents for other apps (a picker, a chooser) are passed over.
	 */
	@SuppressWarnings("unchecked")
	public static Activity nextActivity() {
		Intent intent;
		do {
			// Intents without a component are consumed and skipped.
			intent = shadowOf(context()).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		if (intent == null) {
			return null;
		}
		try {
			return start((Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName(), true, context().getClassLoader()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates and starts the services the app started, and destroys the ones it stopped. */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Intent stopped;
		// Stops are handled before starts. A service stopped and started again in the same round
		// is therefore created anew.
		while ((stopped = shadowOf(context()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				it.remove();
				controller.destroy();
			}
		}
		Intent started;
		while ((started = shadowOf(context()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(
							(Class<? extends Service>) Class.forName(name, true, context().getClassLoader()), started).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, controller);
			}
			// Every later start of a class goes to the controller already in the map.
			controller.withIntent(started).startCommand(0, services.size());
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(context(), name);
			running.add(info);
		}
		// getRunningServices then lists exactly the services in the map.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	public static boolean isRunning(Class<? extends Service> type) {
		return services.containsKey(type.getName());
	}

	private static void stopServices() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Runs the services and moves the main looper's clock on by the time really passed since the
	 * last call, so that what fell due meanwhile runs: frames, delayed posts and results.
	 */
	public static void idle() {
		// Services run both before and after the looper, so starts posted by looper tasks are
		// handled in the same call.
		runServices();
		// Only whole milliseconds are taken. After 2.7 ms the clock moves 2 ms and lastIdle moves
		// 2,000,000 ns, so 0.7 ms carries over to the next call.
		long passed = (System.nanoTime() - lastIdle) / 1000000;
		lastIdle += passed * 1000000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
		runServices();
	}

	/** Idles until the condition holds; false when it still fails after 15 seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < until) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The sleep lets real time pass, which the next idle turns into looper time.
			Thread.sleep(20);
		}
		return false;
	}

	/** What the screen shows: each visible view with its id and text, indented by depth. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		// Invisible and gone views are left out, along with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID && view.getId() > 0) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				out.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
