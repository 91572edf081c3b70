/*
 * Drives the two tracking screens, DeviceTracking and DeviceTrackingG, against the local platform
 * process. start() registers one device in the Application and AppData, sets the phone's last GPS
 * fix, and seeds the platform with that device, one position built from POS and one stored
 * address. Tests build an activity, pump the main looper with waitFor until texts appear, then
 * read map state through views or through private fields via field(). Each Geocoder shadow is
 * chosen per test with @Config and returns either a coordinate-based address or none. tearDown
 * pauses the activity before stopping the platform.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.szxlw.activity.DeviceTracking;
import com.fw.gps.szxlw.activity.DeviceTrackingG;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/** Android's Geocoder has no backend here: it names a point by its coordinates. */
	@Implements(Geocoder.class)
	public static class PointGeocoder {
		/**
		 * Ignores max and returns one address. For example, 22.54, 114.05 gives the line "point
		 * 22.54,114.05".
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "point " + lat + "," + lng);
			return Arrays.asList(address);
		}
	}

	@Implements(Geocoder.class)
	public static class NoAddressGeocoder {
		/**
		 * volatile because it is written on the thread that calls the geocoder and read on the
		 * test thread.
		 */
		static volatile Thread asked;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			asked = Thread.currentThread();
			// A null result means the screen finds no address.
			return null;
		}
	}

	/**
	 * %d takes isGPS. addPosition replaces the time, "22.54" and "30" by plain text substitution,
	 * so the speed replacement relies on "30" appearing only as the speed.
	 */
	static final String POS = "{\"deviceId\":1,\"time\":\"2025/01/10 08:00:00\",\"lat\":22.54,\"lng\":114.05,\"course\":90,\"speed\":30,\"isGPS\":%d}";

	TestPlatform platform;
	ActivityController<?> controller;

	/**
	 * model and status go into the device record. isGPS goes into the seeded position. phoneLat
	 * and phoneLng become the phone's last GPS fix.
	 */
	void start(int model, String status, int isGPS, double phoneLat, double phoneLng) throws Exception {
		String devices = "[{\"id\":1,\"name\":\"Tom\",\"model\":" + model + ",\"sendCommand\":\"\",\"status\":\"" + status + "\"}]";
		Context app = RuntimeEnvironment.getApplication();
		((Application) app).SetDeviceListArray(new JSONArray(devices), "{\"arr\":" + devices + "}");
		AppData.GetInstance(app).setSelectedDevice(1);
		AppData.GetInstance(app).setSelectedDeviceName("Tom");
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(phoneLat);
		phone.setLongitude(phoneLng);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
		// The platform gets the same device, with imei and userId added after its id.
		platform = TestPlatform.start("{\"devices\":" + devices.replace("\"id\":1,", "\"id\":1,\"imei\":\"1\",\"userId\":1,")
				+ ",\"positions\":[" + String.format(POS, isGPS) + "],\"addresses\":[{\"lat\":22.5401,\"lng\":114.0501,\"text\":\"Shennan Road\"}]}");
	}

	/**
	 * Pauses before the platform stops. The finally block stops the platform even if pausing
	 * throws.
	 */
	@After
	public void tearDown() throws Exception {
		try {
			if (controller != null) {
				controller.pause();
			}
		} finally {
			if (platform != null) {
				platform.stop();
			}
		}
	}

	/**
	 * Looks the field up only on the object's own runtime class, not its superclasses.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Returns "" when the file cannot be read, so a waitFor condition simply tries again.
	 */
	String data() {
		try {
			return platform.data();
		} catch (Exception e) {
			return "";
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Appends a position with isGPS 1 at the given time, latitude and speed. It also appends an
	 * address "Futian" at that latitude and longitude 114.05, then rewrites the data file.
	 */
	void addPosition(String time, double lat, int speed) throws Exception {
		JSONObject d = new JSONObject(platform.data());
		d.getJSONArray("positions").put(new JSONObject(String.format(POS, 1).replace("08:00:00", time).replace("22.54", String.valueOf(lat)).replace("30", String.valueOf(speed))));
		d.getJSONArray("addresses").put(new JSONObject().put("lat", lat).put("lng", 114.05).put("text", "Futian"));
		Files.write(platform.dataFile.toPath(), d.toString().getBytes("UTF-8"));
	}

	@Test
	public void baiduShowsDeviceAddressDistanceLineAndButtons() throws Exception {
		// The phone is at 22.54, 114.10, which is 0.05° of longitude east of the device.
		start(0, "1", 1, 22.54, 114.10);
		controller = Robolectric.buildActivity(DeviceTracking.class).setup();
		DeviceTracking a = (DeviceTracking) controller.get();
		View root = a.getWindow().getDecorView();
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		TestPlatform.waitFor(() -> text(root, R.id.textView_address).equals("Tom:Shennan Road"));
		// isGPS 1 is shown as GPS, speed 30 as Moving and course 90 as East.
		assertEquals("Tom GPS Moving \n2025/01/10 08:00:00\nSpeed:30.0Km/h  Heading:East", text(map, R.id.textcache));
		assertEquals(CaseData.returnIconInt(90, 1), shadowOf(((ImageView) map.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// 0.05° × 111.32 km × cos 22.54° ≈ 5.14 km, shown as 5km.
		assertEquals("Distance to the device: 5km", text(root, R.id.textView_distance));
		assertEquals(1, ((GraphicsOverlay) map.getOverlays().get(0)).getAllGraphics().size());
		TestPlatform.waitFor(() -> text(root, R.id.textView_timeout).equals("Refresh in 13 s"));

		addPosition("08:05:00", 22.6, 0);
		a.findViewById(R.id.button_refresh).performClick();
		// Refresh reads the new position at latitude 22.6 with speed 0.
		TestPlatform.waitFor(() -> text(map, R.id.textcache).contains("Tom GPS Moving \n2025/01/10 08:05:00\nSpeed:0.0"));
		TestPlatform.waitFor(() -> text(root, R.id.textView_address).equals("Tom:Futian"));

		View zoomIn = a.findViewById(R.id.button_zoomin), zoomOut = a.findViewById(R.id.button_zoomout);
		// Zoom-in is disabled at level 19 and zoom-out at level 3.
		while (zoomIn.isEnabled()) {
			zoomIn.performClick();
		}
		assertEquals(19, map.getZoomLevel());
		while (zoomOut.isEnabled()) {
			zoomOut.performClick();
		}
		assertEquals(3, map.getZoomLevel());
		assertTrue(zoomIn.isEnabled());
		a.findViewById(R.id.btn_watchlocat).performClick();
		// The device's latitude 22.6 in millionths of a degree is 22600000. The phone's longitude
		// 114.10 is 114100000.
		assertEquals(22600000, map.getMapCenter().getLatitudeE6());
		a.findViewById(R.id.btn_mlocat).performClick();
		assertEquals(114100000, map.getMapCenter().getLongitudeE6());
		a.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(true, field(map, "satellite"));
		a.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(false, field(map, "satellite"));

		a.findViewById(R.id.btn_navi).performClick();
		// Without the Baidu Map package, navigation only toasts. After the package is added, it
		// starts an intent with the bdapp URI, from the phone's fix to the device.
		assertEquals(a.getString(R.string.install_baidu), ShadowToast.getTextOfLatestToast());
		shadowOf(a.getPackageManager()).addPackage("com.baidu.BaiduMap");
		a.findViewById(R.id.btn_navi).performClick();
		Intent navi = shadowOf(a).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", navi.getPackage());
		assertEquals("bdapp://map/direction?origin=latlng:22.54,114.1|name:我的位置&destination=latlng:22.6,114.05|name:Tom&mode=driving&src=Fw|GPS", navi.getDataString());
	}

	@Test
	public void baiduLbsFixUnder800mReadsNearbyAndHidesMarkerAndLine() throws Exception {
		// Phone and device are 0.0049° of longitude apart, about 0.0049 × 102.82 km ≈ 504 m. That
		// is under 800 m, so the distance reads "nearby", both map children are hidden and no line
		// is drawn.
		start(0, "2", 0, 22.54, 114.0549);
		controller = Robolectric.buildActivity(DeviceTracking.class).setup();
		DeviceTracking a = (DeviceTracking) controller.get();
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		TestPlatform.waitFor(() -> text(map, R.id.textcache).startsWith("Tom LBS Still"));
		assertEquals(a.getString(R.string.nearby), text(a.getWindow().getDecorView(), R.id.textView_distance));
		assertEquals(View.GONE, map.getChildAt(0).getVisibility());
		assertEquals(View.GONE, map.getChildAt(1).getVisibility());
		assertEquals(0, ((GraphicsOverlay) map.getOverlays().get(0)).getAllGraphics().size());
	}

	@Test
	@Config(shadows = PointGeocoder.class)
	public void googleShowsDeviceAddressDistanceLineAndButtons() throws Exception {
		// isGPS 2 is shown as WIFI. The phone is 0.0055° away, about 565 m, which matches the
		// "5\\d\\dm" pattern.
		start(0, "1", 2, 22.54, 114.0555);
		controller = Robolectric.buildActivity(DeviceTrackingG.class).setup();
		DeviceTrackingG a = (DeviceTrackingG) controller.get();
		View root = a.getWindow().getDecorView();
		SupportMapFragment fragment = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = fragment.getMap();
		TestPlatform.waitFor(() -> text(root, R.id.textView_address).equals("Tom:point 22.54,114.05"));
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(22.54);
		phone.setLongitude(114.0555);
		LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// A simulated fix, not the last known one, triggers the distance text.
		shadowOf(locations).simulateLocation(phone);
		TestPlatform.waitFor(() -> text(root, R.id.textView_distance).matches("Distance to the device: 5\\d\\dm"));
		assertEquals("Tom WIFI Moving \n2025/01/10 08:00:00\nSpeed:30.0Km/h  Heading:East", text(fragment.getView(), R.id.textcache));
		List<?> markers = (List<?>) field(map, "markers");
		assertEquals(1, markers.size());
		assertNotNull(field(field(markers.get(0), "icon"), "bitmap"));
		assertEquals(1, ((List<?>) field(map, "polylines")).size());
		// A second identical fix still leaves a single polyline.
		shadowOf(locations).simulateLocation(phone);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((List<?>) field(map, "polylines")).size());

		a.findViewById(R.id.btn_watchlocat).performClick();
		// Camera targets are compared exactly: 114.05 for the device and 114.0555 for the phone.
		assertEquals(114.05, ((CameraPosition) field(map, "camera")).target.longitude, 0);
		a.findViewById(R.id.btn_mlocat).performClick();
		assertEquals(114.0555, ((CameraPosition) field(map, "camera")).target.longitude, 0);
		a.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, field(map, "mapType"));
		a.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, field(map, "mapType"));
	}

	@Test
	@Config(shadows = NoAddressGeocoder.class)
	public void googleWithoutMapServicesOrAnAddressStillShowsTheDevice() throws Exception {
		start(0, "1", 2, 22.54, 114.0555);
		// Only create and start run here, so the fragment's map can be set to null before resume.
		controller = Robolectric.buildActivity(DeviceTrackingG.class).create().start();
		DeviceTrackingG a = (DeviceTrackingG) controller.get();
		Field map = SupportMapFragment.class.getDeclaredField("map");
		map.setAccessible(true);
		map.set(a.getSupportFragmentManager().findFragmentById(R.id.map), null);
		controller.resume().visible();
		TestPlatform.waitFor(() -> NoAddressGeocoder.asked != null);
		// Waits up to 5 s for the lookup thread to finish returning null before the buttons are
		// pressed.
		NoAddressGeocoder.asked.join(5000);
		a.findViewById(R.id.btn_watchlocat).performClick();
		a.findViewById(R.id.checkBox_maptype).performClick();
		// No CrashHandler log entries, and the address keeps the loading text because no address
		// came back.
		assertEquals(Arrays.asList(), ShadowLog.getLogsForTag("CrashHandler"));
		assertEquals("Tom:" + a.getString(R.string.loading), text(a.getWindow().getDecorView(), R.id.textView_address));
	}

	@Test
	public void model150RefreshSendsTheLocateCommand() throws Exception {
		// Status "3" with model 150 makes the first refresh toast device_offline.
		start(150, "3", 1, 22.54, 114.10);
		controller = Robolectric.buildActivity(DeviceTrackingG.class).setup();
		DeviceTrackingG a = (DeviceTrackingG) controller.get();
		a.findViewById(R.id.button_refresh).performClick();
		TestPlatform.waitFor(() -> a.getString(R.string.device_offline).equals(ShadowToast.getTextOfLatestToast()));
		// Every "\"3\"" in the data file becomes "\"1\"". The next refresh then sends a command
		// whose text contains "CR".
		Files.write(platform.dataFile.toPath(), platform.data().replace("\"3\"", "\"1\"").getBytes("UTF-8"));
		a.findViewById(R.id.button_refresh).performClick();
		TestPlatform.waitFor(() -> data().contains("\"CR\""));
	}
}
