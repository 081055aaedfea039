/*
 * Turns a server reply into a task list. When "ret" is "success" in any letter case, each object
 * in "data" becomes a Task of the requested type.
 */
package com.renvanex.bfts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListFactory {
	/**
	 * 根据json字符串创建任务列表对象
	 * @param content
	 * @param type 任务类型常量
	 * @return
	 */
	public static List<Task> creator(String content, int type) {
		List<Task> list = new ArrayList<Task>();
		try {
			System.out.println("content is " + content);
			JSONObject json = new JSONObject(content);
			String ret = json.optString("ret");
			ret = ret.toLowerCase();
			if (BFTSSdk.RET_FAIL.equals(ret)) {
				System.out.println("结构体中无列表" + json.optString("errorCode"));
			} else if (BFTSSdk.RET_SUCCESS.equals(ret)) {
				JSONArray tasks = json.optJSONArray("data");
				// A non-object element throws JSONException, so the returned list keeps only the
				// items loaded before it. A ret of "fail", any other ret value, or a missing array
				// gives an empty list.
				for (int i=0; tasks != null && i<tasks.length(); i++) {
					Task t= TaskFoctory.getTask(type);
					list.add(t.load(tasks.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
