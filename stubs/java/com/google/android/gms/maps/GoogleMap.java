// Stand-in for play-services-maps' GoogleMap (a map renderer): keeps the markers and the camera and has its
// MapView show them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	final List<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	private final MapView mapView;

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		mapView.update();
		return marker;
	}

	public void clear() {
		markers.clear();
		mapView.update();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		mapView.update();
	}
}
