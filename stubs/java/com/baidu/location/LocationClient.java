package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu location's LocationClient: while started, it reports the phone's last known
 * location from Android's LocationManager (GPS first when the option opens GPS, else the network) to
 * its listeners, at once and then every scan span (only once if the span is under 1000 ms). Positions
 * are reported as the phone gives them, with no conversion to the option's coordinate type.
 */
public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
			Location fix = null;
			if (option.openGps) {
				fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (fix == null) {
				fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (fix != null) {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(new BDLocation(fix));
				}
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}
