/*
 * Edits three alarm preferences, an overall alert switch plus sound and vibration, starting from
 * values stored in AppData. The master box gates the other two: whenever it is off, they are
 * cleared and disabled. Save encodes the boxes into a hyphen-separated string for the "SetWarn"
 * web method. Only after a reply with state 0 are the choices written back to AppData, so local
 * settings change only once the server accepts them.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener,WebService.WebServiceListener{

	/**
	 * Master switch; sound and vibration are usable only while it is checked.
	 */
	CheckBox checkBox_alarmAlert;
	CheckBox checkBox_alertSound;
	CheckBox checkBox_alertVibration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.alarmset);
	    
	    findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	    
	    findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				save();
			}
		});
	    
	    checkBox_alarmAlert = (CheckBox)findViewById(R.id.checkBox_alarmAlert);
	    checkBox_alertSound = (CheckBox)findViewById(R.id.checkBox_alertSound);
	    checkBox_alertVibration = (CheckBox)findViewById(R.id.checkBox_alertVibration);
	    
	    checkBox_alarmAlert.setChecked(AppData.GetInstance(this).getAlarmAlert());
	    checkBox_alertSound.setChecked(AppData.GetInstance(this).getAlertSound());
	    checkBox_alertVibration.setChecked(AppData.GetInstance(this).getAlertVibration());
	    
	    // This runs before the listeners are attached, so these setChecked calls trigger no
	    // callbacks.
	    if(!checkBox_alarmAlert.isChecked()){
	    	checkBox_alertSound.setChecked(false);
	    	checkBox_alertVibration.setChecked(false);
	    	checkBox_alertSound.setEnabled(false);
	    	checkBox_alertVibration.setEnabled(false);
	    }
	    
	    checkBox_alarmAlert.setOnCheckedChangeListener(this);
	    checkBox_alertSound.setOnCheckedChangeListener(this);
	    checkBox_alertVibration.setOnCheckedChangeListener(this);
	}

	/**
	 * One listener serves all three boxes but reads only the master's state. Clearing a sub-box
	 * from here fires this method again with the same master state, which repeats the same result
	 * and stops.
	 */
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		if(!checkBox_alarmAlert.isChecked()){
	    	checkBox_alertSound.setChecked(false);
	    	checkBox_alertVibration.setChecked(false);
	    	checkBox_alertSound.setEnabled(false);
	    	checkBox_alertVibration.setEnabled(false);
	    }
	    else{
	    	// Re-enabling does not restore the earlier checks; the user must tick sound and
	    	// vibration again.
	    	checkBox_alertSound.setEnabled(true);
	    	checkBox_alertVibration.setEnabled(true);
	    }
	}
	
	private void save(){
		// The reply goes to onWebServiceReceive with flag 1.
		WebService service = new WebService(this,1,(String) getResources().getText(R.string.loading),"SetWarn");
		HashMap<String,Object> properties = new HashMap<String,Object>();
		// Login type 0 sends the user id as ID; any other type sends the selected device. TypeID
		// carries the login type itself.
		if(AppData.GetInstance(this).getLoginType() == 0)
			properties.put("ID", AppData.GetInstance(this).getUserId());
		else
			properties.put("ID", AppData.GetInstance(this).getSelectedDevice());

		properties.put("TypeID", AppData.GetInstance(this).getLoginType());
		
		// Produces thirteen hyphen-separated fields: three 0/1 flags from the boxes, then ten
		// fields fixed at 1. Example: master on, sound off, vibration on gives "1-0-1" followed by
		// ten "-1" pieces.
		String warn = (checkBox_alarmAlert.isChecked()?"1":"0")+"-"+
				(checkBox_alertSound.isChecked()?"1":"0")+"-"+
				(checkBox_alertVibration.isChecked()?"1":"0")+"-1"+"-1"+
				"-1"+"-1"+"-1"+"-1"+
				"-1"+"-1"+"-1"+"-1";
				
				
		properties.put("WarnStr", warn);
		service.addWebServiceListener(this);
	    service.SyncGet(properties);
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String info) {
		// The reply must be JSON with an integer "state". Any non-zero state shows an error and
		// leaves AppData unchanged.
		JSONObject object;
		try {
			object = new JSONObject(info);
			int state = object.getInt("state");
			// Stored values are read from the boxes at reply time, so edits made while the request
			// was pending are what get saved.
			if(state == 0){
				AppData.GetInstance(this).setAlarmSet("0000");
				AppData.GetInstance(this).setAlarmAlert(checkBox_alarmAlert.isChecked());
				AppData.GetInstance(this).setAlertSound(checkBox_alertSound.isChecked());
				AppData.GetInstance(this).setAlertVibration(checkBox_alertVibration.isChecked());
				
				Toast.makeText(AlarmSet.this, R.string.saveSucess,3000).show(); 
				
			}else{
				Toast.makeText(AlarmSet.this, R.string.getdataerror,3000).show();
			}
		} catch (JSONException e) {
			// Malformed JSON shows the same error message as a rejected save.
			e.printStackTrace();
			Toast.makeText(AlarmSet.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}
}
