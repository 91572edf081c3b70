/*
 * Gets a device identifier either from a scanner activity or from a manual-entry activity, then
 * sends it with profile fields to the "AddDevice" web method. Both results arrive in
 * onActivityResult and are posted under the same flag, so onWebServiceReceive handles a single
 * reply format. A positive number means the device was added and closes the screen with RESULT_OK,
 * while -2 and -1 show messages. Touch dispatch also hides the soft keyboard when a press lands
 * outside the focused text field.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.zbar.lib.MipcaActivityCapture;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class AddDevice extends Activity implements WebService.WebServiceListener{

	/**
	 * Request code for the manual-entry screen.
	 */
	private static final int ADDDEVICE_NUM=1;
	/**
	 * Request code for the scanner, and also the web service flag used for both add paths.
	 */
	private static final int ADDDEVICE=2;
	
	private RelativeLayout rl_sweep;
	private RelativeLayout rl_input;
	/**
	 * Formats the default Birthday as year/month/day.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Captured when the activity is built, so the default birthday is the creation time, not the
	 * time the request is sent.
	 */
	private Calendar mCalendar = Calendar.getInstance(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rl_sweep = (RelativeLayout)findViewById(R.id.rl_sweep);
		rl_input = (RelativeLayout)findViewById(R.id.rl_input);
		rl_sweep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent openCameraIntent = new Intent(AddDevice.this,
						MipcaActivityCapture.class);
				// The scanned result comes back to onActivityResult under ADDDEVICE.
				startActivityForResult(openCameraIntent, ADDDEVICE);
			}
			
		});
		
		
		rl_input.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddDevice.this, AddDeviceNum.class);
				startActivityForResult(intent, ADDDEVICE_NUM);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADDDEVICE:
			if (resultCode == RESULT_OK) {
				// 扫描得到的设备号
				String dev_no = data.getStringExtra("dev_no");
				
				// The scan path supplies only the identifier, taken from the "dev_no" extra; every
				// other profile field gets a fixed default below.
				WebService service = new WebService(this,ADDDEVICE,true,"AddDevice");
				HashMap<String,Object> properties = new HashMap<String,Object>();
				properties.put("UserID", AppData.GetInstance(this).getUserId());
				properties.put("IMEI", dev_no);
				// Defaults: gender "1", empty name, image and phone, and height and weight of "0".
				properties.put("Gender", "1");
				properties.put("DeviceName", "");
				properties.put("HeadImg", "");
				properties.put("Height", "0");
				properties.put("Weight", "0");
				properties.put("Phone", "");
				properties.put("Birthday", sdfdate.format(mCalendar.getTime()));
				service.addWebServiceListener(this);
				// The reply is handled by onWebServiceReceive with flag ADDDEVICE.
				service.SyncGet(properties);
			}
			break;
		case ADDDEVICE_NUM:
			if (resultCode == RESULT_OK) {
				
				// The flag is ADDDEVICE, not ADDDEVICE_NUM, so the single reply branch covers both
				// paths.
				WebService service = new WebService(this,ADDDEVICE,true,"AddDevice");
				
				HashMap<String,Object> properties = new HashMap<String,Object>();
				properties.put("UserID", AppData.GetInstance(this).getUserId());
				properties.put("IMEI", data.getStringExtra("IMEI"));
				properties.put("Gender", data.getStringExtra("gender"));
				String headImg = data.getStringExtra("headImg");
				// A missing image extra is sent as an empty string rather than omitted.
				if(headImg!=null){
					properties.put("HeadImg", data.getStringExtra("headImg"));
				}
				else
					properties.put("HeadImg", "");
				properties.put("DeviceName", data.getStringExtra("name"));
				// The height, weight and birthday extras must be present, because equals is called
				// on them directly. An empty value becomes "0", or the default date for birthday.
				if(!data.getStringExtra("height").equals(""))
					properties.put("Height", data.getStringExtra("height"));
				else
					properties.put("Height", "0");
				
				if(!data.getStringExtra("weight").equals(""))
					properties.put("Weight", data.getStringExtra("weight"));
				else
					properties.put("Weight", "0");
				
				// Phone and name are forwarded exactly as the entry screen returned them.
				properties.put("Phone", data.getStringExtra("phone"));
				
				if(!data.getStringExtra("birthday").equals(""))
					properties.put("Birthday", data.getStringExtra("birthday"));
				else
					properties.put("Birthday", sdfdate.format(mCalendar.getTime()));
				
				service.addWebServiceListener(this);
				service.SyncGet(properties);
			}
			break;

		default:
			break;
		}

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press-down can hide the keyboard; the event is then passed on normally so the
		// tapped view still receives it.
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
		// Non-down events go to the window first and reach onTouchEvent only if nothing there
		// consumed them.
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * rectangle. Example: a field at left 10, top 100, 200 wide and 50 high keeps the keyboard for
	 * x in (10,210) and y in (100,150); a press at (5,120) returns true.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			// Because the comparisons are strict, a touch exactly on an edge counts as outside.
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
		// With no focus, or focus on a view that is not an EditText, the keyboard is left alone.
		return false;
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String info) {
		// info is parsed as an integer, so non-numeric text throws here. Replies of 0 or below -2
		// produce no feedback and leave the screen open.
		if (flag == ADDDEVICE) {
			if(info != null){
					if(Integer.parseInt(info) > 0){
						Toast.makeText(AddDevice.this, R.string.add_device_suc,3000).show();
						// RESULT_OK tells the caller that a device was added.
						setResult(RESULT_OK);
						finish();
					}else if(Integer.parseInt(info) == -2){
						Toast.makeText(AddDevice.this, R.string.registered,3000).show();
					}else if(Integer.parseInt(info) == -1){
						Toast.makeText(AddDevice.this, R.string.ID_no_exist,3000).show();
					}
			}
		}
	}
}
