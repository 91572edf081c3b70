/*
 * Keeps the app's settings as named values in the private SharedPreferences file "AppData",
 * reached through the one instance that GetInstance keeps. Each public getter and setter pair
 * reads and writes one key through typed private helpers. An int that was never set reads as 0 and
 * a boolean as false. Every write is committed before the setter returns.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. A string that was never set reads as "".
 */
public class AppData {

	public static final String Alert_Service = "com.fw.gps.szxlw.service.Alert";

	/**
	 * Replaced by GetInstance whenever it was made for another application context.
	 */
	private static AppData instance;

	/**
	 * Always an application context, so the instance never holds an activity.
	 */
	private Context context;

	private SharedPreferences preferences;

	private AppData(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/**
	 * Made again when the application context changes, so a new Application never reads the
	 * preferences of the one before it.
	 */
	public static AppData GetInstance(Context context) {
		// The check compares by identity. An activity passed in is first turned into its
		// application context, so calls from every activity of the same application share one
		// instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppData(context.getApplicationContext());
		}
		return instance;
	}

	private String getString(String key) {
		return preferences.getString(key, "");
	}

	private void setString(String key, String value) {
		// Each setter opens its own editor, and commit writes to disk on the calling thread before
		// returning.
		preferences.edit().putString(key, value).commit();
	}

	private int getInt(String key) {
		// An unset int reads as 0, so getUserId and getSelectedDevice return 0 before any login or
		// selection.
		return preferences.getInt(key, 0);
	}

	private void setInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	private boolean getBoolean(String key) {
		// An unset boolean reads as false, so the alert, sound, vibration and remember-login flags
		// start off.
		return preferences.getBoolean(key, false);
	}

	private void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getMapType() {
		return getInt("MapType");
	}

	public void setMapType(int mapType) {
		setInt("MapType", mapType);
	}

	public String getDeviceListArray() {
		// The list is stored as one string, which reads as "" when none was saved.
		return getString("DeviceListArray");
	}

	public void setDeviceListArray(String deviceListArray) {
		setString("DeviceListArray", deviceListArray);
	}

	public boolean getLoginRemember() {
		return getBoolean("LoginRemember");
	}

	public void setLoginRemember(boolean loginRemember) {
		setBoolean("LoginRemember", loginRemember);
	}

	public String getUserName() {
		return getString("UserName");
	}

	public void setUserName(String userName) {
		setString("UserName", userName);
	}

	public String getUserPass() {
		return getString("UserPass");
	}

	public void setUserPass(String userPass) {
		setString("UserPass", userPass);
	}

	public int getUserId() {
		return getInt("UserId");
	}

	public void setUserId(int userId) {
		setInt("UserId", userId);
	}

	public String getTimeZone() {
		return getString("TimeZone");
	}

	public void setTimeZone(String timeZone) {
		setString("TimeZone", timeZone);
	}

	public int getSelectedDevice() {
		// VoiceComm falls back to this when it is started without a deviceId extra.
		return getInt("SelectedDevice");
	}

	public void setSelectedDevice(int selectedDevice) {
		setInt("SelectedDevice", selectedDevice);
	}

	public String getSelectedDeviceName() {
		// VoiceComm shows this as its title when it is started without a deviceName extra.
		return getString("SelectedDeviceName");
	}

	public void setSelectedDeviceName(String selectedDeviceName) {
		setString("SelectedDeviceName", selectedDeviceName);
	}

	public int getSelectedDeviceModel() {
		return getInt("SelectedDeviceModel");
	}

	public void setSelectedDeviceModel(int selectedDeviceModel) {
		setInt("SelectedDeviceModel", selectedDeviceModel);
	}

	public void setCommand(String command) {
		setString("Command", command);
	}

	public boolean getAlarmAlert() {
		return getBoolean("AlarmAlert");
	}

	public void setAlarmAlert(boolean alarmAlert) {
		setBoolean("AlarmAlert", alarmAlert);
	}

	public boolean getAlertSound() {
		return getBoolean("AlertSound");
	}

	public void setAlertSound(boolean alertSound) {
		setBoolean("AlertSound", alertSound);
	}

	public boolean getAlertVibration() {
		return getBoolean("AlertVibration");
	}

	public void setAlertVibration(boolean alertVibration) {
		setBoolean("AlertVibration", alertVibration);
	}

	public String getAlarmSet() {
		return getString("AlarmSet");
	}

	public void setAlarmSet(String alarmSet) {
		setString("AlarmSet", alarmSet);
	}

	/**
	 * 0 = logged in by user name, the only way Login logs in.
	 */
	public int getLoginType() {
		return getInt("LoginType");
	}

	public String getName() {
		return getString("Name");
	}

	public void setName(String name) {
		setString("Name", name);
	}

	public String getContact() {
		return getString("Contact");
	}

	public void setContact(String contact) {
		setString("Contact", contact);
	}

	public String getContactPhone() {
		return getString("ContactPhone");
	}

	public void setContactPhone(String contactPhone) {
		setString("ContactPhone", contactPhone);
	}

	public void setGender(boolean gender) {
		setBoolean("Gender", gender);
	}

	public String getUserTimeZone() {
		return getString("UserTimeZone");
	}

	public void setUserTimeZone(String userTimeZone) {
		setString("UserTimeZone", userTimeZone);
	}

	public String getMonitorPhone() {
		return getString("MonitorPhone");
	}

	public void setMonitorPhone(String monitorPhone) {
		setString("MonitorPhone", monitorPhone);
	}

	/**
	 * The device whose voice screen is shown, 0 when none.
	 */
	public int getVoiceShowDevice() {
		// VoiceComm sets it in onResume and sets it to 0 in onPause.
		return getInt("VoiceShowDevice");
	}

	public void setVoiceShowDevice(int voiceShowDevice) {
		setInt("VoiceShowDevice", voiceShowDevice);
	}
}
