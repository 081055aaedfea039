/*
 * Holds one task or ad record, filled from a JSON object by load. load reads every field with opt
 * methods, so a missing key leaves 0 or an empty string instead of throwing. The type comes from
 * the constructor, not from the JSON. Subclasses change only the key used for the id.
 */
package com.renvanex.bfts;

import org.json.JSONObject;

/**
 * @desp：任务基类（内含有任务类型type）
 */
public class Task {
	private static final String KEY_URL = "androidUrl";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ICONURL = "iconUrl";
	private static final String KEY_DESC = "description";
	private static final String KEY_PRODECTID = "productId";
	private static final String KEY_DEVICEID = "deviceId";
	private static final String KEY_POINT = "point";
	private static final String KEY_BEGIN = "startDate";
	private static final String KEY_END = "endDate";
	private static final String KEY_EXT = "ext";

	/**
	 * Type given to records whose requested type is neither download nor ad.
	 */
	public static final int TYPE_UNKNOWN = 4096;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_AD = 2;

	public static final int STATUS_NEW = 0;
	public static final int STATUS_GET = 1;
	public static final int STATUS_DONE = 2;
	public int id;
	public int status;
	public String title;
	public int point;
	public int type;
	public String productId;
	public String describe;
	public String deviceId;
	public String iconUrl;
	public String mainUrl;
	public String beginTime;
	public String endTime;
	public String ext;

	public Task(int type) {
		this.type = type;
	}

	/**
	 * 用于区分不同的任务，
	 * 
	 * @return
	 */
	public String getIdKey() {
		return "id";
	}
	
	public Task load(JSONObject task) {
		// Example: {"taskId":7,"point":3} loaded into a DownloadTask gives id 7, point 3, status 0
		// and empty strings for the rest; a base Task would read "id" and get 0.
		id = task.optInt(getIdKey());
		status = task.optInt(KEY_STATUS);
		title = task.optString(KEY_TITLE);
		describe = task.optString(KEY_DESC);
		productId = task.optString(KEY_PRODECTID);
		deviceId = task.optString(KEY_DEVICEID);
		point = task.optInt(KEY_POINT);
		iconUrl = task.optString(KEY_ICONURL);
		mainUrl = task.optString(KEY_URL);
		beginTime = task.optString(KEY_BEGIN);
		endTime = task.optString(KEY_END);
		ext = task.optString(KEY_EXT);

		return this;
	}

	@Override
	public String toString() {
		return "id:" + id + " title:" + title + " describe:" + describe
				+ " productId:" + productId + " deviceId:" + deviceId
				+ " point:" + point + " iconUrl:" + iconUrl + " mainUrl:"
				+ mainUrl + " beginTime:" + beginTime + " endTime:" + endTime;
	}

}
