/*
 * Public-field record of one position report: coordinates, speed, course, status as int and text,
 * and stop state.
 */
package com.fw.gps.model;

public class Location {
	
	public String time;
	public int deviceid;
	public int model;
	public int isGPS;
	public double lat;
	public double lng;
	public double speed;
	public String name;
	public int intStatus;
	public String strStatus;
	public String course;
	
	public boolean isStop;
	public String StopTime;
}
