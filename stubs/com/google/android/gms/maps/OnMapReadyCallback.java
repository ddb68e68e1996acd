// Stand-in for Google Play services' maps (not served, and its renderer can't run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
