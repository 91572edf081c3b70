/*
 * Tests form screens: adding a device by hand through AddDevice and AddDeviceNum, editing one
 * clock entry through Clock and EditClock, and saving pedometer settings through EditPedometer. A
 * fourth test covers the validation toasts that refuse empty or mismatched fields. Tests that need
 * the platform start one and keep it in platform; the others leave it null, which stop() allows
 * for. Results between activities are passed by hand with receiveResult. Dialog buttons are
 * clicked through ShadowDialog, and the main looper is idled so their callbacks run.
 */
package com.fw.gps.szxlw;

import static com.fw.gps.szxlw.AccountTest.toast;
import static com.fw.gps.szxlw.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.szxlw.activity.AddDevice;
import com.fw.gps.szxlw.activity.AddDeviceNum;
import com.fw.gps.szxlw.activity.Clock;
import com.fw.gps.szxlw.activity.DeviceInfo;
import com.fw.gps.szxlw.activity.EditClock;
import com.fw.gps.szxlw.activity.EditPedometer;
import com.fw.gps.szxlw.activity.Password;
import com.fw.gps.szxlw.activity.Pedometer;
import com.fw.gps.szxlw.activity.Register;
import com.fw.gps.util.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	private TestPlatform platform;

	@After
	public void stop() throws Exception {
		// The clock and validation tests never start a platform, so platform is null for them.
		if (platform != null) {
			platform.stop();
		}
	}

	@Test
	public void aDeviceAddedByHandIsBoundWithTheFormsValues() throws Exception {
		// Device 3 has userId 0, so it is free to be bound to user 1.
		platform = TestPlatform.start("{\"devices\":[{\"id\":3,\"imei\":\"358000000000003\",\"userId\":0}]}");
		AddDevice addDevice = Robolectric.buildActivity(AddDevice.class).setup().get();
		// The user id is set after setup but before the form is submitted.
		AppData.GetInstance(addDevice).setUserId(1);
		// rl_input starts the manual-entry form for a result.
		addDevice.findViewById(R.id.rl_input).performClick();
		IntentForResult started = shadowOf(addDevice).getNextStartedActivityForResult();
		AddDeviceNum form = Robolectric.buildActivity(AddDeviceNum.class, started.intent).setup().get();
		type(form, R.id.et_imei, "358000000000003");
		type(form, R.id.et_devicename, "Leo");
		// Female is chosen here and read back from tv_gender later.
		form.findViewById(R.id.radioButton_female).performClick();
		type(form, R.id.et_phone, "13900000003");
		type(form, R.id.et_height, "110");
		type(form, R.id.et_weight, "20");
		form.findViewById(R.id.et_birthday).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 4 is May; the stored birthday reads
		// 2018/05/06.
		dialog.updateDate(2018, 4, 6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's callback so the birthday field is filled before confirm.
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.button_confirm).performClick();
		// The form's result is handed to AddDevice, which sends the bind and finishes once it
		// succeeds.
		shadowOf(addDevice).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		TestPlatform.waitFor(addDevice::isFinishing);

		// Selecting device 3 makes DeviceInfo show the values just bound.
		AppData.GetInstance(addDevice).setSelectedDevice(3);
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		TestPlatform.waitFor(() -> text(info, R.id.tv_devicename).equals("Leo"));
		assertEquals(info.getString(R.string.female), text(info, R.id.tv_gender));
		assertEquals("2018/05/06", text(info, R.id.tv_birthday));
		assertEquals("110", text(info, R.id.tv_height));
		assertEquals("20", text(info, R.id.tv_weight));
		assertEquals("13900000003", text(info, R.id.tv_device_no));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editClockStartsAtTheClocksTimeAndWeekdaysAndReturnsThemToClock() {
		// Comma-separated entries with an empty second one; the third holds time 06:15 and, last,
		// a seven-character weekday string starting with Sunday, as the checkbox asserts below
		// show.
		Intent intent = new Intent().putExtra("clock", "07:00-1-1,,06:15-1-3-0111110");
		Clock clock = Robolectric.buildActivity(Clock.class, intent).setup().get();
		// tv_time3 belongs to the third entry, so EditClock receives "06:15-1-3-0111110".
		clock.findViewById(R.id.tv_time3).performClick();
		IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
		EditClock edit = Robolectric.buildActivity(EditClock.class, started.intent).setup().get();
		TimePicker picker = (TimePicker) edit.findViewById(R.id.timePicker);
		assertEquals(6, (int) picker.getCurrentHour());
		assertEquals(15, (int) picker.getCurrentMinute());
		CheckBox sunday = (CheckBox) edit.findViewById(R.id.checkBox_week1);
		assertFalse(sunday.isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.checkBox_week2)).isChecked());
		picker.setCurrentHour(21);
		picker.setCurrentMinute(5);
		// Checking Sunday turns the first weekday character from 0 to 1, so 0111110 becomes
		// 1111110.
		sunday.setChecked(true);
		edit.findViewById(R.id.button_save).performClick();
		shadowOf(clock).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Returning EditClock's result updates only the tapped entry's label.
		assertEquals("21:05", text(clock, R.id.tv_time3));
		clock.findViewById(R.id.btn_save).performClick();
		// The first and the empty second entry come back unchanged; only the third has the new
		// time and days.
		assertEquals("07:00-1-1,,21:05-1-3-1111110", shadowOf(clock).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void pedometerSettingsSavedOnEditPedometerComeBackFromThePlatform() throws Exception {
		platform = TestPlatform.start("{\"devices\":[{\"id\":1,\"imei\":\"1\",\"userId\":1,\"status\":\"1\"}]}");
		// The controller is kept for the pause and resume below, and the device is selected on the
		// built activity before setup runs its creation.
		ActivityController<Pedometer> controller = Robolectric.buildActivity(Pedometer.class);
		AppData.GetInstance(controller.get()).setSelectedDevice(1);
		Pedometer pedometer = controller.setup().get();
		// Pedometer starts an activity on its own after the platform replies; that intent is used
		// below to build EditPedometer.
		TestPlatform.waitFor(() -> shadowOf(pedometer).peekNextStartedActivity() != null);
		Intent toEdit = shadowOf(pedometer).getNextStartedActivity();
		// After pause and resume, the test waits for the latest dialog to close and then finds
		// that no activity was started.
		controller.pause().resume();
		TestPlatform.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(pedometer).getNextStartedActivity());
		EditPedometer edit = Robolectric.buildActivity(EditPedometer.class, toEdit).setup().get();
		type(edit, R.id.et_weight, "30");
		type(edit, R.id.et_pace, "50");
		edit.findViewById(R.id.button_save).performClick();
		TestPlatform.waitFor(edit::isFinishing);
		toast(edit, R.string.saveSucess);

		// Resuming again after the save; the edit button below then carries the saved values.
		controller.pause().resume();
		TestPlatform.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		pedometer.findViewById(R.id.button_edit).performClick();
		Intent again = shadowOf(pedometer).getNextStartedActivity();
		// Weight and pace reach the edit intent as extras with the values saved on the platform.
		assertEquals("30", again.getStringExtra("weight"));
		assertEquals("50", again.getStringExtra("pace"));
	}

	@Test
	public void formsRefuseEmptyOrMismatchedFieldsAndSendNothing() {
		// Built with no intent and no platform; every attempt below must be refused before
		// anything is sent.
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		register.findViewById(R.id.button_confirm).performClick();
		// An empty name is refused first.
		toast(register, R.string.username_cannot_be_null);
		type(register, R.id.editText_UserName, "lily");
		register.findViewById(R.id.button_confirm).performClick();
		toast(register, R.string.password_cannot_be_null);
		type(register, R.id.editText_Password, "a");
		type(register, R.id.editText_Password2, "b");
		register.findViewById(R.id.button_confirm).performClick();
		// Once both passwords are filled, a mismatch is refused.
		toast(register, R.string.password_not_same);

		Password password = Robolectric.buildActivity(Password.class).setup().get();
		type(password, R.id.editText_NewPassword, "a");
		password.findViewById(R.id.button_confirm).performClick();
		// toast() only reads the latest toast, so register just supplies the string; an empty old
		// password is refused.
		toast(register, R.string.password_cannot_be_null);
		type(password, R.id.editText_OldPassword, "x");
		password.findViewById(R.id.button_confirm).performClick();
		// With old "x", new "a" and an empty repeat, the mismatch toast follows.
		toast(register, R.string.password_not_same);

		AddDeviceNum form = Robolectric.buildActivity(AddDeviceNum.class).setup().get();
		form.findViewById(R.id.button_confirm).performClick();
		toast(register, R.string.imei_cannot_be_null);
		assertFalse(form.isFinishing());

		// Only weight is passed in, so pace starts empty.
		EditPedometer edit = Robolectric.buildActivity(EditPedometer.class, new Intent().putExtra("weight", "30")).setup().get();
		edit.findViewById(R.id.button_save).performClick();
		toast(register, R.string.weight_pace_cannot_be_null);
		// No dialog was shown at any point in this test.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
