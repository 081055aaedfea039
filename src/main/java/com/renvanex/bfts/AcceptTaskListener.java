/*
 * Callback pair for accepting a task or clicking an ad.
 */
package com.renvanex.bfts;

/**
 * @fileName：AcceptTaskListener.java
 * @desp：领取任务的回调监听者
 */

public interface AcceptTaskListener {
	public void onSuccess();
	public void onFail(int errorCode, String errorMsg);
}
