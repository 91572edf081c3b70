/*
 * Application object that sets up the image loader, crash handler and map engine at start-up and
 * keeps process-wide state in static fields. It exposes the single instance, its application
 * context, and a device list that is parsed lazily from the JSON string AppData stores, then
 * cached. The map listener reports network and key errors as toasts and records a bad map key in
 * m_bKeyRight.
 */
package com.fw.gps.util;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.fw.gps.szxlw.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {

	/**
	 * Set in onCreate; GetDeviceListArray and the map listener read it, so they need onCreate to
	 * have run.
	 */
	private static Application mInstance = null;
	
	private static Context context;

	private static JSONArray _deviceListArray;

	public boolean m_bKeyRight = true;

	public BMapManager mBMapManager = null;

	/**
	 * On first use parses the stored string and keeps its "arr" array; if parsing fails the cache
	 * stays null, null is returned and the next call tries again.
	 */
	public static JSONArray GetDeviceListArray() {
		if(_deviceListArray == null){
			try {
				_deviceListArray = new JSONObject(AppData.GetInstance(mInstance).getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return _deviceListArray;
	}

	/**
	 * Updates the cache and the stored string together; the caller must pass the string the array
	 * came from, or a later restart parses different data.
	 */
	public void SetDeviceListArray(JSONArray deviceListArray, String str) {
		_deviceListArray = deviceListArray;
		AppData.GetInstance(mInstance).setDeviceListArray(str);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Empty or failed image URIs show the head_normal image; images are cached in memory and
		// on disc, up to 50 MB or 100 files.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.head_normal).showImageOnFail(R.drawable.head_normal).cacheInMemory(true)
				.cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);

		// Must be set before initEngineManager, whose error toast goes through getInstance.
		mInstance = this;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		initEngineManager(this);
		
		
		
		// Assigned last, so getContext returns null until onCreate has finished.
		context = getApplicationContext();
	}
	
	public static Context getContext(){
		return context;
	}

	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(new MyGeneralListener())) {
			Toast.makeText(Application.getInstance().getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	public static Application getInstance() {
		return mInstance;
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			if (iError == 2) {
				Toast.makeText(Application.getInstance().getApplicationContext(), "您的网络出错啦！", Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(Application.getInstance().getApplicationContext(), "输入正确的检索条件！", Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onGetPermissionState(int iError) {
			// Code 300 shows a toast and sets m_bKeyRight to false; nothing in this class sets it
			// back to true.
			if (iError == 300) {
				Toast.makeText(Application.getInstance().getApplicationContext(), "可能因为某些原因导致地图key错误，请联系开发人员修正！", Toast.LENGTH_LONG).show();
				Application.getInstance().m_bKeyRight = false;
			}
		}
	}
}
