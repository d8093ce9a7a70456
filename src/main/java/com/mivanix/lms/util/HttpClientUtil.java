package com.mivanix.lms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 基于 Apache HttpClient 的请求，返回响应内容。
 */
public class HttpClientUtil {

	public static String sendPOSTRequestForInputStream(String url, HashMap<String, String> params) throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(post);
	}

	public static String sendGetRequestForInputStream(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	private static String execute(HttpUriRequest request) throws Exception {
		CloseableHttpClient client = HttpClients.createSystem();
		try {
			return EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
		} finally {
			client.close();
		}
	}
}
