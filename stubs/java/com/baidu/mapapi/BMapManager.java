package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu map SDK v2 engine manager: there is no engine to start, so init keeps the listener and succeeds. */
public class BMapManager {

	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	public boolean init(MKGeneralListener listener) {
		this.listener = listener;
		return true;
	}
}
