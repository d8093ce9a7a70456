/*
 * Runs one HTTP request off the UI thread and hands a parsed map to an HttpCallback on the UI
 * thread. The map constructor makes a POST with form values; the varargs constructor makes a GET
 * whose values become path segments. doInBackground adds a version query parameter to GET URLs,
 * sends the request and, on a broken pipe or refused connection, waits two seconds and retries
 * once. Any failure is kept in exception for onPostExecute, which picks network loss, the stored
 * exception or the subclass's parseResponseToMap result, in that order.
 */
package com.mivanix.lms.asynctask;

import android.os.AsyncTask;

import com.mivanix.lms.MyApplication;
import com.mivanix.lms.util.HttpClientUtil;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;

import java.util.HashMap;

public abstract class BaseHttpTask extends AsyncTask<Void, Void, String> {
	private HttpCallback callBack;
	private HashMap<String, String> paramsMap;
	protected String url;
	private String type = "GET";
	private Exception exception;

	public BaseHttpTask(HttpCallback callBack, String url,
			HashMap<String, String> map) {
		this.callBack = callBack;
		this.type = "POST";
		this.url = url;
		this.paramsMap = map;
	}

	public BaseHttpTask(HttpCallback callBack, String url, String... paras) {
		this.callBack = callBack;
		this.type = "GET";
		this.url = generateGetUrl(url, paras);
	}

	/**
	 * Example: path P with values a and b gives P/a/b; values are appended as they are, with no
	 * encoding.
	 */
	private String generateGetUrl(String path, String... params) {
		int size = params.length;
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(path);
		for (int i = 0; i < size; i++) {
			strBuilder.append("/");
			strBuilder.append(params[i]);
		}
		return strBuilder.toString();
	}

	@Override
	protected String doInBackground(Void... params) {

		if (this.type.equalsIgnoreCase("GET")) {
			// Picks the separator from the URL's current shape: no '?' adds '?version=', a
			// trailing '?' adds 'version=', otherwise '&version='.
			if (url.indexOf("?") < 0)
				url += "?version=" + NativeLoginUtil.VERSION;
			else if (url.endsWith("?"))
				url += "version=" + NativeLoginUtil.VERSION;
			else
				url += "&version=" + NativeLoginUtil.VERSION;
		}
		String result = null;
		try {
			if (type.equalsIgnoreCase("GET")) {

				result = HttpPostUtil.doGetHttps(url);

			} else {
				result = HttpPostUtil.doPostHttps(url, paramsMap);
			}
		} catch (Exception e) {
			String ErrorInfo = e.toString();
			if (ErrorInfo
					.toLowerCase()
					.indexOf(
							"error during system call, Broken pipe"
									.toLowerCase()) != -1
					|| ErrorInfo.toLowerCase().indexOf(
							"java.net.ConnectException".toLowerCase()) != -1) {
				// 连接中断时等待后重试一次
				try {
					Thread.sleep(2000L);
					// A successful retry returns here, leaving exception null.
					return type.equalsIgnoreCase("GET") ? HttpClientUtil.sendGetRequestForInputStream(url)
							: HttpClientUtil.sendPOSTRequestForInputStream(url, paramsMap);
				} catch (Exception ex) {
					exception = e;
					e.printStackTrace();
				}
			}
			// Also reached after a failed retry, so the first exception, not the retry's, is
			// reported.
			exception = e;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			HashMap<String, Object> map;
			// Checked in order: no network wins over a stored exception; a parse error goes to
			// onException.
			if(callBack != null && !LMSUtil.netIsValidate(MyApplication.getInstance())) {
				/** 没有网络 */
				callBack.onNetWorkInvalid();
			} else if(callBack != null && exception != null) {
				/** 有异常 */
				callBack.onException(exception);
			} else if (callBack != null) {
				try {
					map = parseResponseToMap(result);
				} catch (Exception e) {
					callBack.onException(e);
					return;
				}
				callBack.onReceiveData(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将response转为对应的Map，根据需求自行要求
	 * 
	 * @param response
	 *            从服务器发送回来的原始数据
	 * @return 返回一个结果Map,如果该管理类不需要该方法。返回一个null即可
	 */
	protected abstract HashMap<String, Object> parseResponseToMap(
			String response) throws Exception;

}
