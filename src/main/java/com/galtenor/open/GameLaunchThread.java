/*
 * Decides at launch whether to open the main activity, start the installed game from its saved jar
 * path, or hand off to a download or update screen. It loads the extracted game's GameInfo from
 * paths stored in preferences, may repoint its save path to external storage, and waits for
 * overlay asset work. It queries the server for update offers only when stored update info
 * suggests one exists. The whole run holds GameUtil.extractSync, and any exception falls back to
 * launching without an update.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class GameLaunchThread extends Thread {
	final LBMain lbMain;
	final VersionManager versionManager;

	GameLaunchThread(LBMain lbMain, VersionManager versionManager) {
		this.lbMain = lbMain;
		this.versionManager = versionManager;
	}

	@Override
	public final void run() {
		// The lock is held through the network query and the overlay wait, so other code locking
		// extractSync blocks until this decision is made.
		synchronized (GameUtil.extractSync) {
			GameInfo detail = null;
			try {
				this.versionManager.convey("");
				SharedPreferences extractInfo = lbMain.getSharedPreferences("excl_lb_extractInfo", 
						VersionManager.PREFS_MODE);
						
				String path = extractInfo.getString("resExtracted", null);
				String configFileName = extractInfo.getString("components", null);
							
				GameUtil util = GameUtil.getIntance();
				long externalFreeSpace = 0;
				// Both preference values are required; if either is missing, detail stays null and
				// the first branch below runs.
				if (path != null && configFileName != null) {
					detail = VersionManager.loadGameInfo(path + "3rd/config/" +
				            configFileName);
				}
		        // Without external storage the free space stays 0, which rules out the relocation
		        // below.
		        if (util.hasExternalStorage()) {
		            externalFreeSpace = GameUtil.getFreeSpace(Environment.getExternalStorageDirectory().toString());
		        }
		     
                if (path != null && path.startsWith("/data") && externalFreeSpace > 0 && detail != null && detail.savePath != null) {
                    File f = new File(detail.savePath);
                    Log.d("", "detail.savePath=" + detail.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + externalFreeSpace);
                    // The jar must exist and fit with 1024 bytes to spare. Only the file name is
                    // kept, so ".../3rd/jar/a.jar" becomes
                    // "<external>/.<pkg>/game_res/3rd/jar/a.jar". Only the path string changes;
                    // nothing is copied here.
                    if (f.exists() && f.length() + 1024 < externalFreeSpace) {
                    	String pkg = lbMain.getPackageName();
                    	path = new StringBuffer(Environment.getExternalStorageDirectory().toString())
                    			.append(File.separator).append(".").append(pkg).append(File.separator).append("game_res/")
                    			.toString();
                    
                        try {
                                String bakPath = path;
                                path += ("3rd/config/" + configFileName);

                                detail.savePath = bakPath + "3rd/jar/" +
                                        detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                    }
                }
				int arch = DeviceAbi.isAltAbi() ? 2 : 0;

				int updateVersion = -1;
				int updateLevel = -1;
				List<GameInfo> lstDetails = null;
				synchronized (GameUtil.overlaySync) {
					// wait releases overlaySync but not extractSync. An interrupt lands in the
					// catch below.
					if (lbMain.enableOverlay && util.isAssetsing()) {
						GameUtil.overlaySync.wait();
					}
				}
				
				SharedPreferences updateInfo = lbMain.getSharedPreferences("excl_lb_updateInfo",
						VersionManager.PREFS_MODE);
				// A value of -1 means no update has been recorded.
				updateVersion = updateInfo.getInt("version", -1);
				updateLevel = updateInfo.getInt("level", -1);
				if (detail == null) {
					// Queries need a network and a recorded version. The 3 second connect and read
					// timeouts bound how long launch can stall.
					if (util.isNetworkConnected(lbMain.kxqp) && updateVersion != -1) {
						BasicHttpParams params = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(params, 3000);
						HttpConnectionParams.setSoTimeout(params, 3000);
						lstDetails = this.versionManager.queryUpdates(arch, params);
					}
					boolean gameUpdate = lbMain.getSharedPreferences("excl_lb_prompt",
							Context.MODE_PRIVATE).getBoolean("gameUpdate", false);
					// A true gameUpdate prompt flag skips every offer. The first offer passing
					// dataConnection() or marked forceFlag "1" opens the download screen;
					// otherwise the main activity starts.
					if ((lstDetails != null) && (!gameUpdate)) {
						Log.d("", "switchToDload 1");
						Iterator<GameInfo> it = lstDetails.iterator();

						boolean isForceUpdate = false;
						while (it.hasNext()) {
							GameInfo offer = it.next();
							if ((util.dataConnection())
									|| (offer.forceFlag.equals("1"))) {
								Log.d("", "switchToDload 2");

								this.lbMain.switchToDload(offer);
								isForceUpdate = true;
								break;
							}
						}
						if (!isForceUpdate) {
							Log.d("", "start mainActivity");
							LBMain.startMainActivity(this.lbMain);
						}
					} else {
						Log.d("", "start mainActivity");
						LBMain.startMainActivity(this.lbMain);
					}
				} else {
					if (util.isNetworkConnected(lbMain.kxqp)) {
						// The server is asked only when the installed game is behind on the same
						// level. For example, version "12" against stored 14 with level "2"
						// against stored 2 qualifies. A non-numeric value throws and ends in the
						// catch, which starts the game.
						if ((updateVersion != -1) && 
								(Integer.parseInt(detail.version) < updateVersion)
								&& (Integer.parseInt(detail.level) == updateLevel)) {
							BasicHttpParams params = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(params, 3000);
							HttpConnectionParams.setSoTimeout(params, 3000);
							lstDetails = this.versionManager.queryUpdates(arch, params);
						} 
					} 
					boolean gameUpdate = lbMain.getSharedPreferences("excl_lb_prompt",
							Context.MODE_PRIVATE).getBoolean("gameUpdate", false);

					boolean isForce = false;
					if ((lstDetails != null) && (!gameUpdate)) {
						Log.d("", "switchToUpdate 3");
						Iterator<GameInfo> it = lstDetails.iterator();
						while (it.hasNext()) {
							GameInfo offer = it.next();
							// Only the first offer matching the installed id and level that also
							// passes the connection-or-force test is used.
							if ((offer.id.equals(detail.id))
									&& (detail.level.equals(offer.level)) && 
									((util.dataConnection()) || (offer.forceFlag.equals("1")))) {
								Log.d("", "switchToUpdate 4");

								this.lbMain.switchToUpdate(detail, offer);
								isForce = true;
								break;
							}
						}
					}

					if (!isForce) {
						Log.d("", "start third party Game");
						lbMain.startGame(detail.savePath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// what can't be checked for an update starts as it is
				if (detail == null) {
					LBMain.startMainActivity(this.lbMain);
				} else {
					lbMain.startGame(detail.savePath);
				}
			}
		}
	}
}
