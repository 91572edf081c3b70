package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for the Google Maps Android API v2 Polyline: a line on the map with its points, colour and width; remove() takes it off its map. */
public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final List<Polyline> mapLines;

	public Polyline(PolylineOptions options, List<Polyline> mapLines) {
		this.mapLines = mapLines;
		points = options.points;
		color = options.color;
		width = options.width;
	}

	public void remove() {
		mapLines.remove(this);
	}
}
