package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps Android API v2 CameraUpdate: a camera move, either to a target (with
 * a new zoom or keeping the old one) or to the centre of bounds at the highest zoom (2 to 21) at
 * which the bounds fit the map's view less the padding, in Web Mercator where the world is
 * 256 * 2^zoom dp wide.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition camera, View view) {
		if (bounds == null) {
			return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? camera.zoom : zoom);
		}
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double world = 256 * view.getResources().getDisplayMetrics().density;
		// If the view is not laid out yet (size 0), this gives zoom 2, where the real API throws
		// IllegalStateException.
		double x = (view.getWidth() - 2 * padding) / world / ((ne.longitude - sw.longitude) / 360);
		double y = (view.getHeight() - 2 * padding) / world / ((mercator(ne.latitude) - mercator(sw.latitude)) / (2 * Math.PI));
		double z = Math.min(21, Math.log(Math.min(x, y)) / Math.log(2));
		if (!(z > 2)) {
			z = 2;
		}
		return CameraPosition.fromLatLngZoom(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), (float) z);
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}
}
