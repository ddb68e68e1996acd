/*
 * Before each test, the phone gets an IMEI and two permissions, and the polled actions get quiet
 * default answers. An HttpServer then starts on localhost:8123, records each request as a
 * name-to-value map and answers from a queue kept per action. Tests open activities through launch
 * or start, which records them for teardown, then use until, during, sent and opened to run the
 * main looper in real time while requests and started intents arrive. Teardown cancels the
 * recorded activities' timers and lets requests already under way finish before the server stops.
 */
package com.fenrelix.drivertaximondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone under Robolectric, and a dispatch server of the tests' own on WEB_URL's port: it keeps
 * every request and answers each action with the answers a test gives it (the last one stays).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * The device id the telephony shadow reports; the app sends it as "imei".
	 */
	static final String IMEI = "356938035643809";
	/** An answer that makes the server fail the request, as if it could not be reached. */
	static final String NONE = "<none>";
	/**
	 * Sample answers for tests to hand to answer().
	 */
	static final String ORDER = "{\"total\":\"2\",\"rid\":\"7\",\"id\":\"7\",\"first_name\":\"Ion\",\"street\":\"Str. Lunga\","
			+ "\"street_no\":\"5\",\"building\":\"B2\",\"details\":\"scara 1\",\"distanta_reala\":\"1.2 km\",\"timp_real\":\"3 min\"}";

	/**
	 * A format string whose single %s sets driver_uuid.
	 */
	static final String GIVEN = "{\"driver_uuid\":\"%s\",\"indicativ\":\"12\",\"first_name\":\"Ion\",\"street\":\"Str. Lunga\","
			+ "\"street_no\":\"5\",\"building\":\"B2\",\"details\":\"scara 1\",\"latitude\":44.44,\"longitude\":26.11,"
			+ "\"car_estimated_time\":4,\"id\":\"7\",\"from_web\":\"0\"}";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file, USER, that the app's activities read and write.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("USER", Activity.MODE_PRIVATE);
	/**
	 * The server thread adds to this list while the test thread reads it, so sent and count also
	 * lock it while they iterate.
	 */
	final List<java.util.Map<String, String>> requests = Collections.synchronizedList(new ArrayList<java.util.Map<String, String>>());
	/**
	 * Read on the server thread and replaced by answer() on the test thread.
	 */
	final java.util.Map<String, Deque<String>> answers = new ConcurrentHashMap<String, Deque<String>>();
	final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * The shadow of the last MediaPlayer the app created, set by the create listener below.
	 */
	ShadowMediaPlayer player;
	HttpServer server;

	@Before
	public void startPhoneAndServer() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// Quiet defaults for the actions the app polls; any action without a queue is answered
		// "ok".
		answer("get_requests", "{\"total\":\"0\"}");
		answer("get_status", "null");
		answer("getmessages", "null");
		answer("check_client_messages", "");
		answer("check_request4", "null");
		answer("check_request", "null");
		server = HttpServer.create(new InetSocketAddress("localhost", 8123), 0);
		server.createContext("/", exchange -> {
			// Query and form parameters are merged into one map, form last, so a name that appears
			// in both keeps the form's value.
			String form = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			java.util.Map<String, String> request = new LinkedHashMap<String, String>();
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				request.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
			// Requests under /maps/ reach this server through the proxy settings and are recorded
			// as "directions", whatever their parameters say.
			String action = exchange.getRequestURI().getPath().startsWith("/maps/") ? "directions" : request.get("action");
			request.put("action", action);
			requests.add(request);
			Deque<String> queue = answers.get(action);
			// A queue hands out its answers in order, and the last one stays: answer("x", "a",
			// "b") gives a, b, b and so on.
			String answer = queue == null ? "ok" : queue.size() > 1 ? queue.poll() : queue.peek();
			// A 503 makes HttpURLConnection throw on reading the answer, so WebService gets null
			// and calls NoAnswer.
			if (answer.equals(NONE)) {
				exchange.sendResponseHeaders(503, -1);
			} else {
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				// An empty answer is sent with length -1, meaning no body; in HttpServer, 0 would
				// mean a chunked body.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	/**
	 * Stops what the activities left running: their timers, then the requests already under way,
	 * whose answers are handed on here and not in the next test, and the server.
	 */
	@After
	public void stopTimersAndServer() throws Exception {
		// Every field declared between the activity's own class and Activity is read by
		// reflection, and any Timer or TimerTask found there is cancelled.
		for (Activity activity : activities) {
			if (activity instanceof Map) {
				((Map) activity).cancel_timer = true;
			}
			for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					field.setAccessible(true);
					Object value = field.get(activity);
					if (value instanceof TimerTask) {
						((TimerTask) value).cancel();
					} else if (value instanceof Timer) {
						((Timer) value).cancel();
					}
				}
			}
		}
		// The latch task runs only after the tasks queued ahead of it on SERIAL_EXECUTOR, so await
		// returns once the requests already under way have ended. The idle that follows then
		// delivers their answers.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);
	}

	/**
	 * Replaces the whole queue for that action, including the defaults.
	 */
	void answer(String action, String... answers) {
		this.answers.put(action, new ArrayDeque<String>(Arrays.asList(answers)));
	}

	<T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
		// setup takes the activity to resumed. Recording it lets teardown cancel its timers.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		activities.add(controller.get());
		return controller;
	}

	<T extends Activity> T start(Class<T> activity) {
		return launch(activity, new Intent(app, activity)).get();
	}

	/** Runs the main looper in real time until the condition holds, for at most 30 s. */
	void until(String what, BooleanSupplier condition) {
		// Each pass runs the looper, then sleeps 20 ms so the server and background requests can
		// move on; after 30 s the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper in real time for that long. */
	void during(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A condition that only looks at the clock turns until into a plain wait that keeps
		// running the looper.
		until(millis + " ms to pass", () -> System.currentTimeMillis() > end);
	}

	/** The last request that sent this action, waiting for it to come. */
	java.util.Map<String, String> sent(String action) {
		until(action, () -> count(action) > 0);
		// Waits for at least one matching request, then keeps the last match in arrival order.
		java.util.Map<String, String> last = null;
		synchronized (requests) {
			for (java.util.Map<String, String> request : requests) {
				if (action.equals(request.get("action"))) {
					last = request;
				}
			}
		}
		return last;
	}

	/**
	 * Counts under the list's lock, since the server thread may be adding at the same time.
	 */
	int count(String action) {
		synchronized (requests) {
			int n = 0;
			for (java.util.Map<String, String> request : requests) {
				n += action.equals(request.get("action")) ? 1 : 0;
			}
			return n;
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The next activity the app starts, waiting for it to come. */
	Intent opened(Class<? extends Activity> activity) {
		Intent[] next = new Intent[1];
		// Each call takes one intent off the application's list of started activities, so an
		// activity the app starts in between makes the assertion fail.
		until(activity.getSimpleName() + " to open", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(activity.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

}
