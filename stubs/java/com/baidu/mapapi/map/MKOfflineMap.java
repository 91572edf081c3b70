package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the Baidu map SDK v2 MKOfflineMap, the offline map manager: it knows a small table of
 * cities and keeps each city's download (for the whole process, as the real one keeps them on disk),
 * but fetches nothing. A started download gains 10% every half second on the main looper until it is
 * finished, and each step is told to the listener; destroy pauses the running downloads.
 */
public class MKOfflineMap {

	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	/**
	 * Only these four cities are known, so searchCity finds no other, unlike the real manager's
	 * full city list.
	 */
	private static final Object[][] CITIES = { { 131, "Beijing", 61865984 }, { 289, "Shanghai", 54525952 },
			{ 257, "Guangzhou", 41943040 }, { 340, "Shenzhen", 39845888 } };
	private static final HashMap<Integer, MKOLUpdateElement> downloads = new HashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(downloads.values())) {
				if (e.status == MKOLUpdateElement.DOWNLOADING) {
					e.ratio = Math.min(100, e.ratio + 10);
					if (e.ratio == 100) {
						e.status = MKOLUpdateElement.FINISHED;
					}
					more |= e.ratio < 100;
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
				}
			}
			if (more) {
				handler.postDelayed(this, 500);
			}
		}
	};

	public boolean init(MapController mapController, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	/** The cities whose name is cityName (any case). */
	public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
		ArrayList<MKOLSearchRecord> records = new ArrayList<MKOLSearchRecord>();
		for (Object[] city : CITIES) {
			if (((String) city[1]).equalsIgnoreCase(cityName)) {
				MKOLSearchRecord record = new MKOLSearchRecord();
				record.cityID = (Integer) city[0];
				record.cityName = (String) city[1];
				record.size = (Integer) city[2];
				records.add(record);
			}
		}
		return records;
	}

	public boolean start(int cityID) {
		MKOLUpdateElement e = downloads.get(cityID);
		if (e == null) {
			boolean known = false;
			for (Object[] city : CITIES) {
				known |= city[0].equals(cityID);
			}
			if (!known) {
				return false;
			}
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			downloads.put(cityID, e);
		}
		if (e.status == MKOLUpdateElement.FINISHED) {
			return false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		handler.removeCallbacks(step);
		handler.postDelayed(step, 500);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = downloads.get(cityID);
		if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
			return false;
		}
		e.status = MKOLUpdateElement.SUSPENDED;
		return true;
	}

	public boolean remove(int cityID) {
		return downloads.remove(cityID) != null;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return downloads.get(cityID);
	}

	public void destroy() {
		handler.removeCallbacks(step);
		for (MKOLUpdateElement e : downloads.values()) {
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				e.status = MKOLUpdateElement.SUSPENDED;
			}
		}
	}
}
