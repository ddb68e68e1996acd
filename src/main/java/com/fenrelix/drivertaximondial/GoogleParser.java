package com.fenrelix.drivertaximondial;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a directions answer from its URL (through the JVM's proxy settings) and turns the first
 * leg of the first route into a Route: each step's start, then the last step's end.
 */
public class GoogleParser implements Parser {
	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/** Any failure, such as an unreachable URL or an answer without steps, gives null. */
	public Route parse() {
		try {
			JSONArray steps = new JSONObject(WebService.Read(WebService.Open(feedUrl)))
					.getJSONArray("routes").getJSONObject(0)
					.getJSONArray("legs").getJSONObject(0)
					.getJSONArray("steps");
			Route route = new Route();
			for (int i = 0; i < steps.length(); i++) {
				route.addPoint(Point(steps.getJSONObject(i).getJSONObject("start_location")));
			}
			route.addPoint(Point(steps.getJSONObject(steps.length() - 1).getJSONObject("end_location")));
			return route;
		} catch (Exception e) {
			return null;
		}
	}

	private static GeoPoint Point(JSONObject location) throws JSONException {
		return new GeoPoint((int) Math.round(location.getDouble("lat") * 1E6),
				(int) Math.round(location.getDouble("lng") * 1E6));
	}
}
