package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the game version check that waited for the network once the network is back. */
final class NetworkReceiver extends BroadcastReceiver {
	private final BGService service;

	NetworkReceiver(BGService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every connectivity change arrives here; only one that finds a network while a check
		// waits reruns it, clearing the flag first.
		if (service.pendingCheck && GameUtil.getIntance().isNetworkConnected(context)) {
			BGService.clearPendingCheck(service);
			BGService.startGameVersionCheck(service);
		}
	}
}
