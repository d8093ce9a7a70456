/*
 * Receives the outcome of an HTTP task: a parsed map, an exception, or no network.
 */
package com.mivanix.lms.asynctask;

import java.util.HashMap;

public interface HttpCallback {
	public void onReceiveData(HashMap<String, Object> dataMap );
	public void onException(Exception e);
	public void onNetWorkInvalid();
}
