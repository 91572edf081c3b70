/*
 * Tests the two alarm list screens against three devices of user 1 and three alarms. DeviceMessage
 * is opened with a deviceId extra and should list only that device's alarms. Message lists every
 * alarm with its device name and hides the back button. Rows are read by asking the adapter for a
 * fresh view, so the checks do not depend on what the ListView has laid out.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.DeviceMessage;
import com.fw.gps.szxlw.activity.Message;
import com.fw.gps.util.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Device 2 has two alarms, the earlier one marked read. Device 1 has one alarm and device 3
	 * has none, which drives the no-result case. Alarm ids and times rise together, so newest
	 * first is the reverse of list order here.
	 */
	static final String DATA = "{\"devices\":[{\"id\":1,\"imei\":\"1\",\"userId\":1,\"name\":\"Tom\"},"
			+ "{\"id\":2,\"imei\":\"2\",\"userId\":1,\"name\":\"Amy\"},{\"id\":3,\"imei\":\"3\",\"userId\":1,\"name\":\"Ben\"}],"
			+ "\"alarms\":[{\"id\":1,\"deviceId\":2,\"text\":\"SOS\",\"time\":\"2025/01/10 08:00:00\",\"isRead\":1},"
			+ "{\"id\":2,\"deviceId\":1,\"text\":\"Low battery\",\"time\":\"2025/01/10 08:05:00\"},"
			+ "{\"id\":3,\"deviceId\":2,\"text\":\"Left the safe region\",\"time\":\"2025/01/10 08:10:00\"}]}";

	TestPlatform platform;

	@Before
	public void start() throws Exception {
		platform = TestPlatform.start(DATA);
		// User 1 owns all three devices, and device 1 is selected before any screen is built.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setUserId(1);
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
	}

	@After
	public void stop() throws Exception {
		platform.stop();
	}

	/**
	 * Builds the row at position through getView with no recycled view, then returns the text of
	 * the child view with the given id.
	 */
	static String row(ListView list, int position, int id) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void alertsDeviceShowsItsAlarmsNewestFirstWithReadState() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class).putExtra("deviceId", 2);
		DeviceMessage screen = Robolectric.buildActivity(DeviceMessage.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		TestPlatform.waitFor(() -> list.getAdapter().getCount() > 0);
		// Only alarms 3 and 1 belong to device 2. Newest first puts alarm 3, unread, at row 0 and
		// alarm 1, read, at row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Left the safe region", row(list, 0, R.id.list_item_textView_Alarm));
		assertEquals("2025/01/10 08:10:00", row(list, 0, R.id.list_item_textView_Time));
		assertEquals(screen.getString(R.string.alarm_unread), row(list, 0, R.id.list_item_textView_Status));
		assertEquals(screen.getString(R.string.alarm_read), row(list, 1, R.id.list_item_textView_Status));
	}

	@Test
	public void messageTabShowsAllDevicesAlarmsWithTheirNames() throws Exception {
		Message screen = Robolectric.buildActivity(Message.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		TestPlatform.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
		// Newest first across all devices gives alarm 3 (Amy), then alarm 2 (Tom), then alarm 1
		// (Amy).
		assertEquals("Amy", row(list, 0, R.id.list_item_textView_Name));
		assertEquals("Tom", row(list, 1, R.id.list_item_textView_Name));
		assertEquals(View.GONE, screen.findViewById(R.id.button_back).getVisibility());
	}

	@Test
	public void deviceWithoutAlarmsToastsNoResult() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class).putExtra("deviceId", 3);
		DeviceMessage screen = Robolectric.buildActivity(DeviceMessage.class, intent).setup().get();
		TestPlatform.waitFor(() -> screen.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
	}
}
