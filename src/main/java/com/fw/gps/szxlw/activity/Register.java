/*
 * Validates the name and password, sends Register, and turns the numeric reply into an outcome. A
 * reply of 0 or -1 keeps the screen open with a message. Any other value is taken as the new user
 * id.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

/**
 * Signs up a new user. On success the new user id is stored and RESULT_OK returned, so Login goes
 * on to add the first device.
 */
public class Register extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private EditText editText_UserName, editText_Password, editText_Password2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		editText_Password2 = (EditText) findViewById(R.id.editText_Password2);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_confirm:
			register();
			break;
		default:
			break;
		}
	}

	private void register() {
		String userName = editText_UserName.getText().toString().trim();
		String password = editText_Password.getText().toString().trim();
		// Checks run in this order: name, password, then the match with the repeat field. Each
		// failure shows its own toast and stops.
		if (userName.length() == 0) {
			Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}
		if (!password.equals(editText_Password2.getText().toString().trim())) {
			Toast.makeText(this, R.string.password_not_same, 3000).show();
			return;
		}
		WebService ws = new WebService(this, 0, (String) getResources().getText(R.string.loading), "Register");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Name", userName);
		property.put("Pass", password);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String info) {
		// The reply must be an integer string, or parseInt throws.
		int state = Integer.parseInt(info);
		if (state == 0) {
			Toast.makeText(Register.this, R.string.reg_failed, 3000).show();
		} else if (state == -1) {
			Toast.makeText(Register.this, R.string.username_exits, 3000).show();
		} else {
			// For example, a reply of 1532 stores user id 1532.
			AppData.GetInstance(Register.this).setUserId(state);
			// Returning the starting intent with RESULT_OK lets the caller see the success in
			// onActivityResult.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
