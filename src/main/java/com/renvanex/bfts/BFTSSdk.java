/*
 * Client for the task and ad HTTP service. Each public request method, given a non-null listener,
 * starts a new thread that posts a JSON body of device details plus request fields, then turns the
 * reply into a listener call. init must run first, because it stores the static context read by
 * HttpHelper and addDeviceInfo; getInstance does not set it. Task-list and status queries share
 * the tasks path and differ only in the "regular" flag, while ads use their own path. A reply
 * reaching onSuccess with a status other than 200 calls neither listener method.
 */
package com.renvanex.bfts;

import android.content.Context;
import android.os.Build;

import com.renvanex.bfts.utils.DeviceInfoManager;
import com.renvanex.bfts.utils.HttpHelper;
import com.renvanex.bfts.utils.HttpListener;
import com.renvanex.bfts.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @fileName：BFTSSdk.java
 * @desp：任务与广告的服务端接口
 */

public class BFTSSdk {
	public static final String RET_SUCCESS = "success";
	public static final String RET_FAIL = "fail";

	/**
	 * Static, so one context serves every instance; it stays null until init is called.
	 */
	private static Context context;
	private static BFTSSdk instance;

	private static final String BFTSSDK_HOST = "http://task-service.example:7070/api";
	private static final String BFTSSDK_TASKS_PATH = BFTSSDK_HOST + "/tasks";
	private static final String BFTSSDK_ADS_PATH = BFTSSDK_HOST + "/ads";

	public static void init(Context context) {
		BFTSSdk.context = context;
		DeviceInfoManager.init(context);
	}

	/**
	 * Creates the instance lazily on first call without locking; the object has no fields of its
	 * own.
	 */
	public static BFTSSdk getInstance() {
		if (instance == null) {
			instance = new BFTSSdk();
		}
		return instance;
	}

	/**
	 * Every request body starts with these fields. "channel" is 0 when the network type string is
	 * "wifi" and 1 otherwise, and the raw type string goes in "m2g3g".
	 */
	private static void addDeviceInfo(JSONObject obj) throws JSONException {
		obj.put("timestamp", System.currentTimeMillis());
		obj.put("deviceModel", Build.MODEL);
		String netType = Utils.getNetType(context);
		obj.put("channel", "wifi".equals(netType) ? 0 : 1);
		obj.put("m2g3g", netType);
		obj.put("deviceId", DeviceInfoManager.getDeviceId(context));
		obj.put("simOperator", Utils.getSimOperator(context));
		obj.put("osType", "Android");
		obj.put("productId", Utils.getProperty(context, "productId"));
		obj.put("appVersion", Utils.getVersion(context));
	}

	private static String postTaskListBody(int count, int regular) {
		JSONObject obj = new JSONObject();
		// A JSONException is only printed, so the body sent may lack every field after the one
		// that failed; the same holds in each body builder below.
		try {
			addDeviceInfo(obj);
			obj.put("type", "list");
			obj.put("count", count);
			obj.put("regular", regular); // 是否定期更新内容,0不更新,1更新
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private static String postAcceptTaskBody(int id) {
		JSONObject obj = new JSONObject();
		try {
			addDeviceInfo(obj);
			obj.put("type", "take");
			// The id is sent as a string, not a number.
			obj.put("taskId", String.valueOf(id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private static String postAdListBody() {
		JSONObject obj = new JSONObject();
		try {
			addDeviceInfo(obj);
			obj.put("type", "list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private static String postClickAdBody(int id) {
		JSONObject obj = new JSONObject();
		try {
			addDeviceInfo(obj);
			obj.put("type", "take");
			obj.put("adId", String.valueOf(id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * 获取所有任务
	 */
	public void getAllTasks(final GetTaskListener taskListener) {
		// Defaults to six items.
		getAllTasks(taskListener, 6);
	}

	public void getAllTasks(final GetTaskListener taskListener, final int count) {

		if (taskListener != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper helper = new HttpHelper(context);
					helper.post(new HttpListener() {

						@Override
						public void onSuccess(int stateCode, String body) {
							// Only a 200 reply is parsed. A ret of "fail" or any other value
							// yields an empty list through onSuccess, not onFail.
							if (stateCode == 200) {
								taskListener.onSuccess(TaskListFactory.creator(
										body, Task.TYPE_DOWNLOAD));
							}
						}

						@Override
						public void onFail(int stateCode, String errMsg) {
							taskListener.onFail(stateCode, errMsg);
						}
					}, BFTSSDK_TASKS_PATH, postTaskListBody(count, 0));
				}
			}).start();

		}
	}

	/**
	 * 领取任务
	 */
	public void acceptTask(final AcceptTaskListener listener, final int taskId) {

		if (listener != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper helper = new HttpHelper(context);
					helper.post(new HttpListener() {

						@Override
						public void onSuccess(int stateCode, String body) {
							if (stateCode == 200) {
								try {
									JSONObject json = new JSONObject(body);
									String ret = json.getString("ret");
									// Lowercasing lets "SUCCESS" or "Success" count as success. A
									// missing "ret" makes getString throw, which is reported as
									// error 600.
									ret = ret.toLowerCase();
									if (RET_SUCCESS.equals(ret)) {
										listener.onSuccess();
									} else {
										// Code 600 is used for every content error here, separate
										// from the state code that the HTTP failure path passes on
										// below.
										listener.onFail(600, "数据错误:" + json.optString("errorCode"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									listener.onFail(600, "数据错误:" + e.getMessage());
								}
							}
						}

						@Override
						public void onFail(int stateCode, String errMsg) {
							listener.onFail(stateCode, errMsg);
						}
					}, BFTSSDK_TASKS_PATH, postAcceptTaskBody(taskId));
				}
			}).start();
		}
	}

	/**
	 * 查询任务状态
	 */
	public void getTaskStatus(final GetTaskStatusListener listener) {
		getTaskStatus(listener, 6);
	}

	public void getTaskStatus(final GetTaskStatusListener listener,
			final int count) {
		if (listener != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper helper = new HttpHelper(context);
					// The status query posts the same list body as getAllTasks, but with "regular"
					// set to 1.
					helper.post(new HttpListener() {

						@Override
						public void onSuccess(int stateCode, String body) {
							if (stateCode == 200) {
								try {
									JSONObject obj = new JSONObject(body);
									// Unlike acceptTask, ret comes from optString and is not
									// lowercased, so only the exact lowercase "success" matches.
									String ret = obj.optString("ret");
									if (RET_SUCCESS.equals(ret)) {
										HashMap<Integer, Integer> status = new HashMap<Integer, Integer>();
										JSONArray data = obj
												.optJSONArray("data");
										// A missing "data" array gives an empty map, and a
										// repeated taskId keeps the last status. An element
										// without taskId or status throws, which turns the whole
										// reply into error 600.
										for (int i = 0; data != null && i < data.length(); i++) {
											status.put(data.getJSONObject(i)
													.getInt("taskId"), data
													.getJSONObject(i).getInt(
															"status"));
										}
										listener.onSuccess(status);
									} else {
										listener.onFail(600,
												"数据错误:" + obj.optString("errorCode"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									listener.onFail(600, "数据错误:" + e.getMessage());
								}
							}
						}

						@Override
						public void onFail(int stateCode, String errMsg) {
							listener.onFail(stateCode, errMsg);
						}
					}, BFTSSDK_TASKS_PATH, postTaskListBody(count, 1));
				}
			}).start();
		}
	}

	/**
	 * 获取广告
	 */
	public void getAds(final GetTaskListener taskListener) {
		if (taskListener != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper helper = new HttpHelper(context);
					helper.post(new HttpListener() {

						@Override
						public void onSuccess(int stateCode, String body) {
							if (stateCode == 200) {
								// Ads are built as ADTask objects, so each id comes from "adId".
								taskListener.onSuccess(TaskListFactory.creator(
										body, Task.TYPE_AD));
							}
						}

						@Override
						public void onFail(int stateCode, String errMsg) {
							taskListener.onFail(stateCode, errMsg);
						}
					}, BFTSSDK_ADS_PATH, postAdListBody());
				}
			}).start();

		}
	}

	/**
	 * 点击广告
	 */
	public void clickAd(final AcceptTaskListener listener, final int adId) {

		if (listener != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper helper = new HttpHelper(context);
					helper.post(new HttpListener() {

						@Override
						public void onSuccess(int stateCode, String content) {
							if (stateCode == 200) {
								try {
									JSONObject json = new JSONObject(content);
									// Same reply handling as acceptTask, including
									// case-insensitive matching and error 600 for bad JSON.
									String ret = json.getString("ret");
									ret = ret.toLowerCase();
									if (RET_SUCCESS.equals(ret)) {
										listener.onSuccess();
									} else {
										listener.onFail(600, "数据错误:" + json.optString("errorCode"));
									}

								} catch (JSONException e) {
									e.printStackTrace();
									listener.onFail(600, "数据错误:" + e.getMessage());
								}
							}
						}

						@Override
						public void onFail(int stateCode, String errMsg) {
							listener.onFail(stateCode, errMsg);
						}
					}, BFTSSDK_ADS_PATH, postClickAdBody(adId));
				}
			}).start();
		}
	}
}
