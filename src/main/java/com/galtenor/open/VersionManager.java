package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game components on this device (their .cfg files under game_res/3rd/config) and the update
 * service that offers newer ones.
 */
public final class VersionManager {
	private static final String TAG = "VersionManager";
	static final String UPDATE_HOST = "http://update-service.example:7071/api";
	private static final String UPDATE_COMPONENTS_PATH = UPDATE_HOST + "/components";
	static final String UPDATE_APK_PATH = UPDATE_HOST + "/apk";
	/**
	 * From Honeycomb on, MODE_MULTI_PROCESS makes one process reread prefs another process wrote.
	 */
	static final int PREFS_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
			: Context.MODE_MULTI_PROCESS;

	private static VersionManager instance;

	private Context context;
	private String newVersionPath;
	/** Watches of the installed component's files, kept so that they stay alive. */
	final List<FileEventListener> listeners = new ArrayList<FileEventListener>();

	/**
	 * Created on first use; synchronized so two threads get the same instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void init(Context context) {
		// Holds the application context, so the singleton keeps no activity alive.
		this.context = context.getApplicationContext();
		GameUtil.getIntance().setContext(this.context);
	}

	private SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, PREFS_MODE);
	}

	/** @return the .cfg of the component that the launcher starts, from excl_lb_extractInfo; null if none */
	private String installedConfig() {
		SharedPreferences extractInfo = prefs("excl_lb_extractInfo");
		String path = extractInfo.getString("resExtracted", null);
		String config = extractInfo.getString("components", null);
		// "resExtracted" ends in "game_res/", so the parts join directly:
		// "/data/data/pkg/game_res/" + "3rd/config/" + "a.cfg".
		return path == null || config == null ? null : path + "3rd/config/" + config;
	}

	/** Watches the installed component: its jar (event type 1) and its .cfg (type 2). */
	public synchronized void startup() {
		// Old watches are stopped first so a restart never leaves two on one file.
		for (FileEventListener listener : listeners) {
			listener.stopWatching();
		}
		listeners.clear();
		String config = installedConfig();
		ComponentInfo info = config == null ? null : loadConfig(config);
		if (info == null) {
			return;
		}
		watch(new File(info.filePath), 1);
		watch(new File(config), 2);
	}

	private void watch(File file, int eventType) {
		FileEventListener listener = new FileEventListener(file.getParent(), file.getName(), eventType,
				context.getPackageName());
		listener.startWatching();
		listeners.add(listener);
	}

	/** Forgets what this process knew of the game and watches the installed component anew. */
	public synchronized void reset() {
		newVersionPath = null;
		startup();
	}

	/**
	 * Asks the update service which components have a newer version than the installed one.
	 *
	 * @return the offered components, or null when the service can't be asked
	 */
	public List<GameInfo> queryUpdates(int arch, HttpParams params) {
		StringBuilder url = new StringBuilder(UPDATE_COMPONENTS_PATH);
		url.append("?pkg=").append(context.getPackageName()).append("&arch=").append(arch);
		String config = installedConfig();
		ComponentInfo installed = config == null ? null : loadConfig(config);
		// Without an installed component the query carries no gid or version.
		if (installed != null) {
			url.append("&gid=").append(installed.gid).append("&version=").append(installed.version);
		}
		JSONArray data = query(url.toString(), params);
		if (data == null) {
			return null;
		}
		List<GameInfo> list = new ArrayList<GameInfo>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			GameInfo info = new GameInfo();
			info.id = item.optString("id");
			info.libName = item.optString("lib");
			info.version = item.optString("version");
			info.level = item.optString("level");
			// forceFlag defaults to "0"; the fields read with null are null when absent, while id,
			// lib, version and level become "".
			info.forceFlag = item.optString("forceFlag", "0");
			info.title = item.optString("title", null);
			info.url = item.optString("url", null);
			info.md5 = item.optString("md5", null);
			info.patchUrl = item.optString("patchUrl", null);
			info.patchMd5 = item.optString("patchMd5", null);
			info.oldMd5 = item.optString("oldMd5", null);
			list.add(info);
		}
		return list;
	}

	/** Connection and read timeouts of ms milliseconds for a query. */
	public static HttpParams timeouts(int ms) {
		// One value for both, e.g. 30000 waits up to 30 s to connect and 30 s between reads.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, ms);
		HttpConnectionParams.setSoTimeout(params, ms);
		return params;
	}

	/** @return the data of the update service's answer at url, or null when it failed */
	static JSONArray query(String url, HttpParams params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The HttpParams only carry the two timeouts over to HttpURLConnection.
			conn.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params));
			conn.setReadTimeout(HttpConnectionParams.getSoTimeout(params));
			if (conn.getResponseCode() != 200) {
				Log.d(TAG, "query " + url + " status=" + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			GameUtil.copyStream(conn.getInputStream(), body);
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			// Only status 200 with "ret" of "success" yields the array; any other status, I/O or
			// JSON error gives null.
			return "success".equals(answer.optString("ret")) ? answer.optJSONArray("data") : null;
		} catch (Exception e) {
			Log.d(TAG, "query " + url + " failed: " + e);
			return null;
		}
	}

	public static GameInfo loadGameInfo(String path) {
		ComponentInfo component = loadConfig(path);
		if (component == null) {
			return null;
		}
		GameInfo info = new GameInfo();
		info.id = component.gid;
		info.libName = component.libName;
		info.version = component.version;
		info.level = component.level;
		info.title = component.title;
		info.savePath = component.filePath;
		return info;
	}

	/** Reads a component's .cfg, a properties file; null when it can't be read. */
	public static ComponentInfo loadConfig(String path) {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			return null;
		}
		ComponentInfo info = new ComponentInfo();
		info.gid = properties.getProperty("gid");
		info.libName = properties.getProperty("lib");
		info.version = properties.getProperty("version");
		info.level = properties.getProperty("level");
		info.title = properties.getProperty("title");
		// The path must contain "/config/", or substring throws. Without a filePath key the jar
		// sits beside it: ".../3rd/config/a.cfg" with lib "a" gives ".../3rd/jar/a.jar".
		info.filePath = properties.getProperty("filePath",
				path.substring(0, path.lastIndexOf("/config/")) + "/jar/" + info.libName + ".jar");
		return info;
	}

	/** Writes a component's .cfg; an existing one only when overwrite is set. */
	public static void saveConfig(String path, ComponentInfo info, boolean overwrite) {
		File file = new File(path);
		// A null info writes nothing.
		if (info == null || (!overwrite && file.exists())) {
			return;
		}
		Properties properties = new Properties();
		// Key and value pairs; null values are left out, so a null filePath makes loadConfig fall
		// back to the jar/ path.
		String[] values = { "gid", info.gid, "lib", info.libName, "version", info.version, "level", info.level,
				"title", info.title, "filePath", info.filePath };
		for (int i = 0; i < values.length; i += 2) {
			if (values[i + 1] != null) {
				properties.setProperty(values[i], values[i + 1]);
			}
		}
		try {
			// Parent folders are created first; a failed write is only printed.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			properties.store(out, null);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Removes a component's jar and .cfg from one game_res/3rd/ folder. */
	public static void removeComponent(String dir, String lib) {
		// dir must end in "/"; deleting a file that isn't there only returns false.
		new File(dir + "jar/" + lib + ".jar").delete();
		new File(dir + "config/" + lib + ".cfg").delete();
	}

	String internalRoot() {
		// Ends in "/" so "game_res/" can be appended.
		return "/data/data/" + context.getPackageName() + "/";
	}

	String externalRoot() {
		return Environment.getExternalStorageDirectory().toString() + "/." + context.getPackageName() + "/";
	}

	/**
	 * @return the folder, on /data or external storage, that holds game_res/ and has room for size
	 *         bytes; null when neither has
	 */
	public String selectTargetDir(long size) {
		String internal = internalRoot();
		new File(internal).mkdirs();
		// keep 20 MB spare on internal storage, as the extraction does
		if (GameUtil.getFreeSpace(internal) > size + 20971520L) {
			return internal;
		}
		if (GameUtil.getIntance().hasExternalStorage()) {
			String external = externalRoot();
			new File(external).mkdirs();
			// External storage gets no spare margin.
			if (GameUtil.getFreeSpace(external) > size) {
				return external;
			}
		}
		return null;
	}

	public boolean isGameRunning(String gid) {
		// Compares with the id startGame recorded; a null gid is never running.
		return gid != null && gid.equals(prefs("excl_lb_gameInfo").getString("runningGameId", null));
	}

	private List<ActivityManager.RunningAppProcessInfo> processes() {
		List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// An empty list stands for no answer, so callers can loop without a null check.
		return list == null ? new ArrayList<ActivityManager.RunningAppProcessInfo>() : list;
	}

	/** @return whether the package's main process or its game process is alive */
	public boolean isPackageRunning(String pkg) {
		for (ActivityManager.RunningAppProcessInfo info : processes()) {
			if (info.processName.equals(pkg) || info.processName.equals(pkg + GameUtil.GAME_PROCESS)) {
				return true;
			}
		}
		return false;
	}

	/** @return whether the user sees one of the package's processes */
	public boolean isRunning(String pkg) {
		for (ActivityManager.RunningAppProcessInfo info : processes()) {
			// Matches "pkg" and its "pkg:name" processes but not a package sharing the prefix such
			// as "pkg2"; lower importance values are more in front, so <= VISIBLE means seen.
			if ((info.processName.equals(pkg) || info.processName.startsWith(pkg + ":"))
					&& info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				return true;
			}
		}
		return false;
	}

	public boolean isTopActivity(String pkg) {
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& pkg.equals(tasks.get(0).topActivity.getPackageName());
	}

	/**
	 * Moves the versions staged under 3rd/ready/ (of game gid, or of any game when gid is empty) into
	 * 3rd/, and makes the launcher start them.
	 */
	public synchronized void convey(String gid) {
		// Cleared first so a call that conveys nothing leaves null; when several match, the last
		// one moved wins. gid must not be null.
		newVersionPath = null;
		String[] roots = { internalRoot(), externalRoot() };
		for (String root : roots) {
			String third = root + "game_res/3rd/";
			File[] configs = new File(third + "ready/config/").listFiles();
			for (int i = 0; configs != null && i < configs.length; i++) {
				ComponentInfo info = loadConfig(configs[i].getPath());
				// An empty gid matches every game.
				if (info == null || (gid.length() > 0 && !gid.equals(info.gid))) {
					continue;
				}
				File jar = new File(third + "jar/" + info.libName + ".jar");
				jar.getParentFile().mkdirs();
				// renameTo moves only within one filesystem; a failed move leaves the staged files
				// for a later call.
				if (!new File(info.filePath).renameTo(jar)) {
					Log.d(TAG, "convey: " + info.filePath + " can't be moved");
					continue;
				}
				// Without filePath the stored .cfg falls back to 3rd/jar/<lib>.jar, where the jar
				// now is.
				info.filePath = null;
				saveConfig(third + "config/" + configs[i].getName(), info, true);
				configs[i].delete();
				// Committed at once so the launcher process starts the new component next.
				prefs("excl_lb_extractInfo").edit().putString("resExtracted", root + "game_res/")
						.putString("components", configs[i].getName()).putString("gid", info.gid).commit();
				newVersionPath = jar.getPath();
				Log.d(TAG, "conveyed " + info.gid + " to " + newVersionPath);
			}
		}
	}

	public String getNewVersionPath() {
		return newVersionPath;
	}
}
