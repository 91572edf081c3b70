/*
 * Does the same polling and selection as Monitoring, but on a Google map held by a
 * SupportMapFragment. A thread started on resume ticks mhandler once a second. When the countdown
 * runs out, GetData asks for GetDevicesByUserID. onWebServiceReceive then updates one Marker per
 * device id and hides those not in the reply. Each marker's title carries Monitoring.popupText,
 * which CustomInfoWindowAdapter shows in the pop_view layout. devices maps each marker back to its
 * latest JSON, so onMarkerClick can store the selection.
 */
package com.fw.gps.szxlw.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user's devices at their last positions on the Google map; tapping one selects it.
 */
public class MonitoringG extends FragmentActivity implements WebServiceListener, OnMarkerClickListener {
	private GoogleMap mMap;
	private int cutdowntime = 15;
	private int cutdown = 15;
	/**
	 * True until the camera has been fitted once. Replies with no devices leave it true.
	 */
	boolean isFirst = true;
	private boolean firstLoad = true;
	private boolean noResult = false;
	private Thread getThread = null;
	private TextView textView_timeout;
	/** Markers by device id; a marker is reused while its device stays. */
	private HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();
	/**
	 * The latest device JSON for each marker, rewritten on each reply. Entries for hidden markers
	 * are kept.
	 */
	private HashMap<Marker, JSONObject> devices = new HashMap<Marker, JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoringg);
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
	}

	@Override
	protected void onPause() {
		if (getThread != null) {
			getThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		setUpMapIfNeeded();
		// Setting cutdown to 1 and sending an immediate tick starts a fetch at once on resume.
		// Later fetches come about every 15 ticks.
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
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		});
		getThread.start();
		super.onResume();
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cutdown -= 1;
			if (cutdown <= 0) {
				GetData();
				cutdown = cutdowntime;
			}
			textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
		}
	};

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null. In that case mMap stays null, no adapter or listener is set,
			// and the next resume tries again.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				mMap.setOnMarkerClickListener(this);
			}
		}
	}

	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad, "GetDevicesByUserID");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Google");
		property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		firstLoad = false;
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// Other states return before touching the markers or noResult, so the map keeps its
			// last state.
			if (state != 0 && state != 2002) {
				return;
			}
			if (state == 2002 && !noResult) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			}
			noResult = state == 2002;
			// Markers of devices that are gone stay hidden.
			for (Marker marker : markers.values()) {
				marker.hideInfoWindow();
				marker.setVisible(false);
			}
			// State 2002 uses an empty array, so every marker stays hidden.
			JSONArray arr = state == 0 ? jsonObject.getJSONArray("arr") : new JSONArray();
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			Marker selected = null;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				Location location = Monitoring.toLocation(obj);
				LatLng point = new LatLng(location.lat, location.lng);
				View markerView = getLayoutInflater().inflate(R.layout.map_item, null);
				((ImageView) markerView.findViewById(R.id.imageView_map_item)).setImageResource(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				((TextView) markerView.findViewById(R.id.textView_map_item)).setText(location.name);
				// An existing marker is moved and given a fresh icon and title. setVisible(true)
				// undoes the hide above.
				Marker marker = markers.get(location.deviceid);
				if (marker == null) {
					marker = mMap.addMarker(new MarkerOptions().position(point).title(Monitoring.popupText(this, location)).icon(BitmapDescriptorFactory.fromBitmap(DeviceTrackingG.convertViewToBitmap(markerView))));
					markers.put(location.deviceid, marker);
				} else {
					marker.setPosition(point);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(DeviceTrackingG.convertViewToBitmap(markerView)));
					marker.setTitle(Monitoring.popupText(this, location));
					marker.setVisible(true);
				}
				devices.put(marker, obj);
				b.include(point);
				if (location.deviceid == AppData.GetInstance(this).getSelectedDevice()) {
					selected = marker;
				}
			}
			// Fits the camera to all the devices on the first data only.
			if (isFirst && arr.length() > 0) {
				isFirst = false;
				// The 50 px padding keeps the outermost markers off the edge of the map.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
			}
			// Every info window was hidden above, so the stored selection's window is reopened
			// after the update.
			if (selected != null) {
				selected.showInfoWindow();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Selects the tapped device as DeviceList does and opens its popup. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		try {
			JSONObject obj = devices.get(marker);
			AppData.GetInstance(this).setSelectedDevice(obj.getInt("id"));
			AppData.GetInstance(this).setSelectedDeviceName(obj.getString("name"));
			AppData.GetInstance(this).setSelectedDeviceModel(obj.getInt("model"));
			AppData.GetInstance(this).setCommand(obj.getString("sendCommand"));
			marker.showInfoWindow();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returning true consumes the tap, so the map skips its default marker handling. The
		// window is opened explicitly above instead.
		return true;
	}

	class CustomInfoWindowAdapter implements InfoWindowAdapter {
		/**
		 * One view is reused for every marker. getInfoWindow only changes its text.
		 */
		private final View mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);

		@Override
		public View getInfoWindow(Marker marker) {
			((TextView) mWindow.findViewById(R.id.textcache)).setText(marker.getTitle());
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// This is not consulted while getInfoWindow returns a view.
			return null;
		}
	}
}
