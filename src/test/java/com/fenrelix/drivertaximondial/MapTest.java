/*
 * Robolectric tests of the Map screen's main flows: launch after a logout, polling for orders,
 * taking an order through ShowRequest and ShowWaiting, the status buttons, blocks, dispatch
 * messages, client chat, logout, suspension and the route drawn on the map. Each test scripts the
 * server's replies with answer, starts Map, then waits with until for the asynchronous outcome and
 * checks the requests with sent and count. Results of child screens reach Map only through the
 * receiveResult or onActivityResult calls made in the tests.
 */
package com.fenrelix.drivertaximondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class MapTest extends AppCase {
	/**
	 * With inactiv set to 1, which is what a logout leaves behind (see
	 * logoutRetriesUntilOkThenClosesMap), Map must finish at once without holding its wake lock or
	 * listening for GPS. GPS is enabled first, so an empty listener list cannot just mean a
	 * disabled provider. MainActivity must then clear inactiv, store online as true, open Map and
	 * finish.
	 */
	@Test
	public void theLauncherClearsALogoutAndOpensMap() {
		LocationManager location = app.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// commit rather than apply, so the flag is written before Map reads it.
		prefs.edit().putString("inactiv", "1").commit();
		assertTrue(start(Map.class).isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());

		MainActivity main = start(MainActivity.class);
		assertNull(prefs.getString("inactiv", null));
		assertEquals("true", prefs.getString("online", null));
		opened(Map.class);
		assertTrue(main.isFinishing());
	}

	/**
	 * Until an order comes, each poll must report status 0 with the test IMEI and start nothing.
	 * Waiting for two polls shows that polling repeats. The ORDER reply must then open ShowRequest
	 * for a result under MY_REQUEST_CODE, carrying the order's fields. It must also release the
	 * wake lock taken at start and hold a new one.
	 */
	@Test
	public void anOrderPolledWhileFreeOpensShowRequest() {
		Map map = start(Map.class);
		// Kept so the test can later check that this first lock was released.
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		until("two polls", () -> count("get_requests") >= 2);
		assertEquals("0", sent("get_requests").get("status"));
		assertEquals(IMEI, sent("get_requests").get("imei"));
		assertNull(shadowOf(app).getNextStartedActivity());

		answer("get_requests", ORDER);
		Intent showRequest = opened(ShowRequest.class);
		assertEquals("7", showRequest.getStringExtra("Id"));
		assertEquals("Ion", showRequest.getStringExtra("NumeClient"));
		assertEquals("Str. Lunga", showRequest.getStringExtra("Adresa"));
		assertEquals("1.2 km", showRequest.getStringExtra("Distanta"));
		// from_back is only expected for an order kept while Map was in the background, as the
		// next test shows.
		assertNull(showRequest.getStringExtra("from_back"));
		assertEquals(Map.MY_REQUEST_CODE, shadowOf(map).getNextStartedActivityForResult().requestCode);
		assertFalse(screenOn.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * While Map is paused, a polled order must not open a screen. It is kept in prefs under the
	 * Not keys, and the visible linear panel must show 2 waiting orders. Resuming must then open
	 * ShowRequest from the kept values, flagged with from_back 1 and including Cladire.
	 */
	@Test
	public void anOrderInTheBackgroundIsKeptUntilTheDriverIsBack() {
		ActivityController<Map> map = launch(Map.class, new Intent(app, Map.class));
		map.pause();
		answer("get_requests", ORDER);
		// Polling goes on while paused, so this waits for NotId, the key written for a kept order.
		until("the order to be kept", () -> prefs.getString("NotId", null) != null);
		assertEquals("Ion", prefs.getString("NotNumeClient", null));
		assertEquals("scara 1", prefs.getString("NotDetalii", null));
		assertEquals("3 min", prefs.getString("NotTimp", null));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, map.get().findViewById(R.id.linear).getVisibility());
		assertEquals("2 " + app.getString(R.string.WaitingOrders), text(map.get(), R.id.textView1));

		map.resume();
		Intent showRequest = opened(ShowRequest.class);
		assertEquals("1", showRequest.getStringExtra("from_back"));
		assertEquals("7", showRequest.getStringExtra("Id"));
		assertEquals("B2", showRequest.getStringExtra("Cladire"));
	}

	/**
	 * Checks that leaving ShowWaiting with Back stops both of its polls and lets Map offer orders
	 * again. get_command is answered null, so the wait cannot end by itself.
	 */
	@Test
	public void backOnTheWaitStopsItsPollsAndOrdersComeAgain() {
		answer("get_command", "null");
		Map map = start(Map.class);
		answer("get_requests", ORDER);
		Intent offer = opened(ShowRequest.class);
		// Delivers ShowRequest's result by hand, as if the driver had picked 4 minutes for order
		// 7; Map must answer by opening ShowWaiting.
		shadowOf(map).receiveResult(offer, Activity.RESULT_OK, new Intent().putExtra("Id", "7").putExtra("minutes", "4"));
		Intent wait = opened(ShowWaiting.class);
		ActivityController<ShowWaiting> controller = launch(ShowWaiting.class, wait);
		until("both polls", () -> count("get_command") > 0 && count("check_request4") > 0);
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// The counts are read only after destroy, so any poll already under way is included.
		// During the 3.5 s after that, neither count may grow.
		int commands = count("get_command");
		int checks = count("check_request4");
		during(3500);
		assertEquals(commands, count("get_command"));
		assertEquals(checks, count("check_request4"));

		ShowWaiting waiting = controller.get();
		// Handing ShowWaiting's own result back to Map must make Map open ShowRequest again.
		shadowOf(map).receiveResult(wait, shadowOf(waiting).getResultCode(), shadowOf(waiting).getResultIntent());
		opened(ShowRequest.class);
	}

	/**
	 * button3 (held as free) must send ocupat and be replaced by button2 (busy). button2 must send
	 * liber once and swap back. With ocupat then answered NONE, Map must keep retrying until an
	 * alert with a Retry button appears. Counting the earlier successful request, that means at
	 * least 5 more ocupat requests, while the free button stays visible.
	 */
	@Test
	public void theStatusButtonsSendBusyAndFreeAndOfferARetry() {
		Map map = start(Map.class);
		Button free = map.findViewById(R.id.button3);
		Button busy = map.findViewById(R.id.button2);
		free.performClick();
		until("busy", () -> busy.getVisibility() == View.VISIBLE);
		assertEquals(IMEI, sent("ocupat").get("imei"));
		assertEquals(View.INVISIBLE, free.getVisibility());

		busy.performClick();
		until("free", () -> free.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, busy.getVisibility());
		assertEquals(1, count("liber"));

		answer("ocupat", NONE);
		free.performClick();
		// Waits while the latest alert is still a ProgressDialog. A null latest alert also ends
		// the wait, because null is not an instance of ProgressDialog.
		until("the retry dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(map.getString(R.string.Retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(count("ocupat") >= 6);
		assertEquals(View.VISIBLE, free.getVisibility());
	}

	/**
	 * get_status is answered with a block and then with null. Map must fill dialog_blocat_window
	 * with the reason and the time left, poll again, hide the dialog once the block is lifted, and
	 * clear blocat.
	 */
	@Test
	public void aBlockShowsItsReasonAndTimeUntilItIsLifted() {
		answer("get_status", "{\"motiv\":\"Plati restante\",\"eta\":\"12 min\",\"timp_ramas\":12}", "null");
		Map map = start(Map.class);
		// findViewById returns null until the dialog's layout contains textView1, so this waits
		// for the filled dialog.
		until("the block dialog", () -> map.dialog_blocat_window.findViewById(R.id.textView1) != null);
		Dialog block = map.dialog_blocat_window;
		until("the block to be lifted", () -> count("get_status") >= 2 && !block.isShowing());
		// By now the dialog is hidden, so getShownDialogs is the proof that it was ever shown.
		assertTrue(ShadowDialog.getShownDialogs().contains(block));
		assertEquals(map.getString(R.string.Motiv) + "\nPlati restante", text(block, R.id.textView1));
		assertEquals(map.getString(R.string.AuMaiRamas) + " 12 min", text(block, R.id.textView3));
		assertFalse(map.blocat);
	}

	@Test
	public void aMessageFromDispatchIsShown() {
		answer("getmessages", "{\"mesaj\":\"Veniti la sediu\"}");
		start(Map.class);
		until("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Veniti la sediu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * A taken order is fed to Map directly through onActivityResult with MY_WAITING_CODE, skipping
	 * the offer screens. A client message must open dialog_raspuns. Replying through dialog_mesaj
	 * must post send_message and then show dialog_info. The second message, a cancel request, must
	 * hide the reply and close buttons. Its buttonAnuleazaComanda must post
	 * anuleaza_comanda_la_cerere and bring back the free button.
	 */
	@Test
	public void theDriverChatsWithTheClientAndCancelsOnRequest() {
		Map map = start(Map.class);
		Intent order = new Intent().putExtra("NumeClient", "Ion").putExtra("Adresa", "Str. Lunga").putExtra("ETA", 5);
		map.onActivityResult(Map.MY_WAITING_CODE, Activity.RESULT_OK, order);
		answer("check_client_messages", "Unde sunteti?", "");
		until("the client's message", () -> map.dialog_raspuns.isShowing());
		assertEquals(map.getString(R.string.MessageFromClient) + "Unde sunteti?", text(map.dialog_raspuns, R.id.tv));
		map.dialog_raspuns.findViewById(R.id.btntrimite).performClick();
		assertTrue(map.dialog_mesaj.isShowing());
		((EditText) map.dialog_mesaj.findViewById(R.id.etsearch)).setText("Ajung in 2 minute");
		map.dialog_mesaj.findViewById(R.id.btntrimite).performClick();
		until("the sent dialog", () -> map.dialog_info.isShowing());
		assertEquals("Ajung in 2 minute", sent("send_message").get("mesaj"));

		answer("check_client_messages", "Doresc anularea comenzii", "");
		// Also waits on the text, because dialog_raspuns may still be showing the first message.
		until("the cancel request", () -> map.dialog_raspuns.isShowing() && text(map.dialog_raspuns, R.id.tv).endsWith("comenzii"));
		assertEquals(View.GONE, map.dialog_raspuns.findViewById(R.id.btntrimite).getVisibility());
		assertEquals(View.GONE, map.dialog_raspuns.findViewById(R.id.btncancel).getVisibility());
		map.dialog_raspuns.findViewById(R.id.buttonAnuleazaComanda).performClick();
		assertEquals(IMEI, sent("anuleaza_comanda_la_cerere").get("imei"));
		sent("liber");
		until("free", () -> map.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
	}

	/**
	 * logout is answered nu and then ok, so Map must retry. It must finish after exactly those two
	 * requests, leave inactiv as 1 and online as false, and start the home screen.
	 */
	@Test
	public void logoutRetriesUntilOkThenClosesMap() {
		answer("logout", "nu", "ok");
		Map map = start(Map.class);
		map.findViewById(R.id.buttonMeniu).performClick();
		map.dialog_meniu.findViewById(R.id.btnInchideAplicatia).performClick();
		until("Map to close", map::isFinishing);
		assertEquals(2, count("logout"));
		assertEquals("1", prefs.getString("inactiv", null));
		assertEquals("false", prefs.getString("online", null));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	/**
	 * A dezactivat poll reply must show button4 in place of button3, with the ActivitySuspended
	 * alert. A normal reply with total 0 must bring button3 back, and the next poll is expected to
	 * send status 1.
	 */
	@Test
	public void aSuspensionHidesTheStatusButtonsUntilItEnds() {
		Map map = start(Map.class);
		answer("get_requests", "dezactivat");
		until("the suspension", () -> map.findViewById(R.id.button4).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.button3).getVisibility());
		assertEquals(map.getString(R.string.ActivitySuspended), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		answer("get_requests", "{\"total\":\"0\"}");
		until("the end of the suspension", () -> map.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.button4).getVisibility());
		assertEquals("1", sent("get_requests").get("status"));
	}

	/**
	 * A directions reply with one route of two steps. A route read from it has three points: the
	 * first step's start, then each step's end. These are 44.43,26.1, then 44.44,26.1, then
	 * 44.44,26.11.
	 */
	static final String DIRECTIONS = "{\"routes\":[{\"legs\":[{\"steps\":["
			+ "{\"start_location\":{\"lat\":44.43,\"lng\":26.1},\"end_location\":{\"lat\":44.44,\"lng\":26.1}},"
			+ "{\"start_location\":{\"lat\":44.44,\"lng\":26.1},\"end_location\":{\"lat\":44.44,\"lng\":26.11}}]}]}]}";

	/**
	 * Text of the first child of the map view; the route test reads it as lines describing the
	 * camera, the markers and the route.
	 */
	private static String mapText(Map map) {
		return ((TextView) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(0)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Runs one order from start to finish. A GPS fix at 44.43,26.10 must move the camera there at
	 * zoom 18 and be sent with the next poll. The order is taken for 4 minutes through
	 * ShowRequest. ShowWaiting must close once check_request4 gives the order to this IMEI. Map
	 * must then show the client, the full address and a blue route from the fix to the
	 * destination.
	 */
	@Test
	public void aTakenOrderEndsWithTheClientAndTheRouteOnTheMap() {
		LocationManager location = app.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		answer("directions", DIRECTIONS);
		answer("check_request4", String.format(GIVEN, IMEI));
		// Routes the app's plain HTTP requests through localhost:8123. The finally block clears
		// both properties so later tests do not inherit the proxy.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8123");
		try {
			Map map = start(Map.class);
			Location fix = new Location("gps");
			fix.setLatitude(44.43);
			fix.setLongitude(26.10);
			shadowOf(location).simulateLocation(fix);
			// 26.10 is printed as 26.1 because of how a double is written as text.
			until("the camera to follow the fix", () -> mapText(map).startsWith("camera 44.43,26.1 zoom 18.0"));
			until("a poll with the fix", () -> "44.43".equals(sent("get_requests").get("latitude")));
			answer("get_requests", ORDER);
			Intent offer = opened(ShowRequest.class);

			ShowRequest request = launch(ShowRequest.class, offer).get();
			request.findViewById(R.id.minute4).performClick();
			shadowOf(map).receiveResult(offer, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
			Intent wait = opened(ShowWaiting.class);
			ShowWaiting waiting = launch(ShowWaiting.class, wait).get();
			until("ShowWaiting to close", waiting::isFinishing);
			shadowOf(map).receiveResult(wait, shadowOf(waiting).getResultCode(), shadowOf(waiting).getResultIntent());

			assertEquals("Ion", text(map, R.id.numeClient));
			assertEquals("Str. Lunga, nr. 5, bloc B2, scara 1", text(map, R.id.adresa));
			until("the route", () -> mapText(map).contains("route"));
			// The directions request must start from the simulated fix, not from the order.
			assertEquals("44.43,26.1", sent("directions").get("origin"));
			// The text must end with a marker at the route's last point, followed by the route
			// drawn in #0000FF through the three DIRECTIONS points, in order.
			assertTrue(mapText(map).endsWith("\nmarker 44.44,26.11\nroute #0000FF 44.43,26.1 44.44,26.1 44.44,26.11"));
			assertTrue(text(map, R.id.textView2).startsWith("03:"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/**
	 * Parsing DIRECTIONS must give three points. The last one, 44.44,26.11, is stored in
	 * microdegrees as 44440000 and 26110000. A URL on port 1 must parse to null instead of
	 * throwing.
	 */
	@Test
	public void googleParserReadsTheStepsOfADirectionsAnswer() {
		answer("directions", DIRECTIONS);
		Route route = new GoogleParser("http://localhost:8123/maps/api/directions/json?origin=44.43,26.1&destination=44.44,26.11").parse();
		assertEquals(3, route.getPoints().size());
		assertEquals(44440000, route.getPoints().get(2).getLatitudeE6());
		assertEquals(26110000, route.getPoints().get(2).getLongitudeE6());
		assertNull(new GoogleParser("http://localhost:1/maps/api/directions/json").parse());
	}
}
