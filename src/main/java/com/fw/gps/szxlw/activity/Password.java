/*
 * Validates the form, sends ChangePassword, and closes the screen on a "1" reply. Any other reply
 * is shown as a wrong old password, and the screen stays open.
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
 * Changes the user's password; a remembered password follows the change.
 */
public class Password extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private EditText editText_OldPassword, editText_NewPassword, editText_NewPassword2;
	/**
	 * Kept from the request so the reply handler can store it. It holds the trimmed text.
	 */
	private String newPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		editText_OldPassword = (EditText) findViewById(R.id.editText_OldPassword);
		editText_NewPassword = (EditText) findViewById(R.id.editText_NewPassword);
		editText_NewPassword2 = (EditText) findViewById(R.id.editText_NewPassword2);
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
			changePassword();
			break;
		default:
			break;
		}
	}

	private void changePassword() {
		String oldPass = editText_OldPassword.getText().toString().trim();
		newPass = editText_NewPassword.getText().toString().trim();
		// Fields are trimmed first, so input of only spaces counts as empty. The confirmation is
		// compared only after both fields are non-empty.
		if (oldPass.length() == 0 || newPass.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}
		if (!newPass.equals(editText_NewPassword2.getText().toString().trim())) {
			Toast.makeText(this, R.string.password_not_same, 3000).show();
			return;
		}
		WebService ws = new WebService(this, 0, (String) getResources().getText(R.string.loading), "ChangePassword");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("OldPass", oldPass);
		property.put("NewPass", newPass);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String info) {
		// Only the exact reply "1" means success.
		if (info.equals("1")) {
			if (AppData.GetInstance(this).getLoginRemember()) {
				AppData.GetInstance(this).setUserPass(newPass);
			}
			Toast.makeText(this, R.string.password_changed, 3000).show();
			finish();
		} else {
			Toast.makeText(this, R.string.old_password_error, 3000).show();
		}
	}
}
