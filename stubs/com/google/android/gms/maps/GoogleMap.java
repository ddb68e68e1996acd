// Stand-in for Google Play services' maps (not served, and its renderer can't run here): it keeps
// the camera, the markers and the polylines it is given and writes them into its TextView.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final TextView view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();

	GoogleMap(TextView view) {
		this.view = view;
		show();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.change.apply(camera);
		show();
	}

	/**
	 * durationMs is ignored: unlike Google Play services, which animates over time and reports
	 * back later, this stub moves the camera at once and calls onFinish before returning, never
	 * onCancel.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		show();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options.getPoints(), options.getColor());
		polylines.add(polyline);
		show();
		return polyline;
	}

	private void show() {
		StringBuilder text = new StringBuilder("camera ").append(camera);
		for (Marker marker : markers) {
			text.append("\nmarker ").append(marker.getPosition());
		}
		for (Polyline polyline : polylines) {
			text.append(String.format("\nroute #%06X", polyline.getColor() & 0xFFFFFF));
			for (LatLng point : polyline.getPoints()) {
				text.append(' ').append(point);
			}
		}
		view.setText(text);
	}
}
