package com.bf.prettysdk;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
	private static Handler sMainHandler = null;

	public static void runOnMainThread(Runnable r) {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		sMainHandler.post(r);
	}
}
