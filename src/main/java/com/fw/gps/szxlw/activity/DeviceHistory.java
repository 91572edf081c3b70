/*
 * Shows the selected device's track between two times on a Baidu map. onCreate sets the range to
 * today from midnight until now, builds the map with a hidden popup, and loads that range at once.
 * The search button reloads the track after checking that the end is not before the start. Each
 * reply is parsed into Location points, and drawTrack clears the previous drawing before it draws
 * the line and the start, stop and end markers and fits the map to them. Tapping a marker moves
 * the one shared popup onto that marker. The pause, resume and destroy steps are passed on to the
 * MapView.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistory extends Activity implements WebService.WebServiceListener {

	/**
	 * Used both for the time rows and for the Start/End request values, so the request matches the
	 * displayed time to the minute; seconds are dropped.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	private Calendar startCalendar;//开始时间
	private Calendar endCalendar;//结束时间
	private TextView textView_start;
	private TextView textView_end;

	private MapView mMapView = null;
	private MapController mMapController = null;
	private GraphicsOverlay graphicsOverlay;//轨迹线图层
	/**
	 * The markers are child views of the MapView, not overlay graphics. For that reason drawTrack
	 * removes each one by hand before drawing a new track.
	 */
	private List<ImageView> marks = new ArrayList<ImageView>();//起点、终点、停留点标注
	/**
	 * A single popup is shared by all markers; addMark's click handler moves it and changes its
	 * text.
	 */
	private View mPopupW = null;//弹出窗口
	private TextView popupText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Application app = (Application) this.getApplication();
		// The map manager is kept on the Application and created only once. It is set up here
		// before setContentView inflates the layout that holds the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.devicehistory);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// before() is strict, so a start equal to the end is allowed.
				if (endCalendar.before(startCalendar)) {
					Toast.makeText(DeviceHistory.this, R.string.end_before_start, 3000).show();
					return;
				}
				GetData();
			}
		});

		//默认今天0点到现在
		endCalendar = Calendar.getInstance();
		// Start is today at 00:00. Its seconds are not reset, but the format drops them. At 14:37
		// the range reads "yyyy/MM/dd 00:00" to "yyyy/MM/dd 14:37".
		startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		textView_start = (TextView) findViewById(R.id.textView_start);
		textView_end = (TextView) findViewById(R.id.textView_end);
		setTimeRow(textView_start, startCalendar, R.string.start_time);
		setTimeRow(textView_end, endCalendar, R.string.end_time);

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
		//弹出窗口
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);
		mMapView.addView(mPopupW, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);
		mMapView.refresh();

		// The default range is loaded right away, without waiting for the search button.
		GetData();
	}

	//点击时间行：先选日期，再选时间
	private void setTimeRow(final TextView textView, final Calendar calendar, final int label) {
		textView.setText(getResources().getString(label) + ": " + sdf.format(calendar.getTime()));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(DeviceHistory.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The date is stored before the time dialog appears. If that dialog is
						// cancelled, the new date stays with the old hour and minute.
						calendar.set(year, monthOfYear, dayOfMonth);
						new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								textView.setText(getResources().getString(label) + ": " + sdf.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
						// This runs as soon as the time dialog is shown, so the row shows the new
						// date with the old time until a time is chosen.
						textView.setText(getResources().getString(label) + ": " + sdf.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void GetData() {
		WebService ws = new WebService(DeviceHistory.this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ht.put("Start", sdf.format(startCalendar.getTime()));
		ht.put("End", sdf.format(endCalendar.getTime()));
		ht.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ht.put("MapType", "Baidu");
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// The list stays empty for every state other than 0. drawTrack still runs on it, which
			// clears the old track from the map.
			List<Location> list = new ArrayList<Location>();
			if (state == 0) {
				JSONArray arr = jsonObject.getJSONArray("devices");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					Location location = new Location();
					location.time = obj.getString("positionTime");
					location.lat = Double.parseDouble(obj.getString("lat"));
					location.lng = Double.parseDouble(obj.getString("lng"));
					location.speed = Double.parseDouble(obj.getString("speed"));
					location.course = obj.getString("course");
					// Points with isStop 1 get a stop marker, and their stopTime appears in that
					// marker's popup.
					location.isStop = obj.getInt("isStop") == 1;
					location.StopTime = obj.getString("stopTime");
					list.add(location);
				}
			} else if (state == 2002) {
				Toast.makeText(DeviceHistory.this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(DeviceHistory.this, R.string.getdataerror, 3000).show();
			}
			drawTrack(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//画轨迹线、起点、终点和停留点，并显示全部点
	private void drawTrack(List<Location> list) {
		// Clears the old line, markers and popup before anything new is drawn, so an empty reply
		// leaves a blank map.
		graphicsOverlay.removeAll();
		for (ImageView mark : marks) {
			mMapView.removeView(mark);
		}
		marks.clear();
		mPopupW.setVisibility(View.GONE);
		if (list.size() > 0) {
			GeoPoint[] linePoints = new GeoPoint[list.size()];
			// Bounding box in microdegrees. Each corner is seeded with the opposite extreme, so
			// the first point sets all four values.
			int ptLBLat = Integer.MAX_VALUE, ptLBLng = Integer.MAX_VALUE, ptRTLat = Integer.MIN_VALUE, ptRTLng = Integer.MIN_VALUE;
			for (int i = 0; i < list.size(); i++) {
				// Degrees times 1E6, truncated to an int: a latitude of 22.5430961 becomes
				// 22543096.
				linePoints[i] = new GeoPoint((int) (list.get(i).lat * 1E6), (int) (list.get(i).lng * 1E6));
				ptLBLat = Math.min(ptLBLat, linePoints[i].getLatitudeE6());
				ptLBLng = Math.min(ptLBLng, linePoints[i].getLongitudeE6());
				ptRTLat = Math.max(ptRTLat, linePoints[i].getLatitudeE6());
				ptRTLng = Math.max(ptRTLng, linePoints[i].getLongitudeE6());
			}
			Geometry lineGeometry = new Geometry();
			lineGeometry.setPolyLine(linePoints);
			Symbol lineSymbol = new Symbol();
			Symbol.Color lineColor = lineSymbol.new Color();
			lineColor.red = 21;
			lineColor.green = 101;
			lineColor.blue = 192;
			lineColor.alpha = 255;
			lineSymbol.setLineSymbol(lineColor, 5);
			graphicsOverlay.setData(new Graphic(lineGeometry, lineSymbol));

			// A track of one point places the start and end markers on the same spot, plus a stop
			// marker if that point is a stop.
			addMark(R.drawable.history_start, list.get(0), linePoints[0]);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isStop) {
					addMark(R.drawable.history_stop, list.get(i), linePoints[i]);
				}
			}
			addMark(R.drawable.history_end, list.get(list.size() - 1), linePoints[list.size() - 1]);

			// The zoom is chosen to fit the box, and the center is its midpoint by integer
			// division: latitudes 22500000 and 22600001 give 22550000.
			mMapController.setZoom(mMapView.getZoomToBound(new GeoPoint(ptLBLat, ptLBLng), new GeoPoint(ptRTLat, ptRTLng)));
			mMapController.setCenter(new GeoPoint((ptLBLat + ptRTLat) / 2, (ptLBLng + ptRTLng) / 2));
		}
		// Runs even when the list is empty, so the cleared map is redrawn.
		mMapView.refresh();
	}

	//标注，点击显示时间和停留时长
	private void addMark(int resource, final Location location, final GeoPoint point) {
		ImageView mark = new ImageView(this);
		mark.setImageResource(resource);
		mMapView.addView(mark, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER));
		mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String viewText = location.time;
				if (location.isStop) {
					viewText += "\n" + getResources().getString(R.string.stop_time).replace("#n", location.StopTime);
				}
				popupText.setText(viewText);
				MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
				geoLp.point = point;
				// updateViewLayout is what makes the new anchor point take effect; changing the
				// params object alone does not move the popup.
				mMapView.updateViewLayout(mPopupW, geoLp);
				mPopupW.setVisibility(View.VISIBLE);
				mPopupW.bringToFront();
			}
		});
		marks.add(mark);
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
}
