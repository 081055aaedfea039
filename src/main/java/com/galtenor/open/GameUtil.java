package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.renvanex.bfts.utils.SystemUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The launcher's shared state and its process and file helpers.
 */
public final class GameUtil {
	/** The process that the plugin runtime runs the game in. */
	static final String GAME_PROCESS = ":platform.gameplugin";

	public static final Object extractSync = new Object();
	public static final Object overlaySync = new Object();
	/** Asset folders of the launcher itself: never part of the game's overlay. */
	public static final String[] reserve = { "assets/lbres/extract/3rd/", "assets/lbres/" };
	/** Assets of the APK that overlay those of the game component, by entry name. */
	public static final HashMap<String, String> mOverlayAssetsMap = new HashMap<String, String>();

	private static GameUtil instance;

	public Context mContext;
	public boolean firstStart;
	public volatile boolean assetsing;
	public volatile boolean extracting;
	/** The launcher screen, which shows what sendMessage delivers. */
	Handler mHandler;

	/**
	 * Created on first use; setContext must run before any method that uses mContext.
	 */
	public static synchronized GameUtil getIntance() {
		if (instance == null) {
			instance = new GameUtil();
		}
		return instance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean isAssetsing() {
		return assetsing;
	}

	public void sendMessage(Message message) {
		// Read once into a local so that a concurrent change cannot null it between check and
		// send; messages are dropped while no screen is set.
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

	private static List<ActivityManager.RunningAppProcessInfo> processes(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningAppProcesses();
	}

	public String getCurProcessName(Context context) {
		List<ActivityManager.RunningAppProcessInfo> list = processes(context);
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				// Matches this process by pid; the package name is the fallback when the list is
				// null or has no match.
				if (info.pid == Process.myPid()) {
					return info.processName;
				}
			}
		}
		return context.getPackageName();
	}

	/**
	 * @return whether the application's own onCreate runs in this process: in the main process and
	 *         the game's, not in the launcher's helper processes
	 */
	public boolean execOldOnCreate(Context context, String pName) {
		String pkg = context.getPackageName();
		// For package p: true for "p" and "p:platform.gameplugin", false for "p:other".
		return pkg.equals(pName) || (pkg + GAME_PROCESS).equals(pName);
	}

	private void killProcesses(String name) {
		String pkg = mContext.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> list = processes(mContext);
		if (list == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo info : list) {
			// With name null, every process of the package, the main one and each "pkg:" one;
			// otherwise only the process of exactly that name.
			boolean ours = name == null ? info.processName.equals(pkg) || info.processName.startsWith(pkg + ":")
					: info.processName.equals(name);
			// This process is always skipped so that the loop finishes; killAllProcesses kills it
			// last.
			if (ours && info.pid != Process.myPid()) {
				Process.killProcess(info.pid);
			}
		}
	}

	/** Kills every process of the app, this one last. */
	public void killAllProcesses() {
		killProcesses(null);
		// Last, because nothing after it runs.
		Process.killProcess(Process.myPid());
	}

	/** Kills the process that runs the game component. */
	public void killThirdProcesses() {
		killProcesses(mContext.getPackageName() + GAME_PROCESS);
	}

	/**
	 * Disables (or enables again) the content providers of the game's process, so that nothing
	 * restarts it while its component is replaced.
	 */
	public void handleProviders(boolean disable) {
		PackageManager pm = mContext.getPackageManager();
		String pkg = mContext.getPackageName();
		try {
			ProviderInfo[] providers = pm.getPackageInfo(pkg, PackageManager.GET_PROVIDERS).providers;
			if (providers == null) {
				return;
			}
			for (ProviderInfo provider : providers) {
				// Only providers that run in the game's process are touched.
				if ((pkg + GAME_PROCESS).equals(provider.processName)) {
					// Enabling again sets DEFAULT, the manifest's own state, not ENABLED;
					// DONT_KILL_APP keeps the app running through the change.
					pm.setComponentEnabledSetting(new ComponentName(pkg, provider.name),
							disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
									: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
							PackageManager.DONT_KILL_APP);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isForwardground(Context context) {
		List<ActivityManager.RunningAppProcessInfo> list = processes(context);
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				// Only the main process's importance counts: a game process in the foreground on
				// its own gives false.
				if (info.processName.equals(context.getPackageName())) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return whether the connection suits any download (wifi); on mobile data only forced updates run
	 */
	public boolean dataConnection() {
		return SystemUtil.isWifiConnected(mContext);
	}

	/** Bytes free for the app at path; 0 when the path does not exist. */
	public static long getFreeSpace(String path) {
		// getUsableSpace gives 0 for a missing path instead of failing.
		return new File(path).getUsableSpace();
	}

	public boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Lowercase hex of the file's MD5, 32 characters; null when the file cannot be read.
	 */
	public String computeFileMd5(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			in.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps leading zeros: byte 0x0a gives "0a", not "a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** Copies in to out and closes in. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// out stays open; the caller closes it.
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}

	public void copyFile(File from, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			copyStream(new FileInputStream(from), out);
		} finally {
			out.close();
		}
	}

	/** Adds a file, or a folder with all it holds, to the zip under the name base + its name. */
	public static void zipFile(File file, ZipOutputStream out, String base) throws IOException {
		String name = base + file.getName();
		if (file.isDirectory()) {
			// A folder adds its children under name/ and no entry of its own, so empty folders are
			// left out. Base "a/" and folder b holding c.txt give "a/b/c.txt".
			for (File child : file.listFiles()) {
				zipFile(child, out, name + "/");
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		copyStream(new FileInputStream(file), out);
		out.closeEntry();
	}

	/**
	 * Copies the APK's META-INF (its signature and channel files) into a folder beside the jar, which
	 * the plugin runtime reads; the jar itself stays as downloaded, so its md5 still matches.
	 */
	public void copyMetaInfo(String apkPath, String jarPath) throws IOException {
		// /x/foo.jar gives /x/foo.meta/; jarPath needs a dot, and the last one anywhere in it is
		// where the cut falls.
		String metaDir = jarPath.substring(0, jarPath.lastIndexOf('.')) + ".meta/";
		ZipFile apk = new ZipFile(apkPath);
		Enumeration<? extends ZipEntry> entries = apk.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory() || !entry.getName().startsWith("META-INF/")) {
				continue;
			}
			// Entries keep their META-INF/ prefix, as in /x/foo.meta/META-INF/MANIFEST.MF.
			File target = new File(metaDir + entry.getName());
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			copyStream(apk.getInputStream(entry), out);
			out.close();
		}
		apk.close();
	}

	public PackageInfo getPackageInfo(String path) {
		return mContext.getPackageManager().getPackageArchiveInfo(path, 0);
	}

	public int getVerCodeFromApk(String path) {
		PackageInfo info = getPackageInfo(path);
		// -1 when the package manager cannot parse the file as an archive.
		return info == null ? -1 : info.versionCode;
	}

	private SharedPreferences extractInfo() {
		return mContext.getSharedPreferences("excl_lb_extractInfo", VersionManager.PREFS_MODE);
	}

	/** Keeps the channel id that the manifest's meta-data lebian_chid gives, for every process. */
	public void saveChId() {
		String chId = "";
		try {
			ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("lebian_chid") != null) {
				// String.valueOf keeps a numeric meta-data value as its text.
				chId = String.valueOf(info.metaData.get("lebian_chid"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// commit, not apply: the value is on disk when this returns.
		extractInfo().edit().putString("chid", chId).commit();
	}

	public String getClientChId() {
		return extractInfo().getString("chid", "");
	}

	private File shellVersionFile() {
		return new File("/data/data/" + mContext.getPackageName() + "/.platformcache/shell.ver");
	}

	/** @return the version of the shell in .platformcache, "0" before the first one */
	public String getShellVersion() {
		try {
			ByteArrayOutputStream version = new ByteArrayOutputStream();
			copyStream(new FileInputStream(shellVersionFile()), version);
			// Read as UTF-8 with nothing trimmed, so it must be saved without a newline to compare
			// equal.
			return version.toString("UTF-8");
		} catch (IOException e) {
			// A missing or unreadable file reads as "0".
			return "0";
		}
	}

	public void saveShellVersionToFile(String version) throws IOException {
		File file = shellVersionFile();
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		// Written with no newline, matching how getShellVersion reads it back.
		out.write(version.getBytes("UTF-8"));
		out.close();
	}
}
