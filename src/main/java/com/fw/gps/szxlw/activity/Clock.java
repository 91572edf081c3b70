/*
 * Edits three alarm clocks, a single, a daily and a custom-weekday one, received as a
 * comma-separated "clock" extra. Each entry has the form time-flag-slot, and the custom entry adds
 * seven weekday flags. Time labels are changed through EditClock, which returns results to
 * onActivityResult, and toggles update per-clock on/off flags through shared listeners. Save
 * rebuilds the same format from the labels, flags and weekdays and returns it to the caller as the
 * "data" extra. Tapping outside a focused text field hides the keyboard.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import org.json.JSONObject;

public class Clock extends Activity implements View.OnClickListener,WebService.WebServiceListener{

	/**
	 * Each value is used both as the "type" extra sent to EditClock and as its request code.
	 */
	private final int SINGLE = 0, DAILY = 1, CUSTOM = 2;

	private ToggleButton tbtn_clock1, tbtn_clock2, tbtn_clock3;
	private TextView tv_time1, tv_time2, tv_time3, tv_open1, tv_close1,
			tv_open2, tv_close2, tv_open3, tv_close3, tv_week;
	private Button btn_save;

	/**
	 * On/off flags for the three clocks, 1 meaning on. They change only in the toggle listeners
	 * and are written into the saved entries.
	 */
	private int clock1 = 0, clock2 = 0, clock3 = 0;
	
	JSONObject jsonObject;
	
	/**
	 * Seven 0/1 flags, Sunday first, matching the order setTVWeek reads them; all off by default.
	 */
	private String weekdays = "0000000";
	/**
	 * Times last returned by EditClock; saving reads the labels instead.
	 */
	private String time[] = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock);
		btn_save = (Button) findViewById(R.id.btn_save);
		tv_time1 = (TextView) findViewById(R.id.tv_time1);
		tv_time2 = (TextView) findViewById(R.id.tv_time2);
		tv_time3 = (TextView) findViewById(R.id.tv_time3);
		tv_open1 = (TextView) findViewById(R.id.tv_open1);
		tv_close1 = (TextView) findViewById(R.id.tv_close1);
		tv_open2 = (TextView) findViewById(R.id.tv_open2);
		tv_close2 = (TextView) findViewById(R.id.tv_close2);
		tv_open3 = (TextView) findViewById(R.id.tv_open3);
		tv_close3 = (TextView) findViewById(R.id.tv_close3);
		tv_week = (TextView) findViewById(R.id.tv_week);

		tbtn_clock1 = (ToggleButton) findViewById(R.id.tbtn_clock1);
		tbtn_clock2 = (ToggleButton) findViewById(R.id.tbtn_clock2);
		tbtn_clock3 = (ToggleButton) findViewById(R.id.tbtn_clock3);

		// The listeners are attached before setDate, so toggles switched on by the incoming data
		// also set the flags and labels. setChecked fires only on an actual change, so an entry
		// that is already off leaves the layout's default labels in place.
		setTBTNOnCheckedChange(tbtn_clock1, tv_open1, tv_close1, 1);
		setTBTNOnCheckedChange(tbtn_clock2, tv_open2, tv_close2, 2);
		setTBTNOnCheckedChange(tbtn_clock3, tv_open3, tv_close3, 3);

		findViewById(R.id.button_back).setOnClickListener(this);
		btn_save.setOnClickListener(this);
		tv_time1.setOnClickListener(this);
		tv_time2.setOnClickListener(this);
		tv_time3.setOnClickListener(this);
		
		setDate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.tv_time1:
			Intent intent1 = new Intent(this, EditClock.class);
			intent1.putExtra("type", String.valueOf(SINGLE));
			intent1.putExtra("time", tv_time1.getText().toString().trim());
			startActivityForResult(intent1, SINGLE);
			break;
		case R.id.tv_time2:
			Intent intent2 = new Intent(this, EditClock.class);
			intent2.putExtra("type", String.valueOf(DAILY));
			intent2.putExtra("time", tv_time2.getText().toString().trim());
			startActivityForResult(intent2, DAILY);
			break;
		case R.id.tv_time3:
			Intent intent3 = new Intent(this, EditClock.class);
			intent3.putExtra("type", String.valueOf(CUSTOM));
			intent3.putExtra("time", tv_time3.getText().toString().trim());
			// Only the custom clock passes its weekday flags, so EditClock can show the current
			// selection.
			intent3.putExtra("str", weekdays);
			startActivityForResult(intent3, CUSTOM);
			break;
		case R.id.btn_save:
			save();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the weekday label from weekdays, which must have at least seven characters, or charAt
	 * throws.
	 */
	private void setTVWeek() {

		String tvWeek = "";
		// Example: "0100010" gives Monday and Friday, each followed by a space. Saturday is added
		// without a trailing space.
		if (weekdays.charAt(0) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.sunday) + " ";
		}
		if (weekdays.charAt(1) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.monday)+ " ";
		}
		if (weekdays.charAt(2) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.thesday)+ " ";
		}
		if (weekdays.charAt(3) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.wednesday)+ " ";
		}
		if (weekdays.charAt(4) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.thursday)+ " ";
		}
		if (weekdays.charAt(5) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.friday)+ " ";
		}
		if (weekdays.charAt(6) == '1') {
			tvWeek = tvWeek
					+ getResources().getString(R.string.saturday);
		}
		tv_week.setText(tvWeek);

	}

	/**
	 * The extra is expected to hold three comma-separated slots, so it needs at least two commas
	 * or strs[2] throws. An empty slot leaves that clock's label blank and its toggle unchanged.
	 */
	private void setDate() {
		String clock = getIntent().getStringExtra("clock");
		if (!TextUtils.isEmpty(clock)) {
			// 保留末尾的空项，三个闹钟位置固定
			String strs[] = clock.split(",", -1);
			// The passed clock1 to clock3 are copies; the flags are actually updated by the toggle
			// listener when splitDate checks the toggle.
			if (!TextUtils.isEmpty(strs[0]))
				splitDate(strs[0], tv_time1, tbtn_clock1, clock1);
			if (!TextUtils.isEmpty(strs[1]))
				splitDate(strs[1], tv_time2, tbtn_clock2, clock2);
			if (!TextUtils.isEmpty(strs[2]))
				splitDate(strs[2], tv_time3, tbtn_clock3, clock3);
		}
	}

	/**
	 * Splits on '-': part 0 is the time, part 1 equal to 1 turns the toggle on, and a fourth part
	 * replaces weekdays. Example: "07:30-1-3-0111110" gives label 07:30, toggle on and weekdays
	 * Monday to Friday. The time itself therefore cannot contain '-'.
	 */
	private void splitDate(String str, TextView tv, ToggleButton tbtn, int i) {
		String strs[] = str.split("-");
		tv.setText(strs[0]);
		if (Integer.valueOf(strs[1]) == 1)
			tbtn.setChecked(true);
		else
			tbtn.setChecked(false);
		if(strs.length == 4){
			weekdays = strs[3];
		}
	}

	private void setTBTNOnCheckedChange(ToggleButton tbtn, final TextView tv1,
			final TextView tv2, final int i) {
		tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The checked state picks which of the two labels is visible and stores 1 or 0
				// into the flag chosen by i.
				if (isChecked) {
					tv1.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.INVISIBLE);
					switch (i) {
					case 1:
						clock1 = 1;
						break;
					case 2:
						clock2 = 1;
						break;
					case 3:
						clock3 = 1;
						break;
					default:
						break;
					}
				} else {
					tv1.setVisibility(View.INVISIBLE);
					tv2.setVisibility(View.VISIBLE);
					switch (i) {
					case 1:
						clock1 = 0;
						break;
					case 2:
						clock2 = 0;
						break;
					case 3:
						clock3 = 0;
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void save(){
		String data1 = "";
		String data2 = "";
		String data3 = "";
		String datas = "";
		
		// Example: times "07:00", empty, "08:00", clock1 = 1, clock3 = 0 and weekdays "1000001"
		// give "07:00-1-1,,08:00-0-3-1000001".
		data1 = tv_time1.getText().toString().trim() + "-" + clock1 + "-" + 1;
		data2 = tv_time2.getText().toString().trim() + "-" + clock2 + "-" + 2;
		data3 = tv_time3.getText().toString().trim() + "-" + clock3 + "-" + 3+ "-" + weekdays;
		
		// An empty time keeps its slot as a bare comma, so the three fixed positions that setDate
		// expects are preserved.
		if(!TextUtils.isEmpty(tv_time1.getText().toString().trim()))
			datas = data1 + ",";
		else
			datas = ",";
		
		if(!TextUtils.isEmpty(tv_time2.getText().toString().trim()))
			datas = datas + data2 + ",";
		else
			datas = datas + ",";
		
		// An empty third clock leaves the string ending in its comma, for example ",," when all
		// three are empty.
		if(!TextUtils.isEmpty(tv_time3.getText().toString().trim()))
			datas = datas + data3 ;
		
		// The result goes back to the caller as "data"; nothing is sent to a server here.
		Intent intent = new Intent();
		intent.putExtra("data", datas);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onWebServiceReceive(String methodName, int flag, String info) {
		// info is parsed as an integer: 0 and -1 show messages, and any other value is stored as
		// the user id before the screen closes with its original intent.
		int state = Integer.parseInt(info);
		if (state == 0) {
			Toast.makeText(Clock.this, R.string.reg_failed,
					3000).show();
		} else if (state == -1) {
			Toast.makeText(Clock.this, R.string.username_exits,
					3000).show();
		} else {
			AppData.GetInstance(Clock.this).setUserId(state);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code refreshes its own label; a canceled edit leaves everything unchanged.
		switch (requestCode) {
		case SINGLE:
			if (resultCode == RESULT_OK) {
				time[0] = data.getStringExtra("time");
				tv_time1.setText(time[0]);
				System.out.println(time[0]+"  ggg "+tv_time1.getText().toString());
			}
			break;
		case DAILY:
			if (resultCode == RESULT_OK) {
				time[1] = data.getStringExtra("time");
				tv_time2.setText(time[1]);
			}
			break;
		case CUSTOM:
			if (resultCode == RESULT_OK) {
				// The returned flags must be seven characters, because setTVWeek reads indexes 0
				// to 6 here and again on every resume.
				weekdays = data.getStringExtra("str");
				time[2] = data.getStringExtra("time");
				tv_time3.setText(time[2]);
				setTVWeek();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The label is rebuilt on every resume, so weekdays must already hold seven flags at that
		// point.
		setTVWeek();
	}

	/**
	 * On a press-down, hides the keyboard when the touch is outside the focused EditText, then
	 * dispatches the event normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * True only for a focused EditText touched strictly outside its window bounds; edges count as
	 * outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
