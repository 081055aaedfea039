/*
 * Posts a Runnable to the main looper; callers return before it runs.
 */
package com.bf.prettysdk;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
