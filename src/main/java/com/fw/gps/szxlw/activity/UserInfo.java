/*
 * Shows the user's name, guardian and guardian phone from the AppData cache, and lets the user
 * edit them and save them to the server. The save button toggles the screen: the first click swaps
 * the read-only text views for edit fields, and the next click sends UpdateUserInfo (request id
 * 0). Only a reply of exactly "1" copies the edited values into the text views and AppData and
 * returns the screen to read-only mode. GetUserInfo (request id 1) runs once at start and
 * refreshes only the name field. Touches outside a focused edit field hide the soft keyboard.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements OnClickListener,WebServiceListener{
	private TextView tv_username,tv_guardian,tv_guardian_num;
	private EditText et_username,et_guardian,et_guardian_num;
	private Button button_save;
	/**
	 * False while the text views are shown; true once the edit fields replace them, and reset only
	 * after a successful save.
	 */
	private boolean isEdit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfos);
		tv_username = (TextView)findViewById(R.id.tv_username);
		tv_guardian = (TextView)findViewById(R.id.tv_guardian);
		tv_guardian_num = (TextView)findViewById(R.id.tv_guardian_num);
		et_username = (EditText)findViewById(R.id.et_username);
		et_guardian = (EditText)findViewById(R.id.et_guardian);
		et_guardian_num = (EditText)findViewById(R.id.et_guardian_num);
		button_save = (Button)findViewById(R.id.button_save);
		tv_username.setText(AppData.GetInstance(this).getName());
		tv_guardian.setText(AppData.GetInstance(this).getContact());
		tv_guardian_num.setText(AppData.GetInstance(this).getContactPhone());
		// The edit fields start with the same cached values, so a field left alone is saved back
		// as it was.
		et_username.setText(AppData.GetInstance(this).getName());
		et_guardian.setText(AppData.GetInstance(this).getContact());
		et_guardian_num.setText(AppData.GetInstance(this).getContactPhone());
		button_save.setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		getUserInfo();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_back:
				finish();
			break;
			case R.id.button_save:
				if(!isEdit){
					tv_username.setVisibility(View.GONE);
					tv_guardian.setVisibility(View.GONE);
					tv_guardian_num.setVisibility(View.GONE);
					et_username.setVisibility(View.VISIBLE);
					et_guardian.setVisibility(View.VISIBLE);
					et_guardian_num.setVisibility(View.VISIBLE);
					isEdit = true;
					button_save.setText(R.string.save);
				}else{
					// Edit mode stays on until the server confirms the save, so a failed save
					// keeps the typed values for another try.
					UpdateUserInfo();
				}
			break;
			default :
			break;
		}
	}
	private void UpdateUserInfo(){
		WebService webService = new WebService(this, 0, (String) getResources()
				.getText(R.string.loading), "UpdateUserInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// Values are trimmed here and trimmed again when copied after success, so the cache and
		// the display match what was sent.
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("UserName",et_username.getText().toString().trim());
		property.put("Contact",et_guardian.getText().toString().trim());
		property.put("CellPhone",et_guardian_num.getText().toString().trim());
		webService.addWebServiceListener(this);
		webService.SyncGet(property);
	}
	
	private void getUserInfo(){
		WebService webService = new WebService(this, 1, (String) getResources()
				.getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(property);
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String message) {
		try {
			if(id==1){
				JSONObject object = new JSONObject(message);
				int state = object.getInt("state");
				if(state==0){
					// Only the edit field is refreshed; tv_username keeps the cached name until a
					// save succeeds.
					et_username.setText(object.getString("name"));
				}else{
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}else if(id==0){
				// This reply is compared as plain text and is not parsed as JSON, so any other
				// content, JSON included, counts as a failure.
				if(message.equals("1")){
					tv_username.setText(et_username.getText().toString().trim());
					tv_guardian.setText(et_guardian.getText().toString().trim());
					tv_guardian_num.setText(et_guardian_num.getText().toString().trim());
					AppData.GetInstance(this).setName(et_username.getText().toString().trim());
					AppData.GetInstance(this).setContact(et_guardian.getText().toString().trim());
					AppData.GetInstance(this).setContactPhone(et_guardian_num.getText().toString().trim());
					tv_username.setVisibility(View.VISIBLE);
					tv_guardian.setVisibility(View.VISIBLE);
					tv_guardian_num.setVisibility(View.VISIBLE);
					et_username.setVisibility(View.GONE);
					et_guardian.setVisibility(View.GONE);
					et_guardian_num.setVisibility(View.GONE);
					button_save.setText(R.string.edit);
					isEdit=false;
					Toast.makeText(this, R.string.save_successfully, 3000).show();
				}else{
					Toast.makeText(this, R.string.save_unsuccessfully, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        // The keyboard check runs only on ACTION_DOWN, and it runs before normal dispatch, so
	        // the touched view still receives the event.
	        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	            View v = getCurrentFocus();
	            if (isShouldHideInput(v, ev)) {

	                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	                if (imm != null) {
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                }
	            }
	            return super.dispatchTouchEvent(ev);
	        }
	        // Other actions follow the route of the default Activity dispatch: the window gets the
	        // event first, then onTouchEvent.
	        if (getWindow().superDispatchTouchEvent(ev)) {
	            return true;
	        }
	        return onTouchEvent(ev);
	    }


	    /**
	     * Returns true only when the focused view is an EditText and the touch falls outside its
	     * bounds. The bounds use strict comparisons, so with left 100 and width 200 (right 300), a
	     * touch at x = 300 counts as outside and hides the keyboard.
	     */
	    public  boolean isShouldHideInput(View v, MotionEvent event) {
	        if (v != null && (v instanceof EditText)) {
	            int[] leftTop = {0, 0};
	            //获取输入框当前的location位置
	            v.getLocationInWindow(leftTop);
	            int left = leftTop[0];
	            int top = leftTop[1];
	            int bottom = top + v.getHeight();
	            int right = left + v.getWidth();
	            if (event.getX() > left && event.getX() < right
	                    && event.getY() > top && event.getY() < bottom) {
	                // 点击的是输入框区域，保留点击EditText的事件
	                return false;
	            } else {
	                return true;
	            }
	        }
	        // A null focus, or focus on a view that is not an EditText, never hides the keyboard.
	        return false;
	    }
}
