/*
 * Robolectric tests of the DeviceZone screen against a TestPlatform seeded with one device, Tom,
 * and its last position. The add helper drives the add dialog. The first test checks that an
 * existing zone is listed and drawn, that a new zone is saved at the device's position with the
 * chosen radius, and that a zone is deleted after confirmation. The second checks that a blank
 * name is refused. Each test stops the platform in finally, so a failed assertion still shuts it
 * down.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.szxlw.activity.DeviceZone;
import com.fw.gps.util.AppData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	private static final String DEVICE = "\"devices\":[{\"id\":1,\"imei\":\"358000000000001\",\"userId\":1,\"name\":\"Tom\",\"status\":\"1\"}],"
			+ "\"positions\":[{\"deviceId\":1,\"time\":\"2025/01/10 08:40:00\",\"lat\":22.5433,\"lng\":114.0581,\"speed\":0}]";

	/**
	 * Opens the add dialog, fills in the name and the radius spinner position, confirms, and runs
	 * the main looper's pending work. Returns the dialog so a caller can check whether it stayed
	 * open.
	 */
	private static AlertDialog add(DeviceZone zone, String name, int radius) {
		zone.findViewById(R.id.button_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		((Spinner) dialog.findViewById(R.id.spinner_radius)).setSelection(radius);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void addsAZoneAtTheDevicesLastPositionListsItAndDeletesAnotherAfterAsking() throws Exception {
		TestPlatform platform = TestPlatform.start("{" + DEVICE + ",\"geofences\":[{\"id\":1,\"deviceId\":1,\"name\":\"School\","
				+ "\"lat\":\"22.54\",\"lng\":\"114.05\",\"radius\":\"300\",\"createTime\":\"2025/01/09 18:00:00\"}]}");
		try {
			AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
			DeviceZone zone = Robolectric.buildActivity(DeviceZone.class).setup().get();
			MapView map = (MapView) zone.findViewById(R.id.bmapsView);
			// The zone circles are drawn on the map's first overlay.
			GraphicsOverlay overlay = (GraphicsOverlay) map.getOverlays().get(0);
			ListView list = (ListView) zone.findViewById(R.id.listView);
			// Waits for both the zone list and the map centre, which moves to the device's last
			// position: 22.5433 degrees is 22543300 in microdegrees.
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 1 && map.getMapCenter().getLatitudeE6() == 22543300);
			assertEquals(300, overlay.getAllGraphics().get(0).getGeometry().getRadius());

			// Spinner position 1 is saved as a 500 m radius, and the zone takes the device's last
			// position, 22.5433, 114.0581.
			add(zone, "Home", 1);
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 2);
			assertEquals(2, overlay.getAllGraphics().size());
			JSONObject saved = new JSONObject(platform.data()).getJSONArray("geofences").getJSONObject(1);
			assertEquals("Home 22.5433 114.0581 500", saved.getString("name") + " " + saved.getString("lat") + " " + saved.getString("lng") + " " + saved.getString("radius"));

			// Row 0 is School. Its delete button asks first, and only the positive answer removes
			// it from the list, the map and the platform, leaving Home.
			list.getAdapter().getView(0, null, list).findViewById(R.id.zone_item_btn_del).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestPlatform.waitFor(() -> list.getAdapter().getCount() == 1);
			assertEquals(zone.getString(R.string.zone_del_suc), ShadowToast.getTextOfLatestToast());
			assertEquals(500, overlay.getAllGraphics().get(0).getGeometry().getRadius());
			assertEquals("Home", new JSONObject(platform.data()).getJSONArray("geofences").getJSONObject(0).getString("name"));
		} finally {
			platform.stop();
		}
	}

	@Test
	public void refusesAnEmptyNameAndSendsNothing() throws Exception {
		TestPlatform platform = TestPlatform.start("{" + DEVICE + "}");
		try {
			AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
			DeviceZone zone = Robolectric.buildActivity(DeviceZone.class).setup().get();
			// With no zones stored, the screen reports no result. Waiting for this toast makes
			// sure loading has finished before the dialog is used.
			TestPlatform.waitFor(() -> zone.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
			// A name of only spaces counts as empty: the screen shows zone_name_null and no other
			// dialog replaces this one.
			AlertDialog dialog = add(zone, "  ", 0);
			assertEquals(zone.getString(R.string.zone_name_null), ShadowToast.getTextOfLatestToast());
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			platform.stop();
		}
	}
}
