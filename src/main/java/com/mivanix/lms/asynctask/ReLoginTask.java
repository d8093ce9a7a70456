/*
 * Logs in again in the background with the saved login params and sorts the reply into a
 * LOGINSTATE. onPostExecute then runs on the UI thread. On failure it shows the login-fail dialog.
 * On success it stores the returned Dealer, notifies the LoginCallBack and fires an
 * InsertLoginLogTask. The state field is written in doInBackground and read in onPostExecute, and
 * AsyncTask orders these two steps.
 */
package com.mivanix.lms.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.mivanix.lms.MyApplication;
import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.util.HttpClientUtil;
import com.mivanix.lms.util.NativeLoginUtil;

import java.util.HashMap;

public class ReLoginTask extends AsyncTask<Void, Void, Void> {
	
	private Activity activity;
	/**
	 * A reply with neither RetValue nor a non-empty Description counts as an exception.
	 */
	private LOGINSTATE state;
	private HashMap<String, Object> dataMap;
	private LoginCallBack callBack = null;
	

	public ReLoginTask(Activity activity,LoginCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack ;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			HashMap<String, String> loginParams = NativeLoginUtil.getReLoginParams();
			String data = HttpClientUtil.sendPOSTRequestForInputStream("https://api.carleads.example/das/mobile/LoginByPost", loginParams);
			dataMap = NativeLoginUtil.resolveLoginJson(data);
			// A RetValue entry is what marks a successful login.
			Object object = dataMap.get("RetValue");
			if (object != null) {
				dataMap = NativeLoginUtil.resolveLoginJson(data);
				state = LOGINSTATE.LOGIN_SUSESS;
			} else if(dataMap.get("Description") != null && dataMap.get("Description").toString().length() > 0) {
				state = LOGINSTATE.LOGIN_PWDERROR;
			} else {
				state = LOGINSTATE.LOGIN_EXCEPTION;
			}
		} catch (Exception e) {
			// Any thrown error, from the network or from parsing, also ends here, so state is
			// always set before onPostExecute switches on it.
			state = LOGINSTATE.LOGIN_EXCEPTION;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		switch (state) {
		case LOGIN_EXCEPTION:
			// Both failure states show the same dialog with the same argument.
			NativeLoginUtil.loginFailDialog(activity, "true");
			break;
		case LOGIN_PWDERROR:
			NativeLoginUtil.loginFailDialog(activity, "true");
			break;
		case LOGIN_SUSESS:
			Object object = dataMap.get("RetValue");
			if(object!=null){
				// The cast assumes resolveLoginJson puts a Dealer under RetValue.
				Dealer user = (Dealer) object;
				NativeLoginUtil.setLoginPreference(MyApplication.getInstance(), user);
			}
			if (callBack != null) {
				callBack.onLoginSucess();
			}
			try {
				// The log request runs without a callback. An exception while building its params
				// is only printed, and the login success has already been reported.
				new InsertLoginLogTask(null, NativeLoginUtil.getInsertLoginLogTaskParams()).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	public enum LOGINSTATE {
		LOGIN_EXCEPTION, LOGIN_PWDERROR, LOGIN_SUSESS
	};
	
	public interface LoginCallBack {
		public void onLoginSucess();
	}
}
