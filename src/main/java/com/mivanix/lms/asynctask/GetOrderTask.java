/*
 * Fetches the public order list and turns the reply into a result map. parseResponseToMap unwraps
 * the JSONValue string and checks State. When State is "true", it builds LootOrder objects with
 * buildData and skips any order whose id is already stored through LootOrderDAO. Otherwise it
 * returns the token-expiry flag and the error text.
 */
package com.mivanix.lms.asynctask;

import com.mivanix.lms.MyApplication;
import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.db.dao.LootOrderDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.LMSUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOrderTask extends BaseHttpTask {
	
	/**
	 * Reads the local LootOrder table to get the ids of orders already looted, so those orders are
	 * left out of the list.
	 */
	private LootOrderDAO lootOrderDao;

	/**
	 * 构造函数
	 * 
	 * @param callBack
	 * @param params
	 *            请求接口所需要的参数
	 * 
	 * @return 无
	 * */
	public GetOrderTask(HttpCallback callBack, String[] params) {
		super(callBack, "https://api.carleads.example/das/PushNewsPrice/StatInterface/GetPublicOrderList", params);
		lootOrderDao = new LootOrderDAO(new LMSSQLiteOpenHelper(MyApplication.getInstance(), LootOrder.class));
	}



	@Override
	protected HashMap<String, Object> parseResponseToMap(String result)
			throws Exception {
		JSONObject jsonRoot = new JSONObject(result);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// JSONValue holds JSON as a string, so it is read with getString and then parsed a second
		// time.
		String root = jsonRoot.getString("JSONValue");
		JSONObject jsonObject = new JSONObject(root);
		String state = jsonObject.optString("State");
		hashMap.put("State",state);

		if (!LMSUtil.strIsNull(state) && "true".equals(state)) {
			hashMap.put("PageCount",
					jsonObject.optString("PageCount"));
			JSONArray jsonArray = jsonObject.optJSONArray("Order");
			ArrayList<LootOrder> datas = new ArrayList<LootOrder>();
			// Loaded once per response, so every buildData call checks against the same list.
			List<String> lootedOrderIds = lootOrderDao.findLootOrderIds();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				if(json!=null){
					LootOrder order = buildData(json,lootedOrderIds);
					if(order!=null){
						datas.add(order);
					}
				}
			}
			hashMap.put("Orders", datas);
		} else {
			hashMap.put("TokenIsExpire",
					jsonObject.optString("TokenIsExpire"));
			hashMap.put("ErrorInfo",
					jsonObject.optString("ErrorInfo"));
		}
		return hashMap;
	}

	/**
	 * 将订单JSON转换为LootOrder，已抢过的订单返回null
	 */
	private LootOrder buildData(JSONObject jsonObject, List<String> lootedOrderIds) {
		String orderId = jsonObject.optString("OrderID");
		// An order is kept when no looted ids are stored or when its OrderID is not among them.
		// With looted ids [A, B], order B gives null and order C is converted.
		if(LMSUtil.checkListIsNull(lootedOrderIds)||!lootedOrderIds.contains(orderId)){			
			// Gson fills the LootOrder fields whose names match the JSON keys, such as OrderID and
			// OrderTitle.
			Gson gson = new Gson();
			return gson.fromJson(jsonObject.toString(),
					LootOrder.class);
		}
		return null;
	}
}
