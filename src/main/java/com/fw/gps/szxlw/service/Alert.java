/*
 * Runs as a background service that polls a web service every five seconds for new alarms and for
 * new voice messages, and raises a status-bar notice for each. Two looping threads, started in
 * onStart, post empty messages to two handlers, and each handler sends a request carrying the last
 * id seen. onWebServiceReceive tells the replies apart by request id, 0 for alarms and 1 for
 * voice, stores the newest ids for the next poll and builds the notice. Both kinds use
 * notification id 1, so a newer notice replaces the one shown.
 */
package com.fw.gps.szxlw.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.szxlw.R;
import com.fw.gps.szxlw.activity.DeviceMessage;
import com.fw.gps.szxlw.activity.VoiceComm;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener {
	private Thread getThread = null, getVoiceThread = null;
	/**
	 * Sent as LastID in each alarm poll and overwritten by the id of every reply with state 0;
	 * starts at 0.
	 */
	private int alarmId;// 大报警id
	/**
	 * Incremented before each notice, alarm or voice, and used as that notice's PendingIntent
	 * request code, so the first code is 1.
	 */
	private int alertIndex;// 报警记录Index
	/**
	 * voiceId is the LastID for voice polls, taken from the last entry of a reply; fromDeviceID
	 * holds the DeviceId of that same last entry.
	 */
	private int voiceId, fromDeviceID;// 留言id
	/**
	 * Stays true until the first voice reply with state 0 or 2002, so messages already waiting at
	 * start raise no notice.
	 */
	private boolean firstLoad = true;
	/**
	 * Created without a looper argument, so it runs on the thread that constructs the service, and
	 * the worker thread only triggers polls here.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				// With the alarm setting off the poll is skipped, but the timer thread keeps
				// posting every five seconds.
				if(!AppData.GetInstance(Alert.this).getAlarmAlert()){//开关
					return;
				}

				WebService ws = new WebService(Alert.this, 0, false, "GetNewWarn");
				HashMap<String, Object> property = new HashMap<String, Object>();
				// Login type 0 queries by user id; any other type queries by the selected device.
				if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
					property.put("ID", AppData.GetInstance(Alert.this).getUserId());
				} else {
					property.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
				}
				property.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
				property.put("LastID", alarmId);
				property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
				property.put("Language", getResources().getConfiguration().locale.getLanguage());
				ws.addWebServiceListener(Alert.this);
				ws.SyncGet(property);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each pass posts one poll and then sleeps; an interrupt during the sleep throws, which
		// leaves the loop and ends the thread, as onDestroy expects.
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000); // 每5秒检查一次最新报警
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		getVoiceThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						mVoiceHandler.sendEmptyMessage(0);
						Thread.sleep(5000); // 每5秒检查一次最新留言
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// On a repeated onStart the threads are already running, so start throws
			// IllegalThreadStateException, which is caught and polling is not doubled.
			getThread.start();
			getVoiceThread.start();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private Handler mVoiceHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNewAlter();

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	private void GetVoiceNewAlter(){
		
		WebService ws = new WebService(this, 1, false, "GetVoiceNewAlter");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// The voice poll always sends the selected device as DeviceID, besides an ID chosen the
		// same way as in the alarm poll.
		property.put("DeviceID", AppData.GetInstance(Alert.this).getSelectedDevice());
		if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
			property.put("ID", AppData.GetInstance(Alert.this).getUserId());
		} else {
			property.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
		}
		property.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
		property.put("LastID", voiceId);
		property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(Alert.this);
		ws.SyncGet(property);
		
	}
	

	@Override
	public void onDestroy() {
		// Removes every notice this app posted before the polling threads are stopped.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		if (getThread != null) {
			getThread.interrupt();
		}
		if (getVoiceThread != null) {
			getVoiceThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A null result, for either request, is dropped without changing any stored id.
		if (id == 0) {
			if (result == null)
				return;
			try {
				final JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {

					// Saved before the notice is built so the next poll asks only for alarms after
					// this one.
					alarmId = jsonObject.getInt("id");

					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification n = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
					n.flags |= Notification.FLAG_AUTO_CANCEL;

					// Vibration and sound follow the user's alert settings; FLAG_AUTO_CANCEL
					// removes the notice when it is tapped.
					if (AppData.GetInstance(Alert.this).getAlertVibration()) {
						n.defaults |= Notification.DEFAULT_VIBRATE;
					}
					if (AppData.GetInstance(Alert.this).getAlertSound()) {
						n.defaults |= Notification.DEFAULT_SOUND;
					}
 
					Intent _intent = new Intent();
					
					String deviceName = "";

					// Only for login type 0 does the intent carry the alarm's deviceID and the
					// title get a name looked up in the cached device list; otherwise the name
					// stays empty.
					if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
						_intent.setClass(this, DeviceMessage.class);
						_intent.putExtra("deviceId", jsonObject.getInt("deviceID"));
						for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
							try {
								JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
								if (jsonObject.getInt("deviceID") == item.getInt("id")) {
									deviceName = item.getString("name");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						_intent.setClass(this, DeviceMessage.class);
					}
					
					alertIndex++;

					PendingIntent pi = PendingIntent.getActivity(this, alertIndex, _intent, 0);

					n.contentIntent = pi;
					
					
					
					// The name is joined to the text with no separator, so device "Car1" and
					// warnTxt "Overspeed" give the title "Car1Overspeed"; warnTime is the body.
					n.setLatestEventInfo(this, deviceName+jsonObject.getString("warnTxt"), jsonObject.getString("warnTime"), pi);

					nm.notify(1, n);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (id == 1) {
			//留言提醒
			if (result == null)
				return;
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// Only the last entry sets both ids: for entries from devices 5, 7 and 9,
					// fromDeviceID ends as 9; an empty array leaves both ids unchanged.
					JSONArray voiceArray = jsonObject.getJSONArray("arr");
					for (int i = 0; i < voiceArray.length(); i++) {
						JSONObject item = voiceArray.getJSONObject(i);
						if (i == (voiceArray.length() -1)) {
							voiceId = item.getInt("VoiceId");
						}
						fromDeviceID = item.getInt("DeviceId");
					}
					
					if(!firstLoad){
						// No notice is raised when the sender equals the device getVoiceShowDevice
						// returns.
						if(fromDeviceID != AppData.GetInstance(Alert.this).getVoiceShowDevice()){
							sendNotify();	
						}
					}else {
						firstLoad = false;
					}
				} else if (state == 2002) {
					firstLoad = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendNotify() {
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		
		// Unlike alarms, voice notices always vibrate and sound, whatever the alert settings.
		n.defaults |= Notification.DEFAULT_VIBRATE;
			
		
		n.defaults |= Notification.DEFAULT_SOUND;

		Intent _intent = new Intent();
		
		String deviceName = "";

		// The title is the sender's name only for login type 0 when the device list holds a
		// matching id; otherwise it is empty.
		if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
			_intent.setClass(this, VoiceComm.class);
			_intent.putExtra("deviceId", fromDeviceID);
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject ditem = Application.GetDeviceListArray().getJSONObject(i);
					if (fromDeviceID == ditem.getInt("id")) {
						deviceName = ditem.getString("name");
						_intent.putExtra("deviceName", deviceName);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			_intent.setClass(this, VoiceComm.class);
		}
		
		_intent.setClass(this, VoiceComm.class);

		// A fresh request code gives each notice's PendingIntent its own extras.
		alertIndex++;
		PendingIntent pi = PendingIntent.getActivity(this, alertIndex, _intent, 0);

		n.contentIntent = pi;
		
		
		
		// The body text comes from the voice string resource via the application context.
		n.setLatestEventInfo(this, deviceName, Application.getContext().getResources().getString(R.string.voice), pi);

		nm.notify(1, n);
		
	}
}
