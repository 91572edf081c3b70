/*
 * Tests DeviceHistory's track search. A start and end time are picked through date and time
 * dialogs, and the track is drawn on the Baidu MapView with start, stop and end marks. An end
 * before the start is refused. open() seeds three positions for device 1 on one morning, selects
 * that device, and waits for the screen's initial load to toast no_result, so each test starts
 * from a settled screen. close() stops the platform.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.szxlw.activity.DeviceHistory;
import com.fw.gps.util.AppData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private TestPlatform platform;
	private DeviceHistory history;

	@Before
	public void open() throws Exception {
		// Fixes at 08:00, 08:10 with speed 0, and 08:25; the stop lasts from 08:10 to the next fix
		// at 08:25, the 15 minutes asserted later.
		platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"358000000000001\",\"userId\":1,\"name\":\"Tom\",\"status\":\"1\"}],"
				+ "\"positions\":[{\"deviceId\":1,\"time\":\"2025/01/10 08:00:00\",\"lat\":22.54,\"lng\":114.05,\"speed\":5},"
				+ "{\"deviceId\":1,\"time\":\"2025/01/10 08:10:00\",\"lat\":22.55,\"lng\":114.06,\"speed\":0},"
				+ "{\"deviceId\":1,\"time\":\"2025/01/10 08:25:00\",\"lat\":22.56,\"lng\":114.08,\"speed\":6}]}");
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
		history = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		final String noResult = history.getString(R.string.no_result);
		// Waiting for this first toast keeps it from being mistaken for a later search result.
		TestPlatform.waitFor(() -> noResult.equals(ShadowToast.getTextOfLatestToast()));
	}

	@After
	public void close() throws Exception {
		platform.stop();
	}

	/**
	 * Clicking a row opens a date dialog, and once its callback runs, a time dialog; month is
	 * zero-based.
	 */
	private static void pick(Activity activity, int row, int year, int month, int day, int hour, int minute) {
		activity.findViewById(row).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date callback, which opens the time dialog read next as the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Map marks carry a GeoPoint in MapView.LayoutParams in E6 units, degrees times 1,000,000, so
	 * 22.54 is 22540000.
	 */
	private static void assertAt(int lat, int lng, View mark) {
		GeoPoint point = ((MapView.LayoutParams) mark.getLayoutParams()).point;
		assertEquals(lat, point.getLatitudeE6());
		assertEquals(lng, point.getLongitudeE6());
	}

	@Test
	public void drawsThePeriodsTrackWithStartStopAndEndAndFitsTheMap() throws Exception {
		// January 10 08:00 to 09:00 covers all three fixes.
		pick(history, R.id.textView_start, 2025, 0, 10, 8, 0);
		pick(history, R.id.textView_end, 2025, 0, 10, 9, 0);
		// The label shows the picked end as yyyy/MM/dd HH:mm.
		assertEquals("End: 2025/01/10 09:00", ((TextView) history.findViewById(R.id.textView_end)).getText().toString());
		history.findViewById(R.id.button_search).performClick();
		MapView map = (MapView) history.findViewById(R.id.bmapsView);
		GraphicsOverlay overlay = (GraphicsOverlay) map.getOverlays().get(0);
		// The track is one graphic on the map's first overlay.
		TestPlatform.waitFor(() -> overlay.getAllGraphics().size() == 1);
		GeoPoint[] line = overlay.getAllGraphics().get(0).getGeometry().getPoints();
		assertEquals(3, line.length);
		// 114.08 becomes 114080000 on the third point, so the line keeps time order.
		assertEquals(114080000, line[2].getLongitudeE6());
		List<View> marks = new ArrayList<View>();
		// Only ImageView children count as marks; other map children are skipped.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				marks.add(map.getChildAt(i));
			}
		}
		assertEquals(3, marks.size());
		assertAt(22540000, 114050000, marks.get(0));
		assertAt(22550000, 114060000, marks.get(1));
		assertAt(22560000, 114080000, marks.get(2));
		marks.get(1).performClick();
		// Tapping the middle mark shows its time and the 15 minutes from 08:10 to 08:25.
		assertEquals("2025/01/10 08:10:00\nStopped 15 min", ((TextView) map.findViewById(R.id.textcache)).getText().toString());
		// The center is the middle of the bounds: latitude (22.54+22.56)/2 = 22.55 and longitude
		// (114.05+114.08)/2 = 114.065.
		assertEquals(22550000, map.getMapCenter().getLatitudeE6());
		assertEquals(114065000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void refusesAnEndBeforeTheStart() {
		// Only the end is picked, so the start keeps its default, which the toast shows lies after
		// this end.
		pick(history, R.id.textView_end, 2025, 0, 10, 9, 0);
		history.findViewById(R.id.button_search).performClick();
		assertEquals(history.getString(R.string.end_before_start), ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the time picker from pick, so the search opened no dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
	}
}
