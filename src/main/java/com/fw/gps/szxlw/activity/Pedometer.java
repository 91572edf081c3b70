/*
 * Shows a device's daily step, sleep, distance and calorie figures for a day picked on a
 * KCalendar, starting with today. Two server calls feed it. GetDeviceSetInfo (request id 0) runs
 * on every onResume and stores weight and pace for the edit button, or opens EditPedometer once
 * when both come back empty. GetSteps (request id 1) runs for today in onCreate and again for each
 * day tapped. onWebServiceReceive routes replies by that id, so each request method must keep its
 * id matching the branch that parses its reply.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.KCalendar;
import com.fw.gps.util.KCalendar.OnCalendarClickListener;
import com.fw.gps.util.KCalendar.OnCalendarDateChangedListener;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Pedometer extends Activity implements WebServiceListener {

	KCalendar calendar;
	/**
	 * Filled only from a GetDeviceSetInfo reply where weight or pace is non-empty; they stay null
	 * until then and are passed to EditPedometer as they are.
	 */
	private String pace,weight;
	/**
	 * Limits the automatic jump to EditPedometer to once per instance, because getData runs again
	 * on every resume, including the return from that screen.
	 */
	private boolean editShown;
	/**
	 * The selected day as sent to GetSteps, with slashes between year, month and day; it stays
	 * null until a day is tapped.
	 */
	String date = null;
	private TextView tv_step_number,tv_sleep_tumble,tv_mileag,tv_calorie;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pedometer);
		tv_step_number = (TextView)findViewById(R.id.tv_step_number);
		tv_sleep_tumble = (TextView)findViewById(R.id.tv_sleep_tumble);
		tv_mileag = (TextView)findViewById(R.id.tv_mileag);
		tv_calorie = (TextView)findViewById(R.id.tv_calorie);
		findViewById(R.id.button_edit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Pedometer.this, EditPedometer.class);
						intent.putExtra("weight", weight);
						intent.putExtra("pace", pace);
						startActivity(intent);
					}
				});
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 日历
				Date nowDate = new Date();
				calendar = (KCalendar) findViewById(R.id.popupwindow_calendar);
				calendar.setMaxDay(nowDate);
				final TextView popupwindow_calendar_month = (TextView) findViewById(R.id.popupwindow_calendar_month);
				popupwindow_calendar_month.setText(calendar.getCalendarYear() + "/"
						+ calendar.getCalendarMonth());
				if (date != null) {
					int year = Integer.parseInt(date.substring(0, date
							.indexOf("-")));
					int month = Integer.parseInt(date.substring(date
							.indexOf("-") + 1, date.lastIndexOf("-")));
					popupwindow_calendar_month.setText(year + "/" + month);
					calendar.showCalendar(year, month);
					calendar.setCalendarDayBgColor(
							date,
							R.drawable.calendar_date_focused);
				}

				// 点击某一天触发的功能
				calendar.setOnCalendarClickListener(new OnCalendarClickListener() {
					public void onCalendarClick(int row, int col,
							String dateFormat) {
						// The month is the text between the first and last dash, so dateFormat
						// must have the shape year-month-day with dashes.
						int month = Integer.parseInt(dateFormat.substring(
								dateFormat.indexOf("-") + 1,
								dateFormat.lastIndexOf("-")));

						// A tap on a day of the neighbouring month moves the view instead of
						// selecting the day. A difference of 1, or -11 across the year end, means
						// the previous month: with month 1 shown, tapping month 12 gives 1 - 12 =
						// -11. The mirrored test means the next month.
						if (calendar.getCalendarMonth() - month == 1
								|| calendar.getCalendarMonth() - month == -11) {
							calendar.lastMonth();
						} else if (month - calendar.getCalendarMonth() == 1
								|| month - calendar.getCalendarMonth() == -11) {
							calendar.nextMonth();
						} else {
							System.out.println(dateFormat);
							// Clears the earlier highlight so that only the tapped day stays
							// marked.
							calendar.removeAllBgColor();
							calendar.setCalendarDayBgColor(
									dateFormat,
									R.drawable.calendar_date_focused);
							// Rebuilds the tapped day with slashes, the same shape as the
							// yyyy/MM/dd string sent for today, before asking for its steps.
							date = dateFormat.split("-")[0] +"/" +dateFormat.split("-")[1] +"/"+dateFormat.split("-")[2];
							Log.e("Date", date);
							GetSteps(date);
						}
					}

					public void onCalendarNorClick() {
						Toast.makeText(Pedometer.this, "不可选" + date, Toast.LENGTH_SHORT).show();
					}
				});
				// 监听所显示的年月变化
				calendar.setOnCalendarDateChangedListener(new OnCalendarDateChangedListener() {
							public void onCalendarDateChanged(int year, int month) {
								popupwindow_calendar_month.setText(year + "/"
										+ month);
							}
						});
				// 上月监听按钮
				LinearLayout popupwindow_calendar_last_month = (LinearLayout) findViewById(R.id.popupwindow_calendar_last_month);
				popupwindow_calendar_last_month
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								calendar.lastMonth();
							}
						});

				// 下月监听按钮
				LinearLayout popupwindow_calendar_next_month = (LinearLayout) findViewById(R.id.popupwindow_calendar_next_month);
				popupwindow_calendar_next_month
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								calendar.nextMonth();
							}
						});

				TextView popupwindow_calendar_now = (TextView) findViewById(R.id.popupwindow_calendar_now);
				popupwindow_calendar_now
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 跳转到今日
								calendar.toNow();
							}
						});
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
				calendar.setCalendarDayBgColor(ft.format(nowDate),R.drawable.calendar_date_focused);
				ft = new SimpleDateFormat("yyyy/MM/dd");
				calendar.setCalendarDayBgColor(ft.format(nowDate),R.drawable.calendar_date_focused);
				// Loads today's figures in slash form, matching what a tap later sends as
				// SearchTime.
				GetSteps(ft.format(nowDate));
	}
	/**
	 * Uses request id 0; its reply is handled by the id == 0 branch of onWebServiceReceive.
	 */
	private void getData() {
		WebService webService = new WebService(this, 0, (String) getResources()
				.getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		webService.addWebServiceListener(this);
		webService.SyncGet(property);
	}
	/**
	 * Uses request id 1, which the id == 1 branch reads. searchtime is passed unchanged, and both
	 * callers give it in slash form.
	 */
	private void GetSteps(String searchtime){
		WebService webService = new WebService(this, 1, (String) getResources()
				.getText(R.string.loading), "GetSteps");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("SearchTime", searchtime);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(property);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reading again on each resume picks up any change made while another screen, such as
		// EditPedometer, was in front.
		getData();
	}
	@Override
	public void onWebServiceReceive(String method, int id, String message) {
		if(id==0){
			try {
				JSONObject object = new JSONObject(message);
				int state = object.getInt("state");
				if(state==0){
					// When both weight and pace come back empty, the edit screen opens once with no
					// extras; otherwise both values are kept for the edit button.
					if(TextUtils.isEmpty(object.getString("tizhong"))&&TextUtils.isEmpty(object.getString("buju"))){
						if(!editShown){
							editShown = true;
							Intent intent = new Intent(Pedometer.this, EditPedometer.class);
							startActivity(intent);
						}
					}else{
						this.weight = object.getString("tizhong");
						this.pace = object.getString("buju");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(id==1){
			try {
				JSONObject object = new JSONObject(message);
				int state = object.getInt("state");
				if(state==0){
					// getString throws JSONException when a key is missing. Fields set before the
					// missing key keep their new text, while later fields and ll_data stay
					// unchanged.
					tv_step_number.setText(object.getString("step"));
					tv_sleep_tumble.setText(object.getString("sleepCount"));
					tv_mileag.setText(object.getString("distance")+" m");
					tv_calorie.setText(object.getString("ka")+" cal");
					findViewById(R.id.ll_data).setVisibility(View.VISIBLE);
				}else if(state==2002){
					findViewById(R.id.ll_data).setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
