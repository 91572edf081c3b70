/*
 * Offers an update and, once the user confirms, downloads the package from the given URL under a
 * progress dialog. The download runs on a worker thread, which posts its progress and final result
 * to mHandler. On success the file goes to the installer; on failure a toast shows.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.fw.gps.szxlw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks, downloads a newer package of the app with a progress dialog into the external cache
 * (where the installer can read it), then hands it to the installer.
 */
public class UpdateManager {

	private Context mContext;
	private ProgressDialog downloadDialog;
	/**
	 * Bound to the thread that creates the UpdateManager, which must have a Looper; the dialog is
	 * touched only through it.
	 */
	private Handler mHandler = new Handler();

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void showNoticeDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.update_download_ask);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog(url);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog(final String url) {
		downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setMessage(mContext.getString(R.string.update_downloading));
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays until the download ends.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		// The file name is fixed, so each download overwrites the last.
		final File apkFile = new File(mContext.getExternalCacheDir(), "update.apk");
		new Thread(new Runnable() {
			public void run() {
				final boolean downloaded = download(url, apkFile);
				mHandler.post(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
						if (downloaded) {
							installApk(apkFile);
						} else {
							Toast.makeText(mContext, R.string.update_download_failed, 3000).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Runs off the main thread; posts the progress in percent when the length is known.
	 */
	private boolean download(String url, File apkFile) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			InputStream input = connection.getInputStream();
			// -1 when the server sends no length; the bar then stays at 0.
			int length = connection.getContentLength();
			OutputStream output = new FileOutputStream(apkFile);
			byte[] buffer = new byte[4096];
			int total = 0;
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				total += count;
				if (length > 0) {
					// long math keeps total * 100 from overflowing: 30,000,000 bytes times 100 is
					// 3,000,000,000, above the int maximum.
					final int progress = (int) (total * 100L / length);
					mHandler.post(new Runnable() {
						public void run() {
							downloadDialog.setProgress(progress);
						}
					});
				}
			}
			output.close();
			input.close();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
