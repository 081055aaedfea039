package com.galtenor.open;

import android.os.Binder;

/** What a client bound in the service's process gets: the service itself. */
final class LocalBinder extends Binder {
	/**
	 * A client in the same process calls the service directly, with no IPC.
	 */
	final BGService service;

	LocalBinder(BGService service) {
		this.service = service;
	}
}
