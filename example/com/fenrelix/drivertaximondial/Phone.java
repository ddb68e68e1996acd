/*
 * Runs the app under Robolectric as a console phone: main hands this test to JUnitCore, and the
 * test advances the main looper in real time while a daemon thread feeds it stdin lines as
 * commands. The test keeps its own back stack of Screens. Through follow it opens every activity
 * the app starts, tears down the ones that call finish, and hands results back to callers that
 * asked for them. A home intent pauses the top screen and marks the app as in the background until
 * "open". After each command, or whenever the top window changes, print lists what the topmost
 * dialog or activity shows.
 */
package com.fenrelix.drivertaximondial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone, for trying the app by hand: Robolectric hosts the app here, in real time, against the
 * dispatch server at WEB_URL (start java stubs/DispatchServer.java first). Run it with
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.fenrelix.drivertaximondial.Phone
 *
 * and type: tap <id>, type <id> <text>, menu <item id>, gps <lat> <lng>, back, open, quit. After
 * each line, and whenever another window comes on top, it prints the top window's texts, buttons
 * in [brackets], each with its id.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	/**
	 * The device id the telephony shadow reports, which the app sends to dispatch as "imei".
	 */
	static final String IMEI = "356938035643809";

	/** An open activity, the one that started it, and whether that one waits for its result. */
	static class Screen {
		/**
		 * Drives this activity's lifecycle; its get() is the activity itself.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * Kept so that it can be passed back as the request intent when the caller receives this
		 * screen's result.
		 */
		Intent intent;
		/**
		 * Null for a screen opened with no caller, such as the first MainActivity.
		 */
		Screen caller;
		/**
		 * True when the app started this screen with a request code of 0 or more.
		 */
		boolean forResult;
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Screens in the order they were opened, the last one on top; follow can remove a finished
	 * screen from any position.
	 */
	final List<Screen> stack = new ArrayList<Screen>();
	/** Any activity opened here, through which the activities the app starts are read. */
	Activity any;
	/**
	 * Set by a home intent and cleared by "open". While it is set, new screens are paused right
	 * after setup, and closing the top screen does not resume the one below.
	 */
	boolean background;
	/**
	 * The window that was last printed; run compares it with window() by identity, so a dialog or
	 * activity that comes on top without any input is printed too.
	 */
	Object top;
	/**
	 * The toast text already printed, compared by identity so that the same toast is not printed
	 * again on every pass.
	 */
	CharSequence toast;

	/**
	 * Going through JUnitCore lets the Robolectric runner set up the app before run; the exit code
	 * is 0 only when the test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Grants every permission the manifest requests, so none of the app's permission checks
		// fail here.
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		// Gives every media source a 500 ms duration, so that the sounds the app plays have media
		// info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the directions service is reached through the dispatch server replacement
		System.setProperty("http.proxyHost", "localhost");
		// Together with http.proxyHost, this routes every plain-http URLConnection in the JVM to
		// localhost:8123.
		System.setProperty("http.proxyPort", "8123");

		// Filled by the reader thread and polled by the main loop, so the looper keeps running
		// while no one types.
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// stdin closed
			}
			// A closed or failing stdin ends in "quit", so end of input stops the loop as well.
			lines.add("quit");
		});
		// As a daemon thread, a reader blocked on stdin cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();

		open(new Intent(app, MainActivity.class), null, false);
		// then and now advance the looper clock by the wall time that has passed since the last
		// pass. For example, a 70 ms pass idles the looper for 70 ms, so delays and timers the app
		// posts fire at their real pace.
		long then = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
			then = now;
			// Runs on every pass, so activities started by timers open even without input.
			follow();
			// The 50 ms timeout bounds one pass of the loop.
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null && line.trim().equals("quit")) {
				return;
			}
			if (line != null && !line.isBlank()) {
				try {
					// Splitting into at most three words keeps the rest of a line together: "type
					// mesaj two words" sets the text "two words".
					command(line.trim().split("\\s+", 3));
				} catch (Exception e) {
					System.out.println("? " + e);
				}
				// Runs what the command posted, then opens or closes whatever that started before
				// printing.
				shadowOf(Looper.getMainLooper()).idle();
				follow();
				print();
			} else if (window() != top) {
				print();
			}
		}
	}

	void command(String[] words) throws Exception {
		switch (words[0]) {
		case "tap":
			find(words[1]).performClick();
			break;
		case "type":
			((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
			break;
		case "menu":
			shadowOf(activity()).clickMenuItem(id(words[1]));
			break;
		case "gps":
			// Because of the limit of three, words[2] holds everything after the latitude; joining
			// and splitting again takes the first two numbers. For example, "gps 44.4 26.1" gives
			// at = {"44.4", "26.1"}.
			String[] at = (words[1] + " " + words[2]).split("\\s+");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(at[0]));
			fix.setLongitude(Double.parseDouble(at[1]));
			fix.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
			break;
		case "back":
			// A showing dialog gets the back press before its activity does.
			if (window() instanceof Dialog) {
				((Dialog) window()).onBackPressed();
			} else {
				activity().onBackPressed();
			}
			break;
		case "open":
			// With no screens left, open starts MainActivity again. After a home intent, it
			// resumes the top screen. Otherwise it does nothing.
			boolean wasInBackground = background;
			background = false;
			if (stack.isEmpty()) {
				open(new Intent(app, MainActivity.class), null, false);
			} else if (wasInBackground) {
				last().controller.resume();
			}
			break;
		default:
			System.out.println("? tap <id> | type <id> <text> | menu <item id> | gps <lat> <lng> | back | open | quit");
		}
	}

	/** Opens what the app started, closes what it finished and hands results back. */
	void follow() throws Exception {
		// Takes each started intent once, in the order the app started them.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(any).getNextStartedActivityForResult()) != null;) {
			Intent intent = next.intent;
			if (intent.hasCategory(Intent.CATEGORY_HOME)) {
				System.out.println("-- the app goes to the background (open brings it back)");
				// The top screen is not paused again if the app is already in the background, and
				// a finishing one is left for the loop below, which pauses it as it tears it down.
				if (!background && !stack.isEmpty() && !activity().isFinishing()) {
					last().controller.pause();
				}
				background = true;
			} else if (intent.getComponent() == null) {
				System.out.println("-- for another app: " + intent.getAction() + " " + intent.getDataString());
			} else {
				open(intent, stack.isEmpty() ? null : last(), next.requestCode >= 0);
			}
		}
		// Walking from the top down means that removing index i leaves the indices still to visit
		// unchanged.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.controller.get().isFinishing()) {
				// This has to be read before the removal changes what the last index is.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				screen.controller.pause().stop().destroy();
				// The finished activity still holds its result code and intent after destroy. A
				// caller that was removed in an earlier pass gets no result.
				if (screen.forResult && stack.contains(screen.caller)) {
					Activity finished = screen.controller.get();
					shadowOf(screen.caller.controller.get()).receiveResult(screen.intent,
							shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				}
				// Only closing the top screen uncovers another one, and that one stays paused
				// while the app is in the background.
				if (wasTop && !stack.isEmpty() && !background) {
					last().controller.resume();
				}
				if (stack.isEmpty()) {
					System.out.println("-- the app is closed (open starts it again)");
				}
			}
		}
	}

	/**
	 * The caller is not paused while the app is in the background, because it is already paused
	 * then, nor when it is finishing, because follow pauses it as it removes it.
	 */
	void open(Intent intent, Screen caller, boolean forResult) throws Exception {
		if (caller != null && !background && !caller.controller.get().isFinishing()) {
			caller.controller.pause();
		}
		Screen screen = new Screen();
		screen.intent = intent;
		screen.caller = caller;
		screen.forResult = forResult;
		screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		stack.add(screen);
		// The newest activity becomes the one that follow reads started intents through.
		any = screen.controller.get();
		// setup takes the activity through create, start, resume and visible.
		screen.controller.setup();
		if (background) {
			// A screen the app opens while in the background ends up paused, like the rest of the
			// app.
			screen.controller.pause();
		}
	}

	/**
	 * Throws on an empty stack, so callers check isEmpty first.
	 */
	Screen last() {
		return stack.get(stack.size() - 1);
	}

	Activity activity() {
		return last().controller.get();
	}

	/** The top window: the last dialog still showing over the top activity, else that activity. */
	Object window() {
		if (stack.isEmpty()) {
			return null;
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The dialogs are scanned from the last one shown backwards, so the newest one that
		// qualifies wins.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context context = dialogs.get(i).getContext();
			// A dialog's context can wrap its activity, for instance in a theme wrapper, so the
			// wrappers are unwrapped until an Activity or a plain context is left.
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// Dialogs that belong to screens below the top one, and dialogs that have been
			// dismissed, are skipped.
			if (dialogs.get(i).isShowing() && context == activity()) {
				return dialogs.get(i);
			}
		}
		return activity();
	}

	View root() {
		Object window = window();
		return window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView() : activity().getWindow().getDecorView();
	}

	/**
	 * The app's own ids are tried first, then the framework's. A name found in neither gives 0.
	 */
	int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	/**
	 * Returns the first match in depth-first order, so among views that share an id, the one
	 * earliest in the tree is used.
	 */
	View find(String name) {
		List<View> views = new ArrayList<View>();
		collect(root(), views);
		for (View view : views) {
			if (name.equals(name(view))) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view " + name + " on the top window");
	}

	/** The view's id as written in the layouts, or "" for a view without one. */
	String name(View view) {
		try {
			// Ids that name no resource, such as ids generated at run time, get "" as well.
			return view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}

	/**
	 * Collects in preorder. A view that is invisible or gone is skipped together with everything
	 * inside it.
	 */
	static void collect(View view, List<View> views) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	void print() {
		CharSequence latestToast = ShadowToast.getTextOfLatestToast();
		// Prints only a toast whose text object differs from the last one printed.
		if (latestToast != null && latestToast != toast) {
			toast = latestToast;
			System.out.println("-- toast: " + toast);
		}
		// Recorded so that run can tell when another window comes on top.
		top = window();
		if (top == null) {
			return;
		}
		StringBuilder out = new StringBuilder("== " + (top instanceof Dialog ? "dialog over " : "")
				+ activity().getClass().getSimpleName() + (background ? " (in the background)" : "") + " ==\n");
		List<View> views = new ArrayList<View>();
		collect(root(), views);
		for (View view : views) {
			if (view instanceof TextView) {
				String name = name(view);
				String text = ((TextView) view).getText().toString().replace("\n", "\n      ");
				// Buttons print as "[name] text" and edit fields as "<name> text" even when they
				// are empty. Other texts print only when they are not empty, and the lines of
				// multi-line text are indented.
				if (view instanceof Button || view instanceof EditText) {
					out.append(view instanceof Button ? "  [" : "  <").append(name).append(view instanceof Button ? "] " : "> ").append(text).append('\n');
				} else if (!text.isEmpty()) {
					out.append("  ").append(name.isEmpty() ? "" : name + ": ").append(text).append('\n');
				}
			}
		}
		System.out.print(out);
		// The flush makes the screen appear at once even when stdout is a pipe.
		System.out.flush();
	}
}
