/*
 * Sends a GET request built from the given values and parses the nested JSONValue reply like the
 * other tasks here. The id passed to the constructor is kept so a successful reply can carry it
 * back under Del_ID without the server echoing it; failure instead adds TokenIsExpire and
 * ErrorInfo.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.util.LMSUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class Del_FAQ_Task extends  BaseHttpTask {
	private String m_DEL_Qid;

	public Del_FAQ_Task(HttpCallback callBack, String[] paras, String qID)
	{
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"DeleteOnlinQABussinessOpportunity", paras);
		m_DEL_Qid=qID;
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
		if(!LMSUtil.strIsNull(State) && "true".equals(State)) {
			result.put("Del_ID", m_DEL_Qid);
		} else {
			result.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
			result.put("ErrorInfo", jdata.optString("ErrorInfo"));
		}
		return result;
	}
}
