/*
 * Shows the commands sent to the selected device as a paged list and follows one newly sent
 * command until the device answers or time runs out. Every web service reply arrives in
 * onWebServiceReceive, which branches on the request type: 0 carries a list page, 1 carries a send
 * result holding a command id, and 2 carries a response poll. A type 1 id shows a spinner, starts
 * a 50-second timeout timer and starts GetResponse polling, and a confirmed answer reloads the
 * list from page one. The fields pageIndex, pageCount and load gate paging, while timer,
 * getResponseTimes and commandId hold the state of the current poll.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends Activity implements WebService.WebServiceListener {

    /**
     * One-based page number used by the next list request; scrolling to the end raises it, and
     * refresh or a confirmed answer sets it back to 1.
     */
    private int pageIndex = 1;

    /**
     * Rows in the order they arrive; each page is appended to the pages before it.
     */
    private List<JSONObject> list;
    private MyListAdapter myListAdapter;
    /**
     * Total page count taken from the last type 0 reply; it stays 0 until the first reply, so
     * scrolling cannot request more pages before then.
     */
    private int pageCount;
    private ListView listView;
    /**
     * One past the index of the last row on screen, kept current by onScroll.
     */
    private int lastVisibleIndex;
    private int selectItem = -1;
    /**
     * True while a request sent by GetData is outstanding, so a second scroll stop cannot ask for
     * the same page twice.
     */
    private boolean load = false;
    /**
     * Non-null only while the wait spinner is showing; the timeout task checks it to tell whether
     * the answer has already come.
     */
    private ProgressDialog loadingProgressDialog;

    /**
     * Pending 50-second timeout for the current command; a new command replaces it, and any answer
     * or onDestroy cancels it.
     */
    Timer timer;
    /**
     * Number of GetResponse polls made for the current command, counted from 1 up to 3.
     */
    private int getResponseTimes;
    private int commandId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.command);

        list = new LinkedList<JSONObject>();
        listView = (ListView) findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        // A cache color hint of 0 is transparent, so the list background stays visible while
        // scrolling.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Loads more rows when scrolling stops at the bottom: with 30 rows and
                        // rows 20 to 29 on screen, 20 + 10 = 30 equals the count, so page 2 is
                        // requested if pageCount allows it.
                        if (lastVisibleIndex == myListAdapter.getCount()) {
                            if (pageIndex < pageCount && !load) {
                                pageIndex++;
                                GetData();
                            }
                        }
                        break;
                }
            }

        });

        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is cleared and the adapter notified before the reload, so old rows
                // vanish at once instead of being mixed with page 1.
                list.clear();
                myListAdapter.notifyDataSetChanged();
                pageIndex = 1;
                GetData();
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The send button opens the Setting screen and does not send a command itself.
                Intent _intent = new Intent();
                _intent.setClass(Command.this, Setting.class);
                startActivity(_intent);
            }
        });

        GetData();
    }

    /**
     * Requests page pageIndex, 30 rows per page, for the selected device and tags the request as
     * type 0 so its reply takes the list branch in onWebServiceReceive; load is set before the
     * request goes out.
     */
    private void GetData(){
        load = true;

        WebService ws = new WebService(this, 0, true, "GetCommandList");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("SN", "");
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        property.put("PageNo", pageIndex);
        // The page size of 30 must match the 29 and 30 used to work out pageCount from resSize.
        property.put("PageCount", 30);
        property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        property.put("Language", getResources().getConfiguration().locale.getLanguage());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String method, int type, String result) {
        load = false;
        if (type == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {

                    JSONArray jsonArray = jsonObject.getJSONArray("commandArr");
                    // Ceiling division: resSize 61 gives (61 + 29) / 30 = 3 pages, 60 gives 2, and
                    // 0 gives 0.
                    pageCount = (jsonObject.getInt("resSize") + 29) / 30;

                    int arrayLength = jsonArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        list.add(item);
                    }

                    myListAdapter.notifyDataSetChanged();
                } else if (state == 2002) {
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 1){
            // For a type 1 reply, codes -1 to -4 become their own error toasts, and any other
            // result is treated as the numeric id of the command that was sent.
            if (result.equals("-1")){
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if(result.equals("-2")){
                Toast.makeText(this, R.string.device_offline, 3000).show();
            } else if(result.equals("-3")){
                Toast.makeText(this, R.string.command_send_failed, 3000).show();
            } else if(result.equals("-4")){
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else {
                // The spinner is posted to loadingDialogHandler, so the dialog is built on the
                // thread that owns that handler.
                loadingDialogHandler.sendEmptyMessage(0);

                // Any earlier timeout is cancelled, so only one is pending per command.
                if(timer!=null){
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // Fires after 50 seconds on the Timer thread. Looper.prepare lets a Toast be made
                // on that thread, and the timeout toast only shows if the spinner is still up.
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        Looper.prepare();
                        if(loadingProgressDialog!=null) {
                            Toast.makeText(Command.this, R.string.commandsendtimeout, 3000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        // Clearing the field makes later cancel checks skip a timer that has
                        // already fired.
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

                // Waits 5 seconds before the first poll; this blocks whichever thread delivered
                // the reply.
                try {
                    Thread.sleep(5000);
                } catch(InterruptedException ex ){
                    ex.printStackTrace();
                }

                // Polling restarts at count 1 for this command id.
                getResponseTimes = 1;
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if(type == 2){
            try{
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    // isResponse 0 means no answer yet. Tracing the count: it is 1 after the first
                    // poll, then 2, then 3, and a third reply of 0 fails the check 3 < 3, so the
                    // timeout toast is shown after three polls spaced 5 seconds apart.
                    int response = jsonObject.getInt("isResponse");
                    if (response == 0){
                        if (getResponseTimes < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);
                        } else{
                            Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
                            // The timer is cancelled so the 50-second timeout does not show a
                            // second toast.
                            if(timer!=null){
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    } else {
                        Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
                        if(timer!=null){
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                        // Reloads the list from page 1 so the row for the confirmed command shows
                        // its response.
                        getListHandler.sendEmptyMessage(0);
                    }
                } else if (state == 2002) {
                    // Every ending of the poll stops the timer and dismisses the spinner.
                    if(timer!=null){
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    if(timer!=null){
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads straight from the outer list field; getItem returns the position rather than the row's
     * JSON.
     */
    private class MyListAdapter extends BaseAdapter {

        private Context mContext;

        public MyListAdapter(Context context) {
            this.mContext = context;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder mViewHolder = null;

            View v;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                v = LayoutInflater.from(mContext).inflate(R.layout.command_list_item, parent, false);
                mViewHolder.list_item_textView_Name = (TextView) v.findViewById(R.id.list_item_textView_Name);
                mViewHolder.list_item_textView_Status = (TextView) v.findViewById(R.id.list_item_textView_Status);
                mViewHolder.list_item_textView_SendTime = (TextView) v.findViewById(R.id.list_item_textView_SendTime);
                mViewHolder.list_item_textView_ReTime = (TextView) v.findViewById(R.id.list_item_textView_ReTime);
                mViewHolder.list_item_textView_Command = (TextView) v.findViewById(R.id.list_item_textView_Command);
                v.setTag(mViewHolder);
            } else {
                v = convertView;
                mViewHolder = (ViewHolder) v.getTag();
            }

            try {
                mViewHolder.list_item_textView_Name.setText(list.get(position).getString("commandName"));
                mViewHolder.list_item_textView_SendTime.setText(getResources().getString(R.string.sendtime) + ":" + list.get(position).getString("sendDate"));

                // An empty responseDate clears the text, because a recycled row would otherwise
                // keep the previous row's time.
                if (list.get(position).getString("responseDate").length() > 0) {
                    mViewHolder.list_item_textView_ReTime.setText(getResources().getString(R.string.responsetime) + ":" + list.get(position).getString("responseDate"));
                } else {
                    mViewHolder.list_item_textView_ReTime.setText("");
                }

                // Status priority: an answered command shows success; otherwise a sent command
                // shows sending, and an unsent one shows waiting.
                if (list.get(position).getInt("isResponse") == 1) {
                    mViewHolder.list_item_textView_Status.setText(R.string.commandsendsuccess);
                } else {

                    if (list.get(position).getInt("isSend") == 1) {
                        mViewHolder.list_item_textView_Status.setText(R.string.commandsending);
                    } else {
                        mViewHolder.list_item_textView_Status.setText(R.string.commandwaitsend);
                    }
                }

                // The response text row is hidden with GONE when the text is empty, so it takes no
                // space.
                if (list.get(position).getString("responseText").length() > 0) {
                    mViewHolder.list_item_textView_Command.setVisibility(View.VISIBLE);
                    mViewHolder.list_item_textView_Command.setText(list.get(position).getString("responseText"));
                } else {
                    mViewHolder.list_item_textView_Command.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }
    }

    class ViewHolder {
        TextView list_item_textView_Name;//命令名称
        TextView list_item_textView_SendTime;//发送时间
        TextView list_item_textView_ReTime;//响应时间
        TextView list_item_textView_Status;//状态
        TextView list_item_textView_Command;//响应内容
    }


    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * The spinner cannot be cancelled by the user and only loadingDialogDismissHandler removes it.
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(Command.this);
                loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Setting the field back to null tells the timeout task the answer has come and makes repeated
     * dismiss messages harmless.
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
     * Sends one GetResponse poll for commandId, tagged as type 2 so the reply takes the poll
     * branch of onWebServiceReceive.
     */
    private Handler getResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebService ws = new WebService(Command.this, 2, false, "GetResponse");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("CommandID", commandId);
                property.put("TimeZones", AppData.GetInstance(Command.this).getTimeZone());
                ws.addWebServiceListener(Command.this);
                ws.SyncGetReturnByThread(property);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does the same reload as the refresh button, posted from the poll branch once the answer is
     * confirmed.
     */
    private Handler getListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                list.clear();
                myListAdapter.notifyDataSetChanged();
                pageIndex = 1;
                GetData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps the timeout from firing and showing a toast after the
        // activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
