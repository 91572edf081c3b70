/*
 * Polls the server for the logged-in user's devices and draws each one as a clickable view on a
 * Baidu MapView. A background thread sends a tick to mhandler once a second, and mhandler runs on
 * the main thread. When its countdown runs out, GetData sends GetDevicesByUserID.
 * onWebServiceReceive then refills list, and showDevices rebuilds the markers and the single
 * shared popup from it. Tapping a marker stores that device as the selection in AppData and moves
 * the popup onto it. MonitoringG also calls the static toLocation and popupText, so both maps
 * share the JSON field names and the popup text.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user's devices at their last positions on the Baidu map; tapping one selects it.
 */
public class Monitoring extends Activity implements WebService.WebServiceListener {

	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * Seconds between refreshes. cutdown counts down from this value, and a fetch happens when it
	 * reaches 0.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;
	private Thread getThread = null;
	private TextView textView_timeout;
	private TextView popupText = null;
	private View mPopupW = null;
	/**
	 * Device JSON objects from the last state-0 reply. showDevices draws from this list, so a
	 * reply with any other state leaves the old devices on the map.
	 */
	private List<JSONObject> list = new LinkedList<JSONObject>();
	/**
	 * Marker views currently added to mMapView, kept so showDevices can remove them before it
	 * draws the new set.
	 */
	private List<View> marks = new LinkedList<View>();
	/**
	 * True until the map has been fitted to the devices once. An empty reply leaves it true, so
	 * the first non-empty reply still fits the map.
	 */
	private boolean isFirstLoc = true;
	/**
	 * Passed to WebService, then cleared after the first request, so every later refresh passes
	 * false.
	 */
	private boolean firstLoad = true;
	private boolean noResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Application app = (Application) this.getApplication();
		// The map manager lives on the Application and is created only once. It is created and
		// initialised before setContentView inflates the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.monitoring);
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.showScaleControl(true);
		mMapController.setZoom(10);
		// The centre of China until the devices are shown.
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		// The one popup view is added with no point and left hidden. showPopup later gives it a
		// point and shows it.
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);
		mMapView.addView(mPopupW, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);
	}

	private void GetData() {
		// The request id 0 is reported back to onWebServiceReceive. The reply arrives there, not
		// as a return value.
		WebService ws = new WebService(Monitoring.this, 0, firstLoad, "GetDevicesByUserID");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("UserID", AppData.GetInstance(this).getUserId());
		ht.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ht.put("MapType", "Baidu");
		ht.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
		firstLoad = false;
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				// The whole list is replaced by the reply's arr, so devices missing from arr
				// disappear on the next draw.
				list.clear();
				JSONArray arr = jsonObject.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					list.add(arr.getJSONObject(i));
				}
			} else if (state == 2002) {
				// The toast shows once when the devices are gone, not on every refresh.
				if (!noResult) {
					Toast.makeText(Monitoring.this, R.string.no_result, 3000).show();
				}
				list.clear();
			}
			// Any other state keeps list and clears noResult, so a later 2002 shows the toast
			// again. showDevices still redraws the unchanged list.
			noResult = state == 2002;
			showDevices();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws away every old marker view and builds a fresh one per device in list. While doing so
	 * it widens a bounding box, which is used to fit the map on the first non-empty data.
	 */
	private void showDevices() throws JSONException {
		for (View mark : marks) {
			mMapView.removeView(mark);
		}
		marks.clear();
		mPopupW.setVisibility(View.GONE);
		// The bounding box is in microdegrees. It starts inverted, so the first device sets all
		// four edges.
		int ptLBLat = Integer.MAX_VALUE, ptLBLng = Integer.MAX_VALUE, ptRTLat = Integer.MIN_VALUE, ptRTLng = Integer.MIN_VALUE;
		for (final JSONObject obj : list) {
			final Location location = toLocation(obj);
			// Converts degrees to microdegrees, truncating. For example, a lat of 22.543096
			// becomes 22543096.
			final GeoPoint point = new GeoPoint((int) (location.lat * 1E6), (int) (location.lng * 1E6));
			View mark = getLayoutInflater().inflate(R.layout.map_item, null);
			((ImageView) mark.findViewById(R.id.imageView_map_item)).setImageResource(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
			((TextView) mark.findViewById(R.id.textView_map_item)).setText(location.name);
			mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(obj, location, point);
				}
			});
			mMapView.addView(mark, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER));
			marks.add(mark);
			// The popup was hidden above, so the stored selection gets it back after each redraw.
			if (location.deviceid == AppData.GetInstance(this).getSelectedDevice()) {
				showPopup(location, point);
			}
			ptLBLat = Math.min(ptLBLat, point.getLatitudeE6());
			ptLBLng = Math.min(ptLBLng, point.getLongitudeE6());
			ptRTLat = Math.max(ptRTLat, point.getLatitudeE6());
			ptRTLng = Math.max(ptRTLng, point.getLongitudeE6());
		}
		// Fits the map to all the devices on the first data only, so refreshes keep the user's view.
		if (isFirstLoc && list.size() > 0) {
			isFirstLoc = false;
			// A single device gives a box of no size, so a fixed zoom of 15 is used instead of
			// getZoomToBound.
			if (list.size() == 1) {
				mMapController.setZoom(15);
			} else {
				mMapController.setZoom(mMapView.getZoomToBound(new GeoPoint(ptLBLat, ptLBLng), new GeoPoint(ptRTLat, ptRTLng)));
			}
			// The centre is the box midpoint. For example, latitudes 22500000 and 23500000 give
			// 23000000.
			mMapController.setCenter(new GeoPoint((ptLBLat + ptRTLat) / 2, (ptLBLng + ptRTLng) / 2));
		}
		mMapView.refresh();
	}

	/** Selects the tapped device as DeviceList does. */
	private void select(JSONObject obj, Location location, GeoPoint point) {
		// The id, name and model are stored before sendCommand is read. If that field is missing,
		// they stay changed and no popup is shown.
		try {
			AppData.GetInstance(this).setSelectedDevice(location.deviceid);
			AppData.GetInstance(this).setSelectedDeviceName(location.name);
			AppData.GetInstance(this).setSelectedDeviceModel(location.model);
			AppData.GetInstance(this).setCommand(obj.getString("sendCommand"));
			showPopup(location, point);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showPopup(Location location, GeoPoint point) {
		popupText.setText(popupText(this, location));
		MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
		geoLp.point = point;
		// Lifts the popup above the device's icon and name.
		geoLp.y = -(int) (40 * getResources().getDisplayMetrics().density);
		// Applying the changed params moves the popup to the point. At density 2.0 the lift is 80
		// px.
		mMapView.updateViewLayout(mPopupW, geoLp);
		mPopupW.setVisibility(View.VISIBLE);
		mPopupW.bringToFront();
	}

	/**
	 * Builds a Location from one device object. lat, lng and speed arrive as strings and are
	 * parsed. getInt and getString throw JSONException when a field is missing.
	 */
	static Location toLocation(JSONObject jsonObject) throws JSONException {
		Location location = new Location();
		location.deviceid = jsonObject.getInt("id");
		location.name = jsonObject.getString("name");
		location.model = jsonObject.getInt("model");
		location.time = jsonObject.getString("positionTime");
		location.lng = Double.parseDouble(jsonObject.getString("lng"));
		location.lat = Double.parseDouble(jsonObject.getString("lat"));
		location.course = jsonObject.getString("course");
		location.speed = Double.parseDouble(jsonObject.getString("speed"));
		location.isGPS = jsonObject.getInt("isGPS");
		location.strStatus = "";
		// status may carry text after a dash. "1-abc" gives intStatus 1 and strStatus "abc". "3-"
		// splits to one part and keeps strStatus empty. "2" is read as a plain int.
		if (jsonObject.getString("status").indexOf("-") >= 0) {
			String[] sl = jsonObject.getString("status").split("-");
			location.intStatus = Integer.parseInt(sl[0]);
			if (sl.length > 1) {
				location.strStatus = sl[1];
			}
		} else {
			location.intStatus = jsonObject.getInt("status");
		}
		return location;
	}

	/**
	 * Builds three lines: name, fix type and status; the position time; then speed and course. A
	 * status outside 0 to 4, or an isGPS outside 0 to 2, leaves that part empty. course must be an
	 * integer string for parseInt.
	 */
	static String popupText(Context context, Location location) {
		String status = "";
		switch (location.intStatus) {
		case 0:
			status = context.getResources().getString(R.string.notenabled) + " " + location.strStatus;
			break;
		case 1:
			status = context.getResources().getString(R.string.movement) + " " + location.strStatus;
			break;
		case 2:
			status = context.getResources().getString(R.string.stationary) + " " + location.strStatus;
			break;
		case 3:
			status = context.getResources().getString(R.string.offline) + " " + location.strStatus;
			break;
		case 4:
			status = context.getResources().getString(R.string.arrears) + " " + location.strStatus;
			break;
		}
		String strLocation = "";
		switch (location.isGPS) {
		case 0:
			strLocation = "LBS";
			break;
		case 1:
			strLocation = "GPS";
			break;
		case 2:
			strLocation = "WIFI";
			break;
		}
		return location.name + " " + strLocation + " " + status + "\n" + location.time + "\n" + context.getResources().getString(R.string.speed) + ":" + location.speed + "Km/h" + "  " + context.getResources().getString(R.string.course) + ":" + context.getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The interrupt makes the sleep throw, which ends the tick loop. onResume starts a new
		// thread each time.
		if (getThread != null) {
			getThread.interrupt();
		}
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Setting cutdown to 1 and sending an immediate tick drops it to 0. So a fetch happens at
		// once on resume, and then about every 15 ticks.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		getThread.start();
		mMapView.onResume();
		super.onResume();
	}

	/** Countdown tick, once a second: fetches when it reaches 0, then starts again from cutdowntime. */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			cutdown = cutdown - 1;
			if (cutdown <= 0) {
				GetData();
				cutdown = cutdowntime;
			}
			// #n in refresh_timeout is replaced by the seconds left. For example, it shows 14 one
			// tick after a fetch.
			textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
		}
	};
}
