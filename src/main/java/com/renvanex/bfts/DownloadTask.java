/*
 * A Task of type TYPE_DOWNLOAD whose load reads its id from the "taskId" key.
 */
package com.renvanex.bfts;

/**
 * @fileName：DownloadTask.java
 * @desp：下载任务条目
 */

public class DownloadTask extends Task {
	public static final String DOWNLOADTASK_KEY = "taskId";
	
	public DownloadTask() {
		super(Task.TYPE_DOWNLOAD);
	}
	public String getIdKey() {
		return DOWNLOADTASK_KEY;
	}
}
