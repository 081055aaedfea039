package com.galtenor.open;

/** The game version check, off the main thread that the network broadcast arrives on. */
final class ServiceThread extends Thread {
	private final BGService service;

	ServiceThread(BGService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// The busy mark covers the whole check and is released even when it throws.
		service.addBusy(this);
		try {
			ServiceHandler.checkGameVersion(service);
		} finally {
			service.removeBusy(this);
		}
	}
}
