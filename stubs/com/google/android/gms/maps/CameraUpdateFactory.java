// Stand-in for Google Play services' maps (not served, and its renderer can't run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate(camera -> new CameraPosition(target, zoom, camera.bearing));
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(camera -> position);
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(camera -> new CameraPosition(camera.target, zoom, camera.bearing));
	}
}
