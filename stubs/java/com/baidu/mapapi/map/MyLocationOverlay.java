package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 MyLocationOverlay: the layer that keeps the phone's position (LocationData) and compass flag. */
public class MyLocationOverlay extends Overlay {

	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
		compass = true;
	}

	protected boolean dispatchTap() {
		return false;
	}
}
