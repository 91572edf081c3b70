/*
 * Public-field record of one alarm: id, read flag, type, device name and two times.
 */
package com.fw.gps.model;

public class Alarm {

	public int id;
	public boolean read;//阅读标识
	public String alarmType;//告警类型
	public String deviceName;
	public String reTime;
	public String time;
}
