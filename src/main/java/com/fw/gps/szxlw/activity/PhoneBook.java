/*
 * Edits a list of up to ten phone-book entries passed in as the dhb extra and hands the edited
 * list back to the caller as the dhbs result. Entries are joined with '-', and each entry holds
 * the phone, a ',' and the name. onCreate splits this string into ten name and phone fields, and
 * confirm rebuilds it in the same shape.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.WebService.WebServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook extends Activity implements WebServiceListener {
	/**
	 * Both id arrays list the ten rows in the same order, so index i pairs a name field with its
	 * phone field.
	 */
	private int[] id_name = { R.id.et_name1, R.id.et_name2, R.id.et_name3,
			R.id.et_name4, R.id.et_name5, R.id.et_name6, R.id.et_name7,
			R.id.et_name8, R.id.et_name9, R.id.et_name10 };
	private int[] id_phone = { R.id.et_phone1, R.id.et_phone2,
			R.id.et_phone3, R.id.et_phone4, R.id.et_phone5, R.id.et_phone6,
			R.id.et_phone7, R.id.et_phone8, R.id.et_phone9,
			R.id.et_phone10 };
	private EditText[] et_name,et_phone;
	private String dhb;
	String[] dhbArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook);
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_confirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirm();
					}
				});
		dhb = getIntent().getStringExtra("dhb");
		// A string of four characters or fewer is treated as empty, which leaves every field
		// blank.
		if(dhb!=null&&dhb.length()>4){
			dhbArray = dhb.split("-");
		}
		et_name = new EditText[10];
		et_phone = new EditText[10];
		for(int i=0;i<10;i++){
			et_name[i]= (EditText) findViewById(id_name[i]);
			et_phone[i]= (EditText) findViewById(id_phone[i]);
			// Entries past the tenth are ignored. An entry with no comma fills only the phone, and
			// anything after a second comma is dropped.
			if(dhbArray!=null && dhbArray.length >= i + 1 && dhbArray[i] != null){
				String array[] = dhbArray[i].split(",");
				if(array!=null&&array.length>=1){
					et_phone[i].setText(array[0]);
				}
				if(array!=null&&array.length>=2){
					et_name[i].setText(array[1]);
				}
			}
			
		}
	}

	private void confirm() {
		String dhbs = "";
		for (int i = 0; i < 10; i++) {
			// All ten rows are written even when empty. A blank form yields ten ',' entries
			// separated by nine '-', which onCreate splits back into blank rows.
			dhbs = dhbs + et_phone[i].getText().toString()+","+et_name[i].getText().toString();
			if(i<9){
				dhbs = dhbs+"-";
			}
		}
		Intent intent = new Intent();
		intent.putExtra("dhbs", dhbs);
		// RESULT_OK is set on every confirm, even when nothing changed; the back button finishes
		// without setting a result.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String message) {
		try {
			JSONObject object = new JSONObject(message);
			int state = object.getInt("state");
			// Only a non-zero state is reported; a zero state or a message that fails to parse
			// shows nothing.
			if (state != 0) {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
