/*
 * Receives task statuses keyed by task id, or an error code with a message.
 */
package com.renvanex.bfts;

import java.util.Map;

/**
 * @fileName：GetTaskStatusListener.java
 * @desp：查询任务状态的回调监听者
 */

public interface GetTaskStatusListener {
	public void onSuccess(Map<Integer, Integer> statusList);
	public void onFail(int errorCode, String errMsg);
}
