package com.baidu.mapapi;

/** Stand-in for the Baidu map SDK v2 listener told of network and map-key errors. */
public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
