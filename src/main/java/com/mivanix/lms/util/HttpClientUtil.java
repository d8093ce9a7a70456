/*
 * Thin wrappers over HttpPostUtil that return the whole response body as a string and pass its
 * exceptions through.
 */
package com.mivanix.lms.util;

import java.util.HashMap;

/**
 * 请求并返回响应内容。使用 HttpURLConnection：Apache HttpClient 4 的 SSL 部分与系统自带的同名旧类冲突。
 */
public class HttpClientUtil {

	public static String sendPOSTRequestForInputStream(String url, HashMap<String, String> params) throws Exception {
		return HttpPostUtil.doPostHttps(url, params);
	}

	public static String sendGetRequestForInputStream(String url) throws Exception {
		return HttpPostUtil.doGetHttps(url);
	}
}
