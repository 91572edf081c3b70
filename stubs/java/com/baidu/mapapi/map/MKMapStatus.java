package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 map status handed to MKMapStatusChangeListener; callers read the status from the MapView. */
public class MKMapStatus {
}
