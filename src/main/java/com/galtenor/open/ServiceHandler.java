/*
 * Carries out the background service's numbered messages on the handler's looper thread: game and
 * apk update checks, downloads, starting a newly installed version, and stopping. It stops the
 * service or kills the process only when nothing is busy and no check is waiting for the network.
 * After every other message, it clears that message's busy mark. Without a connection, the game
 * check registers a NetworkReceiver once, which reruns the check later.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out the background service's messages on its own thread.
 */
final class ServiceHandler extends Handler {
	private static final String TAG = "BGService";
	private final BGService service;

	/**
	 * Messages run on the thread of the given looper, not necessarily the main thread.
	 */
	ServiceHandler(BGService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(TAG, "handleMessage what=" + msg.what);
		// Any failure is logged, so the busy bookkeeping in finally still runs.
		try {
			switch (msg.what) {
			case 1:
				checkGameVersion(service);
				break;
			case 2:
				checkApkVersion();
				break;
			case 5:
				service.helper.check();
				break;
			case 6:
				service.downloadService.download((Intent) msg.obj);
				break;
			case 7:
				String newPath = VersionManager.getInstance().getNewVersionPath();
				// Providers are handled even when no new version path is known.
				GameUtil.getIntance().handleProviders(false);
				if (newPath != null) {
					service.startService(LBMain.gameIntent(service, newPath));
				}
				break;
			case 4:
				// Stopping is skipped while work is busy or a check waits for the network.
				if (!BGService.isBusy() && !service.pendingCheck) {
					service.stopSelf();
				}
				break;
			case 3:
				// the service has stopped: its process ends too
				if (!BGService.isBusy() && !service.pendingCheck) {
					Process.killProcess(Process.myPid());
				}
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "message " + msg.what + " failed", e);
		} finally {
			// Codes 3 and 4 only stop things, so they have no busy mark to clear. For the others,
			// arg2 of 0 clears the service's general mark, and any other value clears the mark for
			// this message code.
			if (msg.what != 3 && msg.what != 4) {
				if (msg.arg2 == 0) {
					service.removeBusy(service);
				} else {
					service.removeBusyMsg(service, msg.what);
				}
			}
		}
	}

	/**
	 * Records the newest version of the installed game that the update service offers, where the
	 * launcher reads it; without network, waits for it.
	 */
	static void checkGameVersion(BGService service) {
		if (!GameUtil.getIntance().isNetworkConnected(service)) {
			service.pendingCheck = true;
			// The receiver is registered only once, however many checks arrive while offline.
			if (service.receiver == null) {
				service.receiver = new NetworkReceiver(service);
				service.registerReceiver(service.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			return;
		}
		// Architecture 2 is sent for the alternate ABI and 0 otherwise. Both timeouts are 30
		// seconds.
		List<GameInfo> offers = VersionManager.getInstance().queryUpdates(DeviceAbi.isAltAbi() ? 2 : 0,
				VersionManager.timeouts(30000));
		String gid = service.getSharedPreferences("excl_lb_extractInfo", VersionManager.PREFS_MODE).getString("gid", null);
		for (int i = 0; offers != null && i < offers.size(); i++) {
			GameInfo offer = offers.get(i);
			// With no installed gid, the first offer is taken. Otherwise only the offer whose id
			// matches is taken.
			if (gid == null || gid.equals(offer.id)) {
				Log.d(TAG, "game " + offer.id + " version " + offer.version + " offered");
				// version and level must be integers: a non-numeric value throws before anything
				// is committed.
				service.getSharedPreferences("excl_lb_updateInfo", VersionManager.PREFS_MODE).edit()
						.putInt("version", Integer.parseInt(offer.version))
						.putInt("level", Integer.parseInt(offer.level)).commit();
				break;
			}
		}
	}

	/** Downloads the newer apk or shell that the update service offers. */
	private void checkApkVersion() throws PackageManager.NameNotFoundException {
		Context context = service.context;
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		JSONArray offers = VersionManager.query(VersionManager.UPDATE_APK_PATH + "?pkg=" + context.getPackageName()
				+ "&versionCode=" + versionCode + "&shellVersion=" + GameUtil.getIntance().getShellVersion(),
				VersionManager.timeouts(30000));
		// A null answer (failed query) downloads nothing. Every offer in the answer is passed on
		// for download.
		for (int i = 0; offers != null && i < offers.length(); i++) {
			JSONObject offer = offers.optJSONObject(i);
			service.helper.download(offer.optString("type"), offer.optString("version"), offer.optString("url"));
		}
	}
}
