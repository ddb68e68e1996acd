package com.fenrelix.drivertaximondial;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/** A route to drive, as its points in order. */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public void addPoint(GeoPoint point) {
		points.add(point);
	}

	public List<GeoPoint> getPoints() {
		return points;
	}
}
