package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 MKOLSearchRecord: a city that has an offline map, with the package size in bytes. */
public class MKOLSearchRecord {

	public int cityID;
	public String cityName;
	public int size;
}
