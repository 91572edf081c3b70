package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for the Google Maps Android API v2 Polyline: a line on the map with its points, colour, width and visibility. */
public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		points = options.points;
		color = options.color;
		width = options.width;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
