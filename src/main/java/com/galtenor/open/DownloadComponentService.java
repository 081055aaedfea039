package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.renvanex.HLShiSanShui.R;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads and installs game components in the background service, one DownloadTask each.
 */
final class DownloadComponentService {
	private static final String TAG = "DownloadComponentService";
	static final int NOTIFY_PROGRESS = 99;
	static final int NOTIFY_ERROR = 100;

	static volatile boolean running;
	/**
	 * Stops the copy loop in downloadFile; stays set until clearCancelled, so it stops later
	 * downloads too.
	 */
	static volatile boolean cancelled;
	/** Whether a screen of the game shows the progress instead of the notification. */
	static volatile boolean customUi;
	static volatile boolean customUiShown;
	/** How the download that runs shows itself: below 0 it runs unseen. */
	static volatile int uiMode = -1;
	/**
	 * HTTP status of the last failure, -1 for other I/O errors, 0 for none; kept until
	 * clearFailure.
	 */
	static volatile int failureCode;
	/** The .cfg records of the components being downloaded, by game id. */
	static final HashMap<String, ComponentInfo> downloadingComponents = new HashMap<String, ComponentInfo>();
	static final ArrayList<String> patchingGames = new ArrayList<String>();
	/**
	 * One wake lock for all downloads, made on first use and guarded by the class lock.
	 */
	private static PowerManager.WakeLock wakeLock;

	final BusyListener taskTracker;
	final Context context;
	final Context appContext;
	final Handler handler = new Handler(Looper.getMainLooper());
	/** Checks, while the game runs, how long it has stayed in the background since an install. */
	int bgCheck;
	final Runnable mUpdateCallBack = new UpdateCallback(this);

	DownloadComponentService(BGService service, Context context) {
		this.taskTracker = service;
		this.context = context;
		this.appContext = context.getApplicationContext();
	}

	SharedPreferences getPrefs(String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	Object getSysService(String name) {
		return context.getSystemService(name);
	}

	void resetBgCheck() {
		bgCheck = 0;
	}

	boolean isInBackground() {
		return !GameUtil.isForwardground(context);
	}

	/** Starts the download that an "fw" type 0 Intent asks for, unless one of that game runs. */
	void download(Intent intent) {
		String gid = intent.getStringExtra("gid");
		String lib = intent.getStringExtra("lib");
		boolean patch = intent.getBooleanExtra("patch", false);
		ComponentInfo info = new ComponentInfo();
		info.gid = gid;
		info.libName = lib;
		info.version = intent.getStringExtra("version");
		info.level = intent.getStringExtra("level");
		info.title = intent.getStringExtra("title");
		// Check and insert under one lock, so two Intents for the same gid never start two tasks;
		// the entry blocks later requests for that gid while it stays.
		synchronized (downloadingComponents) {
			if (downloadingComponents.containsKey(gid)) {
				return;
			}
			downloadingComponents.put(gid, info);
		}
		VersionManager vm = VersionManager.getInstance();
		// Internal storage is used when selectTargetDir finds no target.
		String root = vm.selectTargetDir(0);
		if (root == null) {
			root = vm.internalRoot();
		}
		// root must end with a separator. With lib "foo" a patch goes to
		// game_res/3rd/jar/patch/foo.jar and a whole jar to game_res/3rd/jar/foo.jar.tmp;
		// removeLeftovers deletes both kinds.
		String jarPath = root + "game_res/3rd/jar/" + (patch ? "patch/" + lib + ".jar" : lib + ".jar.tmp");
		// Static, so a second download overwrites the mode of the first.
		uiMode = intent.getIntExtra("uiMode", -1);
		synchronized (DownloadComponentService.class) {
			if (wakeLock == null) {
				wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
			// One acquire per download; wake locks count by default, so each one needs its own
			// release.
			wakeLock.acquire();
		}
		new Thread(new DownloadTask(this, jarPath, lib, gid, vm, 0, intent,
				intent.getBooleanExtra("checkBackground", false), intent.getStringExtra("url"), info.version,
				info.level, intent.getBooleanExtra("upgrade", false), patch, intent.getStringExtra("nmd5"),
				intent.getStringExtra("md5"), GameUtil.getIntance(), intent.getStringExtra("omd5"), 0, info.title,
				null)).start();
	}

	private String progressText(int progress) {
		return context.getString(R.string.lebian_dl_progress, progress);
	}

	/** Shows that a download has started. */
	void updateProgressUi(int sourceType, int state, Intent intent) {
		// state 2 removes the progress notification; any other state shows 0%.
		DownloadManager.notify(context, NOTIFY_PROGRESS, state == 2 ? null : progressText(0));
	}

	void updateProgress(String gameId, int progress, String version, String level, String libName, int uiMode,
			Intent intent) {
		// Nothing shows below uiMode 0, or when a screen of the game shows the progress itself.
		if (uiMode >= 0 && !customUi) {
			DownloadManager.notify(context, NOTIFY_PROGRESS, progressText(progress));
		}
	}

	void showError(String gameId, String message) {
		Log.d(TAG, "error " + gameId + ": " + message);
		DownloadManager.notify(context, NOTIFY_ERROR, message);
	}

	/** Every try failed: tells the game, which may listen, why. */
	void reportFailure(int code) {
		// The action is the package name plus .action.dlfailed, delivered only inside this
		// package.
		Intent intent = new Intent(context.getPackageName() + ".action.dlfailed");
		intent.setPackage(context.getPackageName());
		intent.putExtra("code", code);
		context.sendBroadcast(intent);
	}

	/**
	 * Writes to out the jar that the bsdiff patch makes from orig; the caller checks both md5s.
	 *
	 * @return whether the patch applied
	 */
	boolean upgradeByPatch(String orig, String oldMd5, String out, String newMd5, String patch, int flags) {
		// orig and patch are both read whole into memory, so each must fit in the heap.
		try {
			OutputStream output = new FileOutputStream(out);
			try {
				Patch.patch(readFile(orig), readFile(patch), output);
			} finally {
				// Closed even when the patch throws, before the partial file is deleted below.
				output.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "patch " + patch + " on " + orig + " failed", e);
			// No partial jar is left at out.
			new File(out).delete();
			return false;
		}
	}

	private static byte[] readFile(String path) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameUtil.copyStream(new FileInputStream(path), bytes);
		return bytes.toByteArray();
	}

	static void moveConfig(String from, String to) {
		File target = new File(to);
		target.getParentFile().mkdirs();
		// The old file goes first so that renameTo does not meet an existing target.
		target.delete();
		new File(from).renameTo(target);
	}

	/** The download itself: url to jarPath, unless jarPath already holds the file with that md5. */
	static void downloadFile(DownloadComponentService service, String url, String jarPath, String gameId,
			String version, String level, boolean upgrade, String libName, String md5, int uiMode, Intent intent)
			throws Exception {
		File file = new File(jarPath);
		// A file already there with the expected md5 counts as downloaded, so a retry skips the
		// network; with md5 null it always downloads.
		if (md5 != null && file.exists() && md5.equals(GameUtil.getIntance().computeFileMd5(jarPath))) {
			return;
		}
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 30000 ms each for connecting and for every read.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != 200) {
				// Any status but 200 fails, and its code is kept in failureCode.
				failureCode = conn.getResponseCode();
				throw new IOException("status " + failureCode + " for " + url);
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = 0;
				int read;
				// A cancel ends the loop quietly: the method returns normally and leaves a partial
				// file.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// The download covers 0 to 90 percent: 5 MB done of 10 MB gives 45. Without a
					// content length it stays 0.
					int progress = total > 0 ? (int) (90 * done / total) : 0;
					// Reports only when the whole percent changes, so at most 90 updates per file.
					if (progress != last) {
						last = progress;
						service.updateProgress(gameId, progress, version, level, libName, uiMode, intent);
					}
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// An I/O error without an HTTP status is coded -1; a status set earlier is kept.
			if (failureCode == 0) {
				failureCode = -1;
			}
			throw e;
		} finally {
			conn.disconnect();
		}
	}

	/** The finish report: tells the game, which may listen, what was installed. */
	static void reportFinished(DownloadComponentService service, int versionCode, String md5, boolean upgrade,
			HashMap<String, String> extras) {
		Log.d(TAG, "installed versionCode=" + versionCode + " md5=" + md5);
		Intent intent = new Intent(service.context.getPackageName() + ".action.dlfinished");
		intent.setPackage(service.context.getPackageName());
		intent.putExtra("versionCode", versionCode);
		intent.putExtra("md5", md5);
		intent.putExtra("upgrade", upgrade);
		// extras travels as a Serializable HashMap.
		intent.putExtra("extras", extras);
		service.context.sendBroadcast(intent);
	}

	/** With no download left, nothing shows one any more. */
	static void resetUiWhenIdle() {
		// Only with no download left, so a running download keeps its mode.
		synchronized (downloadingComponents) {
			if (downloadingComponents.isEmpty()) {
				uiMode = -1;
				customUiShown = false;
			}
		}
	}

	/** A cancelled download has been dropped: the next one runs. */
	static void clearCancelled() {
		cancelled = false;
	}

	/** The failure, if any, has been reported. */
	static void clearFailure() {
		failureCode = 0;
	}

	/** A download has ended: it no longer keeps the device awake. */
	static void releaseWakeLock() {
		synchronized (DownloadComponentService.class) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/** With no download left, removes what failed downloads left under game_res/3rd/. */
	static void removeLeftovers(DownloadComponentService service) {
		// Returns while any download is registered, because its .tmp or patch file would be
		// deleted under it.
		synchronized (downloadingComponents) {
			if (!downloadingComponents.isEmpty()) {
				return;
			}
		}
		// Both storage roots are cleaned, whichever the downloads used.
		String[] roots = { VersionManager.getInstance().internalRoot(), VersionManager.getInstance().externalRoot() };
		for (String root : roots) {
			File third = new File(root + "game_res/3rd");
			// downloading/ and jar/patch/ go entirely; in jar/ only .tmp files go, so finished
			// jars stay.
			deleteTree(new File(third, "downloading"));
			deleteTree(new File(third, "jar/patch"));
			File[] jars = new File(third, "jar").listFiles();
			for (int i = 0; jars != null && i < jars.length; i++) {
				if (jars[i].getName().endsWith(".tmp")) {
					jars[i].delete();
				}
			}
		}
	}

	/**
	 * Children go before their folder, since a folder that still holds files cannot be deleted; a
	 * missing file does nothing.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}
}
