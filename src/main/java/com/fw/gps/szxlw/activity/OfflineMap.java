/*
 * Searches Baidu's offline city list by name and controls the download of the first match. The
 * search stores that city's id in cityId. The start, pause and remove buttons and the offline-map
 * callback all act on that id, then refresh the status line through showState. MKOfflineMap is
 * initialised with the MapView's controller, so the BMapManager is created before the layout is
 * inflated. MKOfflineMap is released in onDestroy ahead of the view.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.Application;

import java.util.ArrayList;

/**
 * Baidu offline maps: find a city by name, then download, pause or delete its offline map.
 */
public class OfflineMap extends Activity implements MKOfflineMapListener {

	private MapView mMapView = null;
	private MKOfflineMap mOffline = null;
	/**
	 * The id of the last city found. It stays 0 until a search succeeds.
	 */
	private int cityId = 0;
	private EditText editText_city;
	private TextView textView_city;
	private TextView textView_state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Application app = (Application) this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.offlinemap);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mOffline = new MKOfflineMap();
		mOffline.init(mMapView.getController(), this);
		editText_city = (EditText) findViewById(R.id.editText_city);
		textView_city = (TextView) findViewById(R.id.textView_city);
		textView_state = (TextView) findViewById(R.id.textView_state);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first record is used. A null or empty result hides the city panel
				// instead.
				ArrayList<MKOLSearchRecord> records = mOffline.searchCity(editText_city.getText().toString().trim());
				if (records == null || records.size() == 0) {
					findViewById(R.id.linearLayout_city).setVisibility(View.GONE);
					Toast.makeText(OfflineMap.this, R.string.no_result, 3000).show();
					return;
				}
				cityId = records.get(0).cityID;
				// The size is shown in whole megabytes by integer division. For example, 52428800
				// bytes gives 50, and anything under 1048576 gives 0.
				textView_city.setText(getResources().getString(R.string.offline_city, records.get(0).cityName, records.get(0).size / 1024 / 1024));
				findViewById(R.id.linearLayout_city).setVisibility(View.VISIBLE);
				showState();
			}
		});
		findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOffline.start(cityId);
				showState();
			}
		});
		findViewById(R.id.button_pause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOffline.pause(cityId);
				showState();
			}
		});
		findViewById(R.id.button_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOffline.remove(cityId);
				showState();
			}
		});
	}

	private void showState() {
		// No update record means none of this city's map is on the phone. Otherwise the status
		// chooses finished, paused or downloading, and the last two include the progress ratio.
		MKOLUpdateElement element = mOffline.getUpdateInfo(cityId);
		if (element == null) {
			textView_state.setText(R.string.offline_not_downloaded);
		} else if (element.status == MKOLUpdateElement.FINISHED) {
			textView_state.setText(R.string.offline_finished);
		} else if (element.status == MKOLUpdateElement.SUSPENDED) {
			textView_state.setText(getResources().getString(R.string.offline_paused, element.ratio));
		} else {
			textView_state.setText(getResources().getString(R.string.offline_downloading, element.ratio));
		}
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// For a download update, state is the city id.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE && state == cityId) {
			// Download updates for any other city are ignored.
			showState();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The offline map is released before the MapView whose controller it was given.
		mOffline.destroy();
		mMapView.destroy();
		super.onDestroy();
	}
}
