/*
 * Runs one component download as a background job. It fetches a jar or a patch with up to five
 * attempts and checks MD5 sums. In patch mode it applies the patch to an existing copy, then
 * optimizes the dex when the game is idle. It moves the file and its config into place, or into a
 * 3rd/ready/ staging area while the game runs, records the result in shared preferences and can
 * post a completion notification. It shares static state with DownloadComponentService (the
 * running and cancelled flags, the downloadingComponents map and the patchingGames set) and locks
 * those collections while changing them. Every exit, early error returns included, passes through
 * one finally block that releases per-game state.
 */
package com.galtenor.open;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance carries every parameter of a single download. It is meant to be handed to a thread
 * or executor, which calls run once; fields are fixed at construction and nothing in run writes
 * them.
 */
final class DownloadTask implements Runnable {

    /**
     * Passed unchanged to downloadFile and reportFinished; this class never branches on it.
     */
    final boolean upgradeFlag;

    /**
     * MD5 the final jar must have after patching. In patch mode it is also the checksum handed to
     * downloadFile and reportFinished.
     */
    final String newMd5;

    /**
     * MD5 a local copy must have to serve as the base the patch is applied to.
     */
    final String oldMd5;

    /**
     * MD5 of the file fetched from downloadUrl. When null, the post-download check is skipped.
     * Outside patch mode it is also the checksum handed to downloadFile and reportFinished.
     */
    final String expectedMd5;

    final String downloadUrl;

    final VersionManager versionManager;

    /**
     * Owner service, which provides the context, preferences, handler, task tracker and all error
     * and progress reporting.
     */
    final DownloadComponentService downloadService;

    /**
     * Only bit 16384 is tested, to force the completion notification.
     */
    final int flags;

    final Intent intent;

    /**
     * When true, a retry is abandoned as soon as the service reports being in the background.
     */
    final boolean checkBackground;

    /**
     * Forwarded to the progress UI; negative values are clamped to 0 there.
     */
    final int sourceType;

    /**
     * Selects the patch branch: the download is a diff applied to an older jar rather than the jar
     * itself.
     */
    final boolean patchMode;

    /**
     * Download destination. It must contain "jar/", because the config path is derived from the
     * text before it.
     */
    final String jarPath;

    final String libName;

    /**
     * Used as the completion notification's content text when non-empty, despite its name.
     */
    final String configPath;

    final String gameId;

    final String sourceTag;

    final String extraInfo;

    final GameUtil gameUtil;

    /**
     * Completion notification title; falls back to the application label when null or empty.
     */
    final String title;

    /**
     * Only stores its arguments; all work happens in run.
     */
    DownloadTask(DownloadComponentService downloadService, String jarPath, String libName, String gameId, VersionManager versionManager, int sourceType, Intent intent, boolean checkBackground, String downloadUrl, String sourceTag, String extraInfo, boolean upgradeFlag, boolean patchMode, String newMd5, String expectedMd5, GameUtil gameUtil, String oldMd5, int flags, String title, String configPath) {
        this.downloadService = downloadService;
        this.jarPath = jarPath;
        this.libName = libName;
        this.gameId = gameId;
        this.versionManager = versionManager;
        this.sourceType = sourceType;
        this.intent = intent;
        this.checkBackground = checkBackground;
        this.downloadUrl = downloadUrl;
        this.sourceTag = sourceTag;
        this.extraInfo = extraInfo;
        this.upgradeFlag = upgradeFlag;
        this.patchMode = patchMode;
        this.newMd5 = newMd5;
        this.expectedMd5 = expectedMd5;
        this.gameUtil = gameUtil;
        this.oldMd5 = oldMd5;
        this.flags = flags;
        this.title = title;
        this.configPath = configPath;
    }

    @Override
    public final void run() {
        // The outer try exists for its finally, so cleanup runs after success, after every early
        // return and after any exception.
        try {
            try {
                // Registered busy first; the matching removeBusy is the last statement of the
                // finally block.
                this.downloadService.taskTracker.addBusy(this);
                DownloadComponentService.running = true;
                // Derives the pending config from the jar location. For example,
                // ".../game_res/3rd/jar/x.jar" with libName "x" gives
                // ".../game_res/3rd/downloading/x.cfg". A jarPath without "jar/" makes indexOf
                // return -1, substring throws, and the outer catch shows the generic download
                // error.
                String configFile = this.jarPath.substring(0, this.jarPath.indexOf("jar/")) + "downloading/" + this.libName + ".cfg";
                // Recreates the config from the in-memory entry for this game, so later steps that
                // move or rewrite it have a file to work on.
                if (!new File(configFile).exists()) {
                    Log.d("DownloadComponentService", "generate missing config");
                    VersionManager.saveConfig(configFile, DownloadComponentService.downloadingComponents.get(this.gameId), true);
                }
                // A negative uiMode means no progress UI, so this and later UI calls are guarded
                // by it.
                if (DownloadComponentService.uiMode >= 0) {
                    this.downloadService.updateProgressUi(this.sourceType < 0 ? 0 : this.sourceType, DownloadComponentService.uiMode, this.intent);
                }
                // attempt counts loop passes, and finishedAttempts records the pass number of the
                // last failure. After five failures finishedAttempts is 5, the next pass bumps
                // attempt to 6 and exits, and the check below treats attempt > 5 as giving up.
                int attempt = 0;
                int finishedAttempts = 0;
                Exception lastError = null;
                while (true) {
                    attempt++;
                    if (finishedAttempts >= 5) {
                        break;
                    }
                    try {
                        Log.e("DownloadComponentService", "try download " + this.libName + " (" + attempt + ")");
                        // Going to the background sets attempt to 6 so the give-up branch below is
                        // taken. If no earlier attempt failed, lastError is null, a bare Exception
                        // is thrown and no failure is reported.
                        if (this.checkBackground && this.downloadService.isInBackground()) {
                            attempt = 6;
                        } else {
                            // The checksum handed over is the patch's own MD5 in patch mode and
                            // the expected file MD5 otherwise.
                            DownloadComponentService.downloadFile(this.downloadService, this.downloadUrl, this.jarPath, this.gameId, this.sourceTag, this.extraInfo, this.upgradeFlag, this.libName, this.patchMode ? this.newMd5 : this.expectedMd5, DownloadComponentService.uiMode, this.intent);
                        }
                        break;
                    } catch (Exception e) {
                        lastError = e;
                        e.printStackTrace();
                        // A cancel leaves the loop with attempt at most 5, so the give-up branch
                        // is skipped and the cancel branch below handles it.
                        if (DownloadComponentService.cancelled) {
                            break;
                        }
                        finishedAttempts = attempt;
                    }
                }
                // Reports the stored failure code only when a real exception exists. The rethrown
                // exception reaches the outer catch, which shows the generic error.
                if (attempt > 5) {
                    if (lastError != null) {
                        this.downloadService.reportFailure(DownloadComponentService.failureCode);
                    } else {
                        lastError = new Exception();
                    }
                    throw lastError;
                }
                // Drops this game from the active map and resets the UI when nothing else is
                // downloading. The lock keeps other tasks from changing the map meanwhile. The
                // finally block repeats the removal, which is then a no-op.
                if (DownloadComponentService.cancelled) {
                    synchronized (DownloadComponentService.downloadingComponents) {
                        DownloadComponentService.downloadingComponents.remove(this.gameId);
                        if (DownloadComponentService.downloadingComponents.size() == 0) {
                            DownloadComponentService.resetUiWhenIdle();
                        }
                    }
                    Log.d("DownloadComponentService", "mCancelled  " + this.gameId);
                    DownloadComponentService.clearCancelled();
                    return;
                }
                String packageName = this.downloadService.context.getPackageName();
                String targetPath = this.jarPath;
                // Progress milestones are 95 after download, 99 before patching and 100 when
                // installed.
                this.downloadService.updateProgress(this.gameId, 95, this.sourceTag, this.extraInfo, this.libName, DownloadComponentService.uiMode, this.intent);
                String downloadedMd5 = GameUtil.getIntance().computeFileMd5(this.jarPath);
                // On mismatch both the download and its pending config are deleted, so the next
                // attempt starts from scratch.
                if (this.expectedMd5 != null && !this.expectedMd5.equals(downloadedMd5)) {
                    Log.d("DownloadComponentService", "downloaded file md5 mismatch: real=" + downloadedMd5 + " expected=" + this.expectedMd5);
                    new File(this.jarPath).delete();
                    new File(configFile).delete();
                    int identifier = this.downloadService.context.getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
                    this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                    return;
                }
                // Looks for a base for the patch. The internal game_res directory is tried first,
                // then external storage when present. Only the first directory holding the jar is
                // examined: an oldMd5 match makes it the patch base, a newMd5 match means the new
                // version is already installed, and any other hash leaves originalFile null.
                if (this.patchMode) {
                    ArrayList<String> searchDirs = new ArrayList<String>();
                    searchDirs.add("/data/data/" + this.downloadService.context.getPackageName() + "/game_res/3rd/jar/");
                    if (this.gameUtil.hasExternalStorage()) {
                        searchDirs.add(Environment.getExternalStorageDirectory().toString() + "/." + this.downloadService.context.getPackageName() + "/game_res/3rd/jar/");
                    }
                    Iterator<String> it = searchDirs.iterator();
                    String originalFile = null;
                    boolean alreadyDownloaded = false;
                    while (it.hasNext()) {
                        String candidate = it.next() + this.libName + ".jar";
                        if (new File(candidate).exists()) {
                            String candidateMd5 = this.gameUtil.computeFileMd5(candidate);
                            Log.d("DownloadComponentService", "apk=" + candidate + ", apkMd5=" + candidateMd5 + ", omd5=" + this.oldMd5 + ", nmd5=" + this.newMd5);
                            if (candidateMd5 != null && candidateMd5.equals(this.oldMd5)) {
                                originalFile = candidate;
                            } else if (candidateMd5 != null && candidateMd5.equals(this.newMd5)) {
                                alreadyDownloaded = true;
                                originalFile = candidate;
                            }
                            // only the first existing copy is checked
                            break;
                        }
                    }
                    // The new version already exists, so the patch is discarded. The pending
                    // config moves to config/ unless one is already there, in which case it is
                    // dropped. The bookkeeping of a normal install is then repeated against the
                    // existing file, and the task returns at 100%.
                    if (alreadyDownloaded) {
                        Log.d("DownloadComponentService", "already downloaded");
                        new File(this.jarPath).delete();
                        String finalConfig = configFile.replace("/downloading/", "/config/");
                        if (new File(finalConfig).exists()) {
                            new File(configFile).delete();
                        } else {
                            new File(finalConfig).getParentFile().mkdirs();
                            new File(configFile).renameTo(new File(finalConfig));
                        }
                        PackageInfo packageInfo = this.gameUtil.getPackageInfo(originalFile);
                        if (packageInfo != null && packageInfo.versionName != null) {
                            this.downloadService.getPrefs("excl_lb_gameInfo", VersionManager.PREFS_MODE).edit().putString("newvername", packageInfo.versionName).commit();
                        }
                        SharedPreferences.Editor updateEditor = this.downloadService.getPrefs("excl_lb_updateInfo", VersionManager.PREFS_MODE).edit();
                        updateEditor.remove("version");
                        updateEditor.remove("level");
                        updateEditor.commit();
                        // Extraction info is only written while the game is stopped. It is only
                        // written if no game id is stored yet or the stored one is this game, so a
                        // record owned by another game is kept.
                        if (!this.versionManager.isGameRunning(this.gameId)) {
                            SharedPreferences extractPrefs = this.downloadService.getPrefs("excl_lb_extractInfo", VersionManager.PREFS_MODE);
                            Log.d("DownloadComponentService", "already gameId=" + this.gameId + ", gid=" + extractPrefs.getString("gid", null) + ", gameLib=" + this.libName + ", targetPath=" + targetPath);
                            String gid = extractPrefs.getString("gid", null);
                            if (gid == null || this.gameId.equals(gid)) {
                                SharedPreferences.Editor extractEditor = extractPrefs.edit();
                                extractEditor.putString("components", this.libName + ".cfg");
                                // Keeps the path up to "3rd/", for example
                                // ".../game_res/3rd/jar/x.jar" gives ".../game_res/".
                                extractEditor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
                                extractEditor.putString("gid", this.gameId);
                                extractEditor.commit();
                            }
                        }
                        this.downloadService.updateProgress(this.gameId, 100, this.sourceTag, this.extraInfo, this.libName, DownloadComponentService.uiMode, this.intent);
                        return;
                    }
                    // Falls back to the installed package file itself as the patch base, but only
                    // when its MD5 equals oldMd5.
                    if (originalFile == null) {
                        String packageResourcePath = this.downloadService.appContext.getApplicationContext().getPackageResourcePath();
                        String apkMd5 = this.gameUtil.computeFileMd5(packageResourcePath);
                        Log.d("DownloadComponentService", "inapk=" + packageResourcePath + ", apkMd5=" + apkMd5 + ", omd5=" + this.oldMd5 + ", nmd5=" + this.newMd5);
                        if (apkMd5 != null && apkMd5.equals(this.oldMd5)) {
                            originalFile = packageResourcePath;
                        }
                    }
                    if (originalFile == null) {
                        Log.d("DownloadComponentService", "orig file for patch " + this.jarPath + " missing or md5 mismatch");
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        new File(this.jarPath).delete();
                        new File(configFile).delete();
                        return;
                    }
                    // Asks for room for the base and the patch together, for example 40 MB plus 5
                    // MB makes a 45 MB request. A null result is treated as too little space, and
                    // the downloaded patch is kept.
                    String targetDir = this.versionManager.selectTargetDir(new File(originalFile).length() + new File(this.jarPath).length());
                    Log.d("DownloadComponentService", "targetDir=" + targetDir);
                    if (targetDir == null) {
                        Log.d("DownloadComponentService", "space not enough for generating new apk file");
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        return;
                    }
                    this.downloadService.updateProgress(this.gameId, 99, this.sourceTag, this.extraInfo, this.libName, DownloadComponentService.uiMode, this.intent);
                    Log.d("DownloadComponentService", "applying patch gameId=" + this.gameId);
                    // Marks the game as being patched. The contains check keeps one entry per
                    // game, and the finally block removes it.
                    synchronized (DownloadComponentService.patchingGames) {
                        if (!DownloadComponentService.patchingGames.contains(this.gameId)) {
                            DownloadComponentService.patchingGames.add(this.gameId);
                        }
                    }
                    // The output gets a "_new" suffix so it never overwrites the base jar while
                    // the patch is being applied.
                    String patchedPath = targetDir + "game_res/3rd/jar/" + this.libName + "_new.jar";
                    File patchedFile = new File(patchedPath);
                    patchedFile.getParentFile().mkdirs();
                    // Removes any output left by an earlier run before patching.
                    patchedFile.delete();
                    if (!this.downloadService.upgradeByPatch(originalFile, this.oldMd5, patchedPath, this.newMd5, this.jarPath, 0)) {
                        Log.d("DownloadComponentService", "apply patch failed");
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_apply_patch_failed", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        return;
                    }
                    // The rebuilt jar must hash to newMd5. Otherwise the output, the patch and the
                    // config are all deleted.
                    String patchedMd5 = this.gameUtil.computeFileMd5(patchedPath);
                    if (patchedMd5 == null || !patchedMd5.equals(this.newMd5)) {
                        Log.d("DownloadComponentService", "new file md5 mismatch");
                        patchedFile.delete();
                        new File(this.jarPath).delete();
                        new File(configFile).delete();
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_new_file_md5_mismatch", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        return;
                    }
                    targetPath = patchedPath;
                }
                // With the game stopped, the dex is prepared now and the crash record is cleared.
                // With it running, the install is deferred: bgCheck counts runs where the host
                // package was not running, and the update callback is rescheduled 300000 ms (five
                // minutes) ahead. The callback is removed first so only one stays pending.
                if (!this.versionManager.isGameRunning(this.gameId)) {
                    Log.d("DownloadComponentService", "dexopting...");
                    String pluginDir = "/data/data/" + this.downloadService.context.getPackageName() + "/gameplugins/" + this.libName;
                    String libDir = pluginDir + "/lib";
                    new File(libDir).mkdirs();
                    GameSdk.getInstance().doDexOpt(targetPath, pluginDir, libDir);
                    this.downloadService.getPrefs("excl_lb_crash", VersionManager.PREFS_MODE).edit().clear().commit();
                } else {
                    if (!this.versionManager.isPackageRunning(this.downloadService.context.getPackageName())) {
                        this.downloadService.bgCheck++;
                    }
                    Log.d("DownloadComponentService", "bgCheck=" + this.downloadService.bgCheck);
                    this.downloadService.handler.removeCallbacks(this.downloadService.mUpdateCallBack);
                    this.downloadService.taskTracker.addBusyMsg(this.downloadService, 1);
                    this.downloadService.handler.postDelayed(this.downloadService.mUpdateCallBack, 300000);
                }
                String configTarget = configFile.replace("/downloading/", "/config/");
                if (this.patchMode) {
                    new File(this.jarPath).delete();
                    // Drops the "_new" suffix: ".../jar/x_new.jar" becomes ".../jar/x.jar", and
                    // its config ".../config/x.cfg".
                    String renamedPath = targetPath.substring(0, targetPath.lastIndexOf("_")) + ".jar";
                    String renamedConfig = (targetPath.substring(0, targetPath.lastIndexOf("_")) + ".cfg").replace("/jar/", "/config/");
                    // While the game runs, the jar and config are staged under 3rd/ready/ instead
                    // of replacing files that may be in use.
                    if (this.versionManager.isGameRunning(this.gameId)) {
                        // the game is in use: stage the files under 3rd/ready/
                        String readyPath = renamedPath.replace("/3rd/", "/3rd/ready/");
                        String readyConfig = renamedConfig.replace("/3rd/", "/3rd/ready/");
                        new File(readyPath).getParentFile().mkdirs();
                        new File(readyConfig).getParentFile().mkdirs();
                        renamedPath = readyPath;
                        renamedConfig = readyConfig;
                    } else {
                        // With the game stopped, related processes are killed first. The optimized
                        // dex made from "/x_new.jar" is renamed to match the final jar, for
                        // example pluginDir + "/x_new.jar.dex" becomes pluginDir + "/x.dex"
                        // (".odex" below API 14).
                        this.gameUtil.killThirdProcesses();
                        String pluginDir = "/data/data/" + this.downloadService.context.getPackageName() + "/gameplugins/" + this.libName;
                        String patchedName = targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar") + 4);
                        String oldDexPath = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? pluginDir + patchedName + ".odex" : pluginDir + patchedName + ".dex");
                        String newDexPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/"), renamedPath.lastIndexOf(".jar")) + ".odex" : pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/"), renamedPath.lastIndexOf(".jar")) + ".dex";
                        File dexFile = new File(oldDexPath);
                        if (dexFile.exists() && renamedPath.endsWith(".jar")) {
                            dexFile.renameTo(new File(newDexPath));
                        }
                    }
                    File fromFile = new File(targetPath);
                    File toFile = new File(renamedPath);
                    // The result of renameTo is ignored; success is judged by whether the
                    // destination exists afterwards.
                    fromFile.renameTo(toFile);
                    Log.d("DownloadComponentService", "rename from " + targetPath + " to " + renamedPath);
                    if (!toFile.exists()) {
                        Log.d("DownloadComponentService", "rename from " + renamedPath + " to " + renamedPath + "failed");
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        return;
                    }
                    targetPath = renamedPath;
                    configTarget = renamedConfig;
                } else {
                    // Strips the last extension: a download named "x.jar.part" becomes "x.jar".
                    // The dex rename below only happens when the result ends in ".jar".
                    String renamedPath = this.jarPath.substring(0, this.jarPath.lastIndexOf("."));
                    if (this.versionManager.isGameRunning(this.gameId)) {
                        String readyPath = renamedPath.replace("/3rd/", "/3rd/ready/");
                        String readyConfig = configTarget.replace("/3rd/", "/3rd/ready/");
                        new File(readyPath).getParentFile().mkdirs();
                        new File(readyConfig).getParentFile().mkdirs();
                        renamedPath = readyPath;
                        configTarget = readyConfig;
                    } else {
                        this.gameUtil.killThirdProcesses();
                        String pluginDir = "/data/data/" + this.downloadService.context.getPackageName() + "/gameplugins/" + this.libName;
                        // Renames the dex made from the downloaded file, pluginDir + "/x.jar.dex",
                        // to pluginDir + "/x.dex" (".odex" below API 14).
                        String oldDexPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/")) + ".odex" : pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/")) + ".dex";
                        String newDexPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/"), renamedPath.lastIndexOf(".jar")) + ".odex" : pluginDir + renamedPath.substring(renamedPath.lastIndexOf("/"), renamedPath.lastIndexOf(".jar")) + ".dex";
                        File dexFile = new File(oldDexPath);
                        if (dexFile.exists() && renamedPath.endsWith(".jar")) {
                            dexFile.renameTo(new File(newDexPath));
                        }
                    }
                    Log.d("DownloadComponentService", "rename jar from " + this.jarPath + " to " + renamedPath);
                    File fromFile = new File(this.jarPath);
                    File toFile = new File(renamedPath);
                    fromFile.renameTo(toFile);
                    if (!toFile.exists()) {
                        Log.d("DownloadComponentService", "rename from " + this.jarPath + " to " + renamedPath + " failed");
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
                        this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                        return;
                    }
                    targetPath = renamedPath;
                }
                // Compares the first path segment. For example, target "/data/..." gives "/data".
                // If jarPath lies elsewhere, the pending config's filePath is pointed at the
                // target directory plus the jar's file name before the config is moved.
                if (this.patchMode && !this.jarPath.startsWith(targetPath.substring(0, targetPath.indexOf('/', 1)))) {
                    Log.d("DownloadComponentService", "target changed");
                    ComponentInfo componentInfo = VersionManager.loadConfig(configFile);
                    componentInfo.filePath = targetPath.substring(0, targetPath.lastIndexOf('/')) + this.jarPath.substring(this.jarPath.lastIndexOf('/'));
                    VersionManager.saveConfig(configFile, componentInfo, true);
                }
                // The config moves last, after the jar is in its final or staged place.
                DownloadComponentService.moveConfig(configFile, configTarget);
                Log.d("DownloadComponentService", "targetPath=" + targetPath);
                if (!this.versionManager.isGameRunning(this.gameId)) {
                    SharedPreferences extractPrefs = this.downloadService.getPrefs("excl_lb_extractInfo", VersionManager.PREFS_MODE);
                    Log.d("DownloadComponentService", "gameId=" + this.gameId + ", gid=" + extractPrefs.getString("gid", null) + ", gameLib=" + this.libName + ", targetPath=" + targetPath);
                    String gid = extractPrefs.getString("gid", null);
                    if (gid == null || this.gameId.equals(gid)) {
                        SharedPreferences.Editor extractEditor = extractPrefs.edit();
                        extractEditor.putString("components", this.libName + ".cfg");
                        extractEditor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
                        extractEditor.putString("gid", this.gameId);
                        extractEditor.commit();
                    }
                }
                // Removes this component from the other storage root, external when the jar now
                // lives under /data/ and internal otherwise, so only one copy stays.
                if (!this.versionManager.isGameRunning(this.gameId)) {
                    String externalRoot = Environment.getExternalStorageDirectory().toString() + "/." + this.downloadService.context.getPackageName();
                    String dataRoot = "/data/data/" + this.downloadService.context.getPackageName();
                    VersionManager.removeComponent(targetPath.startsWith("/data/") ? externalRoot + "/game_res/3rd/" : dataRoot + "/game_res/3rd/", this.libName);
                }
                // Records the new version name when the jar can be parsed as a package.
                PackageInfo packageInfo = this.gameUtil.getPackageInfo(targetPath);
                if (packageInfo != null && packageInfo.versionName != null) {
                    this.downloadService.getPrefs("excl_lb_gameInfo", VersionManager.PREFS_MODE).edit().putString("newvername", packageInfo.versionName).commit();
                }
                // Clears the stored update version and level after the install.
                SharedPreferences.Editor updateEditor = this.downloadService.getPrefs("excl_lb_updateInfo", VersionManager.PREFS_MODE).edit();
                updateEditor.remove("version");
                updateEditor.remove("level");
                updateEditor.commit();
                PackageManager packageManager = null;
                ApplicationInfo applicationInfo = null;
                try {
                    packageManager = this.downloadService.context.getPackageManager();
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Copies meta information from the host package's source file into the installed
                // jar; the version code comes from the jar itself.
                String sourceDir = applicationInfo.sourceDir;
                this.gameUtil.copyMetaInfo(sourceDir, targetPath);
                int verCodeFromApk = this.gameUtil.getVerCodeFromApk(targetPath);
                this.downloadService.updateProgress(this.gameId, 100, this.sourceTag, this.extraInfo, this.libName, DownloadComponentService.uiMode, this.intent);
                NotificationManager notificationManager = (NotificationManager) this.downloadService.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DownloadComponentService.NOTIFY_PROGRESS);
                // Extra report data: the component name and the client channel id.
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("pkg", this.libName);
                extras.put("cpmeta", this.gameUtil.getClientChId());
                // Posts a completion notification when flags has bit 16384 set or a progress UI is
                // active.
                if ((this.flags & 16384) == 16384 || DownloadComponentService.uiMode >= 0) {
                    // Handled by a service of this app (see getService below). The path has
                    // "/3rd/ready/" mapped back to "/3rd/" so it names the final location, and
                    // "upgrade" tells whether the game was running.
                    Intent launchIntent = new Intent("com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT");
                    launchIntent.setPackage(this.downloadService.appContext.getPackageName());
                    launchIntent.putExtra("extra.apk.path", targetPath.replace("/3rd/ready/", "/3rd/"));
                    launchIntent.putExtra("extra.orig.package", this.libName);
                    launchIntent.putExtra("upgrade", this.versionManager.isGameRunning(this.gameId));
                    NotificationManager finishedNotificationManager = (NotificationManager) this.downloadService.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationBuilder builder = new NotificationBuilder(this.downloadService.appContext);
                    String applicationLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                    int icon = 0;
                    try {
                        icon = this.downloadService.context.getPackageManager().getApplicationInfo(packageName, 0).icon;
                    } catch (Exception e) {
                    }
                    PendingIntent pendingIntent = PendingIntent.getService(this.downloadService.appContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The title falls back to the app label. The text uses configPath, then the
                    // localized resource, then a fixed fallback.
                    String contentTitle = (this.title == null || this.title.length() <= 0) ? applicationLabel : this.title;
                    String contentText;
                    if (this.configPath != null && this.configPath.length() > 0) {
                        contentText = this.configPath;
                    } else {
                        int identifier = this.downloadService.context.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName);
                        contentText = this.downloadService.context.getString(identifier);
                    }
                    if (contentText == null || contentText.length() == 0) {
                        contentText = "下载完成，进入游戏";
                    }
                    builder.contentIntent = pendingIntent;
                    builder.contentText = contentText;
                    builder.contentTitle = contentTitle;
                    builder.setIcon(icon).prepare();
                    Notification notification = builder.build();
                    // Auto-cancel removes the notification once it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Defaults are 0 when the app is in the foreground and 7 otherwise.
                    if (GameUtil.isForwardground(this.downloadService.appContext)) {
                        notification.defaults = 0;
                    } else {
                        notification.defaults = 7;
                    }
                    finishedNotificationManager.notify(98, notification);
                    Log.d("DownloadComponentService", "dl finish notify here");
                }
                // Reports completion with the version code read from the jar and the same checksum
                // used for the download.
                DownloadComponentService.reportFinished(this.downloadService, verCodeFromApk, this.patchMode ? this.newMd5 : this.expectedMd5, this.upgradeFlag, extras);
            } catch (Exception e) {
                int identifier = this.downloadService.context.getResources().getIdentifier("lebian_Download_Error", "string", this.downloadService.context.getPackageName());
                this.downloadService.showError(this.gameId, this.downloadService.context.getResources().getString(identifier));
                e.printStackTrace();
            }
        } finally {
            // Cleanup that runs on every exit: the progress notification is cancelled, or a custom
            // UI is told the task ended. The failure state and wake lock are cleared, the game
            // leaves the patching set and the active map, running is cleared when no download
            // remains, leftovers are removed and the task is deregistered.
            if (!DownloadComponentService.customUi) {
                ((NotificationManager) this.downloadService.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DownloadComponentService.NOTIFY_PROGRESS);
            } else if (DownloadComponentService.customUiShown && DownloadComponentService.uiMode >= 0) {
                this.downloadService.updateProgressUi(-1, 2, this.intent);
            }
            DownloadComponentService.clearFailure();
            DownloadComponentService.releaseWakeLock();
            if (this.patchMode) {
                synchronized (DownloadComponentService.patchingGames) {
                    if (DownloadComponentService.patchingGames.contains(this.gameId)) {
                        DownloadComponentService.patchingGames.remove(this.gameId);
                    }
                }
            }
            synchronized (DownloadComponentService.downloadingComponents) {
                DownloadComponentService.downloadingComponents.remove(this.gameId);
                if (DownloadComponentService.downloadingComponents.size() == 0) {
                    DownloadComponentService.running = false;
                }
                DownloadComponentService.resetUiWhenIdle();
            }
            DownloadComponentService.removeLeftovers(this.downloadService);
            this.downloadService.taskTracker.removeBusy(this);
        }
    }
}
