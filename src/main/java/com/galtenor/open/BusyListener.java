package com.galtenor.open;

/**
 * Keeps the background service alive while work goes on: by object, or by object and message.
 */
public interface BusyListener {

	/**
	 * Marks o as work in progress; removeBusy with the same object ends it.
	 */
	void addBusy(Object o);

	void removeBusy(Object o);

	void addBusyMsg(Object o, int msg);

	void removeBusyMsg(Object o, int msg);
}
