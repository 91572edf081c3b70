/*
 * Holds two int fields, icon and title, plus a view click listener.
 */
package com.fw.gps.model;

import android.view.View;

public class HomeItem {

	public int icon;
	public int title;
	public View.OnClickListener listener;
}
