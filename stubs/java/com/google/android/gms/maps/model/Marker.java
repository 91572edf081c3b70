package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in for the Google Maps Android API v2 Marker: keeps its position, title, icon and visibility; its info window opens only while it is visible, through its map. */
public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private boolean visible = true;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void showInfoWindow() {
		if (visible) {
			map.showInfoWindow(this);
		}
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
