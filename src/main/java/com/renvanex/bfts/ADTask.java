/*
 * A Task of type TYPE_AD whose id is read from the "adId" key.
 */
package com.renvanex.bfts;

/**
 * @fileName：ADTask.java
 * @desp：广告条目
 */

public class ADTask extends Task {
	public static final String ADTASK_KEY = "adId";
	
	public ADTask() {
		super(Task.TYPE_AD);
	}
	
	public String getIdKey() {
		return ADTASK_KEY;
	}
}
