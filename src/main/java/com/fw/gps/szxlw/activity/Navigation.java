/*
 * Shows two positions and, on request, launches the Baidu map app with a driving route between
 * them. The phone's own position comes from a Baidu LocationClient, which is started in onResume
 * and stopped in onPause. MyLocationListenner stores it in location_person. The device's last
 * position is fetched once in onCreate with GetTracking and stored in location_car. The navigate
 * button needs both, builds an intent URI with degrees, and starts it only if the Baidu map
 * package is installed.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the route from the phone to the selected device's last position to the Baidu map app.
 */
public class Navigation extends Activity implements WebService.WebServiceListener {

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private GeoPoint location_car;
	private GeoPoint location_person;
	private TextView textView_person;
	private TextView textView_car;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		textView_person = (TextView) findViewById(R.id.textView_person);
		textView_car = (TextView) findViewById(R.id.textView_car);
		textView_person.setText(getResources().getString(R.string.me) + ":" + getResources().getString(R.string.loading));
		textView_car.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		// Allows GPS, reports bd09ll coordinates, and gets a new fix every 10000 ms while the
		// client runs.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		findViewById(R.id.btn_navi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either position may still be missing, for example before the first fix or after
				// a failed fetch.
				if (location_person == null || location_car == null) {
					Toast.makeText(Navigation.this, R.string.no_position, 3000).show();
					return;
				}
				try {
					// Converts microdegrees back to degrees. For example, 22543096 / 1E6 gives
					// 22.543096.
					String uri = "intent://map/direction?" +
							"origin=latlng:"+location_person.getLatitudeE6()/1E6+","+location_person.getLongitudeE6()/1E6+
							"|name:我的位置" +
							"&destination=latlng:"+location_car.getLatitudeE6()/1E6+","+location_car.getLongitudeE6()/1E6+"|name:"+AppData.GetInstance(Navigation.this).getSelectedDeviceName() +
							"&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					// Parses the intent: URI. A malformed URI goes to the catch below and nothing
					// is started.
					Intent intent = Intent.getIntent(uri);
					if (isInstalled("com.baidu.BaiduMap")) {
						startActivity(intent);
					} else {
						Toast.makeText(Navigation.this, R.string.install_baidu, 3000).show();
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		GetData();
	}

	/** Whether the Baidu map app is installed. */
	private boolean isInstalled(String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed.
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void GetData() {
		// Asks for the selected device's latest position. The reply is handled in
		// onWebServiceReceive.
		WebService ws = new WebService(Navigation.this, 0, (String) getResources().getText(R.string.loading), "GetTracking");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ht.put("Model", 0);
		ht.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ht.put("MapType", "Baidu");
		ht.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("state") == 0) {
				double lat = Double.parseDouble(jsonObject.getString("lat"));
				double lng = Double.parseDouble(jsonObject.getString("lng"));
				// Any state other than 0 leaves location_car as it was, so navigation stays
				// blocked until a position arrives.
				location_car = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				textView_car.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + lat + "," + lng + "\n" + jsonObject.getString("positionTime"));
			} else {
				textView_car.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.no_position));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		mLocClient.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mLocClient.stop();
		super.onPause();
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Stored in microdegrees, like location_car. Each new fix replaces it.
			location_person = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			textView_person.setText(getResources().getString(R.string.me) + ":" + location.getLatitude() + "," + location.getLongitude());
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
