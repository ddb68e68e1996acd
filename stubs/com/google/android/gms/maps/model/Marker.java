// Stand-in for Google Play services' maps (not served, and its renderer can't run here).
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
