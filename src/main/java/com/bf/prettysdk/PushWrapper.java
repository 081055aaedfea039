package com.bf.prettysdk;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

/**
 * Hands a push plugin's result to the game. The game engine is the host and lives outside this
 * project: it receives the result as a broadcast inside the application's package.
 */
public class PushWrapper {
	public static final String ACTION_PUSH_RESULT = "com.bf.prettysdk.action.PUSH_RESULT";
	public static final String EXTRA_PLUGIN = "plugin";
	public static final String EXTRA_RET = "ret";
	public static final String EXTRA_INFO = "info";

	/**
	 * Never throws: any failure, including a null application, ends in the catch below and drops
	 * the result.
	 */
	public static void onBindResult(InterfacePush obj, int ret, Hashtable<String, String> info) {
		Log.d("PushWrapper", "onBindResult ret=" + ret);
		try {
			// Reached by reflection because no Context is passed in.
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			Intent intent = new Intent(ACTION_PUSH_RESULT);
			// Only receivers inside this package get the result.
			intent.setPackage(app.getPackageName());
			// A null obj sends a null plugin name instead of failing.
			intent.putExtra(EXTRA_PLUGIN, obj == null ? null : obj.getClass().getName());
			intent.putExtra(EXTRA_RET, ret);
			intent.putExtra(EXTRA_INFO, info);
			app.sendBroadcast(intent);
		} catch (Exception e) {
			Log.e("PushWrapper", "onBindResult failed", e);
		}
	}
}
