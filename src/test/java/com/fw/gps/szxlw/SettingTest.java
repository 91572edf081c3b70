/*
 * Drives the Setting activity under Robolectric against the local platform process that
 * TestPlatform runs. open() seeds the platform's data file with two devices sharing one settings
 * block, registers both in the Application, selects one and waits for the opening dialog to close.
 * Each test clicks a list row through row(), edits the views inside that row's alert dialog,
 * presses the positive button with confirm(), and pumps the main looper until the expected command
 * text shows up in the data file. answer() marks stored commands as answered, and toast() and
 * noDialogShown() read the outcome. Every test calls open() first, because stop() needs the
 * platform it assigns.
 */
package com.fw.gps.szxlw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.gps.szxlw.activity.Clock;
import com.fw.gps.szxlw.activity.DeviceInfo;
import com.fw.gps.szxlw.activity.Password;
import com.fw.gps.szxlw.activity.PhoneBook;
import com.fw.gps.szxlw.activity.Setting;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The command centre on Tom (1, online) and Amy (2, offline: the platform keeps her settings to
 * send later, -5, so nothing polls).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * The block closes the device object with its second closing brace. That is why open() splices
	 * it straight after each device's status field, with no brace of its own.
	 */
	static final String SETTINGS = "\"settings\":{\"centerPhone\":\"111\",\"bmd\":\"111,222\",\"clock\":\"07:00-1-1,,\",\"dhb\":\"111,Mum-222,Dad\",\"jbqkg\":\"True\"}}";
	TestPlatform platform;
	Setting setting;

	/**
	 * device is the id to select, 1 or 2. Both devices carry the same SETTINGS, so the rows show
	 * the same values for either one. Only the status field differs: "1" for device 1 and "3" for
	 * device 2.
	 */
	void open(int device) throws Exception {
		platform = TestPlatform.start("{\"users\":[{\"id\":1,\"login\":\"demo\",\"pass\":\"1\"}],\"devices\":[{\"id\":1,\"imei\":\"1\",\"status\":\"1\","
				+ SETTINGS + ",{\"id\":2,\"imei\":\"2\",\"status\":\"3\"," + SETTINGS + "]}");
		// Both devices have model 0. The same array is handed to the Application twice, once
		// parsed and once as raw {"arr":...} text.
		String devices = "[{\"id\":1,\"model\":0},{\"id\":2,\"model\":0}]";
		((Application) RuntimeEnvironment.getApplication()).SetDeviceListArray(new JSONArray(devices), "{\"arr\":" + devices + "}");
		// The selection is made before the activity is built, so the activity's first load already
		// reads this device.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(device);
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Pumps the main looper until the latest dialog, the one shown while the settings load, is
		// no longer showing.
		TestPlatform.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Runs after every test. It relies on open() having set platform, which every test here does.
	 */
	@After
	public void stop() throws Exception {
		platform.stop();
	}

	/** Clicks the row at position (0 location pattern, 1 centre number, ... 13 pedometer switch); returns its dialog's content. */
	ViewGroup row(int position) {
		((ListView) setting.findViewById(R.id.listView)).performItemClick(null, position, position);
		// This is the latest alert dialog ever shown. For a row that opens no dialog, it can be an
		// earlier row's dialog, or null if none has been shown yet.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : (ViewGroup) shadowOf(dialog).getView();
	}

	/**
	 * sent must match the data file's own formatting, with a space after each colon, for example
	 * "\"param\": \"222\"".
	 */
	void confirm(String sent) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPlatform.waitFor(() -> data(platform).contains(sent));
	}

	/**
	 * Turns the checked exception into an unchecked one so the call fits inside BooleanSupplier
	 * lambdas, which cannot throw checked exceptions.
	 */
	static String data(TestPlatform platform) {
		try {
			return platform.data();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The watch answers every command. */
	static void answer(TestPlatform platform) throws Exception {
		// Rewrites the data file in place, turning every "\"isResponse\": 0" into 1. Any command
		// still waiting then reads as answered at the activity's next poll.
		Files.write(platform.dataFile.toPath(), data(platform).replace("\"isResponse\": 0", "\"isResponse\": 1").getBytes("UTF-8"));
	}

	/**
	 * Returns false while no toast has been shown, because equals(null) is false.
	 */
	static boolean toast(int text) {
		return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Also true when no dialog was ever shown.
	 */
	static boolean noDialogShown() {
		return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
	}

	@Test
	public void sendsTheEditedCentreNumberWaitsForTheAnswerAndReloads() throws Exception {
		// Device 1 is used here because the test follows the wait for the watch's answer.
		open(1);
		// The centre-number dialog holds one EditText, prefilled from the centerPhone value "111".
		EditText centre = (EditText) row(1).getChildAt(0);
		assertEquals("111", centre.getText().toString());
		centre.setText("222");
		confirm("\"param\": \"222\"");
		// After sending, a ProgressDialog carries the wait-for-response message while the command
		// stays unanswered.
		TestPlatform.waitFor(() -> setting.getString(R.string.commandsendwaitresponse).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		// Reopening the row during the wait already shows the edited number.
		assertEquals("222", ((EditText) row(1).getChildAt(0)).getText().toString());
		// The extra dialog from row(1) is dismissed so that noDialogShown() can become true later.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Thread.sleep(500);
		answer(platform);
		TestPlatform.waitFor(() -> toast(R.string.commandsendsuccess));
		Thread.sleep(200);
		TestPlatform.waitFor(SettingTest::noDialogShown);
		// After the success toast and the reload, the row still holds "222".
		assertEquals("222", ((EditText) row(1).getChildAt(0)).getText().toString());
		// Row 8 opens a dialog with no input. Its confirmation sends a command whose text contains
		// POWEROFF.
		row(8);
		confirm("POWEROFF");
		TestPlatform.waitFor(() -> toast(R.string.commandsending));
	}

	@Test
	public void pollingEndsAfterThreeUnansweredPolls() throws Exception {
		open(1);
		((Spinner) row(11).getChildAt(0)).setSelection(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the second dialog appear before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup again = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((Spinner) again.getChildAt(0)).setSelection(3);
		((EditText) again.getChildAt(1)).setText("8");
		// Spinner position 3 and the text "8" are sent as the parameter "4,8".
		confirm("\"param\": \"4,8\"");
		// Six real seconds pass here, and waitFor then allows up to 10 more. The three unanswered
		// polls and the timeout toast must fall inside that window.
		Thread.sleep(6000);
		TestPlatform.waitFor(() -> toast(R.string.commandsendtimeout) && noDialogShown());
	}

	@Test
	public void eachRowSendsTheValueEditedInItsDialog() throws Exception {
		// User id and time zone are stored before open(), because the time-zone row later changes
		// that stored zone.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setUserId(1);
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setUserTimeZone("China Standard Time");
		// Device 2's commands end with the -5 answer that the later commandsave toast reflects.
		open(2);
		((Spinner) row(0).getChildAt(0)).setSelection(2);
		confirm("\"uploadTime\": \"3600\"");
		// The SOS dialog holds three EditTexts. The loop fills them with 50, 51 and 52, so the
		// third number, sos3, is "52".
		ViewGroup sos = row(2);
		for (int i = 0; i < 3; i++)
			((EditText) sos.getChildAt(i)).setText("5" + i);
		confirm("\"sos3\": \"52\"");
		// The callers dialog holds groups of EditTexts, two numbers per group. The second field of
		// the first group shows "222" from bmd "111,222". The first field of the second group
		// becomes the third number, and the command carries ten comma-separated slots.
		ViewGroup callers = row(3);
		assertEquals("222", ((EditText) ((ViewGroup) callers.getChildAt(0)).getChildAt(1)).getText().toString());
		((EditText) ((ViewGroup) callers.getChildAt(1)).getChildAt(0)).setText("333");
		confirm("\"bmd\": \"111,222,333,,,,,,,\"");
		((Spinner) row(7).getChildAt(0)).setSelection(1);
		confirm("\"remove\": \"1\"");
		// Pedometer position 1 reflects jbqkg "True". Selecting position 0 sends "False".
		Spinner pedometer = (Spinner) row(13).getChildAt(0);
		assertEquals(1, pedometer.getSelectedItemPosition());
		pedometer.setSelection(0);
		confirm("\"jbqkg\": \"False\"");
		TestPlatform.waitFor(() -> toast(R.string.commandsave));
		((EditText) row(5).getChildAt(0)).setText("555");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestPlatform.waitFor(() -> toast(R.string.device_offline));
		assertEquals("555", AppData.GetInstance(setting).getMonitorPhone());
		Spinner zone = (Spinner) row(12).getChildAt(0);
		// The spinner label "(UTC) Casablanca" is sent as "Morocco Standard Time". After that,
		// AppData's user time zone changes from the zone set at the start.
		zone.setSelection(((ArrayAdapter<String>) zone.getAdapter()).getPosition("(UTC) Casablanca"));
		confirm("\"timeZone\": \"Morocco Standard Time\"");
		TestPlatform.waitFor(() -> "Morocco Standard Time".equals(AppData.GetInstance(setting).getUserTimeZone()));
		// Rows 9 and 10 open no dialog. They start DeviceInfo and Password, checked through the
		// next started intent.
		row(9);
		assertEquals(DeviceInfo.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		row(10);
		assertEquals(Password.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clocksEditedInClockAreSentAsRemind() throws Exception {
		open(2);
		row(6);
		// Row 6 starts Clock. The same intent builds the Clock activity, so Clock sees the extras
		// Setting put in it.
		Intent toClock = shadowOf(setting).getNextStartedActivity();
		Clock clock = Robolectric.buildActivity(Clock.class, toClock).setup().get();
		// The first alarm comes from the "07:00-1-1" entry of the clock setting.
		assertEquals("07:00", ((TextView) clock.findViewById(R.id.tv_time1)).getText().toString());
		assertTrue(((ToggleButton) clock.findViewById(R.id.tbtn_clock1)).isChecked());
		clock.findViewById(R.id.tv_time3).performClick();
		Intent toEdit = shadowOf(clock).getNextStartedActivity();
		// Tapping the third time slot starts an editor with type "2".
		assertEquals("2", toEdit.getStringExtra("type"));
		// The editor's result is delivered by hand: time "21:30" with day string "0100001", which
		// Clock shows as Monday and Saturday.
		shadowOf(clock).receiveResult(toEdit, Activity.RESULT_OK, new Intent().putExtra("time", "21:30").putExtra("str", "0100001"));
		assertEquals(clock.getString(R.string.monday) + " " + clock.getString(R.string.saturday), ((TextView) clock.findViewById(R.id.tv_week)).getText().toString());
		clock.findViewById(R.id.tbtn_clock3).performClick();
		clock.findViewById(R.id.btn_save).performClick();
		// Activities built separately are not linked, so Clock's result code and intent are passed
		// back to Setting here. Setting then sends the third slot as "21:30-1-3-0100001".
		shadowOf(setting).receiveResult(toClock, shadowOf(clock).getResultCode(), shadowOf(clock).getResultIntent());
		TestPlatform.waitFor(() -> data(platform).contains("\"clock\": \"07:00-1-1,,21:30-1-3-0100001\""));
	}

	@Test
	public void phoneBookEditedInPhoneBookIsSentAsPhb() throws Exception {
		open(2);
		row(4);
		Intent toBook = shadowOf(setting).getNextStartedActivity();
		// PhoneBook is built from the intent Setting started. Its second name field shows "Dad"
		// from dhb "111,Mum-222,Dad".
		PhoneBook book = Robolectric.buildActivity(PhoneBook.class, toBook).setup().get();
		assertEquals("Dad", ((EditText) book.findViewById(R.id.et_name2)).getText().toString());
		((EditText) book.findViewById(R.id.et_phone3)).setText("333");
		((EditText) book.findViewById(R.id.et_name3)).setText("Gran");
		book.findViewById(R.id.button_confirm).performClick();
		shadowOf(setting).receiveResult(toBook, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		// Entries are joined by "-", with phone and name joined by ",". The sent value has ten
		// entries, the first three filled and the rest ",".
		TestPlatform.waitFor(() -> data(platform).contains("\"dhb\": \"111,Mum-222,Dad-333,Gran-,-,-,-,-,-,-,\""));
	}

	@Test
	public void sendAnswersMinusOneToMinusFiveShowTheirToastsAndWaitForNothing() throws Exception {
		open(1);
		int[] toasts = { R.string.device_notexist, R.string.device_offline, R.string.command_send_failed, R.string.command_invalid, R.string.commandsave };
		for (int id : new int[] { 1, 10 }) {
			for (int i = 0; i < 5; i++) {
				// The reply is fed straight into the callback, with no network involved. It is
				// tried for ids 1 and 10 and results "-1" to "-5". For example, i = 2 gives "-3",
				// which must toast command_send_failed.
				setting.onWebServiceReceive("SendCommandByAPP", id, String.valueOf(-1 - i));
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(toast(toasts[i]));
			}
		}
		// None of these answers leaves a waiting dialog open.
		assertTrue(noDialogShown());
	}
}
