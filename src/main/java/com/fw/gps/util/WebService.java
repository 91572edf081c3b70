package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.szxlw.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls one method of the platform server: an HTTP POST of the properties, form-urlencoded in
 * UTF-8, to the server_url resource followed by the method name. The reply text goes unchanged to
 * the listeners. When the request fails the listeners are not called; a request shown with a
 * loading dialog then toasts waring_internet_error, a background one (no dialog) stays silent.
 */
public class WebService {

	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	private Context context;
	private int id;
	private String loadingText;
	private String method;
	private String serverUrl;
	private ProgressDialog loadingDialog;
	private List<WebServiceListener> listeners = new ArrayList<WebServiceListener>();
	/**
	 * The main looper, whatever thread builds the object, so SyncGet's listeners always run on the
	 * main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebService(Context context, int id, String loadingText, String method) {
		this.context = context;
		this.id = id;
		this.loadingText = loadingText;
		this.method = method;
		serverUrl = context.getString(R.string.server_url);
	}

	public WebService(Context context, int id, boolean showLoading, String method) {
		// A null loading text means a background request: no dialog, and no toast on failure.
		this(context, id, showLoading ? context.getString(R.string.loading) : null, method);
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Runs the request off the main thread and calls the listeners on the main thread.
	 */
	public void SyncGet(final HashMap<String, Object> properties) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = request(properties);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog is closed before the listeners run.
						finish(result);
						if (result != null) {
							callListeners(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Runs the request on a new thread and calls the listeners on that thread, which is given a
	 * Looper so that the command polls' listeners may make their toasts there.
	 */
	public void SyncGetReturnByThread(final HashMap<String, Object> properties) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final String result = request(properties);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						finish(result);
					}
				});
				// Runs on the worker thread, so a listener may run before finish has closed the
				// dialog on the main thread.
				if (result != null) {
					callListeners(result);
				}
			}
		}).start();
	}

	private void showLoading() {
		// With a loading text, call from the main thread with an Activity context, since this
		// shows a dialog.
		if (loadingText != null) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setMessage(loadingText);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	/**
	 * Main thread: closes the loading dialog, and toasts a failed request that had one.
	 */
	private void finish(String result) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			if (result == null) {
				Toast.makeText(context, R.string.waring_internet_error, 3000).show();
			}
		}
	}

	private void callListeners(String result) {
		for (WebServiceListener listener : listeners) {
			listener.onWebServiceReceive(method, id, result);
		}
	}

	/**
	 * Returns the reply body, or null when the request fails.
	 */
	private String request(HashMap<String, Object> properties) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				// Pairs are joined with '&'; empty properties give an empty body.
				if (body.length() > 0) {
					body.append('&');
				}
				// Values go through String.valueOf, so a null value is sent as "null".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			// No separator is added; server_url carries its own trailing one.
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + method).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream output = connection.getOutputStream();
			output.write(body.toString().getBytes("UTF-8"));
			output.close();
			// Throws on an HTTP error status, so an error reply reaches no listener.
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				reply.write(buffer, 0, count);
			}
			input.close();
			connection.disconnect();
			// Decoded as UTF-8, whatever charset the reply declares.
			return reply.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
