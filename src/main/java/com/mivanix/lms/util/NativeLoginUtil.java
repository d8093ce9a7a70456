/*
 * Supports the native login flow: it turns server error codes into localized messages, builds the
 * re-login request from stored credentials, parses the login response into a Dealer with Gson, and
 * saves or clears the resulting session values in preferences. getInsertLoginLogTaskParams reads
 * the token key and value that setLoginPreference writes, so its sign is built from real session
 * values only after a successful login has been stored. loginFailDialog ends a session by showing
 * the message, recording a logout, stopping push delivery and returning the user to the login
 * screen.
 */
package com.mivanix.lms.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.mivanix.lms.MyApplication;
import com.mivanix.lms.R;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.business.StatisticsBusiness;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeLoginUtil {

	/** Native版本 **/
	public static final int VERSION = 20010302;
	
	/** Error信息 **/
	public static final String Error_MCodeInBlackList = "MCodeInBlackList";
	/**
	 * These codes are compared ignoring case in handleLoginError, so a server reply of noerror
	 * still matches Error_NoError.
	 */
	public static final String Error_NoError = "NoError";
	public static final String Error_UnKnownError = "UnKnownError";
	public static final String Error_IpInBlackList = "IpInBlackList";
	public static final String Error_MAppKeyNotExist = "MAppKeyNotExist";
	public static final String Error_SysAppNotExistOrClose = "SysAppNotExistOrClose";
	public static final String Error_LoginNameOrPassWordError = "LoginNameOrPassWordError";
	public static final String Error_CheckCodeNotMatchSuccess = "CheckCodeNotMatchSuccess";
	public static final String Error_CheckCodeEmptyRequest = "CheckCodeEmptyRequest";
	public static final String Error_SysAppHasNoRight = "SysAppHasNoRight";
	
	/** 登录需要的信息. **/
	public static final String LOGIN_DEALERPWD = "DealerPwd";
	public static final String LOGIN_DEALERNAME = "DealerName";
	public static final String LOGIN_DEALERID = "DealerId";
	/**
	 * Written by setLoginPreference, emptied by clearLoginPreference, and both read when signing
	 * the login log parameters.
	 */
	public static final String LOGIN_TOKENVALUE = "TokenValue";
	public static final String LOGIN_TOKENKEY = "TokenKey";
	public static final String LOGIN_USERID = "UserId";
	public static final String LOGIN_USERPWD = "UserPwd";
	
	/** 是否自动登录. **/
	public static final String IS_AUTO_LOGIN = "isAutoLogin";
	
	/** 账户ID的配置键 */
	public static final String ACCOUNT_ID = "AccountId";
	
	/**
	 * Not a boolean flag but the exact result text that loginFailDialog treats as an expired
	 * session.
	 */
	public static final String TOKENISEXPIRE = "true";
	
	/**
	 * Preference key under which resolveLoginJson saves the parsed Dealer's ShowVCode value.
	 */
	public static final String ShowVCode="ShowVCode";
	

	/**
	 * 登录提示.
	 * 
	 * @param context
	 * @param errorCode
	 * @return
	 */
	public static String handleLoginError(Context context, String errorCode) {
		// Null or whitespace-only codes get the no-message text; any non-blank code not in the
		// chain below falls through to error_norecord.
		if (errorCode == null || "".equals(errorCode.trim())) {
			return context.getString(R.string.error_nomsg);
		} else {
			if (errorCode.equalsIgnoreCase(Error_UnKnownError)) {
				return context.getString(R.string.error_unknownerror);
			} else if (errorCode.equalsIgnoreCase(Error_NoError)) {
				return context.getString(R.string.error_noerror);
			} else if (errorCode.equalsIgnoreCase(Error_MCodeInBlackList)) {
				return context.getString(R.string.error_mcodeinblacklist);
			} else if (errorCode.equalsIgnoreCase(Error_IpInBlackList)) {
				return context.getString(R.string.error_ipinblacklist);
			} else if (errorCode.equalsIgnoreCase(Error_MAppKeyNotExist)) {
				return context.getString(R.string.error_mappkeynotexist);
			} else if (errorCode.equalsIgnoreCase(Error_SysAppNotExistOrClose)) {
				return context.getString(R.string.error_sysappnotexistorclose);
			} else if (errorCode.equalsIgnoreCase(Error_LoginNameOrPassWordError)) {
				return context.getString(R.string.error_loginnameorpassworderror);
			} else if (errorCode.equalsIgnoreCase(Error_CheckCodeNotMatchSuccess)) {
				return context.getString(R.string.error_checkcodenotmatchsuccess);
			} else if (errorCode.equalsIgnoreCase(Error_CheckCodeEmptyRequest)) {
				return context.getString(R.string.error_checkcodeemptyrequest);
			} else if (errorCode.equalsIgnoreCase(Error_SysAppHasNoRight)) {
				return context.getString(R.string.error_sysapphasnoright);
			} else {
				return context.getString(R.string.error_norecord);
			}
		}
	}

	/**
	 * 登录数据.
	 * 
	 * @return
	 */
	public static HashMap<String, String> getReLoginParams() {
		// Reads the saved username and password through the application instance, so no Context
		// argument is needed.
		String username = LMSUtil.getPreferences(MyApplication.getInstance(),
				LMSConfig.LOGIN_USERNAME);
		String password = LMSUtil.getPreferences(MyApplication.getInstance(),
				LMSConfig.LOGIN_PASSWORD);

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("LoginName", username);
		// The password goes through encodeUseXORS first and changeChar second; swapping the calls
		// changes the text sent.
		param.put("PassWord", LMSUtil.changeChar(LMSUtil.encodeUseXORS(password)));
		param.put("MCode", LMSUtil.getPhoneImei());
		param.put("MAppKey", LMSConfig.APPKEY);
		// SubmitTime and IpAddress are read when this method runs, not when the credentials were
		// stored.
		param.put("SubmitTime", LMSUtil.getTicks());
		param.put("CheckCode", "1234");
		param.put("IpAddress", LMSUtil.getPhoneIpAddress());

		return param;
	}

	/**
	 * 添加日志数据.
	 * 
	 * @return
	 */
	public static String[] getInsertLoginLogTaskParams() {
		// Uses the application instance for preference reads, as getReLoginParams does.
		Context context = MyApplication.getInstance();
		// Token
		String token = LMSUtil.getPreferences(context, LOGIN_TOKENKEY);
		// 源
		String source = LMSConfig.source;
		// 手机序列号
		String imei = LMSUtil.getPhoneImei();
		// 时间
		String ticks = LMSUtil.getTicks();
		String tokenValue = LMSUtil.getPreferences(context, LOGIN_TOKENVALUE);
		// sign
		StringBuilder sBuilder = new StringBuilder();
		// The sign input is token, imei, ticks, source and tokenValue joined with no separator;
		// for example k, i, 99, 20002 and v give ki9920002v, and reordering the appends changes
		// the sign.
		sBuilder.append(token);
		sBuilder.append(imei);
		sBuilder.append(ticks);
		sBuilder.append(source);
		sBuilder.append(tokenValue);

		String sign = LMSUtil.MD5(sBuilder.toString());

		// tokenValue enters only the sign and is not returned; callers read the five values by
		// position in this order.
		String[] params = new String[] { token, imei, ticks, source, sign };

		return params;
	}

	/**
	 * 添加登录成功的配置信息.
	 * 
	 * @param context
	 */
	public static void setLoginPreference(Context context, Dealer dealer) {

		// Stores the session values taken from the parsed Dealer, marks auto-login as true and
		// saves the user id under ACCOUNT_ID.
		LMSUtil.setPreferences(context, LOGIN_TOKENKEY, dealer.getTokenKey());
		LMSUtil.setPreferences(context, LOGIN_TOKENVALUE, dealer.getTokenValue());
		LMSUtil.setPreferences(context, LOGIN_DEALERID, dealer.getDealerId());
		LMSUtil.setPreferences(context, LOGIN_DEALERNAME, dealer.getDealerName());
		LMSUtil.setPreferences(context, IS_AUTO_LOGIN, "true");
		LMSUtil.setPreferences(context, ACCOUNT_ID, dealer.getUserId());
	}
	
	/**
	 * 清除登录数据.
	 * 
	 * @param context
	 */
	public static void clearLoginPreference(Context context){
		// Overwrites the same six keys with empty strings instead of removing them; the stored
		// username and password are left as they were.
		LMSUtil.setPreferences(context, LOGIN_TOKENKEY, "");
		LMSUtil.setPreferences(context, LOGIN_TOKENVALUE, "");
		LMSUtil.setPreferences(context, LOGIN_DEALERID, "");
		LMSUtil.setPreferences(context, LOGIN_DEALERNAME, "");
		LMSUtil.setPreferences(context, IS_AUTO_LOGIN, "");
		LMSUtil.setPreferences(context, ACCOUNT_ID, "");
	}

	/**
	 * 解析登录json.
	 */
	public static HashMap<String, Object> resolveLoginJson(String loginJson)
			throws JSONException {
		// Malformed input throws JSONException to the caller before anything is stored.
		JSONObject json = new JSONObject(loginJson);
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		// RetValue is optional: when it is absent the map has no RetValue entry and the ShowVCode
		// preference keeps its old value.
		JSONObject retValue = json.optJSONObject("RetValue");
		if (retValue != null) {
			Gson gson = new Gson();
			// Gson fills the Dealer type that setLoginPreference takes from the RetValue object's
			// fields.
			Dealer dealer = gson.fromJson(retValue.toString(), Dealer.class);
			retMap.put("RetValue", dealer);
			// 保存是否显示验证码的配置
			LMSUtil.setPreferences(MyApplication.mApp, NativeLoginUtil.ShowVCode, dealer.getShowVCode());
		}
		// Missing fields become empty strings through optString; description is read with a
		// lowercase key, while the other three keys match their map keys.
		retMap.put("Description", json.optString("description"));
		retMap.put("Result", json.optString("Result"));
		retMap.put("Title", json.optString("Title"));
		retMap.put("ErrorCode", json.optString("ErrorCode"));

		return retMap;
	}

	/**
	 * 显示登陆监理错误信息对话框.
	 * 
	 * @param context
	 * @param result
	 */
	public static void loginFailDialog(final Activity context, String result) {
		String resultText = result;
		// Only a result of exactly true is replaced by the expired-session message; any other text
		// is shown as it is.
		if (TOKENISEXPIRE.equals(result)) {
			resultText = "您的身份已失效请重新登录!";
		}
		// With a null or finishing activity nothing happens at all, so no logout is recorded and
		// push keeps running.
		if (context != null && !context.isFinishing()) {
			// 长时间显示Toast提示(3.5秒)
			Toast toast = Toast.makeText(context, resultText, Toast.LENGTH_LONG);
			toast.show();

			// 非登录登出
			LMSUtil.setPreferences(context, LMSConfig.IS_LOGIN, String
					.valueOf(2));
			// Records the logout count after IS_LOGIN has been set to 2.
			StatisticsBusiness.getLogoutCounts(context);

			// 停止Jpush推送
			JPushInterface.setAliasAndTags(context, "", null);
			// The alias and tags are cleared before push is stopped.
			JPushInterface.stopPush(context);
			// close() on BaseActivityManger runs before the login screen is started and before
			// this activity finishes.
			BaseActivityManger.getInstance().close();
			// 跳转到登录界面
			Intent loginIntent = new Intent(context, AC_Login.class);
			// SINGLE_TOP reuses a login activity already on top of the task instead of stacking a
			// second one.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(loginIntent);
			// finish runs after startActivity, so the login screen is launched from a live
			// activity.
			context.finish();
		}
	}

}
