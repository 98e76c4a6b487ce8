/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves:
 * moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = Math.max(1, latSpanE6);
		mapView.lonSpanE6 = Math.max(1, lonSpanE6);
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
