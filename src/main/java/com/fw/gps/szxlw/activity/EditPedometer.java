/*
 * Shows the weight and pace from the intent extras in editable fields. Save requires both fields
 * to be filled, then sends them through SendCommandByAPP. The reply is matched against the codes
 * "-1" to "-5" and shown as a message. Any other reply counts as success: the screen sets
 * RESULT_OK and closes. After an error code, the screen stays open so the user can try again.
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
 * Edits the wearer's weight and stride that the pedometer of the selected device counts with,
 * sent as a PEDOSET command "weight,pace".
 */
public class EditPedometer extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private EditText et_weight, et_pace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_pedometer);
		et_weight = (EditText) findViewById(R.id.et_weight);
		et_pace = (EditText) findViewById(R.id.et_pace);
		et_weight.setText(getIntent().getStringExtra("weight"));
		et_pace.setText(getIntent().getStringExtra("pace"));
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_save:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		String weight = et_weight.getText().toString().trim();
		String pace = et_pace.getText().toString().trim();
		// Both fields are only checked for being non-empty after trim; their contents are not
		// checked to be numbers.
		if (weight.length() == 0 || pace.length() == 0) {
			Toast.makeText(this, R.string.weight_pace_cannot_be_null, 3000).show();
			return;
		}
		WebService ws = new WebService(this, 1, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", "PEDOSET");
		property.put("Model", 0);
		// Weight 60 and pace 70 are sent as "60,70".
		property.put("Paramter", weight + "," + pace);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// The reply is compared as plain text. Each code from "-1" to "-5" shows its own message
		// and keeps the screen open.
		if (result.equals("-1")) {
			Toast.makeText(this, R.string.device_notexist, 3000).show();
		} else if (result.equals("-2")) {
			Toast.makeText(this, R.string.device_offline, 3000).show();
		} else if (result.equals("-3")) {
			Toast.makeText(this, R.string.command_send_failed, 3000).show();
		} else if (result.equals("-4")) {
			Toast.makeText(this, R.string.command_invalid, 3000).show();
		} else if (result.equals("-5")) {
			Toast.makeText(this, R.string.commandsave, 3000).show();
		} else {
			// Any reply other than the five codes counts as success, including an empty one.
			Toast.makeText(this, R.string.saveSucess, 3000).show();
			setResult(RESULT_OK);
			finish();
		}
	}
}
