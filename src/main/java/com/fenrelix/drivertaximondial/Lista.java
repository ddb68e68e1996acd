/*
 * Each subclass passes an action and the string id shown when the list is empty. onCreate posts
 * that action with the device id through WebService. The answer comes back on the UI thread to
 * Arata, which parses it as a JSON array and asks the subclass's Linie for one line per item.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A screen that lists the JSON array one dispatch server action answers, one line per item. */
public abstract class Lista extends Activity {
	private final String action;
	private final int gol;

	/** action is sent with the phone's imei; gol is the text for an empty list. */
	Lista(String action, int gol) {
		this.action = action;
		this.gol = gol;
	}

	/**
	 * Gives the text line for one array item; if it throws a JSONException, the whole list shows
	 * Error.
	 */
	abstract String Linie(JSONObject item) throws JSONException;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("action", action));
		nameValuePairs.add(new BasicNameValuePair("imei", telephonyManager.getDeviceId()));
		// If there is no answer, the list shows the no-connection text instead.
		new WebService<Lista>() {
			@Override
			protected void Answer(Lista activity, String result) {
				activity.Arata(result);
			}

			@Override
			protected void NoAnswer(Lista activity) {
				((TextView) activity.findViewById(R.id.lista)).setText(R.string.NoInternetConnection);
			}
		}.execute(getString(R.string.WEB_URL), this, nameValuePairs);
	}

	void Arata(String result) {
		TextView lista = (TextView) findViewById(R.id.lista);
		try {
			JSONArray items = new JSONArray(result);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < items.length(); i++) {
				// Lines are joined with a newline before each line but the first: two items a and
				// b give "a\nb".
				text.append(i > 0 ? "\n" : "").append(Linie(items.getJSONObject(i)));
			}
			// An empty array shows the gol text.
			lista.setText(items.length() > 0 ? text : getString(gol));
		} catch (JSONException e) {
			// An answer that is not a JSON array, such as "null", or an item missing a field that
			// Linie reads, shows Error.
			lista.setText(R.string.Error);
		}
	}
}
