/*
 * Exercises the Pedometer screen's calendar against one device with weight and pace settings and
 * two step records. Today's record has full figures; the one on the 15th of the previous month has
 * steps only. setUp waits until today's count is shown and the dialog is closed, so every test
 * starts on today's month. The tests then move between months, pick days, and check the figures or
 * the edit intent.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.szxlw.activity.EditPedometer;
import com.fw.gps.szxlw.activity.Pedometer;
import com.fw.gps.util.AppData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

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
public class PedometerTest {

	private TestPlatform platform;
	private Pedometer screen;
	/**
	 * Holds today until setUp moves it to the 15th of last month; the same object then gives the
	 * expected month label.
	 */
	private Calendar lastMonth = Calendar.getInstance();

	@Before
	public void setUp() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		String today = day.format(lastMonth.getTime());
		// Going back one month and then setting day 15 always yields a valid date, since every
		// month has a 15th.
		lastMonth.add(Calendar.MONTH, -1);
		lastMonth.set(Calendar.DAY_OF_MONTH, 15);
		// tizhong 60 and buju 70 are the settings the editor intent is expected to carry as weight
		// and pace.
		platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"1\",\"settings\":{\"tizhong\":\"60\",\"buju\":\"70\"}}],"
				+ "\"steps\":[{\"deviceId\":1,\"date\":\"" + today + "\",\"step\":1234,\"distance\":900,\"ka\":50},"
				+ "{\"deviceId\":1,\"date\":\"" + day.format(lastMonth.getTime()) + "\",\"step\":800}]}");
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(1);
		screen = Robolectric.buildActivity(Pedometer.class).setup().get();
		waitFor(() -> text(R.id.tv_step_number).equals("1234") && !ShadowDialog.getLatestDialog().isShowing());
	}

	@After
	public void tearDown() throws Exception {
		platform.stop();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a day of the shown month (15 and 16 appear once in the grid). */
	private void pick(String day) {
		// findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains day,
		// ignoring case, and only the first match is clicked.
		ArrayList<View> cells = new ArrayList<View>();
		screen.findViewById(R.id.popupwindow_calendar).findViewsWithText(cells, day, View.FIND_VIEWS_WITH_TEXT);
		cells.get(0).performClick();
	}

	@Test
	public void showsTodayThenAnEarlierDayAndOpensTheEditor() throws Exception {
		assertEquals("900 m 50 cal", text(R.id.tv_mileag) + " " + text(R.id.tv_calorie));
		String month = text(R.id.popupwindow_calendar_month);
		screen.findViewById(R.id.popupwindow_calendar_last_month).performClick();
		// The label is the year, a slash and the month number without a leading zero, because
		// Calendar.MONTH counts from 0 and one is added.
		assertEquals(lastMonth.get(Calendar.YEAR) + "/" + (lastMonth.get(Calendar.MONTH) + 1), text(R.id.popupwindow_calendar_month));
		pick("15");
		waitFor(() -> text(R.id.tv_step_number).equals("800"));
		screen.findViewById(R.id.popupwindow_calendar_now).performClick();
		assertEquals(month, text(R.id.popupwindow_calendar_month));

		screen.findViewById(R.id.button_edit).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditPedometer.class.getName(), edit.getComponent().getClassName());
		assertEquals("60 70", edit.getStringExtra("weight") + " " + edit.getStringExtra("pace"));
	}

	@Test
	public void aLaterDayIsNotSelectableAndADayWithoutRecordHidesTheFigures() throws Exception {
		View data = screen.findViewById(R.id.ll_data);
		screen.findViewById(R.id.popupwindow_calendar_next_month).performClick();
		pick("15");
		// The next month's 15th lies after today, so a toast starting with the not-selectable text
		// is expected.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("不可选"));
		// Sleeps, then drains the main looper so any late work runs before checking that ll_data
		// is still visible.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, data.getVisibility());

		screen.findViewById(R.id.popupwindow_calendar_now).performClick();
		screen.findViewById(R.id.popupwindow_calendar_last_month).performClick();
		// The previous month's 16th has no record, so the figures are expected to turn invisible.
		pick("16");
		waitFor(() -> data.getVisibility() == View.INVISIBLE);
	}
}
