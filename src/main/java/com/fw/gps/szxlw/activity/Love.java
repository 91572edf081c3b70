/*
 * Lets the user pick a level from 0 to 5 with five checkboxes that fill like a rating bar, and
 * sends that level to the selected device as a FLOWER command. loadData fetches the current level
 * under request id 0, and the confirm button sends the command under id 1. While the device has
 * not answered, GetResponse is polled under id 2. onWebServiceReceive tells these replies apart
 * only by id. The callbacks share the fields flower, commandId, getResponseTimes, timer and
 * loadingProgressDialog. Dialog and polling work goes through the three Handler fields, which are
 * built with the activity and so run their messages on the main thread.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Love extends Activity implements OnClickListener,WebServiceListener {
	CheckBox checkBox_Flower1,checkBox_Flower2,checkBox_Flower3,checkBox_Flower4,checkBox_Flower5;
	/**
	 * Selected level, 0 to 5; onClick and the id 0 reply write it, setFlower shows it, and the
	 * confirm button sends it.
	 */
	int flower;
	/**
	 * Counts GetResponse polls for the current command, starting at 1.
	 */
	private int getResponseTimes;
	private int commandId;
	private Dialog loadingProgressDialog;
	/**
	 * 50-second timeout for the current command; null when none is pending or after the timeout
	 * has fired.
	 */
	Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);         
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.love);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		checkBox_Flower1=(CheckBox) findViewById(R.id.checkBox_Flower1);
		checkBox_Flower2=(CheckBox) findViewById(R.id.checkBox_Flower2);
		checkBox_Flower3=(CheckBox) findViewById(R.id.checkBox_Flower3);	
		checkBox_Flower4=(CheckBox) findViewById(R.id.checkBox_Flower4);
		checkBox_Flower5=(CheckBox) findViewById(R.id.checkBox_Flower5);
		checkBox_Flower1.setTag(1);
		checkBox_Flower1.setOnClickListener(this);
		checkBox_Flower2.setTag(2);
		checkBox_Flower2.setOnClickListener(this);
		checkBox_Flower3.setTag(3);
		checkBox_Flower3.setOnClickListener(this);
		checkBox_Flower4.setTag(4);
		checkBox_Flower4.setOnClickListener(this);
		checkBox_Flower5.setTag(5);
		checkBox_Flower5.setOnClickListener(this);
		
		findViewById(R.id.button_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WebService webService=new WebService(Love.this, 1, true,"SendCommandByAPP");
				HashMap<String, Object> property=new HashMap<String, Object>();
				property.put("SN", "");
				property.put("DeviceID", AppData.GetInstance(Love.this).getSelectedDevice());
				property.put("CommandType", "FLOWER");
				property.put("Model", 0);
				// The level is sent as a string, for example "3" when three boxes are checked.
				property.put("Paramter", String.valueOf(flower));				
	            webService.addWebServiceListener(Love.this);	            
	            webService.SyncGet(property);	
			}
		});
		
		loadData();
	}

	@Override
	public void onClick(View v) {
		// A checkbox has already toggled itself when its click listener runs, so isChecked gives
		// the new state.
		CheckBox checkBox=(CheckBox)v;
		if(checkBox.isChecked())
		{
			flower=Integer.parseInt(checkBox.getTag().toString());
		}
		else
		{
			// Unchecking a box below the current level cuts the level to that box: level 4,
			// uncheck box 2 gives 2. Unchecking the top box lowers it by one: level 3, uncheck box
			// 3 gives 2.
			if(Integer.parseInt(checkBox.getTag().toString())<flower)
			{
				flower=Integer.parseInt(checkBox.getTag().toString());
			}
			else
			{
				flower--;
			}
		}
		setFlower();
	}
	
	/**
	 * Checks every box whose tag is at most flower and clears the rest, so the boxes always form a
	 * filled prefix; flower 0 clears all five.
	 */
	private void setFlower()
	{
		if(flower>=1)
		{
			checkBox_Flower1.setChecked(true);
		}
		else
		{
			checkBox_Flower1.setChecked(false);
		}
		if(flower>=2)
		{
			checkBox_Flower2.setChecked(true);
		}
		else
		{
			checkBox_Flower2.setChecked(false);
		}
		if(flower>=3)
		{
			checkBox_Flower3.setChecked(true);
		}
		else
		{
			checkBox_Flower3.setChecked(false);
		}	
		if(flower>=4)
		{
			checkBox_Flower4.setChecked(true);
		}
		else
		{
			checkBox_Flower4.setChecked(false);
		}	
		if(flower>=5)
		{
			checkBox_Flower5.setChecked(true);
		}
		else
		{
			checkBox_Flower5.setChecked(false);
		}	
	}

	private void loadData()
	{		
	    String servicemethod = "GetDeviceSetInfo";
	    WebService webService = new WebService(this, 0, false,servicemethod);
	    HashMap<String, Object> property=new HashMap<String, Object>();
	    property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());	            
	    webService.addWebServiceListener(this);	            
	    webService.SyncGet(property);		
	}

	@Override
	public void onWebServiceReceive(String servicemethod,final int id, String result) {
		if(id==0)
		{
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				int state=jsonObject.getInt("state");
				if(state==0)
				{
					// An empty "flower" value keeps the current level, which is 0 on first load;
					// any other value must parse as an int.
					if(jsonObject.getString("flower").length()>0)
					{
						flower=Integer.parseInt(jsonObject.getString("flower"));	
					}
					setFlower();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(id==1)
		{
			// Replies "-1" to "-5" are error codes, each shown as its own message; any other reply
			// is taken as the new command's id.
			if(result.equals("-1"))
			{
				Toast.makeText(Love.this, R.string.device_notexist, Toast.LENGTH_LONG).show();		
			}
			else if(result.equals("-2"))
			{
				Toast.makeText(Love.this, R.string.device_offline, Toast.LENGTH_LONG).show();	
			}
			else if(result.equals("-3"))
			{
				Toast.makeText(Love.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();	
			}
			else if(result.equals("-4"))
			{
				Toast.makeText(Love.this, R.string.command_invalid, Toast.LENGTH_LONG).show();	
			}
			else if(result.equals("-5"))
			{
				Toast.makeText(Love.this, R.string.commandsave, Toast.LENGTH_LONG).show();	
			}
			else 
			{
				// Shows the waiting dialog through the main-thread handler, because this callback
				// is not guaranteed to run on that thread.
				loadingDialogHandler.sendEmptyMessage(0);
				// Drops the timeout of any earlier command before arming a new one.
				if (timer != null) 
				{
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Toast and the Handler below need a Looper on this timer thread.
						Looper.prepare();
						// A non-null dialog means no poll result has dismissed it yet, so the
						// command is still unanswered after 50 seconds.
						if (loadingProgressDialog != null)
						{
							Toast.makeText(Love.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						// Cleared so that later cancel calls skip this timer, which has already
						// fired.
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

				// Polling starts at count 1, and each unanswered reply raises it. With the limit
				// of 3, at most three GetResponse requests go out, about 5 seconds apart, before
				// the timeout message.
				getResponseTimes=1;
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		}
		else if (id==2)
		{
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				int state=jsonObject.getInt("state");
				if(state==0)
				{
				
					if(jsonObject.getInt("isResponse")==0)
					{
						if(getResponseTimes<3)
						{
							try {
								// Waits 5 seconds before the next poll. This runs on whatever
								// thread delivers the reply.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						}
						else
						{
							Toast.makeText(Love.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();	
							if (timer != null) 
							{
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					}
					else
					{
						Toast.makeText(Love.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();	
						if (timer != null) 
						{
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
					}
				}
				else if (state==2002)
				{
					if (timer != null) 
					{
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Love.this, R.string.no_result, Toast.LENGTH_LONG).show();	
				}
				else
				{
					if (timer != null) 
					{
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Love.this, R.string.getdataerror, Toast.LENGTH_LONG).show();	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The next three handlers are created with the activity, so they handle messages on the main
	 * thread. Callbacks on other threads use them to show the dialog, hide it and start a poll.
	 */
	private Handler loadingDialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				loadingProgressDialog = createLoadingDialog(Love.this, getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private Handler loadingDialogDismissHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				// Setting the field to null also tells the timeout task that a result has already
				// closed the wait.
				if (loadingProgressDialog != null)
				{
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	
	private Handler getResponseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				WebService webService = new WebService(Love.this, 2, false,"GetResponse");
	            HashMap<String, Object> property=new HashMap<String, Object>();
	            property.put("CommandID", commandId);
	            property.put("TimeZones", AppData.GetInstance(Love.this).getTimeZone());	            
	            webService.addWebServiceListener(Love.this);	            
	            // Each poll reply comes back to onWebServiceReceive with id 2.
	            webService.SyncGetReturnByThread(property);	
				}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	};
	
	public static Dialog createLoadingDialog(Context context, String msg) 
	{
		View v = LayoutInflater.from(context).inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		// Only loadingDialogDismissHandler closes this dialog.
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	@Override
	protected void onDestroy() {
		// Stops a pending timeout so it cannot show its toast after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
