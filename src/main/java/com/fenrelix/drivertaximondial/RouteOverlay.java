package com.fenrelix.drivertaximondial;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

/** A route drawn on the map as a polyline of one colour. */
public class RouteOverlay {
	private final Route route;
	private final int color;

	public RouteOverlay(Route route, int color) {
		this.route = route;
		this.color = color;
	}

	/** A null route, which a failed directions request gives, draws nothing. */
	public void draw(GoogleMap map) {
		if (route == null) {
			return;
		}
		PolylineOptions line = new PolylineOptions().color(color);
		for (GeoPoint point : route.getPoints()) {
			line.add(new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
		}
		map.addPolyline(line);
	}
}
