/*
 * Robolectric tests of the smaller screens: the reason shown by RequestCanceled, ChangeSound and
 * the alarm that ShowRequest then plays, ReportAProblem, the lists of past orders and stations,
 * and the ways Map's menu dialog and options menu open these screens.
 */
package com.fenrelix.drivertaximondial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppCase {
	/**
	 * indicativ y must read as AtiRefuzat; a car number must read as ComandaLaMasina followed by
	 * that number.
	 */
	@Test
	public void requestCanceledSaysWhy() {
		RequestCanceled refused = launch(RequestCanceled.class, new Intent(app, RequestCanceled.class).putExtra("indicativ", "y")).get();
		assertEquals(app.getString(R.string.AtiRefuzat), text(refused, R.id.motiv));
		RequestCanceled given = launch(RequestCanceled.class, new Intent(app, RequestCanceled.class).putExtra("indicativ", "12")).get();
		assertEquals(app.getString(R.string.ComandaLaMasina) + " 12", text(given, R.id.motiv));
	}

	/**
	 * Picking sunet5 must store alarma 5 and preview alarm5.
	 */
	@Test
	public void theChosenSoundRingsForTheNextOrder() {
		start(ChangeSound.class).findViewById(R.id.sunet5).performClick();
		assertEquals("5", prefs.getString("alarma", null));
		assertEquals(R.raw.alarm5, player.getSourceResId());

		// Clearing player means the checks below can only pass on a player set once ShowRequest
		// starts, not on the preview.
		player = null;
		launch(ShowRequest.class, new Intent(app, ShowRequest.class).putExtra("Adresa", "Str. Lunga"));
		assertEquals(R.raw.alarm5, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	/**
	 * The first click, with an empty mesaj, must send nothing; that is why only one
	 * raporteaza_problema request is counted at the end.
	 */
	@Test
	public void aProblemIsReportedUnlessTheTextIsEmpty() {
		ReportAProblem screen = start(ReportAProblem.class);
		screen.findViewById(R.id.trimite).performClick();
		((EditText) screen.findViewById(R.id.mesaj)).setText("GPS-ul nu merge");
		screen.findViewById(R.id.trimite).performClick();
		assertEquals("GPS-ul nu merge", sent("raporteaza_problema").get("mesaj"));
		until("ReportAProblem to close", screen::isFinishing);
		assertEquals(1, count("raporteaza_problema"));
		assertEquals(app.getString(R.string.ProblemaTrimisa), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each past order must appear as "data - first_name, street, nr. street_no", in the order of
	 * the reply. Each station must appear as "nume: masini" followed by MasiniLibere. Both waits
	 * look for a newline, meaning both rows are present.
	 */
	@Test
	public void pastOrdersAndStationsAreListed() {
		answer("comenzi_vechi", "[{\"data\":\"2026-12-17 10:00\",\"first_name\":\"Ion\",\"street\":\"Str. Lunga\",\"street_no\":\"5\"},"
				+ "{\"data\":\"2026-12-16 09:30\",\"first_name\":\"Ana\",\"street\":\"Bd. Unirii\",\"street_no\":\"1\"}]");
		answer("statii", "[{\"nume\":\"Gara de Nord\",\"masini\":2},{\"nume\":\"Piata Romana\",\"masini\":0}]");
		ComenziVechi orders = start(ComenziVechi.class);
		until("the past orders", () -> text(orders, R.id.lista).contains("\n"));
		assertEquals("2026-12-17 10:00 - Ion, Str. Lunga, nr. 5\n2026-12-16 09:30 - Ana, Bd. Unirii, nr. 1", text(orders, R.id.lista));
		assertEquals(IMEI, sent("comenzi_vechi").get("imei"));

		Statii stations = start(Statii.class);
		until("the stations", () -> text(stations, R.id.lista).contains("\n"));
		String free = " " + app.getString(R.string.MasiniLibere);
		assertEquals("Gara de Nord: 2" + free + "\nPiata Romana: 0" + free, text(stations, R.id.lista));
	}

	/**
	 * Each round opens the menu dialog and clicks one of its buttons, then clicks one options
	 * item. btnReportAProblem is expected to open ChangeSound, and btnReportAProblem2 to open
	 * ReportAProblem. getNextStartedActivity removes each intent it returns, so every check sees
	 * only the screen its own click started.
	 */
	@Test
	public void mapsMenuAndOptionsOpenTheScreens() {
		Map map = start(Map.class);
		int[] buttons = { R.id.btnComenziVechi, R.id.btnReportAProblem, R.id.btnReportAProblem2 };
		int[] items = { R.id.action_comenzi_vechi, R.id.action_schimbat_sunet, R.id.action_statii };
		Class<?>[] buttonScreens = { ComenziVechi.class, ChangeSound.class, ReportAProblem.class };
		Class<?>[] itemScreens = { ComenziVechi.class, ChangeSound.class, Statii.class };
		for (int n = 0; n < 3; n++) {
			map.findViewById(R.id.buttonMeniu).performClick();
			map.dialog_meniu.findViewById(buttons[n]).performClick();
			assertEquals(buttonScreens[n].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			shadowOf(map).clickMenuItem(items[n]);
			assertEquals(itemScreens[n].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
