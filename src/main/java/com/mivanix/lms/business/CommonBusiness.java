/*
 * Logs in by sending a GET through HttpPostUtil.doGet and sorting the returned script text by its
 * prefix into one result code. A success reply gives a redirect URL in urlBuffer. A writeError
 * reply gives a cleaned message in cookieBuffer, and an optional regex kept in preferences splits
 * it into two codes.
 */
package com.mivanix.lms.business;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSUtil;

import java.util.regex.Pattern;

/**
 * 常用业务
 */
public class CommonBusiness {
	
	/**
	 * 根据用户名密码执行登录
	 * @return
	 * 	<ul>
	 * 		<li>1000：登录成功，重定向地址写入urlBuffer</li>
	 * 		<li>8001：验证码错误或账号密码错误，提示信息写入cookieBuffer</li>
	 * 		<li>8002：登录异常情况，提示信息写入cookieBuffer</li>
	 * 		<li>-1：未知返回</li>
	 * 		<li>-100000：请求出错</li>
	 * 	</ul>
	 */
	public static int doLogin(Context context, String url, ContentValues params, StringBuffer urlBuffer, StringBuffer cookieBuffer, String cookie) {
		int result = -1;
		try {
			// 请求并得到加载页面返回的字符串（JS）
			String strResult = HttpPostUtil.doGet(context, url, params, cookie, cookieBuffer);
			// A reply that starts with neither prefix leaves result at -1. If doGet returns null,
			// startsWith throws and the catch turns it into -100000.
			if (strResult.startsWith("redirectToPage")) {// 登录成功用户名密码相互吻合并重定向到指定登录URL
				// 1000
				String forwardToUrl = strResult.replace("redirectToPage('", "");// 返回JS中替换掉不需要的字符得到网址
				// Worked example: "redirectToPage('/x/y');" loses its prefix to give "/x/y');",
				// and removing quotes, semicolons and parentheses then gives "/x/y". These
				// characters are removed anywhere in the text, not only at its end.
				forwardToUrl = forwardToUrl.trim().replace("'", "").replace(";", "").replace(")", "").replace("(", "");
				forwardToUrl =  "http://wap.example" + forwardToUrl;
				if (null != urlBuffer) {
					// The buffer is cleared first so it holds only this URL, even when the caller
					// reuses it.
					urlBuffer.delete(0, urlBuffer.length());
					urlBuffer.append(forwardToUrl);
				}
				result = 1000;
			} else if (strResult.startsWith("writeError")) {// 验证码错误或账号密码错误
				// 判断是否是异常情况
				String msg = LMSUtil.delHTMLTag(LMSUtil.getString(strResult, "('", "')"));
				// With no stored regex, every writeError reply becomes 8001. matches() needs the
				// whole message to fit the pattern, and an invalid pattern throws, which gives
				// -100000.
				String exceptionRegex = LMSUtil.getPreferences(context, "login_exception_regex");
				boolean exceptionCase = false;
				if(!TextUtils.isEmpty(exceptionRegex)) {
					Pattern pattern = Pattern.compile(exceptionRegex);
					exceptionCase = pattern.matcher(msg).matches();
				}
				if(!exceptionCase) {
					result = 8001;// 验证码错误或账号密码错误
				} else {
					result = 8002;// 登录异常情况
				}
				if (null != cookieBuffer) {
					// Any earlier contents of cookieBuffer, including anything doGet put there,
					// are replaced by the message.
					cookieBuffer.delete(0, cookieBuffer.length());
					cookieBuffer.append(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -100000;
		}
		return result;
	}
	
	
}
