package com.fw.gps.szxlw.activity;

import android.app.Activity;

public class Message extends Activity {
}
