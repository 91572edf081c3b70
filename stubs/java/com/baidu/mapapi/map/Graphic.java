package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 Graphic: a geometry with the symbol it is drawn in. */
public class Graphic {

	private final Geometry geometry;
	private final Symbol symbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
