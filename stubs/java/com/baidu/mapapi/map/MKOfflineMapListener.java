package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 listener of the offline map manager: told of each change of a download (type TYPE_DOWNLOAD_UPDATE, state the city id). */
public interface MKOfflineMapListener {

	void onGetOfflineMapState(int type, int state);
}
