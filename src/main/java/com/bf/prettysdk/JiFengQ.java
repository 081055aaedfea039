/*
 * Passes settings from the plugin layer to BFTSSdk task requests. configDeveloperInfo reads a
 * count and an operation type from the info table, then on the main thread does one of three
 * things: initializes the SDK and lists tasks, accepts one task, or queries task statuses. Only
 * the task list flows back, flattened into a Hashtable and handed through PushResult to
 * PushWrapper. Types 1 to 3 rely on an earlier type 0 call having set the SDK's static context.
 */
package com.bf.prettysdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.renvanex.bfts.AcceptTaskListener;
import com.renvanex.bfts.BFTSSdk;
import com.renvanex.bfts.GetTaskListener;
import com.renvanex.bfts.GetTaskStatusListener;
import com.renvanex.bfts.Task;
import com.renvanex.bfts.utils.DeviceInfoManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class JiFengQ implements InterfaceBase, InterfacePush {
	private static final String LOG_TAG = "JiFengQ";
	private static Activity mActivity = null;
	private static JiFengQ mJiFengQ = null;
	private static boolean bDebug = false;
	private static int JiFengQ_Result_Type_List = 0;
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	public JiFengQ(Context context) {
		mActivity = (Activity) context;
		mJiFengQ = this;
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		Log.d("BaseSdk","JiFengQ.configDeveloperInfo: " + cpInfo.toString());
		final Hashtable<String, String> curInfo = cpInfo;
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing or non-numeric "ncount" or "nType" throws NumberFormatException;
					// the catch below logs it and no request is made. For type 2 the same value is
					// sent as the task id, and for types 0, 1 and 3 as the item count.
					int ncount= Integer.parseInt(curInfo.get("ncount")); 
					int nType= Integer.parseInt(curInfo.get("nType")); 
					if (nType == 0)
					{
						BFTSSdk.init(mActivity);
					}
					
					Log.d("BaseSdk","onInitJiFengQ ncount: "+ ncount);
				
					if (nType == 0 || 1 == nType)
					{
						Log.d("BaseSdk","onInitJiFengQ nType: "+ nType);
						BFTSSdk.getInstance().getAllTasks(new GetTaskListener() {
							@Override
							public void onSuccess(List<Task> tasks) {
								Log.d("BaseSdk","JiFengQ getAllTasks onSuccess");
								Log.d("BaseSdk","JiFengQ getAllTasks tasks.size() = "+ tasks.size());
								Hashtable<String, String> info = new Hashtable<String, String>();
								// The device id comes from DeviceInfoManager, not from each task's
								// own deviceId field.
								String deviceId = DeviceInfoManager.getDeviceId(mActivity);
								for(int i = 0;i < tasks.size(); i++){
									Task task = tasks.get(i);
									// Each task becomes one string of 13 fields joined by "||" in
									// this fixed order, and the receiver must split it in the same
									// order. For example, id 5, title "A" and type 1 give a string
									// starting "5||A||1||".
									String sInfo = task.id + "||" + task.title + "||" + task.type + "||" + task.describe+ "||" + task.productId+ "||" + deviceId+ "||" + task.point+ "||" + task.iconUrl+ "||" + task.mainUrl+ "||" + task.beginTime+ "||" + task.endTime+ "||" + task.ext + "||" + task.status;
									// Keys are the list positions "0", "1" and so on, so an empty
									// task list pushes an empty table.
									info.put(String.valueOf(i), sInfo);
								}
							
								
								PushResult(JiFengQ_Result_Type_List,info);
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								Log.d("BaseSdk","JiFengQ getAllTasks onFail errorCode = "+ errorCode);
							}
						},ncount);
					}
					else if (2 == nType)
					{
						Log.d("BaseSdk","onInitJiFengQ nType: "+ nType);
						BFTSSdk.getInstance().acceptTask(new AcceptTaskListener() {

							@Override
							public void onSuccess() {
								Log.d("BaseSdk","JiFengQ acceptTask onSuccess");
								
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								Log.d("BaseSdk","JiFengQ acceptTask onFail errorCode = "+ errorCode);
							}
						}, ncount);
					}
					else if (3 == nType)
					{
						Log.d("BaseSdk","onInitJiFengQ nType: "+ nType);
						BFTSSdk.getInstance().getTaskStatus(new GetTaskStatusListener() {

							@Override
							public void onSuccess(Map<Integer, Integer> status) {
								Log.d("BaseSdk","JiFengQ getTaskStatus onSuccess");
								
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								Log.d("BaseSdk","JiFengQ getTaskStatus onFail errorCode = "+ errorCode);
							}
						}, ncount);
					}
				} catch (Exception e) {
					LogE("JiFengQ Developer info is wrong!", e);
				}
			}
		});
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return null;
	}
	
	@Override
	public String getPluginVersion() {
		return null;
	}
	public static void PushResult(int ret,Hashtable<String, String> info) {
		Log.d("BaseSdk","JiFengQ.PushResult: ret = " + ret);
		PushWrapper.onBindResult(mJiFengQ, ret, info);
	}
}
