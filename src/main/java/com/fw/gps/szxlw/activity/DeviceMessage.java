/*
 * Lists alarms 30 at a time from the GetWarnList service. Each time the screen resumes, the list
 * is cleared and page 1 is requested. The scroll listener asks for the next page when scrolling
 * stops at the last row, more pages remain, and no request is pending. Each reply appends its
 * alarms, so pages pile up in order. The mode depends on the runtime class: in the Message
 * subclass, the request uses the user id with TypeID 0 and the back button is hidden; otherwise it
 * uses the device id with TypeID 1.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarms of one device (extra deviceId, else the selected device), newest first. As Main's
 * Message tab (the subclass) it lists the alarms of all the user's devices.
 */
public class DeviceMessage extends Activity implements WebService.WebServiceListener {

	/**
	 * The 1-based number of the page last requested.
	 */
	private int pageIndex = 1;
	/**
	 * The total number of pages from the last successful reply. It stays 0 until then, so no
	 * paging can start before the first reply.
	 */
	private int pageCount;
	/**
	 * One past the last visible row, compared with the adapter count to tell when the list is at
	 * its bottom.
	 */
	private int lastVisibleIndex;
	/**
	 * True while a request is pending, which stops the scroll listener from asking for the same
	 * page twice.
	 */
	private boolean load = false;
	private boolean all;
	private int deviceId;

	private List<Alarm> list;
	private MyListAdapter myListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);

		all = this instanceof Message;
		// deviceId is read even in the all-devices mode, but it is only used when all is false.
		deviceId = getIntent().getIntExtra("deviceId", AppData.GetInstance(this).getSelectedDevice());

		list = new LinkedList<Alarm>();
		ListView listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: rows 20 to 29 visible gives 20 + 10 = 30, which equals a count of 30,
				// meaning the list is at the bottom.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == myListAdapter.getCount() && pageIndex < pageCount && !load) {
					pageIndex++;
					GetData();
				}
			}
		});

		if (all) {
			findViewById(R.id.button_back).setVisibility(View.GONE);
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded from page 1 each time it shows, so the Message tab picks up new alarms.
		list.clear();
		// Notifying the adapter here makes the list empty at once, before page 1 arrives.
		myListAdapter.notifyDataSetChanged();
		pageIndex = 1;
		GetData();
	}

	private void GetData() {
		load = true;
		WebService ws = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", all ? AppData.GetInstance(this).getUserId() : deviceId);
		property.put("TypeID", all ? 0 : 1);
		property.put("PageNo", pageIndex);
		// Page size 30, matching the rounding used for pageCount in onWebServiceReceive.
		property.put("PageCount", 30);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Cleared before parsing, so a failed or malformed reply still lets the next scroll load a
		// page.
		load = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				// Rounds up: resSize 61 gives (61 + 29) / 30 = 3 pages, 60 gives 2, and 0 gives 0.
				pageCount = (jsonObject.getInt("resSize") + 29) / 30;
				JSONArray jsonArray = jsonObject.getJSONArray("arr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Alarm alarm = new Alarm();
					alarm.id = item.getInt("id");
					alarm.read = item.getInt("isRead") == 1;
					alarm.alarmType = item.getString("warnTxt");
					alarm.deviceName = item.getString("deviceName");
					alarm.time = item.getString("createDate");
					// Appended after the earlier pages, keeping the server's order across pages.
					list.add(alarm);
				}
				myListAdapter.notifyDataSetChanged();
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the alarm's server id, not its position.
			return list.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// A new row view is inflated only when there is none to recycle. Recycled rows reuse
			// the holder stored in their tag, which saves the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.devicemessage_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.list_item_textView_Name = (TextView) convertView.findViewById(R.id.list_item_textView_Name);
				mViewHolder.list_item_textView_Alarm = (TextView) convertView.findViewById(R.id.list_item_textView_Alarm);
				mViewHolder.list_item_textView_Time = (TextView) convertView.findViewById(R.id.list_item_textView_Time);
				mViewHolder.list_item_textView_Status = (TextView) convertView.findViewById(R.id.list_item_textView_Status);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			Alarm alarm = list.get(position);
			mViewHolder.list_item_textView_Name.setText(alarm.deviceName);
			mViewHolder.list_item_textView_Alarm.setText(alarm.alarmType);
			mViewHolder.list_item_textView_Time.setText(alarm.time);
			mViewHolder.list_item_textView_Status.setText(alarm.read ? R.string.alarm_read : R.string.alarm_unread);
			return convertView;
		}
	}

	class ViewHolder {
		TextView list_item_textView_Name;
		TextView list_item_textView_Alarm;
		TextView list_item_textView_Time;
		TextView list_item_textView_Status;
	}
}
