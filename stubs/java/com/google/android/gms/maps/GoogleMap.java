package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API v2 GoogleMap (as of SupportMapFragment.getMap()): draws no
 * map. It keeps the camera, markers, polylines and map type, calls the camera-change listener on every
 * camera move, shows the open info window (from the adapter) as the only child of the map's view, and
 * while my-location is on reports the phone's fixes from LocationManager to its listener.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final FrameLayout view;
	private final LocationManager locationManager;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnMarkerClickListener onMarkerClickListener;

	private final LocationListener myLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(FrameLayout view) {
		this.view = view;
		locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The type is only stored here, since this stub draws nothing; the real map switches its
	 * tiles, for example to satellite imagery.
	 */
	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	/**
	 * The listener is kept but never called here, since no taps reach markers; the real map calls
	 * it when a marker is tapped.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		locationManager.removeUpdates(myLocationListener);
		if (enabled) {
			for (String provider : locationManager.getAllProviders()) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, myLocationListener, Looper.getMainLooper());
				}
			}
		}
	}

	/** Stand-in only: called by Marker.showInfoWindow. */
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		// Unlike the real map, which draws the info window above its marker, this stub clears
		// every child of the map's view and centres the window in it.
		view.removeAllViews();
		if (window != null) {
			view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		infoWindowMarker = marker;
	}

	/** Stand-in only: called by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			view.removeAllViews();
			infoWindowMarker = null;
		}
	}

	public interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {

		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {

		void onMyLocationChange(Location location);
	}

	public interface OnMarkerClickListener {

		boolean onMarkerClick(Marker marker);
	}
}
