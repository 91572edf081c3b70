/*
 * Shows a device settings list, opens a dialog or child screen for the tapped row, and sends the
 * chosen value to the server as a device command. onCreate records the device model, fills list
 * and iconMap, then loadData fetches current values into the plain fields, which the dialogs show
 * as defaults. A dialog stores the new value in its bak* field and calls sendCommand. When a
 * listener-id 1 send succeeds, the bak* value is copied into its live field, a waiting dialog and
 * a 50 s timer start, and GetResponse is polled up to three times, reloading settings once the
 * device answers. Every reply arrives through onWebServiceReceive and is routed by the integer id
 * given to its WebService.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener on every WebService it creates, so replies are told apart only
 * by the id passed to each request: 0 settings load, 1 polled command send, 10 plain command send,
 * 2 response poll, 3 user time zone save.
 */
public class Setting extends Activity implements WebService.WebServiceListener {
	private ListView listView;
	/**
	 * Row titles in display order. showAlertDialog picks a branch by comparing the tapped title
	 * with string resources, not by position. A new row therefore needs an entry here, a matching
	 * branch there and an iconMap entry for MyListAdapter.
	 */
	private List<String> list;
	/**
	 * Keyed by the localized title text, so an icon is found only when a row title equals one of
	 * the addIcon strings exactly.
	 */
	private Map<String, Integer> iconMap;

	// 电话号码
	private String centerPhone;
	/**
	 * Live values from the last GetDeviceSetInfo reply. Dialogs prefill their fields from them,
	 * and they change only when that load or a successful command reply overwrites them.
	 */
	private String sos1;
	private String sos2;
	private String sos3;
	private String bmd;
	/**
	 * Upload interval in seconds. The location dialog knows only 30, 600 and 3600, mapped to
	 * spinner positions 0, 1 and 2.
	 */
	private int uploadTime = 30;
	private int workTime = 10;
	private int bakWorkTime = 10;
	/**
	 * Used directly as a spinner position in the watch-off-alarm dialog, so it is expected to be 0
	 * for close or 1 for open.
	 */
	private int remove = 1;
	/**
	 * Pending values held while a command is in flight. onWebServiceReceive copies one into its
	 * live counterpart only when the send reply is not one of the negative error codes.
	 */
	private String bakcenterPhone;
	private String baksos1;
	private String baksos2;
	private String baksos3;
	private String bakbmd;
	private int bakuploadTime = 30;
	private int bakremove = 1;
	/**
	 * Type of the most recent command. The send reply handlers match it to decide which bak* value
	 * becomes live, so a second send before the first reply overwrites it.
	 */
	private String command;
	private MyListAdapter myListAdapter;
	private Spinner spinner1;
	/**
	 * Time zone ids in the same order as the display names in UpdateUserTimeZone. The spinner
	 * position indexes this list to get the id that is saved.
	 */
	List<String> timeZoneShow;
	private EditText input1;
	private EditText input2;
	private String timeZone;
	private String bakTimeZone;

	/**
	 * Date and time built by the pickers in the boot-time dialog and read when that dialog is
	 * confirmed.
	 */
	private Calendar mDate;
	private String clock;

	/**
	 * Phonebook text from the server, handed unchanged to the PhoneBook screen.
	 */
	private String dhb;
	private int model = 71;
	private String bakdhb;
	private int bakjbqkg = 0;
	/**
	 * 0 or 1, used as the pedometer spinner position. It is set from the server's "jbqkg" flag and
	 * from a successful PEDO reply.
	 */
	private int jbqkg = 0;

	/**
	 * Id the server returns for a sent command. GetResponse uses it to ask whether the device has
	 * answered.
	 */
	private int commandId;

	/**
	 * Non-null only while the wait-for-response dialog is shown. The timeout task tests it to
	 * decide whether a timeout toast is still needed.
	 */
	private ProgressDialog loadingProgressDialog;

	/**
	 * Count of GetResponse polls for the current command. It starts at 1 with the first poll, and
	 * retries stop once it reaches 3.
	 */
	private int getResponseTimes;
	/**
	 * Shared by the pedometer, user time zone and language dialogs. Each of them replaces these
	 * fields before showing its dialog.
	 */
	private AlertDialog.Builder builder;
	private LinearLayout linearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_send);

		// Login type 0 looks up the selected device id in the cached device list and takes its
		// model. Other login types read the model stored with the selection. An item whose JSON
		// fails is skipped, and if no id matches the model keeps its default of 71.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject item = Application.GetDeviceListArray()
							.getJSONObject(i);

					if (AppData.GetInstance(this)
							.getSelectedDevice() == item.getInt("id")) {
						model = item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// The list button and the send button both open the Command screen.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.button_send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		// The order added here is the row order on screen. Each title must be unique because
		// dispatch and icon lookup both key on the text.
		list = new LinkedList<String>();
		list.add(getResources().getString(R.string.location_pattern));
		list.add(getResources().getString(R.string.center_number));
		list.add(getResources().getString(R.string.SOS_contact));
		list.add(getResources().getString(R.string.allow_incoming_calls));
		list.add(getResources().getString(R.string.phonebook));

		list.add(getResources().getString(R.string.remote_monitoring));

		list.add(getResources().getString(R.string.clock));

		list.add(getResources().getString(R.string.watch_off_alarm));

		list.add(getResources().getString(R.string.shutdown));

		list.add(getResources().getString(R.string.deviceinfo));

		list.add(getResources().getString(R.string.change_password));

		list.add(getResources().getString(R.string.watch_lan_time));

		list.add(getResources().getString(R.string.app_time));

		list.add(getResources().getString(R.string.pedometer_switch));

		// Must run before rows are drawn, because getView looks up every row's icon in iconMap.
		addIcon();

		listView = (ListView) findViewById(R.id.listView);

		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position is the row index in list, and it is turned back into a title inside
				// showAlertDialog.
				showAlertDialog(arg2);
			}
		});
		// The reply arrives in onWebServiceReceive with id 0 and fills the fields the dialogs use
		// as defaults.
		loadData();
	}

	/**
	 * Maps localized row titles to drawable ids. Some keys here have no row in list, which is
	 * harmless for a lookup by title.
	 */
	private void addIcon() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.centernumber),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.center_number),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.SOS_contact),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.location_pattern),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.callcenternumber),
				R.drawable.callcenternumber_icon);

		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.deviceinfo),
				R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password),
				R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.allow_incoming_calls),
				R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.watch_off_alarm),
				R.drawable.removealert_icon);

		iconMap.put(getResources().getString(R.string.watch_lan_time),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string.boot_time),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.remote_monitoring),
				R.drawable.monitor_number_icon);

		iconMap.put(getResources().getString(R.string.clock),
				R.drawable.clock_icon);
		iconMap.put(getResources().getString(R.string.app_time),
				R.drawable.user_timezone_icon);
		iconMap.put(getResources().getString(R.string.pedometer_switch),
				R.drawable.pedometer_switch);
		iconMap.put(getResources().getString(R.string.phonebook),
				R.drawable.phonebook);
	}

	/**
	 * Asks GetDeviceSetInfo for the selected device with listener id 0. The same call reloads the
	 * settings after a command is confirmed by the device.
	 */
	private void loadData() {
		WebService ws = new WebService(this, 0, (String) getResources()
				.getText(R.string.loading), "GetDeviceSetInfo");

		HashMap<String, Object> property = new HashMap<String, Object>();

		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Chooses a branch by comparing the tapped row's title with each resource string. Reordering
	 * list therefore does not change which dialog opens. A title with no branch does nothing.
	 */
	private void showAlertDialog(final int position) {

		if (list.get(position).equals(
				getResources().getString(R.string.location_pattern))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			// Spinner positions 0, 1 and 2 correspond to 30, 600 and 3600 seconds, as the switch
			// statements below assume.
			String[] items = new String[3];
			items[0] = getResources().getString(R.string.gps_location_30);
			items[1] = getResources().getString(R.string.gps_location_600);
			items[2] = getResources().getString(R.string.gps_location_3600);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, items);

			final Spinner spinner1 = new Spinner(this);
			spinner1.setAdapter(aa);

			// Preselects the current interval. Any value other than 30, 600 or 3600 leaves the
			// spinner at its initial selection.
			switch (uploadTime) {
			case 30:
				spinner1.setSelection(0);
				break;
			case 600:
				spinner1.setSelection(1);
				break;
			case 3600:
				spinner1.setSelection(2);
				break;
			default:
				break;
			}

			linearLayout.addView(spinner1);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String value;
									// The field first holds the spinner position and is then
									// replaced with seconds. For example, position 1 becomes 600
									// and is sent as "600".
									bakuploadTime = spinner1
											.getSelectedItemPosition();

									switch (bakuploadTime) {
									case 0:
										bakuploadTime = 30;
										break;
									case 1:
										bakuploadTime = 600;
										break;
									case 2:
										bakuploadTime = 3600;
										break;
									default:
										break;
									}

									value = String.valueOf(bakuploadTime);

									// Listener id 1 means that a success starts the waiting
									// dialog, the timeout and the GetResponse polling.
									sendCommand("UPLOAD", value, 1);
								}
							});
			builder.create();
			builder.show();

		} else if (list.get(position).equals(
				getResources().getString(R.string.center_number))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.center_number));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(centerPhone);

			linearLayout.addView(input1);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Whatever is typed is sent, including an empty string.
									// centerPhone changes only if the send reply is not an error
									// code.
									bakcenterPhone = input1.getText()
											.toString();
									sendCommand("CENTER", bakcenterPhone, 1);
								}
							});
			builder.create();
			builder.show();

		} else if (list.get(position).equals(
				getResources().getString(R.string.SOS_contact))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.phoneNumber) + "1");
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(sos1);

			final EditText input2 = new EditText(Setting.this);
			input2.setHint(getResources().getString(R.string.phoneNumber) + "2");
			input2.setFocusable(true);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);
			input2.setText(sos2);

			final EditText input3 = new EditText(Setting.this);
			input3.setHint(getResources().getString(R.string.phoneNumber) + "3");
			input3.setFocusable(true);
			input3.setInputType(InputType.TYPE_CLASS_PHONE);
			input3.setText(sos3);

			linearLayout.addView(input1);
			linearLayout.addView(input2);
			linearLayout.addView(input3);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									baksos1 = input1.getText().toString();
									baksos2 = input2.getText().toString();
									baksos3 = input3.getText().toString();
									// Empty fields stay in the string so the three positions are
									// kept. For example, numbers only in fields 1 and 3 give
									// "111,,333".
									sendCommand("SOS", baksos1 + "," + baksos2
											+ "," + baksos3, 1);
								}
							});
			builder.create();
			builder.show();

		} else if (list.get(position).equals(
				getResources().getString(R.string.allow_incoming_calls))) {
			String[] bmdArray = null;
			// A stored list of 4 characters or fewer is not split, and all ten fields start empty.
			if (bmd != null && bmd.length() > 4) {
				bmdArray = bmd.split(",");
			}

			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			// Weight 1 on each field makes the two fields of a row share its width equally.
			LayoutParams lp = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

			// Five horizontal rows of two fields each hold the ten numbers.
			LinearLayout linearLayout1 = new LinearLayout(Setting.this);
			linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout linearLayout2 = new LinearLayout(Setting.this);
			linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout linearLayout3 = new LinearLayout(Setting.this);
			linearLayout3.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout linearLayout4 = new LinearLayout(Setting.this);
			linearLayout4.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout linearLayout5 = new LinearLayout(Setting.this);
			linearLayout5.setOrientation(LinearLayout.HORIZONTAL);

			linearLayout.addView(linearLayout1);
			linearLayout.addView(linearLayout2);
			linearLayout.addView(linearLayout3);
			linearLayout.addView(linearLayout4);
			linearLayout.addView(linearLayout5);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.phoneNumber) + "1");
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			// Each field is filled only if the split produced that many parts. String.split drops
			// trailing empty parts, so "a,b,,,,,,,," yields two parts and fills only fields 1 and
			// 2.
			if (bmdArray != null && bmdArray.length >= 1) {
				input1.setText(bmdArray[0]);
			}
			linearLayout1.addView(input1, lp);

			final EditText input2 = new EditText(Setting.this);
			input2.setHint(getResources().getString(R.string.phoneNumber) + "2");
			input2.setFocusable(true);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 2) {
				input2.setText(bmdArray[1]);
			}
			linearLayout1.addView(input2, lp);

			final EditText input3 = new EditText(Setting.this);
			input3.setHint(getResources().getString(R.string.phoneNumber) + "3");
			input3.setFocusable(true);
			input3.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 3) {
				input3.setText(bmdArray[2]);
			}
			linearLayout2.addView(input3, lp);

			final EditText input4 = new EditText(Setting.this);
			input4.setHint(getResources().getString(R.string.phoneNumber) + "4");
			input4.setFocusable(true);
			input4.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 4) {
				input4.setText(bmdArray[3]);
			}
			linearLayout2.addView(input4, lp);

			final EditText input5 = new EditText(Setting.this);
			input5.setHint(getResources().getString(R.string.phoneNumber) + "5");
			input5.setFocusable(true);
			input5.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 5) {
				input5.setText(bmdArray[4]);
			}
			linearLayout3.addView(input5, lp);

			final EditText input6 = new EditText(Setting.this);
			input6.setHint(getResources().getString(R.string.phoneNumber) + "6");
			input6.setFocusable(true);
			input6.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 6) {
				input6.setText(bmdArray[5]);
			}
			linearLayout3.addView(input6, lp);

			final EditText input7 = new EditText(Setting.this);
			input7.setHint(getResources().getString(R.string.phoneNumber) + "7");
			input7.setFocusable(true);
			input7.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 7) {
				input7.setText(bmdArray[6]);
			}
			linearLayout4.addView(input7, lp);

			final EditText input8 = new EditText(Setting.this);
			input8.setHint(getResources().getString(R.string.phoneNumber) + "8");
			input8.setFocusable(true);
			input8.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 8) {
				input8.setText(bmdArray[7]);
			}
			linearLayout4.addView(input8, lp);

			final EditText input9 = new EditText(Setting.this);
			input9.setHint(getResources().getString(R.string.phoneNumber) + "9");
			input9.setFocusable(true);
			input9.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 9) {
				input9.setText(bmdArray[8]);
			}
			linearLayout5.addView(input9, lp);

			final EditText input10 = new EditText(Setting.this);
			input10.setHint(getResources().getString(R.string.phoneNumber)
					+ "10");
			input10.setFocusable(true);
			input10.setInputType(InputType.TYPE_CLASS_PHONE);
			if (bmdArray != null && bmdArray.length >= 10) {
				input10.setText(bmdArray[9]);
			}
			linearLayout5.addView(input10, lp);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Always joins all ten fields with nine commas, even when they
									// are empty. For example, only field 1 set to 123 gives
									// "123,,,,,,,,,".
									bakbmd = input1.getText().toString() + ","
											+ input2.getText().toString() + ","
											+ input3.getText().toString() + ","
											+ input4.getText().toString() + ","
											+ input5.getText().toString() + ","
											+ input6.getText().toString() + ","
											+ input7.getText().toString() + ","
											+ input8.getText().toString() + ","
											+ input9.getText().toString() + ","
											+ input10.getText().toString();

									sendCommand("WHITELIST1", bakbmd, 1);
								}
							});
			builder.create();
			builder.show();
		} else if (list.get(position).equals(
				getResources().getString(R.string.phonebook))) {
			// The PhoneBook screen starts from the current phonebook text.
			Intent intent = new Intent(this, PhoneBook.class);
			intent.putExtra("dhb", dhb);
			// onActivityResult sends the list returned under PHONEBOOK as a PHB command.
			startActivityForResult(intent, PHONEBOOK);
		} else if (list.get(position).equals(
				getResources().getString(R.string.remote_monitoring))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.monitor_number));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			// The monitor number is prefilled from local AppData, not from the server load.
			input1.setText(AppData.GetInstance(this).getMonitorPhone());

			linearLayout.addView(input1);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The number is saved locally even when it is empty, but
									// MONITOR is sent only when something was typed.
									AppData.GetInstance(Setting.this)
											.setMonitorPhone(
													input1.getText().toString());
									if (input1.getText().toString().length() > 0) {
										sendCommand("MONITOR", input1.getText()
												.toString(), 1);
									}
								}
							});
			builder.create();
			builder.show();
		} else if (list.get(position).equals(
				getResources().getString(R.string.clock))) {

			// Request code 1 routes the Clock result to onActivityResult, which sends it as a
			// REMIND command.
			Intent cIntent = new Intent(this, Clock.class);
			cIntent.putExtra("clock", clock);
			startActivityForResult(cIntent, 1);

		} else if (list.get(position).equals(
				getResources().getString(R.string.watch_off_alarm))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			String[] items = new String[2];
			items[0] = getResources().getString(R.string.close);
			items[1] = getResources().getString(R.string.open);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, items);

			final Spinner spinner = new Spinner(this);
			spinner.setAdapter(aa);
			// The stored 0 or 1 selects close or open directly.
			spinner.setSelection(remove);

			linearLayout.addView(spinner);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String value;
									// The spinner position is sent as the value: close gives "0"
									// and open gives "1".
									bakremove = spinner.getSelectedItemPosition();
									value = String.valueOf(bakremove);
									sendCommand("REMOVE", value, 1);
								}
							});
			builder.create();
			builder.show();

		} else if (list.get(position).equals(
				getResources().getString(R.string.shutdown))) {
			// The layout is left empty, so the dialog only asks for confirmation.
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Listener id 10 means the reply only shows a toast, with no
									// waiting dialog or response polling.
									sendCommand("POWEROFF", "", 10);
								}
							});
			builder.create();
			builder.show();

		} else if (list.get(position).equals(
				getResources().getString(R.string.deviceinfo))) {
			Intent intentD = new Intent();
			intentD.setClass(Setting.this, DeviceInfo.class);
			startActivity(intentD);

		} else if (list.get(position).equals(
				getResources().getString(R.string.change_password))) {
			Intent intentP = new Intent();
			intentP.setClass(Setting.this, Password.class);
			startActivity(intentP);

		} else if (list.get(position).equals(
				getResources().getString(R.string.watch_lan_time))) {
			languageAndTimeZone();
		} else if (list.get(position).equals(
				getResources().getString(R.string.app_time))) {
			UpdateUserTimeZone();
		} else if (list.get(position).equals(
				getResources().getString(R.string.watch_lan_time))) {
			languageAndTimeZone();
		} else if (list.get(position).equals(
				getResources().getString(R.string.pedometer_switch))) {
			pedometerSwitch();
		} else if (list.get(position).equals(
				getResources().getString(R.string.boot_time))) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);

			LinearLayout ll1 = new LinearLayout(this);
			ll1.setOrientation(LinearLayout.HORIZONTAL);
			ll1.setGravity(Gravity.CENTER);

			TextView tv1 = new TextView(this);
			tv1.setText(getResources().getString(R.string.date));
			tv1.setTextColor(Color.rgb(255, 255, 255));
			tv1.setGravity(Gravity.CENTER);
			tv1.setWidth(1);
			TextView tv2 = new TextView(this);
			tv2.setText(getResources().getString(R.string.hour));
			tv2.setTextColor(Color.rgb(255, 255, 255));
			tv2.setGravity(Gravity.CENTER);
			TextView tv3 = new TextView(this);
			tv3.setText(getResources().getString(R.string.minute));
			tv3.setTextColor(Color.rgb(255, 255, 255));
			tv3.setGravity(Gravity.CENTER);

			LayoutParams la = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			la.setMargins(130, 0, 0, 0);
			tv1.setLayoutParams(la);
			LayoutParams la1 = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			tv2.setLayoutParams(la1);
			LayoutParams la2 = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			la2.setMargins(0, 0, 120, 0);
			tv3.setLayoutParams(la2);

			ll1.addView(tv1);
			ll1.addView(tv2);
			ll1.addView(tv3);
			linearLayout.addView(ll1);

			LinearLayout ll2 = new LinearLayout(this);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			ll2.setGravity(Gravity.CENTER);

			// The pickers start at this moment plus one day. Their change listeners write every
			// edit back into mDate.
			mDate = Calendar.getInstance();
			mDate.add(Calendar.DAY_OF_YEAR, 1);
			final DatePicker mDatePicker = new DatePicker(this);
			mDatePicker.init(mDate.get(Calendar.YEAR),
					mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH),
					new OnDateChangedListener() {
						public void onDateChanged(DatePicker arg0, int year,
								int monthOfYear, int dayOfMonth) {
							mDate.set(Calendar.YEAR, year);
							mDate.set(Calendar.MONTH, monthOfYear);
							mDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						}
					});

			// 隐藏日期控件内部的前两个子控件
			ViewGroup rl = (ViewGroup) mDatePicker.getChildAt(0);
			ViewGroup llView = (ViewGroup) rl.getChildAt(0);
			llView.getChildAt(0).setVisibility(View.GONE);
			llView.getChildAt(1).setVisibility(View.GONE);

			final TimePicker mTimePicker = new TimePicker(this);

			mTimePicker.setIs24HourView(true);
			mTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mDate.set(Calendar.MINUTE, minute);
				}
			});

			ll2.addView(mDatePicker);
			ll2.addView(mTimePicker);

			linearLayout.addView(ll2);

			AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);

			builder.setTitle(list.get(position))
					.setView(linearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int p) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Rejects a time in the past. Otherwise only the day of month,
									// hour and minute are sent, so the 5th at 07:30 becomes
									// "5,7,30".
									if (mDate.before(Calendar.getInstance())) {
										Toast.makeText(Setting.this,
												R.string.correct_time,
												Toast.LENGTH_SHORT).show();
									} else {
										String parameter = mDate
												.get(Calendar.DAY_OF_MONTH)
												+ ","
												+ mDate.get(Calendar.HOUR_OF_DAY)
												+ "," + mDate.get(Calendar.MINUTE);
										sendCommand("POWERON", parameter, 10);
									}
								}
							});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Pedometer on/off dialog. The spinner position (0 close, 1 open) is sent as PEDO, and jbqkg
	 * takes the new value only when the send reply succeeds.
	 */
	private void pedometerSwitch() {
		linearLayout = new LinearLayout(Setting.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		String[] items = new String[2];
		items[0] = getResources().getString(R.string.close);
		items[1] = getResources().getString(R.string.open);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);

		spinner1 = new Spinner(this);
		spinner1.setAdapter(aa);
		spinner1.setSelection(jbqkg);

		linearLayout.addView(spinner1);

		builder = new AlertDialog.Builder(Setting.this);

		builder.setTitle(getResources().getString(R.string.pedometer_switch))
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int p) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String value;
								bakjbqkg = spinner1.getSelectedItemPosition();
								value = String.valueOf(bakjbqkg);
								sendCommand("PEDO", value, 1);
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Lets the user pick the account's own time zone. It saves the choice through the
	 * UpdateUserTimeZone web method with listener id 3, not through a device command, and stores
	 * it in AppData only when the server replies "1".
	 */
	private void UpdateUserTimeZone() {
		timeZone = AppData.GetInstance(Setting.this).getUserTimeZone();

		// Display labels for the spinner. They must stay the same length and order as timeZoneIds,
		// because a selected position is used as an index into the id list.
		String[] timeZoneNames = { "(UTC-12:00) International Date Line West",
				"(UTC-11:00) Coordinated Universal Time-11",
				"(UTC-10:00) Hawaii", "(UTC-09:00) Alaska",
				"(UTC-08:00) Baja California",
				"(UTC-08:00) Pacific Time (US & Canada)", "(UTC-07:00) Arizona",
				"(UTC-07:00) Chihuahua, La Paz, Mazatlan",
				"(UTC-07:00) Mountain Time (US &amp; Canada)",
				"(UTC-06:00) Central America",
				"(UTC-06:00) Central Time (US & Canada)",
				"(UTC-06:00) Guadalajara, Mexico City, Monterrey",
				"(UTC-06:00) Saskatchewan", "(UTC-05:00) Bogota, Lima, Quito",
				"(UTC-05:00) Eastern Time (US & Canada)",
				"(UTC-05:00) Indiana (East)", "(UTC-04:30) Caracas",
				"(UTC-04:00) Asuncion", "(UTC-04:00) Atlantic Time (Canada)",
				"(UTC-04:00) Cuiaba",
				"(UTC-04:00) Georgetown, La Paz, Manaus, San Juan",
				"(UTC-04:00) Santiago", "(UTC-03:30) Newfoundland",
				"(UTC-03:00) Brasilia", "(UTC-03:00) Buenos Aires",
				"(UTC-03:00) Cayenne, Fortaleza", "(UTC-03:00) Greenland",
				"(UTC-03:00) Montevideo", "(UTC-03:00) Salvador",
				"(UTC-02:00) Coordinated Universal Time-02",
				"(UTC-02:00) Mid-Atlantic", "(UTC-01:00) Azores",
				"(UTC-01:00) Cape Verde Is.", "(UTC) Casablanca",
				"(UTC) Coordinated Universal Time", "(UTC) Dublin, Edinburgh, Lisbon, London",
				"(UTC) Monrovia, Reykjavik",
				"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
				"(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, "
						+ "Prague",
				"(UTC+01:00) Brussels, Copenhagen, Madrid, Paris",
				"(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
				"(UTC+01:00) West Central Africa", "(UTC+01:00) Windhoek",
				"(UTC+02:00) Amman", "(UTC+02:00) Athens, Bucharest",
				"(UTC+02:00) Beirut", "(UTC+02:00) Cairo",
				"(UTC+02:00) Damascus", "(UTC+02:00) Harare, Pretoria",
				"(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius",
				"(UTC+02:00) Istanbul", "(UTC+02:00) Jerusalem",
				"(UTC+02:00) Nicosia", "(UTC+03:00) Baghdad",
				"(UTC+03:00) Kaliningrad, Minsk", "(UTC+03:00) Kuwait, Riyadh",
				"(UTC+03:00) Nairobi", "(UTC+03:30) Tehran",
				"(UTC+04:00) Abu Dhabi, Muscat", "(UTC+04:00) Baku",
				"(UTC+04:00) Moscow, St. Petersburg, Volgograd",
				"(UTC+04:00) Port Louis", "(UTC+04:00) Tbilisi",
				"(UTC+04:00) Yerevan", "(UTC+04:30) Kabul",
				"(UTC+05:00) Islamabad, Karachi", "(UTC+05:00) Tashkent",
				"(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
				"(UTC+05:30) Sri Jayawardenepura", "(UTC+05:45) Kathmandu",
				"(UTC+06:00) Astana", "(UTC+06:00) Dhaka",
				"(UTC+06:00) Ekaterinburg", "(UTC+06:30) Yangon (Rangoon)",
				"(UTC+07:00) Bangkok, Hanoi, Jakarta", "(UTC+07:00) Novosibirsk",
				"(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
				"(UTC+08:00) Krasnoyarsk", "(UTC+08:00) Kuala Lumpur, Singapore",
				"(UTC+08:00) Perth", "(UTC+08:00) Taipei",
				"(UTC+08:00) Ulaanbaatar", "(UTC+09:00) Irkutsk",
				"(UTC+09:00) Osaka, Sapporo, Tokyo", "(UTC+09:00) Seoul",
				"(UTC+09:30) Adelaide", "(UTC+09:30) Darwin",
				"(UTC+10:00) Brisbane",
				"(UTC+10:00) Canberra, Melbourne, Sydney",
				"(UTC+10:00) Guam, Port Moresby", "(UTC+10:00) Hobart",
				"(UTC+10:00) Yakutsk", "(UTC+11:00) Solomon Is., New Caledonia",
				"(UTC+11:00) Vladivostok", "(UTC+12:00) Auckland, Wellington",
				"(UTC+12:00) Coordinated Universal Time+12", "(UTC+12:00) Fiji",
				"(UTC+12:00) Magadan",
				"(UTC+12:00) Petropavlovsk-Kamchatsky - Old",
				"(UTC+13:00) Nuku&#39;alofa", "(UTC+13:00) Samoa" };

		String[] timeZoneIds = { "Dateline Standard Time", "UTC-11",
				"Hawaiian Standard Time", "Alaskan Standard Time",
				"Pacific Standard Time (Mexico)", "Pacific Standard Time",
				"US Mountain Standard Time", "Mountain Standard Time (Mexico)",
				"Mountain Standard Time", "Central America Standard Time",
				"Central Standard Time", "Central Standard Time (Mexico)",
				"Canada Central Standard Time", "SA Pacific Standard Time",
				"Eastern Standard Time", "US Eastern Standard Time",
				"Venezuela Standard Time", "Paraguay Standard Time",
				"Atlantic Standard Time", "Central Brazilian Standard Time",
				"SA Western Standard Time", "Pacific SA Standard Time",
				"Newfoundland Standard Time", "E. South America Standard Time",
				"Argentina Standard Time", "SA Eastern Standard Time",
				"Greenland Standard Time", "Montevideo Standard Time",
				"Bahia Standard Time", "UTC-02", "Mid-Atlantic Standard Time",
				"Azores Standard Time", "Cape Verde Standard Time",
				"Morocco Standard Time", "UTC", "GMT Standard Time",
				"Greenwich Standard Time", "W. Europe Standard Time",
				"Central Europe Standard Time", "Romance Standard Time",
				"Central European Standard Time",
				"W. Central Africa Standard Time", "Namibia Standard Time",
				"Jordan Standard Time", "GTB Standard Time",
				"Middle East Standard Time", "Egypt Standard Time",
				"Syria Standard Time", "South Africa Standard Time",
				"FLE Standard Time", "Turkey Standard Time",
				"Israel Standard Time", "E. Europe Standard Time",
				"Arabic Standard Time", "Kaliningrad Standard Time",
				"Arab Standard Time", "E. Africa Standard Time",
				"Iran Standard Time", "Arabian Standard Time",
				"Azerbaijan Standard Time", "Russian Standard Time",
				"Mauritius Standard Time", "Georgian Standard Time",
				"Caucasus Standard Time", "Afghanistan Standard Time",
				"Pakistan Standard Time", "West Asia Standard Time",
				"India Standard Time", "Sri Lanka Standard Time",
				"Nepal Standard Time", "Central Asia Standard Time",
				"Bangladesh Standard Time", "Ekaterinburg Standard Time",
				"Myanmar Standard Time", "SE Asia Standard Time",
				"N. Central Asia Standard Time", "China Standard Time",
				"North Asia Standard Time", "Singapore Standard Time",
				"W. Australia Standard Time", "Taipei Standard Time",
				"Ulaanbaatar Standard Time", "North Asia East Standard Time",
				"Tokyo Standard Time", "Korea Standard Time",
				"Cen. Australia Standard Time", "AUS Central Standard Time",
				"E. Australia Standard Time", "AUS Eastern Standard Time",
				"West Pacific Standard Time", "Tasmania Standard Time",
				"Yakutsk Standard Time", "Central Pacific Standard Time",
				"Vladivostok Standard Time", "New Zealand Standard Time",
				"UTC+12", "Fiji Standard Time", "Magadan Standard Time",
				"Kamchatka Standard Time", "Tonga Standard Time",
				"Samoa Standard Time" };
		
		// Wraps the ids as a list so the stored id can be found with indexOf and a selected
		// position turned back into an id.
		timeZoneShow = Arrays.asList(timeZoneIds);

		linearLayout = new LinearLayout(Setting.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeZoneNames);

		spinner1 = new Spinner(this);
		spinner1.setAdapter(aa);
		// Preselects the entry whose id equals the stored user time zone.
		spinner1.setSelection(timeZoneShow.indexOf(timeZone));

		linearLayout.addView(spinner1);

		builder = new AlertDialog.Builder(Setting.this);

		builder.setTitle(getResources().getString(R.string.user_timezone))
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int p) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								command = "UpdateDeviceTimeZone";
								// Kept until the id 3 reply arrives, because AppData is updated
								// only after the server confirms.
								bakTimeZone = timeZoneShow.get(spinner1
										.getSelectedItemPosition());

								WebService ws = new WebService(Setting.this,
										3,
										(String) getResources().getText(
												R.string.loading),
										"UpdateUserTimeZone");

								HashMap<String, Object> property = new HashMap<String, Object>();

								property.put("UserID",
										AppData.GetInstance(Setting.this)
												.getUserId());
								property.put(
										"TimeZone",
										timeZoneShow.get(spinner1
												.getSelectedItemPosition()));

								ws.addWebServiceListener(Setting.this);
								ws.SyncGet(property);

							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Sends the watch language and a time zone value as one LZ command in the form
	 * "languageId,timeZone".
	 */
	private void languageAndTimeZone() {
		linearLayout = new LinearLayout(Setting.this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Position 0 is English and position 1 is Chinese. The switch below maps positions to the
		// ids the command carries.
		String[] items = new String[7];
		items[0] = "Language-English";
		items[1] = "语言-中文";
		items[2] = "Língua-Portuguesa";
		items[3] = "Ldioma-Español";
		items[4] = "Sprache-Deutsch";
		items[5] = "Dil-Türkçe";
		items[6] = "Gôn ngữ-Tiếng Việt";

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);

		spinner1 = new Spinner(this);
		spinner1.setAdapter(aa);

		linearLayout.addView(spinner1);

		input1 = new EditText(Setting.this);
		input1.setHint(getResources().getString(R.string.timeZone));
		input1.setFocusable(true);
		input1.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

		linearLayout.addView(input1);

		builder = new AlertDialog.Builder(Setting.this);

		builder.setTitle(getResources().getString(R.string.languageAndTimeZone))
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int p) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int languageId = 0;

								// The ids are not the spinner positions after position 1. For
								// example, position 2 sends 3 and position 5 sends 7.
								switch (spinner1.getSelectedItemPosition()) {
								case 0:
									languageId = 0;
									break;
								case 1:
									languageId = 1;
									break;
								case 2:
									languageId = 3;
									break;
								case 3:
									languageId = 4;
									break;
								case 4:
									languageId = 5;
									break;
								case 5:
									languageId = 7;
									break;
								case 6:
									languageId = 8;
									break;
								default:
									break;
								}
								String input1Str = input1.getText().toString();
								// An empty time zone opens a fresh copy of the dialog instead of
								// sending, so the language choice starts over. A filled one sends,
								// for example, position 1 with "8" as "1,8".
								if (input1Str.length() == 0) {
									languageAndTimeZone();
								} else {
									sendCommand("LZ", languageId + ","
											+ input1Str, 1);
								}
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Records the command type for reply matching, then calls SendCommandByAPP for the selected
	 * device. id chooses the reply branch: 1 starts polling and 10 only shows a toast.
	 */
	private void sendCommand(String commandType, String content1, int id) {
		command = commandType;

		WebService ws = new WebService(this, id, true, "SendCommandByAPP");

		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", commandType);
		property.put("Model", 0);
		property.put("Paramter", content1);

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Draws one row per title in list, showing the title and its icon from iconMap.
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
			// Returns the position itself, because rows have no separate data object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowLayout;

			// Reuses a recycled row when the list offers one, and inflates a new row only when
			// there is none.
			if (convertView == null) {
				rowLayout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.command_send_item, parent, false);
			} else {
				rowLayout = (RelativeLayout) convertView;
			}

			ImageView iv = (ImageView) rowLayout.findViewById(R.id.iv1);
			// The map value is unboxed to an int, so each title in list needs an entry in iconMap.
			iv.setImageResource(iconMap.get(list.get(position)));

			TextView textView_name = ((TextView) rowLayout
					.findViewById(R.id.textView_name));

			textView_name.setText(list.get(position));
			return rowLayout;
		}
	}

	/**
	 * Handles all web replies on this screen, dispatching on the listener id fixed when each
	 * request was created.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Settings load. Fields change only when state is 0. A JSONException stops partway, and
		// fields assigned before the failing key keep their new values.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");

				if (state == 0) {

					// An empty bmd, uploadTime or workTime from the server keeps the current
					// value, so the default 30 or 10 survives an empty field.
					if (jsonObject.getString("bmd").length() > 0) {
						bmd = jsonObject.getString("bmd");
					}

					sos1 = jsonObject.getString("sos1");
					sos2 = jsonObject.getString("sos2");
					sos3 = jsonObject.getString("sos3");
					centerPhone = jsonObject.getString("centerPhone");

					if (jsonObject.getString("uploadTime").length() > 0) {
						uploadTime = Integer.parseInt(jsonObject
								.getString("uploadTime"));
					}
					if (jsonObject.getString("workTime").length() > 0) {
						workTime = Integer.parseInt(jsonObject
								.getString("workTime"));
					}
					remove = Integer.parseInt(jsonObject.getString("remove"));

					clock = jsonObject.getString("clock");
					// Only the exact string "True" switches the pedometer flag on. Any other value
					// gives 0.
					jbqkg = jsonObject.getString("jbqkg").equals("True") ? 1 : 0;//pedometerIsOpen
					dhb = jsonObject.getString("dhb");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (id == 1) {
			// The negative codes each map to their own toast and leave every live field unchanged.
			// Any other reply is taken as the new command's numeric id.
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				// Both the short code and the named type are accepted for the same field. Only the
				// value of the most recent command is committed.
				if (command.equals("S2") || command.equals("CENTER")) {
					centerPhone = bakcenterPhone;
				} else if (command.equals("S8") || command.equals("SOS")) {
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				} else if (command.equals("WORKTIME")) {
					workTime = bakWorkTime;
				} else if (command.equals("D1") || command.equals("UPLOAD")) {
					uploadTime = bakuploadTime;
				} else if (command.equals("REMOVE")) {
					remove = bakremove;
				} else if (command.equals("WHITELIST1")) {
					bmd = bakbmd;
				} else if (command.equals("PEDO")) {
					jbqkg = bakjbqkg;
					System.out.println(jbqkg + "");
				} else if (command.equals("PHB")) {
					dhb = bakdhb;
				}
				// The waiting dialog is posted through a handler so it is created on the thread
				// that owns that handler.
				loadingDialogHandler.sendEmptyMessage(0);

				// Cancels any earlier timeout so only one 50 s timeout is pending at a time.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}

				// 50秒未响应则移除dialog
				timer = new Timer();
				// Runs on the Timer's own thread. Looper.prepare is needed there because a Toast
				// cannot be created on a thread without a looper.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Looper.prepare();
						// A null dialog means polling has already ended with success, failure or
						// timeout, so no timeout toast is shown.
						if (loadingProgressDialog != null) {
							Toast.makeText(Setting.this,
									R.string.commandsendtimeout, 3000).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						timer = null;
						// The looper runs only while the timeout toast shows, then lets the timer
						// thread end.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Looper.myLooper().quit();
							}
						}, 5000);
						Looper.loop();
					}
				}, 50 * 1000);

				// The first GetResponse request counts as poll 1. Retries happen at 2 and 3, so at
				// most three polls are made per command.
				getResponseTimes = 1;
				// The success reply is the command id, for example "1234" becomes 1234, which
				// getResponseHandler sends as CommandID.
				commandId = Integer.parseInt(result);

				getResponseHandler.sendEmptyMessage(0);

			}

		} else if (id == 10) {
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				if (command.equals("S2") || command.equals("CENTER")) {
					centerPhone = bakcenterPhone;
				} else if (command.equals("S8")) {
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				} else if (command.equals("D1")) {
					uploadTime = bakuploadTime;
				}
				Toast.makeText(Setting.this, R.string.commandsending, 3000)
						.show();
			}
		} else if (id == 2) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				int state = jsonObject.getInt("state");

				if (state == 0) {
					int isResponse = jsonObject.getInt("isResponse");

					if (isResponse == 0) {
						if (getResponseTimes < 3) {
							try {
								// Waits 5 s before posting the next poll, so three polls span
								// roughly 10 s of waiting plus request time.
								Thread.sleep(5 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(Setting.this,
									R.string.commandsendtimeout, 3000).show();

							if (timer != null) {
								timer.cancel();
								timer.purge();
							}

							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(Setting.this,
								R.string.commandsendsuccess, 3000).show();

						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);

						// The reload is started through runOnUiThread so its WebService is created
						// on the main thread, whichever thread delivered this reply.
						runOnUiThread(new Runnable() { public void run() { loadData(); } });
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, 3000)
							.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 3) {
			// Only the reply "1" counts as saved. Then the pending id is stored as the user time
			// zone in AppData.
			if (result.equals("1")) {
				AppData.GetInstance(Setting.this).setUserTimeZone(bakTimeZone);
			} else {
				Toast.makeText(Setting.this, R.string.save_unsuccessfully, 3000)
						.show();
			}
		}
	}

	/**
	 * Opens the wait-for-response dialog. It is not cancelable, so only
	 * loadingDialogDismissHandler or closing the screen removes it.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the wait dialog and clears the field. That null is what tells the timeout task the
	 * wait has already ended.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The pending 50 s timeout for the current command, or null. The timeout task clears it after
	 * firing, and new sends and finished polls cancel it.
	 */
	Timer timer;

	/**
	 * Sends one GetResponse request for commandId, with the app's stored time zone, as listener id
	 * 2. The reply drives the retry count in onWebServiceReceive.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				WebService ws = new WebService(Setting.this, 2, false,
						"GetResponse");

				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones",
						AppData.GetInstance(Setting.this).getTimeZone());

				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(property);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Request code for PhoneBook. Request code 1 is used for the Clock screen.
	 */
	private final int PHONEBOOK = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHONEBOOK:
			if (resultCode == RESULT_OK) {
				// Stored before sending so that a successful PHB reply can copy it into dhb.
				bakdhb = data.getStringExtra("dhbs");
				sendCommand("PHB", data.getStringExtra("dhbs"), 1);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				// The Clock screen's "data" extra is sent unchanged. The clock field is refreshed
				// by the reload that runs after the device confirms.
				sendCommand("REMIND", data.getStringExtra("data"), 1);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending timeout so it cannot show its toast or touch the dialog after this
		// screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
