/*
 * Posts an online FAQ question built from a parameter map and reads back the outcome. The reply's
 * JSONValue string is parsed as JSON. State is always copied into the map. TokenIsExpire and
 * ErrorInfo are added only when State is not "true", so a successful reply carries State alone.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.util.LMSUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class SendFaq_PostTask extends BaseHttpTask{

	/**
	 * 构造函数
	 * 
	 * @param callBack
	 * @param paramsMap
	 *            请求接口所需要的参数
	 * 
	 * @return 无
	 * */
	public SendFaq_PostTask(HttpCallback callBack, HashMap<String, String> paramsMap) {
		super(callBack, "https://api.carleads.example/das/BizOrder/BizInterface/InsertOnlineQABiz", paramsMap);
	}

	@Override
	protected HashMap<String, Object> parseResponseToMap(String result)
			throws Exception {
		JSONObject jsonRoot = new JSONObject(result);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		String root = jsonRoot.getString("JSONValue");
		JSONObject jsonObject = new JSONObject(root);
		String state = jsonObject.optString("State");
		hashMap.put("State",state);

		// A missing State, an empty State or any value other than "true" counts as failure.
		if (LMSUtil.strIsNull(state) || !"true".equals(state)) {
			hashMap.put("TokenIsExpire",
					jsonObject.optString("TokenIsExpire"));
			hashMap.put("ErrorInfo",
					jsonObject.optString("ErrorInfo"));
		}
		return hashMap;
	}
}
