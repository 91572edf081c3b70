/*
 * Shows a full-screen splash, records a map type from the device language, and after about one
 * second opens Login and finishes. A delayed runnable sends a message to mHandler, which starts
 * Login regardless of the message's what value.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;

public class Loading extends Activity {
	
	protected static final int MSG_INIT_OK = 0;

	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Intent _intent = new Intent();
			_intent.setClass(Loading.this, Login.class);
			startActivity(_intent);
			Loading.this.finish();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.loading);
		
		// The delay runs on the main looper while onCreate goes on to set the map type.
		mHandler.postDelayed(timeOutTask, 1000);
		
		// Any language code containing "zh" selects map type 0, and every other language selects
		// type 1, which Home uses to choose screens.
		if(getResources().getConfiguration().locale.getLanguage().contains("zh")){
			AppData.GetInstance(this).setMapType(0);
		}else{
			AppData.GetInstance(this).setMapType(1);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending runnable so that a splash destroyed within the first second does not
		// go on to open Login.
		mHandler.removeCallbacks(timeOutTask);
		super.onDestroy();
	}
	
	Runnable timeOutTask = new Runnable() {
		@Override
		public void run() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_INIT_OK;
			mHandler.sendMessage(msg);
		}
	};

}
