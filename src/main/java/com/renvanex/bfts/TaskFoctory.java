/*
 * Maps a type constant to a Task subclass; any type other than 1 or 2 yields a base Task marked
 * TYPE_UNKNOWN.
 */
package com.renvanex.bfts;

/**
 * @fileName：TaskFoctory.java
 * @desp：任务工厂
 */
public class TaskFoctory {
	/**
	 * 根据任务类型创建任务对象
	 * @param type
	 * @return
	 */
	public static Task getTask(int type) {
		Task t;
		switch(type) {
		case Task.TYPE_DOWNLOAD:
			t= new DownloadTask();
			break;
		case Task.TYPE_AD:
			t= new ADTask();
			break;
		default:
			t= new Task(Task.TYPE_UNKNOWN);
		}
		return t;
	}
}
