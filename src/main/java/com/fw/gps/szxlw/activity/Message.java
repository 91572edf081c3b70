package com.fw.gps.szxlw.activity;

/**
 * Main's message tab: DeviceMessage over all the user's devices.
 */
public class Message extends DeviceMessage {
}
