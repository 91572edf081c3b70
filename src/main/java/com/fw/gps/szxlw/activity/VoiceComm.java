/*
 * Shows the voice messages exchanged with one device and lets the user play them and send new
 * ones. onCreate loads the list through GetData, which asks the server for the messages after
 * lastId. onWebServiceReceive appends the newer ones to list, which MyListAdapter shows. Between
 * onResume and onPause, pollTask repeats that request every five seconds and AppData records the
 * device as shown. Tapping an item downloads its file on a worker thread and hands the path to
 * playHandler, which plays it on the main thread. Holding the record button records an AMR file
 * that stopRecord uploads, and a successful upload reloads the list.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.DownloadVoice;
import com.fw.gps.util.WebService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice messages between the app and one device (extras deviceId and deviceName, else the selected
 * device): tap one to hear it, hold the button to record one and release it to send.
 */
public class VoiceComm extends Activity implements WebService.WebServiceListener {

	private int deviceId;
	private String deviceName;
	/**
	 * Highest VoiceId listed so far, 0 before the first reply; it is sent as LastID, so each
	 * request asks only for later messages.
	 */
	private int lastId;
	/**
	 * Cache folder for downloaded messages, one file per VoiceId.
	 */
	private String voicePath;
	/**
	 * The recording in progress is always written to this one file, so each new recording
	 * overwrites the last.
	 */
	private String recordPath;

	/**
	 * Messages in the order they were added; the adapter and the item click listener both index
	 * into it by position.
	 */
	private List<JSONObject> list;
	private MyListAdapter myListAdapter;
	private ListView listView;
	private Button button_record;
	private MediaRecorder recorder;
	/**
	 * At most one player exists: playHandler releases the old one before a new message plays, and
	 * onPause releases it.
	 */
	private MediaPlayer player;

	// After a download: what is DownloadVoice's status (-1 failed), obj the file.
	private Handler playHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// what is the status DownloadVoice returned; only -1 counts as failure, and any other
			// value plays the path in obj.
			if (msg.what == -1) {
				Toast.makeText(VoiceComm.this, R.string.voice_download_failed, 3000).show();
				return;
			}
			try {
				// Releasing first stops a message that is still playing, so two never overlap.
				if (player != null)
					player.release();
				player = new MediaPlayer();
				player.setDataSource((String) msg.obj);
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	// While the screen shows, new messages from the watch are fetched here, as Alert leaves them out.
	private Runnable pollTask = new Runnable() {
		public void run() {
			GetData(2);
			// Posts itself again on the same handler, so the poll repeats every 5 seconds until
			// onPause removes it.
			playHandler.postDelayed(this, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);

		// Without the extras, the device selected in AppData is used, or 0 when none is selected.
		deviceId = getIntent().getIntExtra("deviceId", AppData.GetInstance(this).getSelectedDevice());
		deviceName = getIntent().getStringExtra("deviceName");
		if (deviceName == null)
			deviceName = AppData.GetInstance(this).getSelectedDeviceName();
		((TextView) findViewById(R.id.textView_Title)).setText(deviceName);
		voicePath = getCacheDir().getPath() + "/voice/";
		recordPath = getCacheDir().getPath() + "/record.amr";

		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken on the main thread and made final so the worker thread can
				// read it.
				final JSONObject item = list.get(position);
				new Thread(new Runnable() {
					public void run() {
						try {
							// The file name is the VoiceId, so VoiceId 42, for example, is saved
							// as 42.amr in voicePath.
							String name = item.getInt("VoiceId") + ".amr";
							// The download runs on this worker thread because it is network work;
							// the status and the path go back to the main thread as the message's
							// what and obj.
							int status = DownloadVoice.downloadmp(item.getString("url"), voicePath, name);
							playHandler.obtainMessage(status, voicePath + name).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		button_record = (Button) findViewById(R.id.button_record);
		button_record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A press starts recording; a release or a cancel (finger slid off, touch
					// taken away) stops it and sends.
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecord();
				}
				// Returning false leaves the event to the Button's own handling as well.
				return false;
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Id 0 is the first load, the only request that toasts when there are no messages.
		GetData(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this device's voice screen as shown; onPause clears the mark.
		AppData.GetInstance(this).setVoiceShowDevice(deviceId);
		// The first poll comes 5 seconds after the screen appears, because onCreate's load covers
		// the start.
		playHandler.postDelayed(pollTask, 5000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppData.GetInstance(this).setVoiceShowDevice(0);
		// Stops polling while the screen is hidden; a request already sent still answers to
		// onWebServiceReceive.
		playHandler.removeCallbacks(pollTask);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void startRecord() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Writing to recordPath replaces the previous recording.
			recorder.setOutputFile(recordPath);
			recorder.prepare();
			recorder.start();
			// The label changes only after start has succeeded.
			button_record.setText(R.string.release_to_send);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure recorder becomes null, so stopRecord does nothing for that touch.
			recorder = null;
		}
	}

	private void stopRecord() {
		// recorder is null when startRecord failed; then nothing is sent.
		if (recorder == null)
			return;
		button_record.setText(R.string.hold_to_talk);
		try {
			// stop must come before the file is read, so the recording is complete on disk.
			recorder.stop();
			recorder.release();
			recorder = null;
			File file = new File(recordPath);
			// The whole recording is read into memory, in an array sized to the file length in
			// bytes.
			byte[] voice = new byte[(int) file.length()];
			DataInputStream input = new DataInputStream(new FileInputStream(file));
			input.readFully(voice);
			input.close();

			// Id 1 marks the send reply in onWebServiceReceive; true shows a loading dialog while
			// the file uploads.
			WebService ws = new WebService(this, 1, true, "SendVoice");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("DeviceID", deviceId);
			property.put("UserID", AppData.GetInstance(this).getUserId());
			property.put("Voice", DeviceInfo.bytesToHexString(voice));
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
		} catch (Exception e) {
			e.printStackTrace();
			// recorder is still set when stop or release threw, and is released here; when a later
			// step failed, it is already null.
			if (recorder != null)
				recorder.release();
			recorder = null;
		}
	}

	// The messages after the last one listed; id 0 a load, id 2 a poll (silent when nothing is new).
	private void GetData(int id) {
		// false means no loading dialog, so a failed request stays silent.
		WebService ws = new WebService(this, id, false, "GetVoiceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("LastID", lastId);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Id 1 is the SendVoice reply, a plain "-1" or "0" code; anything else counts as sent and
		// reloads the messages after lastId.
		if (id == 1) {
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("0")) {
				Toast.makeText(this, R.string.voice_send_failed, 3000).show();
			} else {
				GetData(0);
			}
			return;
		}
		// Ids 0 and 2 are GetVoiceList replies: JSON with state and, when state is 0, the array
		// arr.
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("arr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					// A load and a poll may answer with the same message; it is listed once.
					if (item.getInt("VoiceId") > lastId) {
						// Items must arrive in ascending VoiceId. With lastId 5 and ids 4, 6, 7 in
						// arr, 4 is skipped, 6 and 7 are added and lastId ends at 7. An id that is
						// not above the last one added is dropped.
						list.add(item);
						lastId = item.getInt("VoiceId");
					}
				}
				myListAdapter.notifyDataSetChanged();
				// Scrolls to the newest message.
				listView.setSelection(list.size() - 1);
			} else if (state == 2002) {
				// Only the load (id 0) toasts no_result for state 2002; polls ignore it.
				if (id == 0)
					Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				// Any other state toasts an error, for polls as well.
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the activity's list directly, so notifyDataSetChanged after each change is all it
	 * needs.
	 */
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
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// A recycled row reuses the views found once and kept in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.voicecomm_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.list_item_textView_Name = (TextView) convertView.findViewById(R.id.list_item_textView_Name);
				mViewHolder.list_item_textView_Time = (TextView) convertView.findViewById(R.id.list_item_textView_Time);
				mViewHolder.list_item_textView_Length = (TextView) convertView.findViewById(R.id.list_item_textView_Length);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject item = list.get(position);
				// isApp 1 marks a message sent from the app, shown as "me"; any other value shows
				// the device name.
				if (item.getInt("isApp") == 1) {
					mViewHolder.list_item_textView_Name.setText(R.string.me);
				} else {
					mViewHolder.list_item_textView_Name.setText(deviceName);
				}
				mViewHolder.list_item_textView_Time.setText(item.getString("time"));
				mViewHolder.list_item_textView_Length.setText(getString(R.string.voice_length, item.getInt("length")));
			} catch (JSONException e) {
				// If a field is missing, the error is only logged, and a recycled row keeps its
				// old text for the fields not yet set.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's three TextViews, so getView looks them up once per inflated row.
	 */
	class ViewHolder {
		TextView list_item_textView_Name;
		TextView list_item_textView_Time;
		TextView list_item_textView_Length;
	}
}
