/*
 * Posts a login-log request to the InsertLoginLog endpoint with the given params. ReLoginTask runs
 * it with a null callback after a successful re-login.
 */
package com.mivanix.lms.asynctask;

import java.util.HashMap;

public class InsertLoginLogTask extends BaseHttpTask{
	/**
	 * 构造函数
	 * 
	 * @param callBack
	 * @param params
	 *            请求接口所需要的参数
	 * 
	 * @return 无
	 * */
	public InsertLoginLogTask(HttpCallback callBack, String[] params) {
		super(callBack, "https://api.carleads.example/das/PushNewsPrice/StatInterface/InsertLoginLog", params);
	}

	@Override
	protected HashMap<String, Object> parseResponseToMap(String result)
			throws Exception {
		// The reply content is not used, so no map is built.
		return null;
	}
}
