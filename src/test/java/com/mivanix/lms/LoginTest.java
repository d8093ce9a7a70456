/*
 * Robolectric tests of login: the AC_Login form, the captcha screen AC_CheckCode, the result codes
 * of CommonBusiness.doLogin, NativeLoginUtil's error texts, ReLoginTask and the login statistics
 * requests. Tests type into fields and click. They check results through stored preferences,
 * toasts, started intents and the request log the backend writes, polling with waitFor because
 * network calls run off the main thread. Because a failed login makes the backend ask for a
 * captcha, clearCaptchaDemand runs around tests that fail a login.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.lms.activity.AC_CheckCode;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.business.CommonBusiness;
import com.mivanix.lms.business.StatisticsBusiness;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.view.EPWebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 11 and 12: login, captcha login, re-login, login statistics. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String DEFAULT_INDEX = "http://app.sample-portal.example/LMS/default.aspx";
	private static final String LOGIN_URL = "http://dealer.dealerapp.example/LoginPage/DefaultLogin.aspx";

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Plays the device's WebView: the page the login redirect leads to reaches the LMS default index. */
	private static void webViewReachesDefaultIndex(Activity activity) {
		// Robolectric's WebView renders nothing, so the test waits until the app has loaded the
		// redirect URL into it and then reports the default index as finished itself.
		final EPWebView webView = (EPWebView) activity.findViewById(R.id.webView);
		waitFor("redirect loaded", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("http://wap.example/"));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, DEFAULT_INDEX);
	}

	@Test
	public void loginStoresTokensAndTitleMenuAndOpensMain() throws Exception {
		// A successful web login first, so no captcha demand from another test is in force.
		clearCaptchaDemand();
		resetTitleMenuCache();
		AC_Login login = Robolectric.buildActivity(AC_Login.class).setup().get();
		type(login, R.id.et_username, "dealer1");
		type(login, R.id.et_password, "pass123");
		login.findViewById(R.id.btn_login).performClick();
		webViewReachesDefaultIndex(login);
		waitForStarted(login, AC_Main.class);
		assertEquals("1", LMSUtil.getPreferences(app(), "isLogin"));
		assertEquals("10001", LMSUtil.getPreferences(app(), "uid"));
		assertEquals("10001", LMSUtil.getPreferences(app(), "AccountId"));
		// Both token fields are expected to be 32 characters; the password is stored XOR-encoded,
		// and encodeUseXORS applied again gives back the typed text.
		assertEquals(32, LMSUtil.getPreferences(app(), "TokenKey").length());
		assertEquals("pass123", LMSUtil.encodeUseXORS(LMSUtil.getPreferences(app(), "password")));
		assertTrue(LMSUtil.getPreferences(app(), "title_value").contains("线索列表"));
		// The credentials and the session cookie travel over https only.
		String log = backendLog();
		assertTrue(log.contains("GET https://dealer.dealerapp.example/LoginPage/DefaultLogin.aspx?"));
		assertTrue(log.contains("GET https://app.vendor.example/LMSMobile/q.ashx?title=1&accountid=10001 "));
	}

	@Test
	public void emptyFieldsToastAndEyeTogglesPassword() {
		AC_Login login = Robolectric.buildActivity(AC_Login.class).setup().get();
		// Both fields empty and then only a username filled must raise two different tips, without
		// any login attempt reaching the next screen.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.login_mistake_tip), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_username, "dealer1");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.login_mistake_tip1), ShadowToast.getTextOfLatestToast());

		EditText password = (EditText) login.findViewById(R.id.et_password);
		ImageView eye = (ImageView) login.findViewById(R.id.img_key_open);
		// The eye switches the password between plain text, shown with the eye drawable, and
		// hidden dots.
		eye.performClick();
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		assertEquals(R.drawable.eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
		eye.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void wrongPasswordToastsThenCaptchaScreenIsAsked() throws Exception {
		clearCaptchaDemand();
		AC_Login login = Robolectric.buildActivity(AC_Login.class).setup().get();
		type(login, R.id.et_username, "dealer1");
		type(login, R.id.et_password, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The wrong password shows the backend's error and leaves isLogin unset; the same click
		// again must open the captcha screen with the typed name and password as extras.
		waitFor("error toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", LMSUtil.getPreferences(app(), "isLogin"));

		login.findViewById(R.id.btn_login).performClick();
		Intent captcha = waitForStarted(login, AC_CheckCode.class);
		assertEquals("dealer1", captcha.getStringExtra("userName"));
		assertEquals("wrong", captcha.getStringExtra("userPwd"));
	}

	@Test
	public void captchaLoginRetriesWrongCodeThenSignsIn() throws Exception {
		// A failed login makes the backend ask for a captcha.
		assertEquals(8001, CommonBusiness.doLogin(app(), LOGIN_URL + "?UserName=dealer1&Pwd=bad", null, null, new StringBuffer(), null));
		// The device's setting that tells a retryable login error (8002) from a final one.
		LMSUtil.setPreferences(app(), "login_exception_regex", ".*验证码.*");
		resetTitleMenuCache();
		Intent intent = new Intent(app(), AC_CheckCode.class).putExtra("userName", "dealer1").putExtra("userPwd", "pass123");
		AC_CheckCode screen = Robolectric.buildActivity(AC_CheckCode.class, intent).setup().get();
		final ImageView code = (ImageView) screen.findViewById(R.id.ivCode);
		waitFor("captcha image", () -> code.getDrawable() != null);
		// Each captcha image request makes the backend print a new four-digit code, so the latest
		// code in the log is the one on the image now shown.
		final String firstCode = lastCaptchaCode();

		screen.findViewById(R.id.btnSure).performClick();
		assertEquals(screen.getString(R.string.text_checkcode_tip), ShadowToast.getTextOfLatestToast());

		// A wrong code must show the error text and fetch a fresh captcha, detected by the log's
		// last code changing.
		type(screen, R.id.etCode, "wxyz");
		screen.findViewById(R.id.btnSure).performClick();
		final TextView error = (TextView) screen.findViewById(R.id.tvError);
		waitFor("captcha error", () -> error.getVisibility() == View.VISIBLE);
		assertEquals("验证码错误，请重新输入", error.getText().toString());
		waitFor("new captcha", () -> {
			try {
				return !firstCode.equals(lastCaptchaCode());
			} catch (Exception e) {
				return false;
			}
		});

		type(screen, R.id.etCode, lastCaptchaCode());
		screen.findViewById(R.id.btnSure).performClick();
		webViewReachesDefaultIndex(screen);
		waitForStarted(screen, AC_Main.class);
		assertEquals("1", LMSUtil.getPreferences(app(), "isLogin"));
		assertTrue(backendLog().contains("GET https://app.lmsvendor.example/LMSMobile/q.ashx?title=1&accountid=10001 "));
	}

	@Test
	public void webLoginResultCodes() throws Exception {
		clearCaptchaDemand();
		ContentValues params = new ContentValues();
		params.put("UserName", "dealer2");
		params.put("Pwd", "pass456");
		StringBuffer url = new StringBuffer(), cookies = new StringBuffer();
		// 1000 means success: url receives the redirect target and cookies the session cookies,
		// among them newLoginName with the account id.
		assertEquals(1000, CommonBusiness.doLogin(app(), LOGIN_URL, params, url, cookies, null));
		assertEquals("http://wap.example/LMS/oslogin.aspx", url.toString());
		assertTrue(cookies.toString(), cookies.toString().contains("newLoginName=10002"));

		params.put("Pwd", "nope");
		StringBuffer message = new StringBuffer();
		// On failure the fifth argument receives the backend's error message instead of cookies.
		assertEquals(8001, CommonBusiness.doLogin(app(), LOGIN_URL, params, url, message, null));
		assertEquals("用户名或密码错误", message.toString());

		// After a failed login the backend asks for a captcha; a matching message is a retryable case.
		LMSUtil.setPreferences(app(), "login_exception_regex", "验证码.*");
		// A setting that matches the whole message turns the failure into 8002; a pattern matching
		// only part of the message leaves it at 8001.
		assertEquals(8002, CommonBusiness.doLogin(app(), LOGIN_URL, params, url, message, null));
		LMSUtil.setPreferences(app(), "login_exception_regex", "错误");
		assertEquals("matches() needs the whole message", 8001,
				CommonBusiness.doLogin(app(), LOGIN_URL, params, url, message, null));

		// -1 comes from a reachable page that is not a login page, -100000 from an address that
		// refuses the connection.
		assertEquals(-1, CommonBusiness.doLogin(app(), "http://app.dealerapp.example/LMSMobile/GetServerDateTime.ashx",
				null, url, message, null));
		assertEquals(-100000, CommonBusiness.doLogin(app(), "http://127.0.0.1:9/LoginPage/DefaultLogin.aspx", null,
				url, message, null));
		clearCaptchaDemand();
	}

	@Test
	public void loginErrorCodesMapToMessages() {
		// A blank code gives the no-message text, the two known codes their own texts, and any
		// other code the no-record text.
		assertEquals(app().getString(R.string.error_nomsg), NativeLoginUtil.handleLoginError(app(), " "));
		assertEquals(app().getString(R.string.error_loginnameorpassworderror),
				NativeLoginUtil.handleLoginError(app(), "loginnameorpassworderror"));
		assertEquals(app().getString(R.string.error_checkcodenotmatchsuccess),
				NativeLoginUtil.handleLoginError(app(), "CheckCodeNotMatchSuccess"));
		assertEquals(app().getString(R.string.error_norecord), NativeLoginUtil.handleLoginError(app(), "Other"));
	}

	@Test
	public void reLoginWithStoredCredentialsGetsNewTokens() throws Exception {
		// signIn stores tokens and the XOR-encoded password as AC_Login would, so ReLoginTask can
		// log in again from preferences alone.
		String oldKey = signIn("dealer1", "pass123").getTokenKey();
		final boolean[] called = new boolean[1];
		Activity activity = Robolectric.setupActivity(Activity.class);
		new ReLoginTask(activity, () -> called[0] = true).execute();
		waitFor("re-login", () -> called[0]);
		// A fresh native login issues a different token key, which is expected in preferences once
		// the callback has run.
		assertNotEquals(oldKey, LMSUtil.getPreferences(app(), "TokenKey"));
		assertEquals(32, LMSUtil.getPreferences(app(), "TokenValue").length());
	}

	@Test
	public void failedReLoginToastsAndReturnsToLogin() throws Exception {
		signIn("dealer1", "pass123");
		// The stored password no longer matches the account, so re-login fails: the task must not
		// call back, and instead toasts, sets isLogin to 2, opens AC_Login and finishes the
		// activity.
		LMSUtil.setPreferences(app(), "password", LMSUtil.encodeUseXORS("changed"));
		Activity activity = Robolectric.setupActivity(Activity.class);
		new ReLoginTask(activity, () -> fail("no callback on failure")).execute();
		waitForStarted(activity, AC_Login.class);
		assertEquals("您的身份已失效请重新登录!", ShadowToast.getTextOfLatestToast());
		assertEquals("2", LMSUtil.getPreferences(app(), "isLogin"));
		assertTrue(activity.isFinishing());
		clearCaptchaDemand();
	}

	@Test
	public void loginAndLogoutCountsReachTheStatisticsUrl() throws Exception {
		LMSUtil.setPreferences(app(), "username", "dealer2");
		// Each statistics request must carry this device code as openudid, the stored username as
		// tokenKey, and isLogin 1 for login or 2 for logout.
		final String udid = LMSUtil.getUniqueCode(app());
		StatisticsBusiness.getLoginCounts(app());
		StatisticsBusiness.getLogoutCounts(app());
		for (final String event : new String[] { "isLogin=1", "isLogin=2" }) {
			waitFor(event, () -> {
				try {
					for (String line : backendLog().split("\n")) {
						if (line.contains("GET https://app.dealerapp.example/LMSMobile/AppRunLog.ashx?") && line.contains(event)
								&& line.contains("openudid=" + udid) && line.contains("tokenKey=dealer2")) {
							return true;
						}
					}
					return false;
				} catch (Exception e) {
					return false;
				}
			});
		}
		// The requests are sent on worker threads, so the test polls the log for each line and
		// then waits until no thread runs StatisticsBusiness code.
		waitFor("statistics threads end", () -> !threadRuns(StatisticsBusiness.class.getName()));
	}
}
