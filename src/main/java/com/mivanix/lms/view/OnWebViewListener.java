/*
 * Declares the 13 callbacks a web-view listener must implement; OnWebViewAdapter gives empty
 * defaults for all of them.
 */
package com.mivanix.lms.view;

import org.json.JSONObject;

public interface OnWebViewListener {
	public void onRedirect(String url);

	public void onSkipToLoginActivity();

	public void onLeftFling();

	public void onRightFling();

	public void onNetworkError();

	public void loginSucess();

	public void onValueResult(String retValue, String tag);

	public void showError(String msg);

	public void onUpgrade();

	/**
	 * Overloads onRedirect with a JSONObject form alongside the String URL one.
	 */
	public void onRedirect(JSONObject json);

	public void onPush();

	public void onFeekback();

	public void onAbout();

}
