// Stand-in for Google Maps' GoogleMap: draws nothing, keeps the markers added and the last camera position.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.getCameraPosition();
	}

	/**
	 * Null until moveCamera is called; the real map always gives a position.
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Stand-in only, so tests can see the markers it keeps. */
	public List<Marker> getMarkers() {
		return markers;
	}
}
