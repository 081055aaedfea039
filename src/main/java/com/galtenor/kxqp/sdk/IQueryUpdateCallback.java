package com.galtenor.kxqp.sdk;

/**
 * Gets queryUpdate's answer, on the thread queryUpdate chose.
 */
public interface IQueryUpdateCallback {

	/**
	 * @param result one of GameSdk's RESULT_ values
	 */
	public abstract void onUpdateResult(int result);
}
