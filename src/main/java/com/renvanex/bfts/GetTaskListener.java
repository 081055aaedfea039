/*
 * Receives the parsed task or ad list, or an error code with a message.
 */
package com.renvanex.bfts;

import java.util.List;

/**
 * @fileName：GetTaskListener.java
 * @desp：获取任务列表的回调监听者(其中包括下载、广告)
 */

public interface GetTaskListener{
	public void onSuccess(List<Task> taskList);
	public void onFail(int errorCode, String errMsg);
}
