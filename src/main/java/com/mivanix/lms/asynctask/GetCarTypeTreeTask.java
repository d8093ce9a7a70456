/*
 * Fetches a three-level tree of master brands, brands and serials and flattens it for a selector
 * list. parseResponseToMap unwraps the nested JSONValue reply and, on success with a
 * QACarMasterList array, merges in the map built by ConvertTreeToHash. That map holds one entry,
 * data, a LinkedHashMap from master-brand id to a flat list of CarTypeSelectBean rows in response
 * order.
 */
package com.mivanix.lms.asynctask;

import android.util.Log;

import com.mivanix.lms.bean.CarTypeSelectBean;
import com.mivanix.lms.util.LMSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCarTypeTreeTask extends BaseHttpTask
{

	public GetCarTypeTreeTask(HttpCallback callBack, String[] paras) {
		super(callBack, "https://api.dealer-service.example/das/BizOrder/BizInterface/" +
				"GetDealerBrandList", paras);
	}
	private	static	final	String	 TAG	=	"GetCarTypeTreeTask";
	@Override
	protected HashMap<String, Object> parseResponseToMap(String response) throws Exception {
		Log.v(TAG, "url = " + url);
		Log.v(TAG, "response = " + response);
		HashMap<String, Object> map = null;
		// A null response yields a null map rather than an error.
		if(response != null) {
			JSONObject jsonRoot = new JSONObject(response);
			String jsonStr = jsonRoot.getString("JSONValue");
			JSONObject jdata = new JSONObject(jsonStr);
			map = new HashMap<String, Object>();
			String State = jdata.optString("State");
			map.put("State", State);
			if(!LMSUtil.strIsNull(State) && "true".equals(State)) {
				if (jdata.has("QACarMasterList")) {
					JSONArray arry=jdata.getJSONArray("QACarMasterList");
					map.putAll(ConvertTreeToHash(arry));
				}
			} else {
				map.put("TokenIsExpire", jdata.optString("TokenIsExpire"));
				map.put("ErrorInfo", jdata.optString("ErrorInfo"));
			}
		}
		return map;
	}

	/**
	 * Each brand adds a type-0 header row followed by one type-1 row per serial; e.g. a master
	 * brand with two brands of three serials each gives eight rows: header, three serials, header,
	 * three serials. A repeated master-brand id replaces the earlier list, and any missing key or
	 * non-object element makes the whole method return null.
	 */
	private HashMap<String, Object > ConvertTreeToHash(JSONArray arry)
	{
		// LinkedHashMap keeps master brands in the order the array lists them.
		LinkedHashMap<String, List<CarTypeSelectBean>> _carHashMap = new LinkedHashMap<String, List<CarTypeSelectBean>>() ;
		try {
			JSONObject CarMasterBrand;
			String CarMasterBrandID="";						//主品牌ID
			String CarMasterBrandName="";					//主品牌名称
			
			JSONArray QACarBrandList;
			JSONObject CarBrand;
			String CarBrandID="";							//车品牌ID
			String CarBrandName="";							//车品牌名称
					
			JSONArray QACarSerialList;
			JSONObject CarSerial;
			String CarSerialID="";							//车系ID
			String CarSerialName="";						//车系名称
			String CarSerialImgUrl="";						//车型图片
			
			String CarMasterBrandImgUrl="";				//主品牌图片
			for(int i =0;i< arry.length();i++)
			{
				CarMasterBrand = arry.getJSONObject(i);
				CarMasterBrandID =CarMasterBrand.getString("CarMasterBrandID");
				CarMasterBrandName =CarMasterBrand.getString("CarMasterBrandName");
				CarMasterBrandImgUrl =CarMasterBrand.getString("CarMasterBrandImgUrl");
				QACarBrandList =CarMasterBrand.getJSONArray("QACarBrandList");
				List<CarTypeSelectBean> tempList = new ArrayList<CarTypeSelectBean>();
				for(int j = 0;j < QACarBrandList.length();j++)
				{
					CarBrand =QACarBrandList.getJSONObject(j);
					CarBrandID =CarBrand.getString("CarBrandID");
					CarBrandName =CarBrand.getString("CarBrandName");
					QACarSerialList =CarBrand.getJSONArray("QACarSerialList");
					CarTypeSelectBean itemBeanHeader = new CarTypeSelectBean();
					// Header rows get an empty serial id and image and show the brand name as
					// their text.
					itemBeanHeader.InitCarTypeSelectBean(0, CarMasterBrandImgUrl,CarMasterBrandName,"","",CarBrandName);
					tempList.add(itemBeanHeader);
					for(int ii = 0;ii < QACarSerialList.length();ii++)
					{
						CarSerial =QACarSerialList.getJSONObject(ii);
						CarSerialID =CarSerial.getString("CarSerialID");
						CarSerialName =CarSerial.getString("CarSerialName");
						CarSerialImgUrl =CarSerial.getString("CarSerialImgUrl");
						CarTypeSelectBean itemBean = new CarTypeSelectBean();
						// Serial rows also carry the master brand's name and image.
						itemBean.InitCarTypeSelectBean(1, CarMasterBrandImgUrl,CarMasterBrandName,CarSerialID,CarSerialImgUrl,CarSerialName);
						tempList.add(itemBean);
					}
				}
				_carHashMap.put(CarMasterBrandID, tempList);
			}
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("data", _carHashMap);
			return hashMap;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
