/*
 * Supplies an empty body for each of the 13 OnWebViewListener callbacks. A caller can subclass it
 * and override only the events it handles; every callback left alone does nothing.
 */
package com.mivanix.lms.view;

import org.json.JSONObject;

public class OnWebViewAdapter implements OnWebViewListener {

	@Override
	public void onValueResult(String retValue, String tag) {

	}

	@Override
	public void onRedirect(String url) {

	}

	@Override
	public void onSkipToLoginActivity() {

	}

	@Override
	public void onRightFling() {

	}

	@Override
	public void onLeftFling() {

	}

	@Override
	public void loginSucess() {

	}

	@Override
	public void showError(String msg) {
		
	}

	@Override
	public void onUpgrade() {
		
	}

	@Override
	public void onRedirect(JSONObject json) {
		
	}

	@Override
	public void onPush() {
		
	}

	@Override
	public void onNetworkError() {
		
	}

	@Override
	public void onFeekback() {
		
	}

	@Override
	public void onAbout() {
		
	}

}
