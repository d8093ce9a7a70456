/*
 * Fetches a count and returns it as text under NoDealOnlineQACount when State is "true" and the
 * key is present. Unlike the other tasks here, a failed reply carries only State, with no
 * TokenIsExpire or ErrorInfo, so callers can check only that flag.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.util.LMSUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetNoneDealFAQ_NumTask extends BaseHttpTask {

	public GetNoneDealFAQ_NumTask(HttpCallback callBack, String[] paras) {
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"GetOnlinQANoDealCount", paras);
	}

	@Override
	protected HashMap<String, Object> parseResponseToMap(String response) throws Exception {

		JSONObject setdata=new JSONObject(response);
		HashMap<String, Object> result = new HashMap<String, Object>();
		String jsonStr = setdata.getString("JSONValue");
		JSONObject jdata = new JSONObject(jsonStr);
		String State =  jdata.optString("State");
		result.put("State", State);
		if(!LMSUtil.strIsNull(State) && "true".equals(State)) {
			if (jdata.has("NoDealOnlineQACount")) {
				String QAcount=jdata.optString("NoDealOnlineQACount");
				result.put("NoDealOnlineQACount", QAcount);
			}
		}
		return result;
	}

}
