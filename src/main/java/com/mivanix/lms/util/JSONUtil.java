/*
 * Converts between JSON text and Java values, using org.json for untyped trees and Gson for typed
 * objects. The org.json helpers return null for null input, blank input or a parse error, logging
 * the message. The Gson parsers return null only for null input. All serializers disable HTML
 * escaping. They differ in whether field names become upper camel case and whether null fields are
 * written. obj2Json sends maps to a hand-built writer and other objects to the upper-camel-case
 * serializer.
 */
package com.mivanix.lms.util;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Callers must null-check: null, blank and malformed text all give null, and only the parse
	 * error is logged.
	 */
	public static JSONObject toObj(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (Exception e) {
			Log.e("JSONUtil", e.getMessage());
		}

		return jsonObject;
	}

	/**
	 * Text holding a JSON object rather than an array also fails here and gives null.
	 */
	public static JSONArray toJsonArray(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}

		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(json);
		} catch (Exception e) {
			Log.e("JSONUtil", e.getMessage());
		}

		return jsonObject;
	}

	/**
	 * 把对象序列化为json字符串
	 * 
	 * @param obj
	 * @return
	 */
	public static String parseObjToJson(Object obj) {
		String json = null;
			if( obj == null)
				return null;
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			json = gson.toJson(obj);
			return json;
	}

	/**
	 * 把对象序列化为json字符串，字段名首字母大写
	 * 
	 * @param obj
	 * @return
	 */
	public static String parseObjToJsonOnField(Object obj) {
		String json = null;
			if( obj == null)
				return null;
			
			// UPPER_CAMEL_CASE writes a field named userName under the key "UserName"; null fields
			// are omitted.
			Gson gson = new GsonBuilder().disableHtmlEscaping()
					.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
					.create();
			json = gson.toJson(obj);
			return json;
	}

	/**
	 * 把对象序列化为json字符串，字段名首字母大写，值为null的属性也输出
	 * {"UserBaseInfo":{"AvatarUrl":null,"UserId":1,"UserName":""}}
	 * 
	 * @param obj
	 * @return
	 */
	public static String parseObjToJsonOnFieldSerializeNulls(Object obj) {
		String json = null;
			if(obj == null)
				return null;
			
			// serializeNulls writes null fields as explicit null, as in the example above, where
			// the other serializers drop them.
			Gson gson = new GsonBuilder().disableHtmlEscaping()
					.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
					.serializeNulls().create();
			json = gson.toJson(obj);
			return json;

	}

	/**
	 * 把json字符串转化为对应的实体对象
	 * 
	 * @param jsonData
	 * @param c
	 * @return
	 */
	public static Object parseJsonToObj(String jsonData, Class<?> c) {
		if (jsonData == null) {
			return null;
		}
		// No naming policy is set here, so JSON keys must match the Java field names exactly,
		// unlike the list parsers, which expect upper-camel-case keys; malformed text makes Gson
		// throw.
		Gson gson = new GsonBuilder().create();
		Object obj = gson.fromJson(jsonData, c);

		return obj;
	}

	/**
	 * 
	 * 把json字符串解析成list的集合，（LinkedList）<br>
	 * 数据一般为：成员属性是驼峰（Aa）写法的<br>
	 * 
	 * 使用方法如：<br>
	 * 
	 * List<UserBaseInfo> tUserBaseInfo = parseJsonToList(data, new
	 * TypeToken<LinkedList<UserBaseInfo>>() {
	 * }.getType());
	 */
	public static <T> LinkedList<T> parseJsonToList(String jsonData, Type listType) {
		if (jsonData == null) {
			return null;
		}
		Gson gson = new GsonBuilder().disableHtmlEscaping()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create();
		// listType must describe a LinkedList; if Gson builds another collection type, this cast
		// throws ClassCastException.
		LinkedList<T> list = (LinkedList<T>) gson.fromJson(jsonData,
				listType);

		return list;
	}

    /**
     *
     * 把json字符串解析成list的集合，（ArrayList）<br>
     * 数据一般为：成员属性是驼峰（Aa）写法的<br>
     *
     * 使用方法如：<br>
     *
     * List<UserBaseInfo> tUserBaseInfo = parseJsonToArrayList(data, new
     * TypeToken<ArrayList<UserBaseInfo>>() {
     * }.getType());
     */
    public static <T> ArrayList<T> parseJsonToArrayList(String jsonData, Type listType) {
        if (jsonData == null) {
            return null;
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
        // listType must describe an ArrayList, for the same cast reason as the LinkedList variant.
        ArrayList<T> list = (ArrayList<T>) gson.fromJson(jsonData,
                listType);

        return list;
    }

	/**
	 * 将map类型转化为json格式 {\"key\":\"value\",\"key\":\"value\"}
	 * 
	 * @param paramMap
	 * @return
	 */
	public static String map2Json(Map<String, String> paramMap) {
		StringBuffer buffer = new StringBuffer();
		// paramMap must not be null. Keys and values are written as quoted JSON strings, escaped;
		// a null value is written as null.
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
		// For entries a="1" and b=null the buffer becomes {"a":"1","b":null, and the trailing
		// comma is cut below; an empty map leaves only "{", so the result is "{}".
		buffer.append("{");
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			Object val = entry.getValue();
			buffer.append(JSONObject.quote(key));
			buffer.append(":");
			buffer.append(val == null ? "null" : JSONObject.quote(val.toString()));
			buffer.append(",");
		}
		// 去掉末尾多余的逗号
		String retStr = buffer.length() > 1 ? buffer.substring(0, buffer.length() - 1) : buffer.toString();
		return (retStr + "}");
	}

	public static String obj2Json(Object obj) {
		String json = "";
		// A null object yields an empty string, not the JSON literal null.
		if (obj == null) {
			json = "";
		} else if (obj instanceof Map) {
			// Any Map is cast unchecked to Map<String, String>; map2Json reads each value as an
			// Object, so non-string values are written through their toString form.
			json = map2Json((Map<String, String>) obj);
		} else if (obj instanceof Object) {
			// Every non-null object that is not a Map takes this branch, with upper-camel-case
			// keys and null fields omitted.
			json = parseObjToJsonOnField(obj);
		}
		return json;
	}

}
