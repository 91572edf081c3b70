/*
 * Holds an id and name, plus string-typed lat, lng, radius and creation time.
 */
package com.fw.gps.model;

public class Zone {
	
	public int id;
	public String name;
	public String lat;
	public String lng;
	public String radius;
	public String createTime;
}
