package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK v2 GraphicsOverlay: a layer that keeps the graphics (lines) put on it. */
public class GraphicsOverlay extends Overlay {

	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	public void setData(Graphic graphic) {
		graphics.add(graphic);
	}

	public void removeAll() {
		graphics.clear();
	}

	public List<Graphic> getAllGraphics() {
		return graphics;
	}
}
