package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** Stand-in for the Baidu map SDK v2 Geometry: keeps the points of a polyline, or a circle's centre and radius (metres). */
public class Geometry {

	private GeoPoint[] points;
	private int radius;

	public void setPolyLine(GeoPoint[] points) {
		this.points = points;
	}

	public void setCircle(GeoPoint center, int radius) {
		points = new GeoPoint[] { center };
		this.radius = radius;
	}

	public GeoPoint[] getPoints() {
		return points;
	}

	public int getRadius() {
		return radius;
	}
}
