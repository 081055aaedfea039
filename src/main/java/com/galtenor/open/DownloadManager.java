/*
 * Starts apk and shell downloads on background threads running DownloadTask2, and skips any
 * already listed in the shared runningTasks set. For an apk it first saves the url and version in
 * the excl_lb_kxqp preferences, so check can restart it while the saved status reads downloading.
 * onDownloadFinished marks that status done, clears the progress notification and opens the
 * package installer.
 */
package com.galtenor.open;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.galtenor.open.notification.NotificationBuilder;
import com.renvanex.HLShiSanShui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads a newer apk or shell that the update service offers, through DownloadTask2.
 */
final class DownloadManager {
	private static final String TAG = "DownloadManager";
	/**
	 * These ids differ from DownloadComponentService's 99 and 100, so both services' notifications
	 * can show at once.
	 */
	static final int NOTIFY_PROGRESS = 97;
	static final int NOTIFY_ERROR = 96;

	/** Keys of the downloads under way. */
	static final HashSet<String> runningTasks = new HashSet<String>();

	final BusyListener taskMonitor;
	final Context context;
	final Context appContext;

	DownloadManager(BGService service, Context context) {
		this.taskMonitor = service;
		this.context = context;
		this.appContext = context.getApplicationContext();
	}

	SharedPreferences getPrefs(String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	/** Shows a notification of the app with the given text; a text of null removes it. */
	static void notify(Context context, int id, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null text cancels the notification with this id, as onDownloadFinished does once the
		// apk is ready.
		if (text == null) {
			manager.cancel(id);
			return;
		}
		NotificationBuilder builder = new NotificationBuilder(context);
		builder.contentTitle = context.getString(R.string.app_name);
		builder.contentText = text;
		manager.notify(id, builder.setIcon(context.getApplicationInfo().icon).build());
	}

	void showError(String message) {
		Log.d(TAG, "error: " + message);
		notify(context, NOTIFY_ERROR, message);
	}

	void updateProgress(int progress) {
		notify(context, NOTIFY_PROGRESS, context.getString(R.string.lebian_dl_progress, progress));
	}

	/** Starts downloading the offered apk or shell, unless that download is already under way. */
	void download(String type, String version, String url) {
		// Example: type "apk" and version "12" give "apk-12.apk", type "shell" gives
		// "shell-12.zip"; the key is also the file name.
		String taskKey = type + "-" + version + ("shell".equals(type) ? ".zip" : ".apk");
		synchronized (runningTasks) {
			// add returns false for a key already present, so a repeated request ends here.
			if (!runningTasks.add(taskKey)) {
				return;
			}
		}
		// The path is joined without a separator, so it relies on internalRoot ending with one.
		String targetDir = VersionManager.getInstance().internalRoot() + ("shell".equals(type) ? ".platformcache/dl" : "apk");
		if (!"shell".equals(type)) {
			// Saved before the thread starts, so check can later restart the download from the
			// same url.
			getPrefs("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkUrl", url).putString("apkVersion", version).commit();
		}
		Log.d(TAG, "download " + taskKey + " from " + url);
		new Thread(new DownloadTask2(this, type, targetDir, targetDir + File.separator + taskKey, url, taskKey, null,
				version)).start();
	}

	/** The download manager's check: an apk download that did not finish goes on. */
	void check() {
		SharedPreferences kxqp = getPrefs("excl_lb_kxqp", Context.MODE_PRIVATE);
		// A null saved version still builds a key, such as "apk-null.apk".
		if ("downloading".equals(kxqp.getString("apkDownloadStatusOpen", null)) && kxqp.getString("apkUrl", null) != null) {
			download("apk", kxqp.getString("apkVersion", null), kxqp.getString("apkUrl", null));
		}
	}

	/** An apk is downloaded: hands it to the package installer. */
	void onDownloadFinished(String targetDir, String taskKey, String url, String extra, String type, String version) {
		Log.d(TAG, "downloaded " + taskKey + " from " + url);
		// Once marked done, check no longer restarts this apk.
		getPrefs("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "done").commit();
		notify(context, NOTIFY_PROGRESS, null);
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The same targetDir and taskKey that download gave DownloadTask2 locate the file.
		install.setDataAndType(Uri.fromFile(new File(targetDir, taskKey)), "application/vnd.android.package-archive");
		// Needed because appContext is not an Activity.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(install);
	}

	/** Unpacks a zip into dir, which ends with a separator. */
	static void unzip(File zip, String dir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are appended to dir as they stand, so dir must end with a separator.
				File target = new File(dir + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Makes parent folders even when the zip has no directory entries for them.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					// copyStream closes the entry's stream; out closes in the finally below.
					GameUtil.copyStream(zipFile.getInputStream(entry), out);
				} finally {
					out.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
