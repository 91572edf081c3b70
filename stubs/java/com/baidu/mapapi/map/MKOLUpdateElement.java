package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 MKOLUpdateElement: the state of one city's offline map download and its progress in percent. */
public class MKOLUpdateElement {

	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public int ratio;
	public int status;
}
