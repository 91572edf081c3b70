/*
 * Shows the user's devices from the device array that Application holds. Rows are filtered by tab:
 * all devices, devices with status 1 or 2, or every other status. The user can also select, add or
 * delete devices here. loadData asks the GetDeviceList service with request id 1, and
 * onWebServiceReceive stores the returned array in Application. It then posts to refreshHandler,
 * which rebuilds the shown rows through setViewType. Deletes use request id 3 and reload on
 * success, as does a successful return from AddDevice. The list field, isDel and isDelSelect are
 * shared by the click handlers, setViewType and the adapter.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备列表
 */

public class DeviceList extends Activity implements View.OnClickListener, WebService.WebServiceListener {
	/**
	 * Request code for AddDevice; onActivityResult reloads the list only when that screen returns
	 * RESULT_OK.
	 */
	private final static int ADDDEVICE = 1;
	
	/**
	 * Current tab: 0 shows every device, 1 shows status 1 or 2, 2 shows every other status;
	 * refreshHandler reapplies it after each load.
	 */
	private int viewType = 0;
	/**
	 * While true, every row shows its delete button in place of its status text.
	 */
	private boolean isDel = false;
	/**
	 * Set when the device about to be deleted is the selected one, so the next setViewType makes
	 * the array's first device the selection; cleared on cancel, on a failed delete or once
	 * applied.
	 */
	private boolean isDelSelect = false;
	
	private Button button_all;
	private Button button_online;
	private Button button_offline;
	private Button button_refresh;
	
	/**
	 * Rows currently shown, rebuilt by setViewType; the adapter and the item click handler both
	 * index it by list position.
	 */
	private List<JSONObject> list;
	private ListView listView;
	
    private MyListAdapter myListAdapter;
    
    /**
     * Created while the activity is built, so it runs rebuilds on the activity's main thread; the
     * web service callback posts here instead of calling setViewType itself.
     */
    private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// The message content is ignored; it only reapplies the current tab to the newly
				// stored array.
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		setContentView(R.layout.devicelist);
		
		button_all = (Button)findViewById(R.id.button_all);
		button_online = (Button)findViewById(R.id.button_online);
		button_offline = (Button)findViewById(R.id.button_offline);
		
		button_refresh = (Button)findViewById(R.id.button_refresh);
		
		button_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		Button button_del = (Button)findViewById(R.id.button_del);
		button_del.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Toggles delete mode; notifyDataSetChanged makes every row swap between delete
				// button and status.
				if (!isDel){
					isDel = true;
					myListAdapter.notifyDataSetChanged();
				}
				else {
					isDel = false;
					myListAdapter.notifyDataSetChanged();
				}
				
			}
		});
		
		Button button_add = (Button)findViewById(R.id.button_add);
		button_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent addDeviceIntent = new Intent(DeviceList.this,AddDevice.class);
				startActivityForResult(addDeviceIntent, ADDDEVICE);
			}
    		});
		
		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);
		
		list = new LinkedList<JSONObject>();
		
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(DeviceList.this);
		listView.setAdapter(myListAdapter);
		// A zero cache colour hint is transparent, so the list keeps its background while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				try {
					
					// Stores the row's id, name, model and sendCommand as the selection; a missing
					// key throws JSONException and skips the broadcast and redraw below.
					AppData.GetInstance(DeviceList.this).setSelectedDevice(list.get(position).getInt("id"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceName(list.get(position).getString("name"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(list.get(position).getInt("model"));
					AppData.GetInstance(DeviceList.this).setCommand(list.get(position).getString("sendCommand"));
					
				//发广播
				Intent intent = new Intent();  
				// Other components listening for this action get the chosen device id; the redraw
				// after it turns the new selection blue.
				intent.setAction("com.fw.gps.device");
				intent.putExtra("deviceId",  list.get(position).getInt("id"));  
				sendBroadcast(intent);
					
					myListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		
		// The first display uses whatever array Application already holds; no request is made
		// until refresh, add or delete.
		setViewType(0);
	}

	@Override
	public void onClick(View arg) {
		if (arg==button_all){
			setViewType(0);
		}
		else if (arg==button_online){
			setViewType(1);
			
		}
		else if (arg==button_offline){
			setViewType(2);
		}
	}
	
	
/**
 * Rebuilds list from the shared array for one tab and highlights that tab. Example: status "2-abc"
 * parses to 2 and is shown under tab 0 and tab 1; status 3 appears under tab 0 and tab 2. A null
 * array leaves the list empty, and a JSONException stops the loop with the rows added so far.
 */
private  void setViewType(int viewType){
		
		
		// Cleared first so the rebuilt list holds only this pass's matches.
		list.clear();
		
		this.viewType = viewType;
		
		// All three tabs are reset to the plain style before the chosen one is highlighted.
		button_all.setBackgroundResource(R.drawable.list_tab);
		button_online.setBackgroundResource(R.drawable.list_tab);
		button_offline.setBackgroundResource(R.drawable.list_tab);
		
		button_all.setTextColor(Color.rgb(0, 0, 0));
		button_online.setTextColor(Color.rgb(0, 0, 0));
		button_offline.setTextColor(Color.rgb(0, 0, 0));
		
		
		switch (this.viewType){
			case 0:
				button_all.setBackgroundResource(R.drawable.list_tab2);
				button_all.setTextColor(Color.rgb(255, 255, 255));
				break;
			case 1:
				button_online.setBackgroundResource(R.drawable.list_tab2);
				button_online.setTextColor(Color.rgb(255, 255, 255));
				break;
			case 2:
				button_offline.setBackgroundResource(R.drawable.list_tab2);
				button_offline.setTextColor(Color.rgb(255, 255, 255));
				break;
		}
		
		try{
			if (Application.GetDeviceListArray() != null) {
				for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
					JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(i);
					
					// Only index 0 is checked, so after deleting the selected device the array's
					// first device becomes the selection whether or not it passes the tab filter.
					if (isDelSelect){
						if (i==0){
							
							AppData.GetInstance(DeviceList.this).setSelectedDevice(jsonObject.getInt("id"));
							AppData.GetInstance(DeviceList.this).setSelectedDeviceName(jsonObject.getString("name"));
							AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(jsonObject.getInt("model"));
							AppData.GetInstance(DeviceList.this).setCommand(jsonObject.getString("sendCommand"));
							isDelSelect = false;
						}
					}
					
					
					int iStatus;
					// Status may be "number-text"; only the number before the first dash decides
					// the tab. A non-numeric prefix throws NumberFormatException, which this catch
					// does not handle.
					if (jsonObject.getString("status").indexOf("-")>=0)	iStatus = Integer.parseInt(jsonObject.getString("status").split("-")[0]);
					else	iStatus = jsonObject.getInt("status");
					
					switch (viewType) {
					case 0:
						list.add(jsonObject);
						break;
					case 1:
						if (iStatus==1 || iStatus==2) list.add(jsonObject);
						break;
					case 2:
						if (iStatus!=1 && iStatus!=2) list.add(jsonObject);
						break;
						}
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		myListAdapter.notifyDataSetChanged();
		
	}
	
	private void loadData(){
		// Request id 1 routes the reply to the list branch of onWebServiceReceive; page 1 with a
		// page size of 10000 fetches the whole list in one call.
		WebService ws = new WebService(this, 1, (String) this.getResources().getText(R.string.loading), "GetDeviceList");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("ID", AppData.GetInstance(this).getUserId());
		property.put("PageNo", 1);
		property.put("PageCount", 10000);
		property.put("TypeID",0);
		property.put("IsAll",true);
		property.put("Language",this.getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}
	
	//返回退出程序
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back, on its first press and not on key repeat, asks before exiting. The method returns
		// true for the back key and leaves other keys to their usual handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
	        
	    	dialog();
	    }
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
		
	protected void dialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.sure_to_exit);
	    builder.setTitle(R.string.notice);
	    builder.setPositiveButton(R.string.confirm,	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	    		// Confirming stops the alert service and then kills the whole process rather than
	    		// only finishing this activity.
	    		Intent sIntent = new Intent(AppData.Alert_Service);
	    		stopService(sIntent);
	    		android.os.Process.killProcess(android.os.Process.myPid());
	        }
	    });
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	/**
	 * Confirm calls delete; cancel clears isDelSelect, which the row's delete button may have set,
	 * so a later rebuild keeps the current selection.
	 */
	protected void delDialog(final int DeviceId,final String DeviceName) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(this.getResources().getString(R.string.sure_del)+DeviceName+"?");
	    builder.setTitle(R.string.notice);
	    builder.setPositiveButton(R.string.confirm,	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            delete(DeviceId);
	        }
	    });
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            dialog.dismiss();
	            isDelSelect = false;
	        }
	    });
	    builder.create().show();
	}
	
	private void delete(int DeviceId){
		
		// Request id 3 routes the reply to the delete branch, which treats a parsed integer above
		// 0 as success.
		WebService ws = new WebService(this, 3, (String) this.getResources().getText(R.string.deling), "DelDevice");
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("DeviceID", DeviceId);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		
		
	}
	
	/**
	 * Dispatches on request id. For id 1, state 0 stores arr plus the raw text, and 2002 stores
	 * null so the rebuild shows an empty list. Any other state only shows a toast and keeps the
	 * old array. For ids 2 and 3 the result is parsed as an integer, and a value above 0 triggers
	 * a reload.
	 */
	public void onWebServiceReceive(String method, int id, String result) {
		try {
            JSONObject jsonObject;
            if (id == 1){
            	jsonObject = new JSONObject(result);
    			int state = jsonObject.getInt("state");
    			if (state == 0) 
    			{	
    				Application app = (Application) getApplication();
    				app.SetDeviceListArray(jsonObject.getJSONArray("arr"),result);
    				refreshHandler.sendEmptyMessage(0);
    				
    			} else if (state==2002)
    			{
    				Toast.makeText(DeviceList.this, R.string.no_result, 3 * 1000).show();
    				Application app = (Application) getApplication();
    				app.SetDeviceListArray(null, null);
    				refreshHandler.sendEmptyMessage(0);
    			}
    			else {
    				Toast.makeText(DeviceList.this, R.string.getdataerror, 3 * 1000).show();
    			}
            }
            else if (id == 2){
            	if (Integer.parseInt(result) > 0) {
    				Toast toast = Toast.makeText(this, R.string.add_device_suc, 3 * 1000);
    				toast.show();
    				this.loadData();
    				
    			} else {
    				Toast toast = Toast.makeText(this, R.string.add_device_unsuc, 3 * 1000);
    				toast.show();
    			}
            }
            else if (id == 3){
            	// isDelSelect stays set here, so the rebuild after this reload picks the array's
            	// first device if the deleted one was selected.
            	if (Integer.parseInt(result) > 0) {
    				Toast toast = Toast.makeText(this, R.string.del_suc, 3 * 1000);
    				toast.show();
    				this.loadData();
    			} else {
    				Toast toast = Toast.makeText(this, R.string.del_failed, 3 * 1000);
    				toast.show();
    				isDelSelect = false;
    			}
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void onResume() {
		super.onResume();
		// Redraws on return so row colours follow a selection that may have changed in AppData
		// meanwhile.
		myListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the outer list directly; getItem and getItemId both return the position, not the JSON
	 * object.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;
		
		public MyListAdapter(Context context) {
			mContext = context;
			
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			RelativeLayout itemView;
			// A recycled row is reused and every field below is reset, so no state leaks from its
			// previous position.
			if (convertView == null) {
				itemView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.devicelist_item, parent, false);
			} else {
				itemView = (RelativeLayout) convertView;
			}
			
			try {
						
			TextView textView_name;
			TextView textView_status;
			Button devicelist_item_btn_del;
			
			
			textView_name = (TextView) itemView.findViewById(R.id.devicelist_item_textView_name);
			textView_name.setText(list.get(position).getString("name"));
			
			textView_status = (TextView) itemView.findViewById(R.id.devicelist_item_textView_status);
			devicelist_item_btn_del = (Button)itemView.findViewById(R.id.devicelist_item_btn_del);
			
			if (isDel){
				devicelist_item_btn_del.setVisibility(View.VISIBLE);
				textView_status.setVisibility(View.GONE);
			}
			else{
				devicelist_item_btn_del.setVisibility(View.GONE);
				textView_status.setVisibility(View.VISIBLE);
			}
				
			
			// The listener is attached again on every bind so it captures this row's current
			// position.
			devicelist_item_btn_del.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Flags that the device being deleted is the current selection before the
						// confirmation appears.
						if (list.get(position).getInt("id")==AppData.GetInstance(DeviceList.this).getSelectedDevice()){
							isDelSelect = true;
						}
						
						
						delDialog(list.get(position).getInt("id"),list.get(position).getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
			
			// Example: "2-abc" gives iStatus 2 and suffix "abc", shown as the stationary label, a
			// space and "abc". A status outside 0 to 4 shows only the suffix.
			String sStatus="";
			int iStatus;
			if (list.get(position).getString("status").indexOf("-")>=0)
			{
				String[] sl = list.get(position).getString("status").split("-");
				iStatus = Integer.parseInt(sl[0]);
				if (sl.length>1) sStatus =sl[1];
			}
			else iStatus = list.get(position).getInt("status");
			
			switch (iStatus) {
			case 0:
				sStatus = DeviceList.this.getResources().getString(R.string.notenabled)+" "+sStatus;
				break;
			case 1:
				sStatus = DeviceList.this.getResources().getString(R.string.movement)+" "+sStatus;
				break;
			case 2:
				sStatus = DeviceList.this.getResources().getString(R.string.stationary)+" "+sStatus;
				break;
			case 3:
				sStatus = DeviceList.this.getResources().getString(R.string.offline)+" "+sStatus;
				break;
			case 4:
				sStatus = DeviceList.this.getResources().getString(R.string.arrears)+" "+sStatus;
				break;
			}
			textView_status.setText(sStatus);
			// Status 1 or 2 colours the row green and any other status grey; the selected device
			// then overrides both with blue.
			if (iStatus==1 || iStatus==2) {
				textView_name.setTextColor(Color.GREEN);
				textView_status.setTextColor(Color.GREEN);
			}
			else {
				textView_name.setTextColor(Color.GRAY);
				textView_status.setTextColor(Color.GRAY);
			}
			
			if (list.get(position).getInt("id")==AppData.GetInstance(DeviceList.this).getSelectedDevice()){
				textView_name.setTextColor(Color.rgb(0, 138, 255));
				textView_status.setTextColor(Color.rgb(0, 138, 255));
			}
				
	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return itemView;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADDDEVICE:
			// Cancelled or failed adds leave the list as it is.
			if (resultCode == Activity.RESULT_OK) {
				this.loadData();
			}
			break;
		}
	}

}
