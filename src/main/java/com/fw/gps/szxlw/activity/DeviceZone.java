/*
 * Lets the user see, add and delete the circular geofences of the selected device on a Baidu map.
 * onCreate sets up the map and the list, then sends two requests: id 0 for the device's last
 * position and id 1 for its zones. A single onWebServiceReceive handles every reply, chosen by
 * request id. Id 0 centers the map, id 1 rebuilds the list and redraws the circles, and ids 2
 * (save) and 3 (delete) reload the zones with loadData when they succeed. A new zone is centered
 * on the map's current center, and tapping a list row centers the map on that zone.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Zone;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements WebService.WebServiceListener {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private GraphicsOverlay graphicsOverlay;//围栏图层
	/**
	 * Shared by the adapter and drawZones. It is rebuilt on a state 0 reply to id 1, emptied on
	 * state 2002, and kept as it was on any other state.
	 */
	private List<Zone> list = new ArrayList<Zone>();
	private MyListAdapter myListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Application app = (Application) this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.devicezone);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDialog();
			}
		});

		//地图
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(true);
		mMapController.setZoom(10);
		//中国中心位置
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		mMapView.refresh();

		ListView listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter();
		listView.setAdapter(myListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-centers the map on the zone and leaves the zoom unchanged.
				mMapController.setCenter(toPoint(list.get(position)));
			}
		});

		//设备最后位置作为地图中心
		WebService ws = new WebService(DeviceZone.this, 0, false, "GetTracking");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ht.put("Model", 0);
		ht.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ht.put("MapType", "Baidu");
		ht.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
		// The zone list is requested next, and it is answered with id 1.
		loadData();
	}

	private void loadData() {
		WebService ws = new WebService(DeviceZone.this, 1, true, "GetGeofence");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
	}

	/**
	 * Converts the zone's degree strings to microdegrees, truncated: "22.5" becomes 22500000.
	 */
	private GeoPoint toPoint(Zone zone) {
		return new GeoPoint((int) (Double.parseDouble(zone.lat) * 1E6), (int) (Double.parseDouble(zone.lng) * 1E6));
	}

	//新围栏：名称、半径，中心为地图中心
	private void addDialog() {
		final View view = getLayoutInflater().inflate(R.layout.zone_add, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.zone_add);
		builder.setView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = ((EditText) view.findViewById(R.id.et_name)).getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(DeviceZone.this, R.string.zone_name_null, 3000).show();
					// The dialog closes anyway after this click, so the entered values are lost
					// and the user has to reopen it.
					return;
				}
				// The center is read when confirm is pressed, so whatever the map shows at that
				// moment becomes the zone's center.
				GeoPoint center = mMapView.getMapCenter();
				WebService ws = new WebService(DeviceZone.this, 2, true, "SaveGeofence");
				HashMap<String, Object> ht = new HashMap<String, Object>();
				ht.put("DeviceID", AppData.GetInstance(DeviceZone.this).getSelectedDevice());
				ht.put("Name", name);
				// Microdegrees back to degrees: 22543096 becomes "22.543096".
				ht.put("Lat", String.valueOf(center.getLatitudeE6() / 1E6));
				ht.put("Lng", String.valueOf(center.getLongitudeE6() / 1E6));
				// The radius is sent as the spinner's text. When the zone is reloaded, drawZones
				// parses it with Integer.parseInt.
				ht.put("Radius", ((Spinner) view.findViewById(R.id.spinner_radius)).getSelectedItem().toString());
				ws.addWebServiceListener(DeviceZone.this);
				ws.SyncGet(ht);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void delDialog(final Zone zone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.sure_del_zone, zone.name));
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WebService ws = new WebService(DeviceZone.this, 3, true, "DelGeofence");
				HashMap<String, Object> ht = new HashMap<String, Object>();
				// The delete is keyed only by the zone's server id; the device is not sent.
				ht.put("GeofenceID", zone.id);
				ws.addWebServiceListener(DeviceZone.this);
				ws.SyncGet(ht);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			if (id == 0) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					mMapController.setZoom(15);
					// The reply gives lat and lng as strings, converted to microdegrees the same
					// way as in toPoint.
					mMapController.setCenter(new GeoPoint((int) (Double.parseDouble(jsonObject.getString("lat")) * 1E6), (int) (Double.parseDouble(jsonObject.getString("lng")) * 1E6)));
				}
			} else if (id == 1) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// The list is cleared before appending, so a reload after a save or delete
					// replaces the old zones instead of adding to them.
					list.clear();
					JSONArray arr = jsonObject.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						Zone zone = new Zone();
						zone.id = obj.getInt("id");
						zone.name = obj.getString("name");
						zone.lat = obj.getString("lat");
						zone.lng = obj.getString("lng");
						zone.radius = obj.getString("radius");
						zone.createTime = obj.getString("createTime");
						list.add(zone);
					}
				} else if (state == 2002) {
					// Cleared so that deleting the last zone also empties the list and the map.
					list.clear();
					Toast.makeText(DeviceZone.this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(DeviceZone.this, R.string.getdataerror, 3000).show();
				}
				// Called for every state, so the map and the list always show the current contents
				// of list.
				drawZones();
			} else if (id == 2) {
				// The save reply is a plain number, not JSON; any value above 0 counts as success.
				if (Integer.parseInt(result) > 0) {
					Toast.makeText(DeviceZone.this, R.string.saveSucess, 3000).show();
					loadData();
				} else {
					Toast.makeText(DeviceZone.this, R.string.savefailed, 3000).show();
				}
			} else if (id == 3) {
				// The delete reply is a plain string, and only "1" counts as success.
				if (result.equals("1")) {
					Toast.makeText(DeviceZone.this, R.string.zone_del_suc, 3000).show();
					loadData();
				} else {
					Toast.makeText(DeviceZone.this, R.string.zone_del_failed, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//围栏画圆
	private void drawZones() {
		// All old circles are removed first, then one circle graphic is set for each zone in list.
		graphicsOverlay.removeAll();
		for (Zone zone : list) {
			Geometry circleGeometry = new Geometry();
			circleGeometry.setCircle(toPoint(zone), Integer.parseInt(zone.radius));
			Symbol circleSymbol = new Symbol();
			Symbol.Color circleColor = circleSymbol.new Color();
			circleColor.red = 198;
			circleColor.green = 40;
			circleColor.blue = 40;
			// An alpha of 80 out of 255 gives a see-through fill, so the map stays visible inside
			// the zone.
			circleColor.alpha = 80;
			circleSymbol.setSurface(circleColor, 1, 3);
			graphicsOverlay.setData(new Graphic(circleGeometry, circleSymbol));
		}
		// The list view is refreshed together with the map, so both show the same zones.
		myListAdapter.notifyDataSetChanged();
		mMapView.refresh();
	}

	@Override
	protected void onDestroy() {
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the row's position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(DeviceZone.this).inflate(R.layout.zone_item, parent, false);
			}
			Zone zone = list.get(position);
			((TextView) v.findViewById(R.id.zone_item_textView_name)).setText(zone.name);
			((TextView) v.findViewById(R.id.zone_item_textView_info)).setText(getResources().getString(R.string.zone_radius) + ": " + zone.radius + "  " + getResources().getString(R.string.zone_created) + ": " + zone.createTime);
			// The listener is set again on every bind because row views are recycled. Each
			// listener uses the position of the current bind.
			v.findViewById(R.id.zone_item_btn_del).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delDialog(list.get(position));
				}
			});
			return v;
		}
	}
}
