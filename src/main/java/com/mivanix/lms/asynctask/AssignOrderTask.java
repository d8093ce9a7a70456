/*
 * Claims an order through a GET request whose path segments are the signed values from
 * LootOrderAdapter, and unwraps the reply. The reply carries a JSON string under JSONValue that is
 * parsed a second time; success adds Result, anything else adds TokenIsExpire and ErrorInfo, with
 * optString yielding empty text for absent keys.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.util.LMSUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AssignOrderTask extends BaseHttpTask {

	public AssignOrderTask(HttpCallback callBack, String[] paras) {
		super(callBack, "https://api.dealer-service.example/das/"
				+ "PushNewsPrice/StatInterface/FetchPublicOrder", paras);
	}

	@Override
	protected HashMap<String, Object> parseResponseToMap(String response) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String jsonStr = new JSONObject(response).getString("JSONValue");
		JSONObject jdata = new JSONObject(jsonStr);
		String State =  jdata.optString("State");
		result.put("State", State);
		if(!LMSUtil.strIsNull(State) && "true".equals(State)) {
			result.put("Result", jdata.optString("Result"));
		} else {
			result.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
			result.put("ErrorInfo", jdata.optString("ErrorInfo"));
		}
		return result;
	}
}
