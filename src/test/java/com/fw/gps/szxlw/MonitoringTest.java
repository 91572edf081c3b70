/*
 * Runs the Baidu and Google monitoring screens against two devices of user 1 with one position
 * each. It checks that both markers appear, that the camera is centred between them, and that
 * tapping Amy's marker selects device 2 and fills the popup text. The Baidu map is read through
 * its child views. The Google map's markers, camera and click listener are read from private
 * fields by reflection. Each test stores its controller so tearDown can pause the activity before
 * stopping the platform.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.fw.gps.szxlw.activity.Monitoring;
import com.fw.gps.szxlw.activity.MonitoringG;
import com.fw.gps.util.AppData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

	/**
	 * Tom has status 1 and a GPS fix. Amy has status 3-2h and isGPS 0, which the popup check
	 * expects to read as LBS and Offline 2h.
	 */
	private static final String DATA = "{\"devices\":[{\"id\":1,\"userId\":1,\"name\":\"Tom\",\"status\":\"1\",\"sendCommand\":\"CR\"},"
			+ "{\"id\":2,\"userId\":1,\"name\":\"Amy\",\"status\":\"3-2h\",\"sendCommand\":\"CR\"}],\"positions\":["
			+ "{\"deviceId\":1,\"time\":\"2025/01/10 08:40:00\",\"lat\":22.55,\"lng\":114.06,\"course\":90,\"speed\":12},"
			+ "{\"deviceId\":2,\"time\":\"2025/01/09 18:00:00\",\"lat\":22.6,\"lng\":114.1,\"isGPS\":0}]}";

	private TestPlatform platform;
	private Application app;
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		platform = TestPlatform.start(DATA);
		app = RuntimeEnvironment.getApplication();
		AppData.GetInstance(app).setUserId(1);
	}

	@After
	public void tearDown() throws Exception {
		// Both tests assign controller, so it is set by the time this runs.
		controller.pause();
		platform.stop();
	}

	@Test
	public void baiduMapPlacesAllDevicesAndATapSelectsOne() throws Exception {
		controller = Robolectric.buildActivity(Monitoring.class).setup();
		Monitoring monitoring = (Monitoring) controller.get();
		MapView map = (MapView) monitoring.findViewById(R.id.bmapsView);
		TestPlatform.waitFor(() -> mark(map, "Amy") != null);
		assertTrue(mark(map, "Tom") != null);
		// The centre is the midpoint of the two positions in millionths of a degree: (22.55 +
		// 22.6) / 2 = 22.575 gives 22575000, and (114.06 + 114.1) / 2 = 114.08 gives 114080000.
		assertEquals(22575000, map.getMapCenter().getLatitudeE6());
		assertEquals(114080000, map.getMapCenter().getLongitudeE6());

		mark(map, "Amy").performClick();
		assertSelectedAmy(((TextView) monitoring.findViewById(R.id.textcache)).getText().toString());
	}

	@Test
	public void googleMapPlacesAllDevicesAndATapSelectsOne() throws Exception {
		controller = Robolectric.buildActivity(MonitoringG.class).setup();
		MonitoringG monitoring = (MonitoringG) controller.get();
		GoogleMap map = ((SupportMapFragment) monitoring.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The list is held by reference, so the wait below sees markers added after this read.
		List<Marker> markers = field(map, "markers");
		TestPlatform.waitFor(() -> markers.size() == 2);
		// Same midpoint latitude as the Baidu test, compared with a tolerance because it is a
		// double. markers.get(1) is taken as Amy's, the second device in DATA, so the listener
		// call is expected to select device 2.
		assertEquals(22.575, ((CameraPosition) field(map, "camera")).target.latitude, 1e-9);

		((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(markers.get(1));
		assertSelectedAmy(((TextView) monitoring.findViewById(R.id.textcache)).getText().toString());
	}

	private void assertSelectedAmy(String popup) {
		assertEquals(2, AppData.GetInstance(app).getSelectedDevice());
		assertEquals("Amy", AppData.GetInstance(app).getSelectedDeviceName());
		assertTrue(popup, popup.startsWith("Amy LBS Offline 2h\n2025/01/09 18:00:00\n"));
	}

	/**
	 * Scans the map's direct children for an item whose textView_map_item label equals name.
	 * Returns that child, or null while none matches.
	 */
	private static View mark(MapView map, String name) {
		for (int i = 0; i < map.getChildCount(); i++) {
			TextView label = (TextView) map.getChildAt(i).findViewById(R.id.textView_map_item);
			if (label != null && label.getText().toString().equals(name)) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
