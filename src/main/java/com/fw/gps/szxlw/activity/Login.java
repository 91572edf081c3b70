/*
 * Runs the login screen: it checks the input, sends a "Login" web service call, and on success
 * fetches the user's device list before opening Main. Both calls report back through
 * onWebServiceReceive, and the id given to each WebService (0 for login, 1 for device list)
 * decides which branch handles the reply. Preferences in AppData are shared across steps: the map
 * type, the remember flag, the credentials, the user id and the selected device are all read and
 * written there. From this screen the user can also reach registration and adding a device,
 * chained through onActivityResult and the REGISTER and ADDDEVICE request codes.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener, WebService.WebServiceListener  {
	
	private EditText editText_UserName, editText_Password;
	private Button button_login;
	private Button tv_reg;
	private CheckBox checkBox_Remember;
	private Spinner spinner_mapType;
	/**
	 * Holds the most recently parsed reply, and it is reassigned as parsing goes on. After a
	 * successful login it holds the nested userInfo object, and the update dialog's cancel button
	 * reads it from here when clicked.
	 */
	JSONObject jsonObject;
	private final static int REGISTER = 1;
	private final static int ADDDEVICE = 2;
	private ProgressDialog loadingProgressDialog;
    
	/**
	 * Builds and shows a new spinner dialog that cannot be cancelled each time it gets a message,
	 * and stores it in loadingProgressDialog so loadingDialogDismissHandler can close it.
	 */
	private Handler loadingDialogHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try
            {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(Login.this);               

                loadingProgressDialog.setMessage(getResources().getString(R.string.loading));            
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };
    
    /**
     * Closes whichever dialog loadingDialogHandler created last. The null check covers the case
     * where no message has yet been sent to show one.
     */
    private Handler loadingDialogDismissHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try
            {
                super.handleMessage(msg);
                if (loadingProgressDialog != null)
                {
                	loadingProgressDialog.dismiss();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };
    
    /**
     * Shows the network error toast on the thread this handler is bound to.
     */
    private Handler loadingErrorHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try
            {
                super.handleMessage(msg);
                Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };
   
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		// Inflates two tab views, one for username and one for plate, and sets their icon and
		// label. Neither view is attached to the layout within this method.
		LayoutInflater mInflater = LayoutInflater.from(this);
        View _view_loginbyUsername = mInflater.inflate(
                R.layout.tab_item_view, null);

        TextView _textView_loginbyUsername = (TextView) _view_loginbyUsername
                .findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_loginbyUsername = (ImageView) _view_loginbyUsername
                .findViewById(R.id.tab_item_view_imageview);

        _imageView_loginbyUsername.setImageResource(R.drawable.login_tab_account);
        _textView_loginbyUsername.setText(R.string.loginbyUserName);

        mInflater = LayoutInflater.from(this);
        View _view_loginbyPlate = mInflater.inflate(R.layout.tab_item_view, null);

        TextView _textView_loginbyPlate = (TextView) _view_loginbyPlate
                .findViewById(R.id.tab_item_view_textview);
        ImageView _imageView_loginbyPlate = (ImageView) _view_loginbyPlate
                .findViewById(R.id.tab_item_view_imageview);

        _imageView_loginbyPlate.setImageResource(R.drawable.login_tab_car);
        _textView_loginbyPlate.setText(R.string.loginbyPlate);
        
		editText_UserName = (EditText)findViewById(R.id.editText_UserName);
        editText_Password = (EditText)findViewById(R.id.editText_Password);
        
        spinner_mapType = (Spinner)findViewById(R.id.spinner_mapType);
        
        ArrayAdapter<String> mapTypeAdapter;
        
        // Only a Chinese system language offers a second map entry. Elsewhere the spinner has a
        // single item.
        if (this.getResources().getConfiguration().locale.getLanguage().indexOf("zh") > -1) // 判断当前系统是否为中文;
        {
        	String[] mapType =  {this.getResources().getString(R.string.googleMap), this.getResources().getString(R.string.baiduMap)};
        	mapTypeAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, mapType);
        } else {
        	String[] mapType =  {this.getResources().getString(R.string.googleMap)};
        	mapTypeAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, mapType);
        }
        
        spinner_mapType.setAdapter(mapTypeAdapter);
        
        
        // The stored map type is 1-based, matching spinner position + 1. For example, with two
        // entries and a stored 2, index 1 is selected. If the stored value is 0, or only one entry
        // exists, the last entry is chosen and saved: in a Chinese locale that gives type 2,
        // otherwise type 1.
        if (AppData.GetInstance(this).getMapType() > 0 && spinner_mapType.getCount() > 1) {
        	spinner_mapType.setSelection(AppData.GetInstance(this).getMapType() - 1);
        } else {
        	AppData.GetInstance(this).setMapType(spinner_mapType.getCount());
        	spinner_mapType.setSelection(spinner_mapType.getCount() - 1);
        }
        spinner_mapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // Saves the choice as position + 1, so the first entry is type 1. onClick reads
                // type 1 to decide whether Google Maps must be installed.
                AppData.GetInstance(Login.this).setMapType(position+1);
                TextView tView = (TextView)view;
                tView.setTextColor(Color.rgb(102, 100, 101));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        
        checkBox_Remember = (CheckBox)findViewById(R.id.checkBox_Remember);
        checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());
        button_login = (Button)findViewById(R.id.button_login);
        button_login.setOnClickListener(this);
        editText_UserName.setHint(R.string.input_username);
        // Fills in the saved credentials only when the remember flag was set. onWebServiceReceive
        // stores them after a successful login and blanks them otherwise.
        if (AppData.GetInstance(this).getLoginRemember())
        {
        	editText_UserName.setText(AppData.GetInstance(this).getUserName());
        	editText_Password.setText(AppData.GetInstance(this).getUserPass());
        }
        tv_reg = (Button)findViewById(R.id.tv_reg);
	    tv_reg.setOnClickListener(new View.OnClickListener() {
					
	    @Override
				public void onClick(View v) {
					
					Intent intent_register = new Intent(Login.this, Register.class);
					startActivityForResult(intent_register, REGISTER);				
					
				}
			});
	}

	/**
	 * Handles the login button. If map type 1 is selected and the packages checked by
	 * isGoogleMapsInstalled are missing, the login is blocked.
	 */
	public void onClick(View view) {
		
        if(AppData.GetInstance(this).getMapType() == 1 && !isGoogleMapsInstalled())
        {
            Toast.makeText(this, R.string.not_support_google_map, 3000).show();
        } else {
        	// The remember flag is saved before the input is checked, so it persists even if the
        	// fields turn out to be empty.
        	AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());
        	String userName = editText_UserName.getText().toString().trim();
        	String password = editText_Password.getText().toString().trim();
        	
        	if (userName == null || userName.length() == 0) {
        		Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
        		return;
        	}
        	if (password == null || password.length() == 0) {
        		Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
        		return;
        	}
        	
        	// The id 0 sends the reply to the login branch of onWebServiceReceive. LoginType 0 is
        	// sent along with the trimmed name and password.
        	WebService ws = new WebService(this, 0, (String) this.getResources().getText(R.string.loging), "Login");
        	HashMap<String, Object> property = new HashMap<String, Object>();
        	property.put("Name", userName);
        	property.put("Pass", password);
        	property.put("LoginType", 0);
        	ws.addWebServiceListener(this);
        	ws.SyncGet(property);
        }

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back opens the exit dialog only on the first key event, so holding the key down does
            // not stack dialogs.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
            	dialog();
            }  
            // Back is always consumed, so the activity is never finished by the default handling.
            // Other keys go to the superclass.
            return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }  
	
	protected void dialog() {   

        AlertDialog.Builder builder = new AlertDialog.Builder(this);   
        builder.setMessage(R.string.sure_to_exit);   
        builder.setTitle(R.string.notice);   
        builder.setPositiveButton(R.string.confirm,    
                new DialogInterface.OnClickListener() {   
                    public void onClick(DialogInterface dialog, int which) {   
                        dialog.dismiss();   
                        // Confirming kills the whole app process rather than finishing this
                        // activity.
                        android.os.Process.killProcess(android.os.Process.myPid()); 
                    }
                });   
        builder.setNegativeButton(R.string.cancel,    
                new DialogInterface.OnClickListener() {   
                    public void onClick(DialogInterface dialog, int which) {   
                        dialog.dismiss();   
                    }   
                });   
        builder.create().show(); 
	} 

	/**
	 * Routes each reply by the id given to its WebService: 0 for login, 1 for the device list, 2
	 * for a plain integer. Any JSON parsing failure in any branch shows the data error toast.
	 */
	public void onWebServiceReceive(String methodName, int id, String data) {
		try {
			if (id == 0) {
				jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				// State 0 means the login was accepted. Only then are the credentials saved (if
				// remember is checked) or cleared.
				if (state == 0) {
					if ( checkBox_Remember.isChecked() ) {
						AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
						AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					} else {
						AppData.GetInstance(this).setUserName("");
						AppData.GetInstance(this).setUserPass("");
					}

					String version = getVersion();
					jsonObject = new JSONObject(jsonObject.getString("userInfo"));
					// Compares the server version with the app's versionName as decimal numbers;
					// for example, "2.1" is greater than "2.0". If getVersion returned null, the
					// check is skipped and login continues.
					if (version != null && Double.parseDouble(jsonObject.getString("version")) > Double.parseDouble(version)) {
						final String url = jsonObject.getString("url");
						AlertDialog.Builder builder = new AlertDialog.Builder(this);   
				        builder.setMessage(R.string.find_new_version);   
				        builder.setTitle(R.string.notice);   
				        builder.setPositiveButton(R.string.confirm,    
				                new DialogInterface.OnClickListener() {   
				                    public void onClick(DialogInterface dialog, int which) {   
				                        UpdateManager um = new UpdateManager(Login.this);
				                        um.showNoticeDialog(url); 
				                    }
				                });   
				        builder.setNegativeButton(R.string.cancel,    
				                new DialogInterface.OnClickListener() {   
				                    public void onClick(DialogInterface dialog, int which) {   
				                        dialog.dismiss(); 
				                        // Declining the update still finishes the login, using the
				                        // userInfo object held in the jsonObject field.
				                        doLogin(jsonObject);
				                    }   
				                });   
				        builder.create().show();
					} else {
						doLogin(jsonObject);
					}
				} else {
					Toast.makeText(this, R.string.username_or_password_error, 3000).show();
				}
			} else if (id == 1) {
				jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					Application app = (Application)this.getApplication();
					// Stores the device array and the raw reply in the Application object. The
					// loop below then reads the array back through the static getter.
					app.SetDeviceListArray(jsonObject.getJSONArray("arr"), data);
					// Clears the saved selection first and restores it only if the old id is still
					// in the new list. For example, with a saved id 57 and ids [12, 57], 57 stays
					// selected; with [12, 30] the fallback below picks 12.
					int deviceId = AppData.GetInstance(this).getSelectedDevice();
					AppData.GetInstance(this).setSelectedDevice(0);

					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
						JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
						if ( deviceId != item.getInt("id") ) {
							continue;
						}
						AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
						AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
						AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
						AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
						break;
					}
					
					// Falls back to the first device when the saved one is gone. If the list is
					// empty, the selected device stays 0.
					if ( AppData.GetInstance(this).getSelectedDevice() == 0 && Application.GetDeviceListArray().length() > 0) {
						JSONObject item = Application.GetDeviceListArray().getJSONObject(0);
						AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
						AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
						AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
						AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
					}
					Intent _intent = new Intent();
					_intent.setClass(this, Main.class);
					this.startActivity(_intent);
					finish();
				} else if (state == 2002) {
					this.addDeviceDialog();
				    Toast.makeText(this, R.string.nodevice, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}else if (id == 2) {
				// Here the reply is parsed as an integer, and a value above zero counts as
				// success.
				if ( Integer.parseInt(data) > 0) {
					Toast.makeText(this, R.string.add_device_suc, 3000).show();
				} else {
					Toast.makeText(this, R.string.sure_device_online, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Asks whether to open AddDevice. Cancel only closes the dialog; confirm starts AddDevice with
	 * the ADDDEVICE code, and its result is handled in onActivityResult.
	 */
	private void addDeviceDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.add_device));	
		builder.setNegativeButton(this.getResources().getString( R.string.cancel), new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				
			}

		});

		builder.setPositiveButton(this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						Intent addDeviceIntent = new Intent(Login.this,AddDevice.class);
						startActivityForResult(addDeviceIntent, ADDDEVICE);
					}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Applies the userInfo settings and then requests the device list. The two try blocks are
	 * separate, so a missing warnStr leaves the alert settings unchanged but the device list is
	 * still requested.
	 */
	private void doLogin(JSONObject jsonObject) {
		try {
			String warnStr = jsonObject.getString("warnStr");
			if (warnStr == null || warnStr.length() == 0) {
				// The default string has 13 dash-separated fields, and the fields read below go up
				// to index 12.
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String[] warnArray = warnStr.split("-");
			// Fields 0, 1 and 2 map to the three alert flags, where "1" means on. With the default
			// string, all three are off.
			AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(warnArray[0]) == 1);
			AppData.GetInstance(this).setAlertSound(Integer.parseInt(warnArray[1]) == 1);
			AppData.GetInstance(this).setAlertVibration(Integer.parseInt(warnArray[2]) == 1);
			// Builds a four-character string from fields 10, 4, 11 and 12 in that order, each
			// inverted so that "1" becomes "0". The default string, which has all four fields set
			// to 1, gives "0000".
			StringBuilder alertSet = new StringBuilder();
			alertSet.append(Integer.parseInt(warnArray[10]) == 1? "0" : "1");
			alertSet.append(Integer.parseInt(warnArray[4]) == 1? "0" : "1");
			alertSet.append(Integer.parseInt(warnArray[11]) == 1? "0" : "1");
			alertSet.append(Integer.parseInt(warnArray[12]) == 1? "0" : "1");
			AppData.GetInstance(this).setAlarmSet(alertSet.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			int userId = jsonObject.getInt("userID");
			// When a different user logs in, the previous user's device selection is cleared so it
			// cannot carry over.
			if ( AppData.GetInstance(this).getUserId() != userId) {
				AppData.GetInstance(this).setSelectedDevice(0);
				AppData.GetInstance(this).setSelectedDeviceName(null);
			}
			AppData.GetInstance(this).setUserId(userId);
			AppData.GetInstance(this).setTimeZone(jsonObject.getString("timeZone"));
			
			// The id 1 sends the reply to the device-list branch. It asks for page 1 with a page
			// size of 10000, plus the system language code.
			WebService ws = new WebService(this, 1, (String) this.getResources().getText(R.string.loading), "GetDeviceList");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("ID", AppData.GetInstance(this).getUserId());
			property.put("PageNo", 1);
			property.put("PageCount", 10000);
			property.put("TypeID", 0);
			property.put("IsAll", true);
			property.put("Language", this.getResources().getConfiguration().locale.getLanguage());
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    public boolean isGoogleMapsInstalled()
    {
        boolean isGoogleMapsInstalled = false;
        try
        {
            // Both packages must be present. The first lookup that fails throws
            // NameNotFoundException and gives false.
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            isGoogleMapsInstalled = true;

        } catch (PackageManager.NameNotFoundException e)
        {
            isGoogleMapsInstalled = false;
        }
        return isGoogleMapsInstalled;
    }
	
    /**
     * Returns the app's versionName, or null if the lookup throws. onWebServiceReceive treats null
     * as "skip the update check".
     */
    public String getVersion() {  
        try {  
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);  
            return info.versionName;
        } catch (Exception e) {  
            e.printStackTrace();  
            return null;
        }  
    } 
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Intent addDeviceIntent;
        switch (requestCode)
        {
        // After a successful registration, the user goes straight on to adding a device.
        case REGISTER:
            if (resultCode == RESULT_OK)
            {
			   addDeviceIntent = new Intent(Login.this,AddDevice.class);
			    startActivityForResult(addDeviceIntent, ADDDEVICE);
            }
            break;
            
        case ADDDEVICE:
            // Any result other than OK from AddDevice, including a back press, shows the reminder
            // toast.
            if (resultCode != RESULT_OK)
            {
            	Toast.makeText(Login.this, R.string.add_device_fist, 3000).show();     
            }
        break;    
        }
    }

    @Override    
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down event, the keyboard is hidden if the focused view is an EditText and
        // the touch lands outside it. The event is then still dispatched as normal.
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
 
        // Other actions go to the window first, and to onTouchEvent only if no view consumes them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
 
    /**
     * Returns true only when v is an EditText and the touch lies outside its bounds in the window.
     * For example, a field at left 100 and 200 wide spans x from 100 to 300, so a touch at x 50
     * returns true. The comparisons are strict, so a touch exactly on an edge counts as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
             int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {

                return false;
            } else {
                return true;
            }
        }
        // A null or non-EditText focus never hides the keyboard.
        return false;
    }

}
