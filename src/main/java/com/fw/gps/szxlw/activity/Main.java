/*
 * Builds the app's main screen as four tabs: Home, DeviceList, a monitoring screen and Message.
 * Each tab hosts its own activity, and each tab label is inflated from the same layout. On
 * creation it requests the user's profile under request id 1. onWebServiceReceive copies a
 * successful reply into the shared AppData instance, where other screens can read it. While the
 * activity is resumed, a "com.fw.gps.device" broadcast switches back to the Home tab. The back key
 * asks for confirmation and then kills the whole process.
 */
package com.fw.gps.szxlw.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends TabActivity implements WebServiceListener {
	/**
	 * Kept as a field so the broadcast receiver can switch tabs after onCreate.
	 */
	private TabHost tabhost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		tabhost = getTabHost();

		View _view_home = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_home = (TextView) _view_home
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_home = (ImageView) _view_home
				.findViewById(R.id.tab_item_view_imageview);
		_textView_home.setText(R.string.Home);
		_imageview_home.setImageResource(R.drawable.main_tab_home);
		Intent _intent_home = new Intent().setClass(this, Home.class);
		tabhost.addTab(tabhost.newTabSpec("tab_home").setIndicator(_view_home)
				.setContent(_intent_home));

		View _view_list = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_list = (TextView) _view_list
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_list = (ImageView) _view_list
				.findViewById(R.id.tab_item_view_imageview);
		_textView_list.setText(R.string.DeviceList);
		_imageview_list.setImageResource(R.drawable.main_tab_list);
		Intent _intent_list = new Intent().setClass(this, DeviceList.class);
		tabhost.addTab(tabhost.newTabSpec("tab_list").setIndicator(_view_list)
				.setContent(_intent_list));

		View _view_monitoring = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_monitoring = (TextView) _view_monitoring
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_monitoring = (ImageView) _view_monitoring
				.findViewById(R.id.tab_item_view_imageview);
		_textView_monitoring.setText(R.string.Monitoring);
		_imageview_monitoring.setImageResource(R.drawable.main_tab_tracking);
		Intent _intent_monitoring=new Intent(); 
		// A map type of 1 picks MonitoringG. Any other value picks Monitoring, and the choice is
		// fixed when the tab is built.
		if(AppData.GetInstance(Main.this).getMapType()==1)
		{
			_intent_monitoring.setClass(this, MonitoringG.class);
		}
		else
		{
			_intent_monitoring.setClass(this, Monitoring.class);
		}
		tabhost.addTab(tabhost.newTabSpec("tab_monitoring")
				.setIndicator(_view_monitoring).setContent(_intent_monitoring));
	
		View _view_message = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_message = (TextView) _view_message
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_message = (ImageView) _view_message
				.findViewById(R.id.tab_item_view_imageview);
		_textView_message.setText(R.string.Message);
		_imageview_message.setImageResource(R.drawable.main_tab_message);
		Intent _intent_message = new Intent().setClass(this, Message.class);
		tabhost.addTab(tabhost.newTabSpec("tab_message")
				.setIndicator(_view_message).setContent(_intent_message));
		// Tab changes need no handling; the listener is empty.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

			}
		});
		
		getUserInfo();
		
	}
	
	private void getUserInfo()
	{
	    String servicemethod = "GetUserInfo";
	    // Id 1 is the only one onWebServiceReceive handles.
	    WebService webService = new WebService(this, 1, (String) getResources().getText(R.string.loading),servicemethod);
	    HashMap<String, Object> property=new HashMap<String, Object>();		   
	    property.put("UserID", AppData.GetInstance(this).getUserId());	    
	    property.put("TimeZones", AppData.GetInstance(this).getTimeZone());	    
	    webService.addWebServiceListener(this);	            
	    webService.SyncGet(property);			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first press opens the dialog, so holding back does
		// not stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}

		// Returns true for every key, not only back, so the default handling, such as back
		// finishing the activity, never runs here.
		return true;
	}

	protected void onPause() {
		super.onPause();
		// Unregisters in onPause, matching the registration in onResume. Unregistering a receiver
		// that is not registered throws IllegalArgumentException, so the two calls must stay
		// paired.
		unregisterReceiver(deviceReceiver);
	}

	protected void onResume() {
		super.onResume();
		IntentFilter filter_device = new IntentFilter();
		filter_device.addAction("com.fw.gps.device");
		registerReceiver(deviceReceiver, filter_device);

	}

	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.device")) {
				// Tab 0 is Home, the first tab added in onCreate.
				tabhost.setCurrentTab(0);
			}
		}
	};

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the whole process rather than only this activity, so the tab
						// activities stop with it.
						Process.killProcess(Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String servicemethod,int id, String result) {
		if (id == 1) 
		{
			
			try
			{
				JSONObject jsonObject;			
				jsonObject = new JSONObject(result);
				int state=jsonObject.getInt("state");
				if(state==0)
				{
					// If a key is missing, getString throws before the remaining setters run.
					// Values already set stay in AppData, and the catch shows the error toast.
					AppData.GetInstance(Main.this).setName(jsonObject.getString("name"));	
					AppData.GetInstance(Main.this).setContact(jsonObject.getString("contact"));	
					AppData.GetInstance(Main.this).setContactPhone(jsonObject.getString("phone"));	
					// Gender is stored as a boolean: "1" gives true and any other string false.
					AppData.GetInstance(Main.this).setGender(jsonObject.getString("gender").equals("1"));	
					AppData.GetInstance(Main.this).setUserTimeZone(jsonObject.getString("timeZone"));	
				}
				else
				{
					Toast.makeText(Main.this, R.string.getdataerror, Toast.LENGTH_LONG).show();	
				}
			}
			catch (JSONException e)
			{		
				e.printStackTrace();
				Toast.makeText(Main.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		}
	}
}
