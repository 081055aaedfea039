/*
 * Runs a periodic foreground check for DownloadComponentService. Each run adds one to bgCheck, and
 * the count is reset whenever the package holds the top activity. Once bgCheck reaches 3 while the
 * package is not on top, it clears runningGameId, kills the package's main and game processes,
 * sets selfKill and resets VersionManager. Otherwise it reposts mUpdateCallBack five minutes
 * later.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class UpdateCallback implements Runnable {
	final DownloadComponentService service;

	UpdateCallback(DownloadComponentService service) {
		this.service = service;
	}

	public final void run() {
		this.service.bgCheck++;
		// Removing pending posts first keeps at most one queued run, the one posted below.
		this.service.handler.removeCallbacks(this.service.mUpdateCallBack);
		Log.d("DownloadComponentService", "mUpdateCallBack enter, bgCheck=" + this.service.bgCheck);
		if ((this.service.bgCheck >= 3) && !VersionManager.getInstance().isTopActivity(this.service.context.getPackageName())) {
			Log.d("DownloadComponentService", "mUpdateCallBack is not topActivity");
			SharedPreferences gameInfo = this.service.getPrefs("excl_lb_gameInfo", VersionManager.PREFS_MODE);
			gameInfo.edit().remove("runningGameId").commit();
			this.service.resetBgCheck();
			ActivityManager activityManager = (ActivityManager) this.service.getSysService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
				// Only processes named exactly as the package, or as the package plus
				// GAME_PROCESS, are killed; all others are skipped.
				if ((!(processInfo.processName.equals(this.service.context.getPackageName() + GameUtil.GAME_PROCESS))) && (!(processInfo.processName.equals(this.service.context.getPackageName())))) {
					continue;
				}
				Log.d("DownloadComponentService", "mUpdateCallBack killProcess processName:" + processInfo.processName);
				android.os.Process.killProcess(processInfo.pid);
			}
			this.service.getPrefs("excl_lb_gameInfo", VersionManager.PREFS_MODE).edit().remove("runningGameId").commit();
			this.service.getPrefs("excl_lb_gameInfo", VersionManager.PREFS_MODE).edit().putBoolean("selfKill", true).commit();
			VersionManager.getInstance().reset();
			this.service.taskTracker.removeBusyMsg(this.service, 1);
		}else{
			if (VersionManager.getInstance().isTopActivity(this.service.context.getPackageName()))
			this.service.resetBgCheck();
			// The 300000 ms delay is five minutes, so three consecutive background runs span about
			// ten minutes.
			this.service.taskTracker.addBusyMsg(this.service, 1);
			this.service.handler.postDelayed(this.service.mUpdateCallBack, 300000);
			this.service.taskTracker.removeBusyMsg(this.service, 1);
		}
	}
}
