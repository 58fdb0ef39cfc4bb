// Stand-in for play-services-maps' OnMapReadyCallback (the library is served only for AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
