package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK v2 MapView: a plain view that draws no map. It keeps its centre,
 * zoom level (3 to 19), overlays and satellite flag, lays out the child views placed at map points, and
 * tells its status listener when the centre or the zoom changes.
 */
public class MapView extends FrameLayout {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MKMapStatusChangeListener statusListener;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 12;
	private boolean satellite;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Empty here, so no zoom buttons appear, unlike the real view.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void showScaleControl(boolean show) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void refresh() {
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return 19;
	}

	public int getMinZoomLevel() {
		return 3;
	}

	/** The highest level at which the box fits the view; at level z a pixel spans 2^(18 - z) metres. */
	public int getZoomToBound(GeoPoint ptLB, GeoPoint ptRT) {
		double width = DistanceUtil.getDistance(ptLB, new GeoPoint(ptLB.getLatitudeE6(), ptRT.getLongitudeE6()));
		double height = DistanceUtil.getDistance(ptLB, new GeoPoint(ptRT.getLatitudeE6(), ptLB.getLongitudeE6()));
		int z = getMaxZoomLevel();
		while (z > getMinZoomLevel() && (width > getWidth() * Math.pow(2, 18 - z) || height > getHeight() * Math.pow(2, 18 - z))) {
			z--;
		}
		return z;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public void destroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putIntArray("mapview", new int[] { center.getLatitudeE6(), center.getLongitudeE6(), zoom });
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		int[] status = savedInstanceState.getIntArray("mapview");
		if (status != null) {
			setStatus(new GeoPoint(status[0], status[1]), status[2]);
		}
	}

	void setStatus(GeoPoint newCenter, int newZoom) {
		newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), newZoom));
		if (newCenter.getLatitudeE6() == center.getLatitudeE6() && newCenter.getLongitudeE6() == center.getLongitudeE6() && newZoom == zoom) {
			return;
		}
		center = newCenter;
		zoom = newZoom;
		requestLayout();
		if (statusListener != null) {
			statusListener.onMapStatusChange(new MKMapStatus());
		}
	}

	/**
	 * Puts each view placed at a map point with its bottom centre on that point (moved by x, y pixels),
	 * at 2^(18 - zoom) metres a pixel around the centre as in getZoomToBound (a flat projection).
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		double metresPerPixel = Math.pow(2, 18 - zoom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				double east = (lp.point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * 111320 * Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
				double north = (lp.point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * 111320;
				int x = getWidth() / 2 + (int) (east / metresPerPixel) + lp.x - child.getMeasuredWidth() / 2;
				int y = getHeight() / 2 - (int) (north / metresPerPixel) + lp.y - child.getMeasuredHeight();
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}

	/** Places a child view at a map point (see onLayout); a view with no point sits in the middle of the map. */
	public static class LayoutParams extends FrameLayout.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height, Gravity.CENTER);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
