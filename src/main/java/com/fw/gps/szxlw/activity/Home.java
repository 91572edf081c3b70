/*
 * Shows the home screen for the selected tracking device: a grid of feature buttons spread over
 * one or two swipeable pages, and a title and alarm banner refreshed from a web service. onCreate
 * builds the HomeItem list, pads it to whole rows of three and lays it into table rows, with the
 * first nine cells on the left page. onResume starts a background loop that posts to gethandler
 * every 10 seconds. gethandler sends a GetDeviceStatus request, and the reply is handled in
 * onWebServiceReceive. onPause interrupts the loop, and horizontal flings switch pages through the
 * GestureDetector callbacks.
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.model.HomeItem;
import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements WebService.WebServiceListener,
		GestureDetector.OnGestureListener {

	/**
	 * Minimum horizontal travel, in raw pixels rather than dp, between the down and up events of a
	 * fling before onFling changes page.
	 */
	private static final int FLING_MIN_DISTANCE = 100;

	private GestureDetector detector;

	private ViewFlipper flipper;

	private ImageView iv_dot;

	TextView textView_Title;
	TextView textView_alarm;

	LinearLayout linearlayout_alarm;
	/**
	 * Grid entries in display order; entries padded in with title 0 become blank cells that fill
	 * out the last row.
	 */
	private List<HomeItem> listHome;

	/**
	 * 获取数据
	 */
	private Thread getThread = null;
	/**
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread; the polling thread only signals it, and the request is built and sent here.
	 */
	private Handler gethandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebService ws = new WebService(Home.this , 0,null,"GetDeviceStatus") ;
				HashMap<String, Object> property = new HashMap<String, Object>();
			    property.put("DeviceID", AppData.GetInstance(Home.this).getSelectedDevice()) ;
			    property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone()) ;
			    property.put("FilterWarn", AppData.GetInstance(Home.this).getAlarmSet()) ;
			    property.put("Language", Home.this.getResources().getConfiguration().locale.getLanguage()) ;
			    ws.addWebServiceListener(Home.this);
			    // The response is handled by onWebServiceReceive, because this activity was
			    // registered as the listener on the line above.
			    ws.SyncGet(property) ;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		
		textView_Title = (TextView)findViewById(R.id.textView_Title) ;
		
		linearlayout_alarm = (LinearLayout)findViewById(R.id.linearlayout_alarm) ;
		// Stays hidden until a status response carries non-empty warning text.
		linearlayout_alarm.setVisibility(View.GONE);
		
		textView_alarm = (TextView)findViewById(R.id.textView_alarm) ;
		
		iv_dot = (ImageView) findViewById(R.id.iv_dot);

		findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent _intent = new Intent();
				_intent.setClass(Home.this,DeviceMessage.class);
				startActivity(_intent);				
			}
		});
		
		// This activity is the gesture listener, and onTouchEvent hands it every touch so that
		// onFling can fire.
		detector = new GestureDetector(this);

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		LinearLayout left = (LinearLayout) getLayoutInflater().inflate(
				R.layout.home_left, null);

		LinearLayout right = (LinearLayout) getLayoutInflater().inflate(
				R.layout.home_right, null);

		// Only the left page is added here; the right page is added after the grid is built, and
		// only if it holds items.
		flipper.addView(left);

		listHome = new LinkedList<HomeItem>();

		// 位置追踪
		AddList(R.drawable.tracking, R.string.Tracking,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent() ;
						// Map type 1 opens the DeviceTrackingG screen and any other value opens
						// DeviceTracking; Loading sets type 1 for locales whose language is not
						// Chinese.
						if(AppData.GetInstance(Home.this).getMapType() == 1)
						{
							_intent.setClass(Home.this, DeviceTrackingG.class);	
						}
						else
						{
							_intent.setClass(Home.this, DeviceTracking.class);
						}
						startActivity(_intent);
					}
				});
		// 历史轨迹
		AddList(R.drawable.history, R.string.History,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceHistory.class);
						startActivity(_intent);
					}
				});
		// 电子围栏
		AddList(R.drawable.electronic, R.string.safe_region,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceZone.class);
						startActivity(_intent);
					}
				});
		// 指令中心
		AddList(R.drawable.command, R.string.Command,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Setting.class);
						startActivity(_intent);
					}
				});
		// 消息中心
		AddList(R.drawable.message, R.string.DeviceMessage,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceMessage.class);
						startActivity(_intent);
					}
				});
		// 实时监听
		AddList(R.drawable.voice, R.string.voice,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, VoiceComm.class);
						startActivity(_intent);
					}
				});
		// 计步器
		AddList(R.drawable.pedometer, R.string.pedometer,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Pedometer.class);
						startActivity(_intent);
					}
				});
		// 导航
		if(AppData.GetInstance(this).getMapType() != 1)
		{
			// Navigation and offline map are left out when the map type is 1, which changes the
			// item count and so the page split.
			AddList(R.drawable.navi, R.string.Navigation,
					new OnClickListener() {
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, Navigation.class);
							startActivity(_intent);
						}
					});
		}
		// 报警设置
		AddList(R.drawable.alarm, R.string.AlarmSetting,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, AlarmSet.class);
						startActivity(_intent);
					}
				});
		// 爱·奖励
		AddList(R.drawable.love, R.string.love_reward,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Love.class);
						startActivity(_intent);
					}
				});
		// 离线地图
		if(AppData.GetInstance(this).getMapType() != 1)
		{
			AddList(R.drawable.offlinemap, R.string.offlinemap,
					new OnClickListener() {
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, OfflineMap.class);
							startActivity(_intent);
						}
					});
		}
		AddList(R.drawable.userinfo, R.string.userinfo,
				new OnClickListener() {
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, UserInfo.class);
						startActivity(_intent);
					}
				});
		// 退出登录
		AddList(R.drawable.logout, R.string.logout,
				new OnClickListener() {
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
			    		builder.setMessage(R.string.sure_to_logout);
			    		builder.setTitle(R.string.notice);
			    		builder.setPositiveButton(R.string.confirm,
			    				new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int which) {
			    						// Stops the background service started at the end of
			    						// onCreate before going back to Login.
			    						Intent sIntent = new Intent(AppData.Alert_Service);
			    		                stopService(sIntent);
			    		                
			    						Intent _intent = new Intent();
										_intent.setClass(Home.this, Login.class);
										startActivity(_intent);
										Home.this.finish();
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
				});
		
		// add empty view
		while (listHome.size() % 3 != 0)
			listHome.add(new HomeItem());

		// Cells are placed three per row. For example, with the map type not 1 there are 13 items,
		// padded to 15: cells 0 to 8 fill three rows on the left page and cells 9 to 14 fill two
		// rows on the right. With map type 1 there are 11 items, padded to 12, and 3 go to the
		// right page.
		TableRow tr = null;
		TableLayout tablelayout = (TableLayout) left
				.findViewById(R.id.home_tableLayout_left);
		for (int i = 0; i < listHome.size(); i++) {

			// From cell 9 onward, rows are added to the right page's table; since 9 is a multiple
			// of 3, a new row starts there as well.
			if (i == 9) {
				tablelayout = (TableLayout) right
						.findViewById(R.id.home_tableLayout_right);
			}

			if (i % 3 == 0) {
				tr = new TableRow(this);
				TableLayout.LayoutParams param = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				param.weight = 1;
				// Each row except the first one on each page gets a 10dp top gap, so rows start at
				// cells 3, 6 and 12 carry the margin, and rows at cells 0 and 9 do not.
				if (i / 3 > 0 && i != 9)
					param.setMargins(0, dip2px(this, 10), 0, 0);
				tr.setLayoutParams(param);
				tablelayout.addView(tr);
			}

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams llParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			llParams.weight = 1;
			ll.setLayoutParams(llParams);

			// A title of 0 marks a padding item, which gets only an empty, sized TextView so the
			// row keeps equal column widths.
			if (listHome.get(i).title != 0) {
				Button icon = new Button(this);
				LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
						dip2px(this, 60), dip2px(this, 60));
				btParams.gravity = Gravity.CENTER_HORIZONTAL;
				icon.setLayoutParams(btParams);
				icon.setBackgroundResource(listHome.get(i).icon);
				icon.setOnClickListener(listHome.get(i).listener);
				ll.addView(icon);

				TextView title = new TextView(this);
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				tvParams.gravity = Gravity.CENTER_HORIZONTAL;
				tvParams.setMargins(0, dip2px(this, 5), 0, 0);
				title.setLayoutParams(tvParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				title.setTextColor(Color.WHITE);
				title.setText(listHome.get(i).title);
				title.setOnClickListener(listHome.get(i).listener);
				ll.addView(title);
			} else {
				TextView title = new TextView(this);
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				tvParams.gravity = Gravity.CENTER_HORIZONTAL;
				tvParams.setMargins(0, dip2px(this, 5), 0, 0);
				title.setLayoutParams(tvParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(title);
			}

			tr.addView(ll);
		}

		// With the items added above, the count is either 12 or 15, so the second page and the
		// page indicator are shown in both cases.
		if (listHome.size() > 9) {
			iv_dot.setVisibility(View.VISIBLE);
			flipper.addView(right);
		} else {
			iv_dot.setVisibility(View.INVISIBLE);
		}
		
		
		// 启动后台服务
		Intent sIntent = new Intent(AppData.Alert_Service);
        // Starts the service named by AppData.Alert_Service; both the logout and the exit dialogs
        // stop it again.
        startService(sIntent);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 60dp at density 1.5 gives 90.5,
	 * which becomes 90, and 10dp at density 2.75 gives 28.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Appends to listHome, so the order of the calls in onCreate is the order of the cells in the
	 * grid.
	 */
	private void AddList(int icon, int title, OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		listHome.add(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the device name at once; the status text is appended after the first response
		// arrives.
		textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName()) ;
		//start the thread
		getThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Polls only while a device is selected (an id greater than 0), yet keeps
						// looping, so a device selected later is picked up within 10 seconds.
						if (AppData.GetInstance(Home.this).getSelectedDevice() > 0)
							gethandler.sendEmptyMessage(0);
						// onPause interrupts the thread, and this sleep throws, which ends the
						// loop. An interrupt that arrives between sleeps sets the thread's flag,
						// so the next sleep throws at once.
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
	}
	
	@Override
	protected void onPause() {
		// onResume creates a new thread on every call, so each pause must stop the previous one,
		// or the polling loops would pile up.
		super.onPause();
		//stop the thread
		if(getThread != null)
			getThread.interrupt() ;
	}

	/**
	 * Does nothing unless state is 0. A missing key makes a get call throw JSONException, which is
	 * caught, so the title or banner keeps its earlier value.
	 */
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state") ;
			if(state == 0){
				
				String strStatus = "" ;
				int intStatus = -1 ;
				// The status can be a plain number such as "2", or a code and a suffix such as
				// "1-abc", which gives code 1 and the suffix "abc" shown after the label.
				if(jsonObject.getString("status").indexOf("-") >= 0)
				{
					String[] sl = jsonObject.getString("status").split("-") ;
					intStatus = Integer.parseInt(sl[0]) ;
					if(sl.length > 1)
						strStatus = sl[1] ;
				}
				else
				{
					intStatus = jsonObject.getInt("status") ;
				}
				String status = "" ;
				// Codes 0 to 4 map to localized labels; any other code leaves status empty, and
				// only the device name is shown.
				switch (intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " " + strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " " + strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary) + " " + strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " " + strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " " + strStatus;
					break;
				default:
					break;
				}
				textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName() + " " + status) ;
				// The banner is shown with warning time and text only when warnTxt is non-empty,
				// and is hidden again otherwise, so it follows the latest response.
				if(jsonObject.getString("warnTxt") != null && jsonObject.getString("warnTxt").length() > 0)
				{
					linearlayout_alarm.setVisibility(View.VISIBLE);
					textView_alarm.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt")) ;
				}else{
					linearlayout_alarm.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/* 按下键盘监听 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores the auto-repeat events of a held key, so one press opens
		// only one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Returns true for every key, so the system's default Back handling never runs and this
		// activity is never finished by Back.
		return true;
	}
	
	/**
	 * 返回提示
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent sIntent = new Intent(AppData.Alert_Service);
		                stopService(sIntent);
						// Stops the alert service, then ends the whole app process instead of just
						// finishing this activity.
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the detector, which calls the OnGestureListener methods below.
		return detector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture at its down event, which GestureDetector needs in
		// order to report the later fling.
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	private boolean isLeft = true;

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A swipe from x=400 to x=250 travels 150 px, more than 100, so it is taken as a swipe to
		// the left and shows the next page.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();

			// With two pages the flipper wraps around, so each fling in either direction lands on
			// the other page, and the dot image is simply toggled.
			if (isLeft) {
				iv_dot.setImageResource(R.drawable.dot_2);
				isLeft = false;
			} else {
				iv_dot.setImageResource(R.drawable.dot_1);
				isLeft = true;
			}

			return true;

		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();

			if (isLeft) {
				iv_dot.setImageResource(R.drawable.dot_2);
				isLeft = false;
			} else {
				iv_dot.setImageResource(R.drawable.dot_1);
				isLeft = true;
			}

			return true;
		}
		return false;
	}

}
