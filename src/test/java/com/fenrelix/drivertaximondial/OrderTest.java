/*
 * Robolectric tests of the order screens on their own: ShowRequest and ShowRequestMin offering an
 * order, and ShowWaiting waiting for dispatch to give it. Each screen is launched with a prepared
 * intent and judged by the result code and extras it sets. When an offer ends with
 * RESULT_CANCELED, the indicativ extra says why; ScreensTest shows how RequestCanceled words these
 * values.
 */
package com.fenrelix.drivertaximondial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class OrderTest extends AppCase {
	/**
	 * All the fields of order 7 that the screens read, with the same values MapTest expects
	 * ShowRequest to receive from the ORDER reply.
	 */
	private Intent order(Class<? extends Activity> screen) {
		return new Intent(app, screen).putExtra("Id", "7").putExtra("NumeClient", "Ion").putExtra("Adresa", "Str. Lunga")
				.putExtra("AdresaNr", "5").putExtra("Cladire", "B2").putExtra("Detalii", "scara 1")
				.putExtra("Distanta", "1.2 km").putExtra("Timp", "3 min");
	}

	private <T extends Activity> T show(Class<T> screen) {
		return launch(screen, order(screen)).get();
	}

	/**
	 * Asserts the code before returning the extras, so a wrong outcome fails here rather than
	 * later on a missing extra.
	 */
	private static Intent result(Activity screen, int code) {
		assertEquals(code, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	/**
	 * The address line joins Adresa, AdresaNr, Cladire and Detalii. The 4-minute button must
	 * return RESULT_OK with Id 7 and minutes 4.
	 */
	@Test
	public void aMinuteButtonTakesTheOrder() {
		ShowRequest screen = show(ShowRequest.class);
		assertEquals("Str. Lunga, nr. 5, bloc B2, scara 1", text(screen, R.id.adresa));
		screen.findViewById(R.id.minute4).performClick();
		Intent taken = result(screen, Activity.RESULT_OK);
		assertEquals("7", taken.getStringExtra("Id"));
		assertEquals("4", taken.getStringExtra("minutes"));
	}

	/**
	 * Refusing must post skip_request for order 7, then close with RESULT_CANCELED and indicativ
	 * y.
	 */
	@Test
	public void refusingSkipsTheOrder() {
		ShowRequest screen = show(ShowRequest.class);
		screen.findViewById(R.id.refuza).performClick();
		assertEquals("7", sent("skip_request").get("id"));
		until("ShowRequest to close", screen::isFinishing);
		assertEquals("y", result(screen, Activity.RESULT_CANCELED).getStringExtra("indicativ"));
	}

	/**
	 * recreate takes ShowRequest through a configuration change. The offer must still run out by
	 * itself, with indicativ x and exactly two check_request4 polls counted.
	 */
	@Test
	public void anUnansweredOfferRunsOut() {
		ShowRequest screen = launch(ShowRequest.class, order(ShowRequest.class)).recreate().get();
		until("ShowRequest to close", screen::isFinishing);
		assertEquals(2, count("check_request4"));
		assertEquals("x", result(screen, Activity.RESULT_CANCELED).getStringExtra("indicativ"));
	}

	/**
	 * When check_request4 answers anulata, the screen must end with indicativ 0. When the order
	 * goes to imei 999, it must end with indicativ 12.
	 */
	@Test
	public void aCancelledOrderOrOneGivenToAnotherCarEndsTheOffer() {
		answer("check_request4", "anulata");
		ShowRequest cancelled = show(ShowRequest.class);
		until("ShowRequest to close", cancelled::isFinishing);
		assertEquals("0", result(cancelled, Activity.RESULT_CANCELED).getStringExtra("indicativ"));

		answer("check_request4", String.format(GIVEN, "999"));
		ShowRequest given = show(ShowRequest.class);
		until("ShowRequest to close", given::isFinishing);
		assertEquals("12", result(given, Activity.RESULT_CANCELED).getStringExtra("indicativ"));
	}

	/**
	 * On this screen, minute2 must return 3 minutes; refusing behaves as it does on ShowRequest.
	 */
	@Test
	public void showRequestMinTakesTheOrderInThreeMinutesOrSkipsIt() {
		ShowRequestMin taken = show(ShowRequestMin.class);
		taken.findViewById(R.id.minute2).performClick();
		assertEquals("3", result(taken, Activity.RESULT_OK).getStringExtra("minutes"));

		ShowRequestMin skipped = show(ShowRequestMin.class);
		skipped.findViewById(R.id.refuza).performClick();
		assertEquals("7", sent("skip_request").get("id"));
		until("ShowRequestMin to close", skipped::isFinishing);
		assertEquals("x", result(skipped, Activity.RESULT_CANCELED).getStringExtra("indicativ"));
	}

	/**
	 * check_request4 first answers null, so ShowWaiting keeps polling, and then gives the order to
	 * this IMEI. The result must carry the client's name, latitude 44.44, an int ETA of 4 and
	 * from_web 0.
	 */
	@Test
	public void showWaitingReturnsTheOrderOnceDispatchGivesIt() {
		answer("check_request4", "null", String.format(GIVEN, IMEI));
		ShowWaiting waiting = launch(ShowWaiting.class, new Intent(app, ShowWaiting.class).putExtra("Id", "7").putExtra("minutes", "4")).get();
		// get_command must carry the minutes passed in the intent.
		assertEquals("4", sent("get_command").get("minutes"));
		until("ShowWaiting to close", waiting::isFinishing);
		Intent given = result(waiting, Activity.RESULT_OK);
		assertEquals("Ion", given.getStringExtra("NumeClient"));
		assertEquals(44.44, given.getDoubleExtra("Latitudine", 0), 0);
		assertEquals(4, given.getIntExtra("ETA", 0));
		assertEquals("0", given.getStringExtra("from_web"));
	}

	/**
	 * An order given to another car must end the wait with indicativ 12. After destroy,
	 * get_command polls must stay stopped for 3.5 s.
	 */
	@Test
	public void showWaitingTellsTheCarThatGotTheOrder() {
		answer("get_command", "null");
		answer("check_request4", String.format(GIVEN, "999"));
		ActivityController<ShowWaiting> controller = launch(ShowWaiting.class, new Intent(app, ShowWaiting.class).putExtra("Id", "7").putExtra("minutes", "4"));
		ShowWaiting waiting = controller.get();
		until("ShowWaiting to close", waiting::isFinishing);
		assertEquals("12", result(waiting, Activity.RESULT_CANCELED).getStringExtra("indicativ"));
		controller.pause().stop().destroy();
		int commands = count("get_command");
		during(3500);
		assertEquals(commands, count("get_command"));
	}
}
