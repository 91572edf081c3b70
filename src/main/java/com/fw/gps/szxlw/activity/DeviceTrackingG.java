/*
 * Shows a tracked device and the phone's own position on a Google map and keeps both up to date. A
 * background thread posts to mhandler once a second. mhandler counts cutdown down and calls
 * GetData when it reaches zero. The reply arrives in onWebServiceReceive, which fills location and
 * posts to refreshhandler; that handler moves the car marker, starts a reverse-geocode for the
 * address and redraws. onMyLocationChange supplies location_person, and setDistance turns both
 * points into distance. The car marker, its info window and the connecting line are shown only
 * when distance exceeds 800 m or gps is set. For model 150 the refresh button sends a command
 * through sendCommand instead, and its reply is handled under id 101.
 */
package com.fw.gps.szxlw.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for web service replies, for the phone's own location and for camera moves,
 * so all three callbacks share the fields below.
 */
public class DeviceTrackingG extends FragmentActivity implements WebServiceListener, OnMyLocationChangeListener,
        OnCameraChangeListener {
    /**
     * Stays null until setUpMapIfNeeded gets the map from the fragment.
     */
    private GoogleMap mMap;
    private int deviceId = 0;
    /**
     * Ticks come once a second, so cutdowntime is the reload period in seconds and cutdown is the
     * number of seconds left, shown in textView_timeout.
     */
    private int cutdowntime = 15;
    private int cutdown = 15;
    /**
     * Only the first refresh fits both points on screen through showAll; later refreshes move the
     * camera only when location_type is 2.
     */
    boolean isFirst = true;
    private Thread getThread = null;
    /**
     * In onCameraChange, 1 keeps the camera near the phone and 2 keeps it near the car;
     * setDistance sets it back to 0 when the device is nearby.
     */
    private int location_type = 0;
    /**
     * In metres; it starts at 1000, above 800, so the car counts as far away until a real distance
     * is computed.
     */
    double distance = 1000;
    private TextView textView_timeout;
    private LatLng location_car,location_person;
    private TextView textview_address;
    private View markerView;
    private Polyline thePolyline;
    private Marker markerCar;
    private Location location;
    /**
     * Set from the last reply's isGPS; any nonzero value shows the marker and line whatever the
     * distance.
     */
    boolean gps;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.devicetrackingg);
    gps=false;
    // For login type 0 the model is looked up by the selected device id in the shared device list;
    // if no entry matches, model keeps its default of 0.
    if (AppData.GetInstance(this).getLoginType() == 0) {
        for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
            try {
                JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
                if (AppData.GetInstance(this).getSelectedDevice() == item.getInt("id")) {
                    model = item.getInt("model");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    } else {
        model = AppData.GetInstance(this).getSelectedDeviceModel();
    }
    findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceTrackingG.this.finish();
        }
    });
    findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets both first-load flags so the request and the address behave as on first load,
            // and sets cutdown to 1 so the tick posted here drops it to 0 and fetches at once.
            if (model != 150) {
                firstLoad = true;
                getAddressFirstLoad = true;
                cutdown = 1;
                mhandler.sendEmptyMessage(0);
            } else {
                shandler.sendEmptyMessage(0);
            }
        }
    });
    if (model == 150) {
        findViewById(R.id.button_refresh).setBackgroundResource(R.drawable.updata_locat);
    }
    textview_address = (TextView) findViewById(R.id.textView_address);
    textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":"
            + getResources().getString(R.string.loading));
    textView_timeout = (TextView) findViewById(R.id.textView_timeout);
    // Both positions are still null at this point, so this call only hides the distance row.
    setDistance();
    findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Centres on the car without changing the zoom; it does nothing before the first
            // position has arrived.
            if (location_car == null || mMap == null)
                return;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
        }
    });
    findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (location_person == null)
                return;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
        }
    });
    ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mMap == null) {
                return;
            }
            // Reads the box again instead of isChecked, with the same result.
            if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    });
}
@Override
protected void onPause() {
    // Interrupting makes the sleep throw InterruptedException, which ends the polling loop.
    if (getThread != null) {
        getThread.interrupt();
    }
    // mMap stays null when setUpMapIfNeeded could not obtain the map.
    if (mMap != null) {
        mMap.setMyLocationEnabled(false);
    }
    super.onPause();
}
@Override
protected void onResume() {
    // Read again on each resume so that a device chosen elsewhere is used for the next requests.
    deviceId = AppData.GetInstance(this).getSelectedDevice();
    cutdown = 1;
    mhandler.sendEmptyMessage(0);// 发一条消息立刻刷新数据
    // Only posts ticks; the countdown and the fetch run on the main thread in mhandler.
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
    // Runs after the thread has started; the first tick only touches the countdown and the text,
    // not the map.
    setUpMapIfNeeded();
    if (mMap != null) {
        mMap.setMyLocationEnabled(true);
    }
    super.onResume();
}
private Handler mhandler = new Handler() {
    @SuppressWarnings("deprecation")
    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            // With cutdowntime 15 the counter goes 14, 13 … 0; at 0 it fetches and is reset to 15,
            // so the label never shows 0.
            cutdown -= 1;
            if (cutdown <= 0) {
                GetData();
                cutdown = cutdowntime;
            }
            // The string resource holds a "#n" placeholder that is replaced by the seconds left.
            textView_timeout.setText(getResources().getString(R.string.refresh_timeout)
                    .replace("#n", String.valueOf(cutdown)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};
private Handler refreshhandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            // location holds the last successful reply; a reply with a nonzero state still posts
            // here, so the previous position is drawn again.
            GetAddress(location.lat, location.lng);
            location_car = new LatLng(location.lat, location.lng);
            setDistance();
            drawLine();
            // The marker is built only when the car is far or gps is set; otherwise it is hidden
            // below.
            if (distance > 800 || gps) {
                // The icon depends on the course, parsed as an int, and on the numeric status.
                Drawable image = getResources().getDrawable(
                        CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
                // The inflated icon-and-name layout is rendered to a bitmap so that both appear as
                // one marker image.
                markerView = getLayoutInflater().inflate(R.layout.map_item, null);
                TextView textView = (TextView) markerView.findViewById(R.id.textView_map_item);
                ImageView imageView = (ImageView) markerView.findViewById(R.id.imageView_map_item);
                imageView.setImageDrawable(image);
                textView.setText(location.name);
                String status = "";
                // Each known status code gets a label followed by the extra text from the status
                // field; any other code leaves status empty.
                switch (location.intStatus) {
                case 0:
                    status = getResources().getString(R.string.notenabled) + " " + location.strStatus;
                    break;
                case 1:
                    status = getResources().getString(R.string.movement) + " " + location.strStatus;
                    break;
                case 2:
                    status = getResources().getString(R.string.stationary) + " " + location.strStatus;
                    break;
                case 3:
                    status = getResources().getString(R.string.offline) + " " + location.strStatus;
                    break;
                case 4:
                    status = getResources().getString(R.string.arrears) + " " + location.strStatus;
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
                // The title has three lines: name, source and status, then time, then speed and
                // course; CustomInfoWindowAdapter displays it.
                String viewText = location.name
                        + " "
                        + strLocation
                        + " "
                        + status
                        + "\n"
                        + location.time
                        + "\n"
                        + getResources().getString(R.string.speed)
                        + ":"
                        + location.speed
                        + "Km/h  "
                        + getResources().getString(R.string.course)
                        + ":"
                        + DeviceTrackingG.this
                                .getResources()
                                .getString(
                                        CaseData.returnCourse(Integer.parseInt(location.course)));
                Bitmap bitmap = DeviceTrackingG.convertViewToBitmap(markerView);
                // The marker is reused between refreshes, so only one car marker exists.
                if (markerCar != null) {
                    markerCar.setPosition(location_car);
                    markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    markerCar.setTitle(viewText);
                    markerCar.setVisible(true);
                } else {
                    // The x anchor is half the icon width divided by the bitmap width, which puts
                    // the icon's centre on the point; for example, a 40 px icon in a 200 px bitmap
                    // gives 0.1. The info window uses the same x with y 0, the top edge.
                    markerCar = mMap.addMarker(new MarkerOptions()
                            .position(location_car)
                            .title(viewText)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(((float) (image.getIntrinsicWidth() / 2.0 / bitmap
                                    .getWidth())), 0.5f)

                            .infoWindowAnchor(
                                    ((float) (image.getIntrinsicWidth() / 2.0 / bitmap
                                            .getWidth())), 0));
                }
            } else {
                // When the phone is within 800 m and gps is not set, the marker and its window are
                // hidden.
                if (markerCar != null) {
                    markerCar.hideInfoWindow();
                    markerCar.setVisible(false);
                }
            }
            // In mode 2 the camera follows the car on every refresh, and the first-time showAll is
            // skipped.
            if (location_type == 2) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
            } else if (isFirst) {
                isFirst = false;// 第一次自动全显示
                showAll();
            }
            // The window is opened again after the camera move so that it stays visible.
            if (distance > 800 || gps) {
                markerCar.showInfoWindow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};
private Handler addressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            // Receives the first address line from the geocoding thread and shows it after the
            // device name.
            textview_address.setText(AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName() + ":"
                    + msg.obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};
private Handler shandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            sendCommand();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};
/** 绑定地图 */
private void setUpMapIfNeeded() {
    // 如果已经实例化了，就不初始化
    if (mMap == null) {
        // getMap may return null, and then setUpMap is skipped and mMap stays null.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // 判断是否初始化成功
        if (mMap != null) {
            setUpMap();
        }
    }
}
/** map进行设置 */
private void setUpMap() {
    // The default my-location button is turned off because btn_mlocat provides the same action.
    mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    mMap.setOnMyLocationChangeListener(this);
    mMap.setOnCameraChangeListener(this);
    mMap.getUiSettings().setMyLocationButtonEnabled(false);
}
/**
 * Each caller sets one of the two points first, so the builder always has at least one point; 50
 * is the padding in pixels.
 */
private void showAll() {
    Builder b = new LatLngBounds.Builder();
    if (location_person != null) {
        b.include(location_person);
    }
    if (location_car != null) {
        b.include(location_car);
    }
    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
}
int model;
private void setDistance() {
    // A latitude or longitude of 0 or -1 for the phone is treated as no fix.
    if (location_car == null || location_person == null || location_person.latitude == 0
            || location_person.longitude == 0 || location_person.latitude == -1 || location_person.longitude == -1) {
        findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
        return;
    }
    // 我和车距离很近时显示为附近
    findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
    // GeoPoint takes microdegrees, so a latitude of 22.5 becomes 22500000; the result is in
    // metres.
    distance = DistanceUtil.getDistance(new GeoPoint((int) (location_car.latitude * 1E6),
            (int) (location_car.longitude * 1E6)), new GeoPoint((int) (location_person.latitude * 1E6),
            (int) (location_person.longitude * 1E6)));
    // Ranges: from 3,000,000 m up the row is hidden; from 1000 m it shows whole kilometres (2500
    // shows "2km"); above 800 m, or with gps, it shows metres; otherwise it shows "nearby".
    if (distance < 3000000) {
        if (distance < 1000) {
            if (distance > 800 || gps) {
                ((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
                        R.string.distance_between_you_and_car)
                        + " " + (int) distance + "m");
            } else {
                // Near the car, the follow mode is reset to 0 and scrolling is allowed again.
                location_type = 0;
                mMap.getUiSettings().setScrollGesturesEnabled(true);
                ((TextView) findViewById(R.id.textView_distance)).setText(R.string.nearby);
            }
        } else {
            ((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(
                    R.string.distance_between_you_and_car)
                    + " " + (int) (distance / 1000) + "km");
        }
    } else {
        findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
    }
}
private boolean firstLoad = true;
private void GetData() {
    // Id 0 is the value onWebServiceReceive branches on for tracking replies; firstLoad is passed
    // only on the first request after start or refresh.
    WebService ws = new WebService(this, 0, firstLoad, "GetTracking");
    HashMap<String, Object> property = new HashMap<String, Object>();
    property.put("DeviceID", deviceId);
    property.put("Model", 0);
    property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
    property.put("MapType", "Google");
    property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
    ws.addWebServiceListener(this);
    ws.SyncGetReturnByThread(property);
    // The refresh button sets firstLoad back to true.
    firstLoad = false;
}
/**
 * Last coordinates sent for geocoding; they start at 0,0.
 */
private double alat, alng;// 纬经
private boolean getAddressFirstLoad = true;
private void GetAddress(final double lat, final double lng) {
    // A new geocoding thread starts only when the position has changed, so an unchanged position
    // does not lead to repeated lookups.
    if (alat != lat || alng != lng) {
        alat = lat;
        alng = lng;
        // "Loading" is shown only the first time; later the old address stays until the new one
        // arrives.
        if (getAddressFirstLoad) {
            textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":"
                    + getResources().getString(R.string.loading));
        }
        Thread getAddressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(DeviceTrackingG.this);// 根据经纬度反向解析出地址
                List<Address> address = null;
                try {
                    // getFromLocation runs on this worker thread because it blocks on the network.
                    // Only the first address line is sent back to the main thread; a null or empty
                    // result sends nothing.
                    address = geocoder.getFromLocation(lat, lng, 5);
                    if (address != null && address.size() > 0) {
                        Message msg = new Message();
                        msg.obj = address.get(0).getAddressLine(0);
                        addressHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        getAddressThread.start();
        getAddressFirstLoad = false;
    }
}
@Override
public void onWebServiceReceive(String method, int id, String result) {
    // Id 0 is the tracking reply requested by GetData.
    if (id == 0) {
        try {
            final JSONObject jsonObject = new JSONObject(result);
            int state = jsonObject.getInt("state");
            if (state == 0) {
                location = new Location();
                location.deviceid = AppData.GetInstance(this).getSelectedDevice();
                location.name = AppData.GetInstance(this).getSelectedDeviceName();
                location.time = jsonObject.getString("positionTime");
                location.lng = Double.parseDouble(jsonObject.getString("lng"));
                location.lat = Double.parseDouble(jsonObject.getString("lat"));
                location.course = jsonObject.getString("course");
                location.speed = Double.parseDouble(jsonObject.getString("speed"));
                location.isStop = (jsonObject.getInt("isStop") == 1);
                location.isGPS = jsonObject.getInt("isGPS");
                // LBS (0) clears gps; GPS (1) and WIFI (2) set it.
                gps = location.isGPS != 0;
                location.strStatus = "";
                // A status such as "2-xyz" gives intStatus 2 and strStatus "xyz"; a plain "3" is
                // read as the number 3.
                if (jsonObject.getString("status").indexOf("-") >= 0) {
                    String[] sl = jsonObject.getString("status").split("-");
                    location.intStatus = Integer.parseInt(sl[0]);
                    if (sl.length > 1) {
                        location.strStatus = sl[1];
                    }
                } else {
                    location.intStatus = jsonObject.getInt("status");
                }
            }
            // Posted for every parsed reply, whatever the state.
            refreshhandler.sendEmptyMessage(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } else if (id == 101) {
        // Replies to sendCommand; the four negative codes are shown as toasts, and any other value
        // shows nothing.
        if (result.equals("-1")) {
            Toast.makeText(this, R.string.device_notexist, 3000).show();
        } else if (result.equals("-2")) {
            Toast.makeText(DeviceTrackingG.this, R.string.device_offline, 3000).show();
        } else if (result.equals("-3")) {
            Toast.makeText(DeviceTrackingG.this, R.string.command_send_failed, 3000).show();
        } else if (result.equals("-4")) {
            Toast.makeText(DeviceTrackingG.this, R.string.command_invalid, 3000).show();
        }
    }
}
/** 将view包含的布局转换成bitmap **/
public static Bitmap convertViewToBitmap(View view) {
    // Measuring with UNSPECIFIED lets the view take its natural size; layout then applies that
    // size so the drawing cache holds the whole view as a bitmap.
    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
            .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.buildDrawingCache();
    return view.getDrawingCache();
}
/**
 * One inflated pop_view is reused for every marker, and only its text is updated.
 */
class CustomInfoWindowAdapter implements InfoWindowAdapter {
    // 这是弹出的气泡窗口
    private final View mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
    @Override
    public View getInfoWindow(Marker marker) {
        render(marker, mWindow);// mWindow就是气泡显示的布局
        return mWindow;
    }
    @Override
    public View getInfoContents(Marker marker) {
        render(marker, mWindow);// mWindow就是气泡显示的布局
        return mWindow;
    }
    private void render(Marker marker, View view) {// 获取数据显示在气泡上
        TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
        titleUi.setText(marker.getTitle());
    }
}
@Override
public void onCameraChange(CameraPosition cp) {
    // In a follow mode the camera is pulled back when its target drifts more than 0.005 degrees
    // from the followed point; for example, 22.510 against 22.500 differs by 0.01, so the camera
    // moves back and keeps its zoom.
    if (location_type == 1 && location_person != null) {
        if (Math.abs(cp.target.latitude - location_person.latitude) > 0.005
                || Math.abs(cp.target.longitude - location_person.longitude) > 0.005) {
            // 如果移动得太远，拉回来
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_person, cp.zoom));
        }
    } else if (location_type == 2 && location_car != null) {
        if (Math.abs(cp.target.latitude - location_car.latitude) > 0.005
                || Math.abs(cp.target.longitude - location_car.longitude) > 0.005) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_car, cp.zoom));
        }
    }
    // The info window is reopened after every camera change.
    if (markerCar != null) {
        markerCar.showInfoWindow();
    }
}
@Override
public void onMyLocationChange(android.location.Location location) {
    // The first fix fits both points on screen; later fixes only update the position.
    if (location_person == null) {
        location_person = new LatLng(location.getLatitude(), location.getLongitude());
        // 第一次自动全显示
        showAll();
    }
    location_person = new LatLng(location.getLatitude(), location.getLongitude());
    if (location_type == 1) {
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
    }
    setDistance();
    drawLine();
    // The same distance-or-gps rule as in refreshhandler decides whether the car marker is shown.
    if (distance > 800 || gps) {
        if (markerCar != null) {
            markerCar.showInfoWindow();
            markerCar.setVisible(true);
        }
    } else {
        if (markerCar != null) {
            markerCar.hideInfoWindow();
            markerCar.setVisible(false);
        }
    }
}
public void drawLine() {
    if (location_car != null && location_person != null) {
        // The old line is removed on every call, so at most one line is on the map; when near and
        // not gps, no line is drawn.
        if (thePolyline != null) {
            thePolyline.remove();
        }
        if (distance > 800 || gps) {
            int color = Color.rgb(0, 0xFF, 0x33);// 绿色
            PolylineOptions options = new PolylineOptions().add(location_car).add(location_person);
            thePolyline = mMap.addPolyline(options.color(color).width(5));// 画线并赋值
        }
    }
}
private void sendCommand() {
    // Id 101 sends the reply to the command branch of onWebServiceReceive; the model is sent as a
    // string and the command type is CR.
    WebService ws = new WebService(this, 101, true, "SendCommandByAPP");
    HashMap<String, Object> property = new HashMap<String, Object>();
    property.put("SN", "");
    property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
    property.put("CommandType", "CR");
    property.put("Model", String.valueOf(model));
    property.put("Paramter", "");// 参数可为空
    ws.addWebServiceListener(this);
    ws.SyncGet(property);
}
}
