/*
 * A tap on trimite reads the message field and, when it is not empty, posts raporteaza_problema
 * with the device id and that message through WebService. An answer of "ok", in any letter case,
 * shows a toast and closes the screen. Any other answer leaves the screen and the text as they
 * are. With no answer, a no-connection toast lets the driver tap again.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Sends the driver's report of a problem to dispatch (raporteaza_problema). */
public class ReportAProblem extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_a_problem);
		findViewById(R.id.trimite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trimite();
			}
		});
	}

	/** An empty text sends nothing; "ok" says the report went and closes the screen. */
	private void Trimite() {
		String mesaj = ((EditText) findViewById(R.id.mesaj)).getText().toString();
		// Only a truly empty text is held back; a text of blanks is sent.
		if (mesaj.length() == 0) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "raporteaza_problema"));
		nameValuePairs.add(new BasicNameValuePair("imei", telephonyManager.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("mesaj", mesaj));
		new WebService<ReportAProblem>() {
			@Override
			protected void Answer(ReportAProblem activity, String result) {
				// WebService trims the answer, so " OK\n" counts as "ok" as well.
				if (result.equalsIgnoreCase("ok")) {
					Toast.makeText(activity, R.string.ProblemaTrimisa, Toast.LENGTH_LONG).show();
					activity.finish();
				}
			}

			@Override
			protected void NoAnswer(ReportAProblem activity) {
				Toast.makeText(activity, R.string.NoInternetConnection, Toast.LENGTH_LONG).show();
			}
		}.execute(getString(R.string.WEB_URL), this, nameValuePairs);
	}
}
