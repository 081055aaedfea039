package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galtenor.open.DeviceAbi;
import com.galtenor.open.GameInfo;
import com.galtenor.open.GameUtil;
import com.galtenor.open.VersionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * The update SDK's facade for the application, the game and the background service.
 */
public class GameSdk {
	private static final String TAG = "GameSdk";
	public static final int RESULT_FAILED = -1;
	public static final int RESULT_NONE = 0;
	public static final int RESULT_UPDATE = 1;
	public static final int RESULT_FORCE_UPDATE = 2;

	private static final String SERVICE_CLASS = "com.galtenor.open.BGService";

	private static GameSdk instance;

	/**
	 * Created on first use, one per process; synchronized so two threads never make two.
	 */
	public static synchronized GameSdk getInstance() {
		if (instance == null) {
			instance = new GameSdk();
		}
		return instance;
	}

	/** Sets the SDK up for the process of the background service. */
	public void sdkInit(Context context) {
		VersionManager.getInstance().init(context);
	}

	/**
	 * Starts BGService by explicit class name; action tells it which check to run.
	 */
	private static void requestService(Application app, String action) {
		app.startService(new Intent(action).setClassName(app, SERVICE_CLASS));
	}

	/**
	 * Start-up in micro-client mode: the main process asks the background service to check the game
	 * components and the apk; a process where the game's own code does not run only sets the SDK up.
	 */
	public static void appOnCreate(Application app, boolean exec, String pName) {
		Log.d(TAG, "appOnCreate pName=" + pName + " exec=" + exec);
		GameUtil.getIntance().setContext(app);
		// Only the main process, whose name equals the package name, asks for the checks.
		if (app.getPackageName().equals(pName)) {
			requestService(app, "com.galtenor.open.action.gameverchk");
			requestService(app, "com.galtenor.open.action.apkverchk");
		} else if (!exec) {
			getInstance().sdkInit(app);
		}
	}

	/** Start-up with the micro-client off: the app is the whole game, so only the apk is checked. */
	public static void appOnCreate(Application app, String pName) {
		Log.d(TAG, "appOnCreate pName=" + pName);
		GameUtil.getIntance().setContext(app);
		if (app.getPackageName().equals(pName)) {
			requestService(app, "com.galtenor.open.action.apkverchk");
		}
	}

	/**
	 * Asks the update service, off the main thread, whether a newer game component is offered, and
	 * calls back with RESULT_FORCE_UPDATE, RESULT_UPDATE, RESULT_NONE or RESULT_FAILED; on the
	 * activity's UI thread when onUiThread is set.
	 */
	public static void queryUpdate(final Activity activity, final IQueryUpdateCallback callback,
			final boolean onUiThread) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VersionManager vm = VersionManager.getInstance();
				vm.init(activity);
				// 2 is asked for when the device prefers an x86 ABI, 0 otherwise.
				List<GameInfo> list = vm.queryUpdates(DeviceAbi.isAltAbi() ? 2 : 0, VersionManager.timeouts(10000));
				// null means the query failed and an empty list that nothing is offered. One
				// forced entry makes the whole answer forced: three entries with forceFlag "0",
				// "1", "0" give RESULT_FORCE_UPDATE.
				int result = list == null ? RESULT_FAILED : list.isEmpty() ? RESULT_NONE : RESULT_UPDATE;
				for (int i = 0; list != null && i < list.size(); i++) {
					if ("1".equals(list.get(i).forceFlag)) {
						result = RESULT_FORCE_UPDATE;
					}
				}
				// Copied into a final local so the inner Runnable can read it.
				final int answer = result;
				Runnable report = new Runnable() {
					@Override
					public void run() {
						callback.onUpdateResult(answer);
					}
				};
				// Without onUiThread the callback runs on this worker thread, so it must not touch
				// views.
				if (onUiThread) {
					activity.runOnUiThread(report);
				} else {
					report.run();
				}
			}
		}).start();
	}

	/**
	 * Prepares a game jar for loading: copies its native libraries for this device's ABI into libDir
	 * and loads it once with pluginDir as the optimised dex folder.
	 */
	public void doDexOpt(String jar, String pluginDir, String libDir) {
		// Both folders must exist before DexClassLoader writes the optimised dex into pluginDir.
		new File(pluginDir).mkdirs();
		new File(libDir).mkdirs();
		try {
			// A failed copy is only logged: the jar is still loaded, just without its native
			// libraries.
			extractLibraries(jar, libDir);
		} catch (Exception e) {
			Log.e(TAG, "native libraries of " + jar + " not copied", e);
		}
		// The loader itself is dropped; building it is what prepares the optimised dex in
		// pluginDir.
		new DexClassLoader(jar, pluginDir, libDir, GameSdk.class.getClassLoader());
	}

	/** The first start's preparation of an extracted jar: the same as after a download. */
	public void makeCache(String jar, String pluginDir, String libDir) {
		doDexOpt(jar, pluginDir, libDir);
	}

	private static void extractLibraries(String jar, String libDir) throws Exception {
		ZipFile zip = new ZipFile(jar);
		// ABIs are tried in the device's order of preference, and the first one with any .so in
		// the jar ends the search, so libraries of two ABIs never mix. With arm64-v8a then
		// armeabi-v7a and a jar holding only lib/armeabi-v7a/, those are copied.
		for (String abi : Build.SUPPORTED_ABIS) {
			List<ZipEntry> libs = new ArrayList<ZipEntry>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith("lib/" + abi + "/") && entry.getName().endsWith(".so")) {
					libs.add(entry);
				}
			}
			for (ZipEntry lib : libs) {
				OutputStream out = new FileOutputStream(
						new File(libDir, lib.getName().substring(lib.getName().lastIndexOf('/') + 1)));
				GameUtil.copyStream(zip.getInputStream(lib), out);
				out.close();
			}
			if (!libs.isEmpty()) {
				break;
			}
		}
		zip.close();
	}
}
