/*
 * Shows a tracked device's latest position on a map next to the phone's own location, and
 * refreshes the device position from a web service on a per-second countdown. A background thread
 * posts a tick to mhandler every second; when the countdown reaches zero, GetData asks for the
 * tracking record. The reply comes back in onWebServiceReceive, which parses it into location and
 * posts to refreshhandler. refreshhandler moves the marker and popup, requests the address and
 * recentres the map. MyLocationListenner writes the phone fix into location_person, and both paths
 * then call setDistance and drawLine, which share distance and gps to decide what is visible.
 * onResume starts the thread and the location client; onPause interrupts the thread and clears
 * start.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements WebService.WebServiceListener {

	private int deviceId = 0;//设备ID

	private MapView mMapView = null;
	private MapController mMapController = null;

	/**
	 * Seconds between automatic fetches, because mhandler receives one tick per second; cutdown
	 * holds the seconds left before the next GetData.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;

	LocationClient mLocClient;
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	locationOverlay myLocationOverlay = null;

	//是否手动请求显示全部点
	boolean isRequest = false;

	boolean isFirstLoc = false;// 是否首次定位
	private Location location;
	private Thread getThread = null;//自动刷新线程
	private TextView popupText = null;//弹出窗口文本
	private View mPopupW = null;//弹出窗口
	private ImageView mMark;//小车图标
	private GeoPoint location_car;//小车位置
	private GeoPoint location_person;//用户手机当前位置
	private boolean start;//刷新是否开始
	private GraphicsOverlay graphicsOverlay;//线图层
	private int location_type = 0;//0全显示;1跟踪手机；2，跟踪小车
	boolean gps;
	/**
	 * Starts above 800, so before any distance has been measured the checks on distance > 800 pass
	 * and the device marker and popup can show.
	 */
	double distance = 1000;
	private TextView textView_timeout;//自动刷新倒数文本;
	private TextView textview_address;
	/**
	 * Device model number; 150 changes the refresh button into a command sender.
	 */
	int model;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirstLoc = true;
		gps = false;
		Application app = (Application) this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.devicetracking);
		// For login type 0 the model comes from the cached device list entry whose id equals the
		// selected device; if none matches, model stays 0, and a malformed entry is only logged
		// and skipped.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting cutdown to 1 and posting one message makes mhandler count down to 0 and
				// fetch at once, then restart at cutdowntime; the two flags make this fetch behave
				// like the first load.
				if (model != 150) {
					firstLoad = true;
					getAddressFirstLoad = true;
					cutdown = 1;
					mhandler.sendEmptyMessage(0);
				}else {
					// For model 150 the button sends a command through shandler instead of
					// fetching a position.
					shandler.sendEmptyMessage(0);
				}
			}
		});

		if (model == 150) {
			findViewById(R.id.button_refresh).setBackgroundResource(R.drawable.updata_locat);
		}
		
		textview_address = (TextView)findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		//地图
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		mMapController.setZoom(10);
		//中国中心位置
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();
		// The phone position is requested with GPS enabled, in bd09ll coordinates, every 10000 ms.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps

		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		//画线
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		//定位层
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		//标注
		mMark = new ImageView(this);
		// The marker and the popup start hidden and anchored bottom-centre; refreshhandler later
		// gives them the device's geo point.
		mMapView.addView(mMark, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);
		//弹出窗口
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);

		mMapView.addView(mPopupW, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);
		//地图加载、改变监听器
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MKMapStatus mapStatus) {

				// In a follow mode, any map change that moves the centre off the followed point
				// snaps it back; the E6 comparison skips setCenter when the centre is already
				// exactly there.
				if (location_type == 1) {
					if (location_person != null && (mMapView.getMapCenter().getLatitudeE6() != location_person.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_person.getLongitudeE6())) {

						mMapController.setCenter(location_person);

					}
				} else if (location_type == 2) {//1跟踪手机；2，跟踪小车
					if (location_car != null && (mMapView.getMapCenter().getLatitudeE6() != location_car.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_car.getLongitudeE6())) {

						mMapController.setCenter(location_car);

					}
				}

			}
		});
		mMapView.refresh();

		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each zoom button steps one level, disables itself at the map's limit and
				// re-enables the opposite button.
				mMapController.setZoom(mMapView.getZoomLevel() + 1);
				if (mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.setZoom(mMapView.getZoomLevel() - 1);
				if (mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		// Both positions are still null here, so this hides the distance panel.
		setDistance();
		//导航
		if (AppData.GetInstance(this).getMapType() == 1) {
			// Map type 1 hides the navigation button.
			findViewById(R.id.btn_navi).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_navi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (location_person != null && location_car != null) {
						// Runs only when both positions are known; E6 integers become degrees,
						// e.g. 22543096 / 1E6 = 22.543096.
						String uri = "intent://map/direction?" +
								"origin=latlng:"+location_person.getLatitudeE6()/1E6+","+location_person.getLongitudeE6()/1E6+
								"|name:我的位置" +
								"&destination=latlng:"+location_car.getLatitudeE6()/1E6+","+location_car.getLongitudeE6()/1E6+"|name:"+AppData.GetInstance(DeviceTracking.this).getSelectedDeviceName() +
								"&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
						Intent intent = Intent.getIntent(uri);
						// The intent starts only if the map app package is installed; otherwise a
						// toast is shown.
						if(isInstalled("com.baidu.BaiduMap")){
							startActivity(intent); //启动调用
						}else{
							Toast.makeText(DeviceTracking.this, R.string.install_baidu, 3000).show();
							Log.e("GasStation", "没有安装百度地图客户端");   
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		//跟踪小车定位
		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (location_car != null) {
					mMapController.setZoom(15);
					mMapController.setCenter(location_car);
				}

			}
		});
		//跟踪手机定位
		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (location_person != null) {
					mMapController.setZoom(15);
					mMapController.setCenter(location_person);

				}

			}
		});
		//百度是否使用卫星图
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mMapView.setSatellite(true);
				} else {
					mMapView.setSatellite(false);
				}

			}
		});

	}
	//百度导航检测是否安装地图客户端
		private boolean isInstalled(String packageName) {  
			// getPackageInfo throws NameNotFoundException for a missing package, which is turned
			// into false.
			try {
				return getPackageManager().getPackageInfo(packageName, 0) != null;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}  


	/**
	 * Shows the phone-to-device distance and may reset location_type to 0; the value stored in
	 * distance is also read by drawLine and the visibility checks.
	 */
	private void setDistance() {
		// A phone point with a 0 or -1 coordinate counts as no fix and hides the panel.
		if (location_car != null && location_person != null && location_person.getLatitudeE6() != 0 && location_person.getLongitudeE6() != 0 && location_person.getLatitudeE6() != -1 && location_person.getLongitudeE6() != -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			distance = DistanceUtil.getDistance(location_car, location_person);
			// Distances over 3,000,000 m hide the panel, but distance still keeps the measured
			// value.
			if (distance <= 3000000) {

				// At 1000 m or more the text is whole kilometres, truncated: 2560 m shows as 2km.
				if (distance < 1000) {
					// Below 1000 m the metres are shown only if over 800 or the device fix is GPS;
					// otherwise "nearby" is shown and follow mode drops to 0.
					if (distance > 800 || gps) {
						((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int) distance + "m");
					} else {
						location_type = 0;
						((TextView) findViewById(R.id.textView_distance)).setText(R.string.nearby);
					}
				} else {
					((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int) (distance / 1000) + "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}
	//画线
	public void drawLine() {
		// Clears the overlay first, so within 800 m on a non-GPS fix the old line is removed and
		// nothing is drawn.
		if (location_car != null && location_person != null) {
			graphicsOverlay.removeAll();

			if (distance > 800 || gps) {
				Geometry lineGeometry = new Geometry();
				GeoPoint[] linePoints = new GeoPoint[2];
				linePoints[0] = location_car;
				linePoints[1] = location_person;
				lineGeometry.setPolyLine(linePoints);

				// The line is 5 wide, coloured RGB 0,255,51 and fully opaque.
				Symbol lineSymbol = new Symbol();
				Symbol.Color lineColor = lineSymbol.new Color();
				lineColor.red = 0;
				lineColor.green = 255;
				lineColor.blue = 51;
				lineColor.alpha = 255;
				lineSymbol.setLineSymbol(lineColor, 5);
				Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
				graphicsOverlay.setData(lineGraphic);

			}
		}
	}

	/**
	 * Fits the view to both points when both exist; with only one point it zooms to 15 on that
	 * point, and with none it does nothing.
	 */
	private void showAllPoint() {
		if (location_person != null && location_car != null) {

			int ptLBLat = location_person.getLatitudeE6();
			int ptLBLng = location_person.getLongitudeE6();
			int ptRTLat = location_person.getLatitudeE6();
			int ptRTLng = location_person.getLongitudeE6();

			if (location_car.getLatitudeE6() > ptRTLat) {
				ptRTLat = location_car.getLatitudeE6();
			}
			if (location_car.getLatitudeE6() < ptLBLat) {
				ptLBLat = location_car.getLatitudeE6();
			}
			if (location_car.getLongitudeE6() > ptRTLng) {
				ptRTLng = location_car.getLongitudeE6();
			}
			if (location_car.getLongitudeE6() < ptLBLng) {
				ptLBLng = location_car.getLongitudeE6();
			}					

			GeoPoint ptLB = new GeoPoint(ptLBLat, ptLBLng);
			GeoPoint ptRT = new GeoPoint(ptRTLat, ptRTLng);
			// LB is the minimum and RT the maximum of each coordinate, so the zoom covers the box
			// the two points span.
			mMapController.setZoom(mMapView.getZoomToBound(ptLB, ptRT));
			GeoPoint point;
			// Midpoint in E6 ints, e.g. latitudes 22500000 and 22600000 give 22550000; sums stay
			// within 360000000, well inside int range.
			point = new GeoPoint((ptLBLat + ptRTLat) / 2, (ptLBLng + ptRTLng) / 2);

			mMapController.setCenter(point);

		} else if (location_car != null) {
			mMapController.setZoom(15);
			mMapController.setCenter(location_car);
		} else if (location_person != null) {
			mMapController.setZoom(15);
			mMapController.setCenter(location_person);
		}
	}

	/**
	 * Request id 0; the reply is handled in onWebServiceReceive. firstLoad is passed only on the
	 * first call or after a manual refresh, then cleared.
	 */
	private void GetData() {
		WebService ws = new WebService(DeviceTracking.this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("DeviceID", deviceId);
		ht.put("Model", 0);
		ht.put("TimeZones", AppData.GetInstance(DeviceTracking.this).getTimeZone());
		ht.put("MapType", "Baidu");
		ht.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(ht);
		firstLoad = false;
	}

	private boolean firstLoad = true;
	private boolean getAddressFirstLoad = true;

	/**
	 * Request id 1, answered in onWebServiceReceive; only the first call after a load or manual
	 * refresh resets the text to loading, so later calls keep the old address until a reply
	 * replaces it.
	 */
	private void GetAddress(double lat, double lng) {
		if(getAddressFirstLoad){
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		}
		WebService ws = new WebService(DeviceTracking.this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("Lat", String.valueOf(lat));
		ht.put("Lng", String.valueOf(lng));
		ht.put("MapType", "Baidu");
		ht.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
		getAddressFirstLoad = false;
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared before the map view is destroyed.
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// With start false, MyLocationListenner stops the client if another fix arrives; the
		// interrupt makes the refresh thread leave its sleep loop.
		start = false;
		if (getThread != null) {
			getThread.interrupt();
		}
		mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();

		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		start = true;
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// With cutdown at 1 this single tick fetches immediately on resume; a new thread is
		// created because the one from the last pause has ended.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		//自动刷新线程
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Posts one tick per second and ends only when interrupted.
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
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}

	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Ids match the requests: 0 tracking, 1 address, 101 command result.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				int state = jsonObject.getInt("state");
				// For a state other than 0, location keeps its previous value and refreshhandler
				// still redraws with it.
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject.getString("lng"));
					location.lat = Double.parseDouble(jsonObject.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.isGPS = jsonObject.getInt("isGPS");
					gps = location.isGPS != 0;
					location.strStatus = "";
					// Status is either a plain integer or "number-text", e.g. "1-ACC" gives
					// intStatus 1 and strStatus "ACC".
					if(jsonObject.getString("status").indexOf("-")>=0){
					String[] sl = jsonObject.getString("status").split("-");						
					location.intStatus = Integer.parseInt(sl[0]);
					if(sl.length>1){
						location.strStatus = sl[1];
					}
					}else{
						location.intStatus = jsonObject.getInt("status");
					}
				}

				refreshhandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else 	if (id == 1) {
			
			// An empty address reply leaves the current text as it is.
			if(result.length()>0){
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+result);
			}
		
		}
		else if (id == 101) {//send command
			// Only codes -1 to -4 produce a toast; any other reply is ignored.
			if (result.equals("-1")) {
				Toast.makeText(DeviceTracking.this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(DeviceTracking.this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(DeviceTracking.this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(DeviceTracking.this, R.string.command_invalid, 3000).show();
			}
		}
	}

	//定位重写类
	public class locationOverlay extends MyLocationOverlay {

		/**
		 * Overlay for the phone position; dispatchTap returns true, so taps on it count as
		 * handled.
		 */
		public locationOverlay(MapView mapView) {
			super(mapView);

		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}

	}
	//自动刷新定时器
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// Runs on the thread that built the activity. Each tick subtracts one; at 0 it
				// fetches and resets, e.g. 1 → 0 → fetch → 15 shown. The label replaces "#n" with
				// the seconds left.
				cutdown = cutdown - 1;
				if (cutdown <= 0) {
					GetData();//获取数据
					cutdown = cutdowntime;

				}
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	//dp与px换算
	public int dip2px( float dipValue) {
		// Rounds to nearest: 10 dp at density 1.5 gives 15.5, truncated to 15.
		final float scale = DeviceTracking.this.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}               
	public int px2dip( float pxValue) {
		final float scale =DeviceTracking.this. getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	//获取小车位置后，更新UI
	private Handler refreshhandler = new Handler() {
		// Rebuilds all device-related UI from location; any exception, such as a non-numeric
		// course, skips the rest of the update.
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				GetAddress(location.lat, location.lng);
				// Degrees become truncated E6 ints, e.g. 22.5431 becomes 22543100.
				location_car = new GeoPoint((int) (location.lat * 1E6), (int) (location.lng * 1E6));
				//标注
				int resource = CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus);
				Drawable drawable = getResources().getDrawable(resource);
				mMark.setImageDrawable(drawable);
				MapView.LayoutParams geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = location_car;
				// The marker's y offset is half the width of the drawable's bounds.
				geoLm.y += drawable.getBounds().width() / 2;
				mMapView.updateViewLayout(mMark, geoLm);
				String status = "";
				// Status codes 0 to 4 get a label plus strStatus; other codes leave the status
				// text empty.
				switch (location.intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " "+ location.strStatus;
					break;

				case 1:
					status = getResources().getString(R.string.movement)+ " "+ location.strStatus;
					break;

				case 2:
					status = getResources().getString(R.string.stationary) + " "+ location.strStatus;
					break;

				case 3:
					status = getResources().getString(R.string.offline) + " "+ location.strStatus;
					break;

				case 4:
					status = getResources().getString(R.string.arrears) + " "+ location.strStatus;
					break;

				default:
					break;
				}

				String strLocation = "";
				// isGPS 0, 1 and 2 name the fix source; other values leave it blank.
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
				default:
					break;
				}
				String viewText = location.name + " " + strLocation + " " + status + "\n" + location.time + "\n" + getResources().getString(R.string.speed) + ":" + location.speed + "Km/h" + "  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
				popupText.setText(viewText);
				//弹出窗口文本
				MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
				geoLp.x = 0;
				geoLp.y = 0;
				geoLp.point = location_car;
				// The popup sits 10 dp above the device point.
				geoLp.y = -dip2px(10);
				mMapView.updateViewLayout(mPopupW, geoLp);
				//按跟踪模式调整地图中心
				if (location_type == 2) {

					mMapController.setCenter(location_car);
				} else if (location_type == 0) {
					// In mode 0 the view is fitted to both points only on the first update or on
					// request; isFirstLoc is cleared afterwards so later refreshes keep the user's
					// view.
					if (isRequest || isFirstLoc) {
						isRequest = false;
						showAllPoint();
					}
				}
				isFirstLoc = false;
				setDistance();
				drawLine();
				// Uses the same visibility rule as MyLocationListenner, so both paths agree on
				// showing the marker.
				if (distance > 800 || gps) {
					mMark.setVisibility(View.VISIBLE);
					mPopupW.setVisibility(View.VISIBLE);
				} else {
					mMark.setVisibility(View.GONE);
					mPopupW.setVisibility(View.GONE);
				}

				mMapView.refresh();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	//百度定位类
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Updates the phone overlay and location_person for every fix, even after pause.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored and leaves the previous phone position in place.
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			//如果不显示定位精度圈，将accuracy赋值为0即可
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			//更新定位数据
			myLocationOverlay.setData(locData);
			location_person = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			// Only while resumed does a fix recentre the map in phone-follow mode and refresh the
			// distance, line and visibility.
			if (start) {

				if (location_type == 1) {

					mMapController.setCenter(location_person);
				}

				setDistance();
				drawLine();
				if (distance > 800 || gps) {
					if (mMark != null) {
						mMark.setVisibility(View.VISIBLE);
					}
					if (mPopupW != null) {
						mPopupW.setVisibility(View.VISIBLE);
					}
				} else {
					if (mMark != null) {
						mMark.setVisibility(View.GONE);
					}
					if (mPopupW != null) {
						mPopupW.setVisibility(View.GONE);
					}
				}

				mMapView.refresh();
			}
			else {
				// A fix arriving after onPause stops the client again.
				if (mLocClient != null) {
					mLocClient.stop();
				}
			}

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Runs sendCommand on the thread that built the activity.
	 */
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 发送指令
	 */
	private void sendCommand() {
		// Request id 101 sends command type CR with the current model; its reply is decoded in the
		// id 101 branch of onWebServiceReceive.
		WebService ws = new WebService(DeviceTracking.this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("SN", "");
		ht.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ht.put("CommandType", "CR");
		ht.put("Model", String.valueOf(model));
		ht.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(ht);
	}
}
