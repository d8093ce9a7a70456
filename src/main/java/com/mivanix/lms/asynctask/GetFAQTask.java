/*
 * Fetches a list of questions and maps the QAList array to Question objects with Gson, matching
 * JSON keys to field names. The flag given to the constructor is returned with the list under
 * Isgetmore, so the callback learns which kind of request produced it; failure adds TokenIsExpire
 * and ErrorInfo instead.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.bean.Question;
import com.mivanix.lms.util.LMSUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFAQTask extends BaseHttpTask
{
	private boolean m_isgetmore;
	public GetFAQTask(HttpCallback callBack, String[] paras,boolean isgetmore)
	{
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"GetOnlinQABussinessOpportunityList", paras);
		m_isgetmore=isgetmore;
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
			JSONArray jsonArray = jdata.optJSONArray("QAList");
			Gson gson = new Gson();
			// A successful reply without QAList makes optJSONArray return null and this line
			// throw, which BaseHttpTask reports through onException.
			List<Question> qustions = gson.fromJson(jsonArray.toString(), new TypeToken<List<Question>>(){}.getType());
			result.put("QAList", qustions);
			result.put("Isgetmore", m_isgetmore);
		} else {
			result.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
			result.put("ErrorInfo", jdata.optString("ErrorInfo"));
		}
		return result;
	}

}
