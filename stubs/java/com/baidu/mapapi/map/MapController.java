package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Stand-in for the Baidu map SDK v2 MapController: moves its MapView's centre and zoom level. */
public class MapController {

	private final MapView mapView;
	private boolean clickable;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
		clickable = enable;
	}

	public void setZoom(int zoom) {
		mapView.setStatus(mapView.getMapCenter(), zoom);
	}

	public void setCenter(GeoPoint point) {
		mapView.setStatus(point, mapView.getZoomLevel());
	}
}
