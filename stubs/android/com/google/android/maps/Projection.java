/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves:
 * turns points into screen pixels of its MapView, as a flat map around the view's centre.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = mapView.getWidth() / 2 + (int) ((long) (point.longitudeE6 - mapView.center.longitudeE6)
				* mapView.getWidth() / mapView.lonSpanE6);
		out.y = mapView.getHeight() / 2 - (int) ((long) (point.latitudeE6 - mapView.center.latitudeE6)
				* mapView.getHeight() / mapView.latSpanE6);
		return out;
	}

	GeoPoint fromPixels(int x, int y) {
		int lat = mapView.center.latitudeE6 - (int) ((long) (y - mapView.getHeight() / 2)
				* mapView.latSpanE6 / Math.max(1, mapView.getHeight()));
		int lon = mapView.center.longitudeE6 + (int) ((long) (x - mapView.getWidth() / 2)
				* mapView.lonSpanE6 / Math.max(1, mapView.getWidth()));
		return new GeoPoint(lat, lon);
	}
}
