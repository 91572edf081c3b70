package com.baidu.location;

/** Stand-in for Baidu location's listener of the fixes a LocationClient reports. */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
