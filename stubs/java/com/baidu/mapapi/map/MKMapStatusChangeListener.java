package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 listener told when a MapView's centre or zoom changes. */
public interface MKMapStatusChangeListener {

	void onMapStatusChange(MKMapStatus mapStatus);
}
