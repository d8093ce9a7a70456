/*
 * Sends a GET request built from the given values and unwraps the reply's JSONValue string as a
 * second JSON document. On success the map holds only State; when State is empty or not "true",
 * TokenIsExpire and ErrorInfo are added for the caller's error handling.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.util.LMSUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class Close_FAQ_Task extends  BaseHttpTask {

	public Close_FAQ_Task(HttpCallback callBack, String[] paras) {
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"InsertOnlinQAUserBlackList", paras);
	}

	@Override
	protected HashMap<String, Object> parseResponseToMap(String response) throws Exception
	{

		JSONObject setdata=new JSONObject(response);
		HashMap<String, Object> result = new HashMap<String, Object>();
		String jsonStr = setdata.getString("JSONValue");
		JSONObject jdata = new JSONObject(jsonStr);
		String State =  jdata.optString("State");
		result.put("State", State);
		if(LMSUtil.strIsNull(State) || !"true".equals(State)) {
			result.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
			result.put("ErrorInfo", jdata.optString("ErrorInfo"));
		}

		return result;
	}
}
