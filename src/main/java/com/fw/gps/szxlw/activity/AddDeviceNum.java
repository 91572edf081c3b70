/*
 * Collects the IMEI and the wearer's details for a device added by hand and returns them to the
 * calling screen. The birthday field cannot be typed in; tapping it opens a date picker whose
 * choice is written back as text. On confirm, the IMEI is checked first, then every field is
 * packed as a trimmed string into the result intent with RESULT_OK, and the screen closes. Back
 * closes the screen with no result set.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fw.gps.szxlw.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Form for a device added by hand; returns what AddDevice sends in its AddDevice request.
 */
public class AddDeviceNum extends Activity implements View.OnClickListener {

	private EditText et_imei, et_devicename, et_phone, et_height, et_weight, et_birthday;
	private RadioButton radioButton_female;
	/**
	 * Format of the birthday text: picking 5 March 2010 gives "2010/03/05".
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Holds the last picked birthday. It starts as today, so the picker first opens at today's
	 * date and later reopens at the previous choice.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_num);
		et_imei = (EditText) findViewById(R.id.et_imei);
		et_devicename = (EditText) findViewById(R.id.et_devicename);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_height = (EditText) findViewById(R.id.et_height);
		et_weight = (EditText) findViewById(R.id.et_weight);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		radioButton_female = (RadioButton) findViewById(R.id.radioButton_female);
		// The birthday is only picked from the date picker, never typed.
		et_birthday.setFocusable(false);
		et_birthday.setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.et_birthday:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based like Calendar.MONTH, so it passes straight
					// through. The time-of-day fields keep their values from getInstance, but the
					// format shows only the date.
					mCalendar.set(year, monthOfYear, dayOfMonth);
					et_birthday.setText(sdfdate.format(mCalendar.getTime()));
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.button_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	private void confirm() {
		String imei = et_imei.getText().toString().trim();
		// The check runs after trim, so an IMEI made only of spaces is also rejected. The screen
		// stays open and no result is set.
		if (imei.length() == 0) {
			Toast.makeText(this, R.string.imei_cannot_be_null, 3000).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("IMEI", imei);
		intent.putExtra("name", et_devicename.getText().toString().trim());
		// Gender is sent as a code: "0" when the female button is checked, "1" in every other
		// case, including when neither button is checked.
		intent.putExtra("gender", radioButton_female.isChecked() ? "0" : "1");
		intent.putExtra("phone", et_phone.getText().toString().trim());
		intent.putExtra("height", et_height.getText().toString().trim());
		intent.putExtra("weight", et_weight.getText().toString().trim());
		// Not trimmed, since only the picker writes this field. It is an empty string when no date
		// was picked.
		intent.putExtra("birthday", et_birthday.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
