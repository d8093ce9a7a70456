/*
 * Every request is built by open, which sets 30-second connect and read timeouts, and every reply
 * is read by readBody, which rejects status 400 and above and decodes the body as UTF-8. doGet
 * adds raw query parameters and cookie handling, doPostHttps sends a URL-encoded form, and
 * readCookies is also used by BitmapUtil to collect cookies.
 */
package com.mivanix.lms.util;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP 请求工具，失败时抛出异常，由调用方处理。
 */
public class HttpPostUtil {
	private static final int TIMEOUT = 30000;

	/**
	 * GET 请求：params 按原样拼接为查询串，cookie 作为 Cookie 头发送，返回的每个 Set-Cookie 的 name=value 以 ";" 连接写入
	 * outCookies。
	 */
	public static String doGet(Context context, String url, ContentValues params, String cookie,
			StringBuffer outCookies) throws Exception {
		StringBuilder sb = new StringBuilder(url);
		if (params != null && params.size() > 0) {
			// Uses ? or & depending on whether url already has a query: "a?x=1" plus y=2 gives
			// "a?x=1&y=2".
			char separator = url.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, Object> entry : params.valueSet()) {
				sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
				separator = '&';
			}
		}
		HttpURLConnection conn = open(sb.toString());
		if (!LMSUtil.strIsNull(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		String body = readBody(conn);
		// Cookies are read after the body, once the response headers are available.
		if (outCookies != null) {
			readCookies(conn, outCookies);
		}
		return body;
	}

	public static String doGetHttps(String url) throws Exception {
		return readBody(open(url));
	}

	/** 表单 POST，参数按 UTF-8 编码 */
	public static String doPostHttps(String url, Map<String, String> params) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(formBody(params).getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return readBody(conn);
	}

	static String formBody(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are URL-encoded: key "a b" with value "x&y" gives "a+b=x%26y". A
				// null value is sent as the text "null".
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	static void readCookies(HttpURLConnection conn, StringBuffer outCookies) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// Header names are compared case-insensitively, and the null key of the status line
			// never matches.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String setCookie : header.getValue()) {
				if (outCookies.length() > 0) {
					outCookies.append(";");
				}
				// Keeps only name=value: "SID=1; Path=/" adds "SID=1", and several cookies are
				// joined with ";".
				outCookies.append(setCookie.split(";")[0].trim());
			}
		}
	}

	static String readBody(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// Status 400 and above raise an exception naming the code and the URL, instead of reading
		// an error body.
		if (code >= 400) {
			throw new Exception("HTTP " + code + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until read returns a count that is not positive, then decodes the whole buffer
			// as UTF-8.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
