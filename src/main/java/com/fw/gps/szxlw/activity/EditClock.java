/*
 * Sets up a time picker in 24-hour mode from the "time" extra, in "HH:mm" form. For a clock of
 * type "2", it also shows seven weekday checkboxes filled from the "str" extra. Save returns the
 * time as two-digit "HH:mm" and, only for that type, the seven flags again as "str", with
 * RESULT_OK. Back closes the screen with no result set.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.fw.gps.szxlw.R;

/**
 * Picks the time of one of Clock's clocks, and for the custom clock (type 2) its weekdays, which
 * come and go back as seven '0'/'1' flags from Sunday.
 */
public class EditClock extends Activity implements View.OnClickListener {

	/**
	 * The order of these ids maps checkbox index 0 to 6 onto characters 0 to 6 of the weekday
	 * string.
	 */
	private int[] id_week = { R.id.checkBox_week1, R.id.checkBox_week2, R.id.checkBox_week3,
			R.id.checkBox_week4, R.id.checkBox_week5, R.id.checkBox_week6, R.id.checkBox_week7 };
	/**
	 * Filled only for the custom clock; for every other type these entries stay null.
	 */
	private CheckBox[] checkBox_week = new CheckBox[7];
	private TimePicker timePicker;
	private boolean custom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_clock);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		String time = getIntent().getStringExtra("time");
		// A clock that was never set comes with no time and starts at the current time.
		if (time != null && time.indexOf(":") > 0) {
			// "07:30" sets hour 7 and minute 30.
			timePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
			timePicker.setCurrentMinute(Integer.parseInt(time.split(":")[1]));
		}
		custom = "2".equals(getIntent().getStringExtra("type"));
		if (custom) {
			String weekdays = getIntent().getStringExtra("str");
			findViewById(R.id.ll_week).setVisibility(View.VISIBLE);
			for (int i = 0; i < 7; i++) {
				checkBox_week[i] = (CheckBox) findViewById(id_week[i]);
				// The "str" extra must hold at least seven characters. Only '1' checks a box; any
				// other character leaves it unchecked.
				checkBox_week[i].setChecked(weekdays.charAt(i) == '1');
			}
		}
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_save:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		Intent intent = new Intent();
		// clearFocus makes the picker accept a value that is still being typed, so the value read
		// next is up to date.
		timePicker.clearFocus();
		// Hour 7 and minute 5 become "07:05".
		intent.putExtra("time", String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
		if (custom) {
			String weekdays = "";
			for (int i = 0; i < 7; i++) {
				// With only the first and last boxes checked, the result is "1000001".
				weekdays = weekdays + (checkBox_week[i].isChecked() ? "1" : "0");
			}
			intent.putExtra("str", weekdays);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
}
