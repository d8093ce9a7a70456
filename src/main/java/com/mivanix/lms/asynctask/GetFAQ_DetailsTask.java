/*
 * Fetches one question's detail and, on success, lets Gson map the whole inner JSON object onto a
 * Question stored under DetailData, so Question fields are filled straight from the top-level keys
 * of the JSONValue document. Failure adds TokenIsExpire and ErrorInfo instead, after the nested
 * reply is unwrapped as in the other tasks.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.bean.Question;
import com.mivanix.lms.util.LMSUtil;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class GetFAQ_DetailsTask extends BaseHttpTask
{
	public GetFAQ_DetailsTask(HttpCallback callBack, String[] paras)
	{
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"GetOnlinQABussinessOpportunityDetail", paras);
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
			Gson gson = new Gson();
			Question question = gson.fromJson(jdata.toString(), Question.class);
			result.put("DetailData", question);
		} else {
			result.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
			result.put("ErrorInfo", jdata.optString("ErrorInfo"));
		}
		return result;
	}
}
