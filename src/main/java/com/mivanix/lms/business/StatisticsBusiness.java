/*
 * Reports login, logout and user-count events to one statistics URL taken from a string resource.
 * Each method starts its own background thread, so the caller does not wait. The three methods
 * differ only in the isLogin code ("1", "2", "5") and in whether the device code and username are
 * added. All send the stored LMS_COOKIE, ignore the reply and only print exceptions.
 */
package com.mivanix.lms.business;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.mivanix.lms.R;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSUtil;

/**
 * 统计类借口
 */
public class StatisticsBusiness {

	/**
	 * 登录相关事件统计
	 */
	public static void getLoginCounts(final Context context){
		new Thread(){
			public void run(){
				// prepare() must run before loop() on this worker thread. loop() blocks until the
				// looper is quit, so quit() comes first and loop() then returns at once, ending the
				// thread.
				Looper.prepare();
				// appType is "2" for every event. openudid carries the code from
				// LMSUtil.getUniqueCode, and tokenKey carries the username kept in preferences.
				ContentValues params = new ContentValues();
				params.put("appType", "2");
				params.put("isLogin", "1");
				params.put("openudid", LMSUtil.getUniqueCode(context));
				params.put("tokenKey",LMSUtil.getPreferences(context.getApplicationContext(), "username"));
				try {
					// Both catch blocks only print, so a missing login_counts_url resource or a
					// failed request drops the event with no retry.
					HttpPostUtil.doGet(context,context.getResources().getString(R.string.login_counts_url),
							params,LMSUtil.getPreferences(context.getApplicationContext(), "LMS_COOKIE"), null);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Looper.myLooper() is non-null here only because prepare() ran earlier on this
				// same thread.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Same flow as getLoginCounts, with isLogin "2". The Looper steps keep the same order for the
	 * same reason.
	 */
	public static void getLogoutCounts(final Context context){
		new Thread(){
			public void run(){
				Looper.prepare();
				ContentValues params = new ContentValues();
				params.put("appType", "2");
				params.put("isLogin", "2");
				params.put("openudid", LMSUtil.getUniqueCode(context));
				params.put("tokenKey",LMSUtil.getPreferences(context.getApplicationContext(), "username"));
				try {
					HttpPostUtil.doGet(context,context.getResources().getString(R.string.login_counts_url),
							params,LMSUtil.getPreferences(context.getApplicationContext(), "LMS_COOKIE"), null);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Unlike the two methods above, it sends no openudid or tokenKey, only appType, isLogin "5"
	 * and the cookie.
	 */
	public static void getUserCounts(final Context context){
		new Thread(){
			public void run(){
				Looper.prepare();
				ContentValues params = new ContentValues();
				params.put("appType", "2");
				params.put("isLogin", "5");
				try {
					HttpPostUtil.doGet(context,context.getResources().getString(R.string.login_counts_url),
							params,LMSUtil.getPreferences(context.getApplicationContext(), "LMS_COOKIE"), null);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
}
