/*
 * Runs the login screen. After both fields are filled in, it asks a server whether a check code is
 * needed, then either opens the check-code screen or starts two logins at once. One thread posts
 * the credentials as a form through CommonBusiness.doLogin. The other sends them as a native JSON
 * login. The web thread waits on a shared static lock until the native thread has finished, then
 * passes its result to the handler, which stores the cookies and a parsed uid and loads the
 * returned URL into the web view. When the web view reports success, the handler saves login
 * preferences, fetches title menu data and, if menu groups exist, opens AC_Main.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.CodeBean;
import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.business.CommonBusiness;
import com.mivanix.lms.business.StatisticsBusiness;
import com.mivanix.lms.service.InitDataService;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.HttpClientUtil;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.util.TitleMenuBean;
import com.mivanix.lms.view.EPWebView;
import com.mivanix.lms.view.OnWebViewListener;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AC_Login extends Activity implements View.OnClickListener,
		OnWebViewListener {
	private Context mContext;
	private RelativeLayout layout_main;
	private EditText etUsername;
	private EditText etPassword;
	private ImageButton m_img_key_open;
	private boolean is_keyopen = false;
	/**
	 * Set by onClick before checkCode runs and cleared by checkCode's worker thread when it ends,
	 * so taps while a check is pending are ignored.
	 */
	private boolean checking = false;  //控制验证信息提交的唯一性
	private EPWebView webView;
	private ProgressDialog dialog;
	/**
	 * Shared by both login threads: WebLoginThread waits on it and NativeLoginThread notifies it
	 * once it has finished.
	 */
	private static Object lockObject = new Object();
	/**
	 * Reset to false by doLogin before the threads start, and set to true only in
	 * NativeLoginThread's finally block.
	 */
	private boolean nativeLoginEnd = false;
	/**
	 * Empty means the native login reported no error; otherwise it holds the text from
	 * NativeLoginUtil.handleLoginError, which case 1 checks first.
	 */
	private String nativeError = "";

	/**
	 * Created as a field, so it runs on the main thread; worker threads and web view callbacks
	 * post codes 1 to 9 here so that all UI work happens on that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:{
				// A native login error wins over a web success: the error is shown, the dialog
				// closes and the returned URL is never loaded.
				if(!TextUtils.isEmpty(nativeError)){
					Toast.makeText(getApplicationContext(),
							nativeError, Toast.LENGTH_SHORT)
							.show();
					if (dialog.isShowing())
						dialog.dismiss();
					break;
				}
				Object[] objects = (Object[]) msg.obj;
				StringBuffer url = (StringBuffer) objects[0];
				StringBuffer cookies = (StringBuffer) objects[1];
				LMSUtil.setPreferences(getApplicationContext(),
						"LMS_COOKIE", cookies.toString());
				String uid = "";
				// Example: cookies "a=1; newLoginName = bob; c=2" gives " = bob; c=2" after the
				// key, then "bob; c=2" after the "=", and "bob" after cutting at ";". Without the
				// key, uid stays "".
				if (cookies != null
						&& cookies.indexOf("newLoginName") >= 0) {
					String sub = cookies.substring(cookies
							.indexOf("newLoginName")
							+ "newLoginName".length()).trim();
					sub = sub.substring(sub.indexOf("=") + 1).trim();
					if (sub.contains(";"))
						sub = sub.substring(0, sub.indexOf(";"))
								.trim();
					uid = sub;
				}
				System.out.println("uid="+uid);
				LMSUtil.setPreferences(getApplicationContext(),
						"uid", uid);
				// Cookies are set before loadUrl so that the page request carries the session from
				// the web login.
				webView.setCookies(url.toString(),
						cookies.toString());
				webView.loadUrl(url.toString());
			}
				break;
			case 2:
				if (dialog.isShowing())
					dialog.dismiss();
				StringBuffer error = (StringBuffer) msg.obj;
				Toast.makeText(getApplicationContext(),
						error.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						R.string.network_error, Toast.LENGTH_SHORT).show();
				if (dialog.isShowing())
					dialog.dismiss();
				break;
			case 4:
				// Reached only from loginSucess, which isShowMain limits to a single send.
				LMSUtil.setPreferences(getApplicationContext(),
						"isLogin", "1");

				StatisticsBusiness.getLoginCounts(AC_Login.this);

				LMSUtil.setPreferences(getApplicationContext(),
						"username", etUsername.getText()
								.toString());
				LMSUtil.setPreferences(getApplicationContext(),
						"password", LMSUtil.encodeUseXORS(etPassword.getText()
								.toString()));

				new Thread() {

					@Override
					public void run() {

						try {

							String uid = LMSUtil.getPreferences(getApplicationContext(), "uid");
							// Only a null uid skips the title request; an empty uid still sends
							// it.
							if (uid != null) {
								String cookie = LMSUtil.getPreferences(getApplicationContext(), "LMS_COOKIE");
								String url = "https://app.vendor.example/LMSMobile/q.ashx?title=1&accountid=" + uid;
								System.out.println("dev:url=" + url);
								String ret = HttpPostUtil.doGet(getApplicationContext(), url, null, cookie, null);
								System.out.println("ret=" + ret);
								if (ret != null && ret.length() > 0) {
									LMSUtil.setPreferences(getApplicationContext(), "title_value", ret);
								}

								// The menu groups decide the next step whatever this request
								// returned: 6 opens the main screen and 3 shows a network error.
								Map<String, List<TitleMenuBean>> map = LMSConfig.getTitleMenuGroupMap(getApplicationContext());
								if(map != null && map.size() > 0){
									mHandler.sendEmptyMessage(6);
								}else{
									mHandler.sendEmptyMessage(3);
								}
							}
						} catch (Exception e) {
							mHandler.sendEmptyMessage(3);
							e.printStackTrace();
						}

					}

				}.start();
				break;
			case 5:
				if (dialog.isShowing())
					dialog.dismiss();
				break;
			case 6:
				try {
					//移除webview
					layout_main.removeView(webView);
					webView.removeAllViews();
					webView.destroy();
					webView = null;
				} catch (Exception ep) {
					ep.printStackTrace();
				}
				if (dialog.isShowing())
					dialog.dismiss();
				Intent intent = new Intent(AC_Login.this, AC_Main.class);
				AC_Login.this.startActivity(intent);
				// Finishing removes the login screen from the back stack.
				AC_Login.this.finish();
				break;
			case 7:
				if (dialog.isShowing())
					dialog.dismiss();
				showCheckCode();
				break;

			case 8: // 错误提示框
				if (dialog.isShowing())
					dialog.dismiss();
				StringBuffer error1 = (StringBuffer) msg.obj;
				Toast.makeText(getApplicationContext(), error1.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				if (dialog.isShowing())
					dialog.dismiss();
				// The check dialog is dismissed first because doLogin shows a new one.
				doLogin();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Makes loginSucess send message 4 at most once for each activity instance.
	 */
	private boolean isShowMain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(R.layout.activity_login);
		BaseActivityManger.getInstance().addActivity(this);
		layout_main = (RelativeLayout) findViewById(R.id.layout_main);
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		webView = (EPWebView) findViewById(R.id.webView);
		webView.setOnWebViewListener(this, false);
		m_img_key_open = (ImageButton) findViewById(R.id.img_key_open);
		is_keyopen = false;
		String isLogin = LMSUtil.getPreferences(getApplication(), "isLogin");
		// Only the username is filled in, and only when isLogin is "2" and both the username and
		// password were stored.
		if (!LMSUtil.strIsNull(isLogin) && isLogin.equals("2")) {
			String username = LMSUtil.getPreferences(getApplication(),
					"username");
			String password = LMSUtil.getPreferences(getApplication(),
					"password");
			if (!LMSUtil.strIsNull(username) && !LMSUtil.strIsNull(password)) {
				etUsername.setText(username);
			}
		}

		//clear cookie.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();

		//clear run status.
		LMSUtil.setPreferences(getApplicationContext(), "LAST_GETSERVERTIME", null);
		// Together with the cookie reset above, each creation of this screen starts with no
		// session.
		NativeLoginUtil.clearLoginPreference(this);

		// 给密码设置显示与隐藏的点击事件
		m_img_key_open.setImageResource(R.drawable.eye2);
		// Switches the password between plain and masked text and moves the cursor to the end
		// after each switch.
		m_img_key_open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!is_keyopen) {
					etPassword.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					m_img_key_open.setImageResource(R.drawable.eye);
					etPassword.setSelection(etPassword.getText().toString()
							.length());
					is_keyopen = true;

				} else {
					etPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					m_img_key_open.setImageResource(R.drawable.eye2);
					is_keyopen = false;
					etPassword.setSelection(etPassword.getText().toString()
							.length());
				}
			}
		});

		// 检查软件更新.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			@Override
			public void onClick(int status) {
				// Status 5 leaves the login screen open; 6 and any other status finish it.
				switch (status) {
					case 5:
						return;
					case 6:
						AC_Login.this.finish();
						return;
					default:
						AC_Login.this.finish();
						return;
				}
			}
		});

		// 启动初始化服务.
		Intent initService = new Intent(this, InitDataService.class);
		startService(initService);
	}

	@Override
	protected void onResume() {
		// ISRUN stays true only while this screen is in the foreground.
		LMSConfig.setISRUN(true);
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		LMSConfig.setISRUN(false);
		super.onPause();
		MobclickAgent.onPause(mContext);

	}

	private void showCheckCode() {

		Intent intent = new Intent(mContext, AC_CheckCode.class);
		intent.putExtra("userName", etUsername.getText().toString());
		intent.putExtra("userPwd", etPassword.getText().toString());
		AC_Login.this.startActivity(intent);
	}

	/**
	 * 验证是否需要输入验证码。
	 */
	private void checkCode() {

		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String strResult = HttpPostUtil.doGetHttps("https://api.vendor.example/das/mobile/EnableCheckCode");
					Gson gson = new Gson();
					CodeBean bean = gson.fromJson(strResult, CodeBean.class);
					// A result of 1 with retValue true opens the check-code screen (7), and with
					// retValue false it logs in (9). Any other result only closes the dialog (5).
					// An exception, including a failed parse, also goes to 9, so login goes ahead
					// without a check.
					if(1 == bean.getResult()){
						if(bean.isRetValue()){
							// 显示验证码输入框
							mHandler.sendEmptyMessage(7);
						}else{
							// 执行登陆
							mHandler.sendEmptyMessage(9);
						}
					}else{
						mHandler.sendEmptyMessage(5);
						Log.e("www","返回错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
                    mHandler.sendEmptyMessage(9);
				}
				// Cleared after the message is posted, so a new tap is accepted again.
				checking = false;
			}
		}).start();
	}

	//登陆操作
	private void doLogin() {
		// Called on the main thread through message 9. Cookies are cleared in both the
		// CookieManager and the web view, and the native flags are reset before either thread
		// starts, so the web thread waits for this round's native result.
		showProgressDialog();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		webView.clearCookies();
		LMSUtil.setPreferences(this, "LMS_COOKIE", null);
		LMSUtil.setPreferences(this, "RefreshTimes", null);
		nativeLoginEnd = false;
		nativeError = "";
		// Start order does not matter because WebLoginThread blocks until nativeLoginEnd is true.
		new WebLoginThread().start();
		new NativeLoginThread().start();
	}


	public void showProgressDialog() {
		// A new dialog is made on each call. The later setCancelable(false) wins, so the back key
		// cannot dismiss it.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("正在登录,请稍候...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			// Empty fields show a toast and stop here, before any network call.
			if (LMSUtil.strIsNull(etUsername.getText().toString())) {
				Toast.makeText(getApplicationContext(),
						R.string.login_mistake_tip, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (LMSUtil.strIsNull(etPassword.getText().toString())) {
				Toast.makeText(getApplicationContext(),
						R.string.login_mistake_tip1, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (!checking) {
				checking = true;
				// 查看是否需要输入验证码
				checkCode();
			}

			break;
		default:
			break;
		}
	}

	class WebLoginThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			ContentValues params = new ContentValues();
			params.put("UserName", URLEncoder.encode(etUsername.getText()
					.toString()));
			params.put("CheckCode", "null");
			params.put("Pwd", URLEncoder.encode(etPassword.getText()
					.toString()));
			params.put("autoLogin", "true");
			// Cache-busting value; for example, Math.random() of 0.5 gives "500000.0".
			params.put("r", String.valueOf(Math.random() * 1000000));
			params.put("appid", "YOUR_APP_ID");
			params.put("urls", "http://app.vendor.example/LMS/oslogin.aspx");
			params.put("appVersion", LMSUtil.getVersionName());

			StringBuffer outURL = new StringBuffer();
			StringBuffer outCookies = new StringBuffer();
			int resultCode = CommonBusiness.doLogin(
					getApplicationContext(),
					getResources().getString(R.string.login_url), params,
					outURL, outCookies, null);

			// 1000 is success (message 1, with URL and cookies). 8001 and 8002 send outCookies as
			// the error text (messages 2 and 8), and -100000 is a network failure (3). Any other
			// code leaves what at 0, which falls to the handler's default branch.
			switch (resultCode) {
				case 1000:
					message.what = 1;
					message.obj = new Object[] { outURL, outCookies };
					break;
				case 8001:
					message.what = 2;
					message.obj = outCookies;
					break;
				case -100000:
					message.what = 3;
					break;
				case 8002:
					message.what = 8;
					message.obj = outCookies;
					break;
			}

			// The while loop re-checks the flag after each wake-up, and the check outside the lock
			// skips waiting when the native login is already done.
			if(!nativeLoginEnd){
				try{
					synchronized (lockObject){
						while(!nativeLoginEnd){
							lockObject.wait();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// Sent only after the native login ends, so case 1 sees the final nativeError.
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void onRedirect(JSONObject json) {
		
	}

	@Override
	public void onRedirect(String retValue) {
	}

	@Override
	public void showError(String error) {
		if (dialog.isShowing())
			dialog.dismiss();
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSkipToLoginActivity() {
	}

	@Override
	public void loginSucess() {

		// Guards against repeated success callbacks from the web view.
		if (!isShowMain) {
			isShowMain = true;
			mHandler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onLeftFling() {
	}

	@Override
	public void onRightFling() {
	}

	@Override
	public void onValueResult(String retValue, String tag) {
	}

	@Override
	public void onUpgrade() {
	}

	@Override
	public void onPush() {
	}

	@Override
	public void onAbout() {
	}

	@Override
	public void onFeekback() {
	}

	@Override
	public void onNetworkError() {
		// A web view network error only closes the dialog.
		mHandler.sendEmptyMessage(5);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	/**
	 * Its result reaches the UI only through the preferences and nativeError, which the web
	 * thread's message 1 then reads.
	 */
	class NativeLoginThread extends Thread {

		@Override
		public void run() {

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("LoginName",etUsername.getText().toString());
				params.put("PassWord", LMSUtil.changeChar(etPassword.getText().toString()));
				params.put("MCode", LMSUtil.getPhoneImei());
				params.put("MAppKey", "YOUR_APP_KEY");
				params.put("SubmitTime", LMSUtil.getTicks());
				// A fixed check code is always sent with this request.
				params.put("CheckCode","1234");
				params.put("IpAddress", LMSUtil.getPhoneIpAddress());
				String data = HttpClientUtil.sendPOSTRequestForInputStream("https://api.vendor.example/das/mobile/LoginByPost", params);
				HashMap<String, Object> dataMap = NativeLoginUtil.resolveLoginJson(data);
				onNativeLoginData(dataMap);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Set in finally so that the waiting web thread is released even when the request
				// or parsing throws.
				nativeLoginEnd = true;
				synchronized (lockObject){
					lockObject.notify();
				}
			}

		}
	}

	/**
	 * Runs on NativeLoginThread. If there is a RetValue, it is saved as a Dealer together with the
	 * typed password. Otherwise ErrorCode is turned into the message that case 1 shows.
	 */
	private void onNativeLoginData(HashMap<String, Object> data) {
		Object object = data.get("RetValue");
		if (object != null) {
			Dealer user = (Dealer) object;
			user.setDealerPwd(etPassword.getText().toString());
			NativeLoginUtil.setLoginPreference(this, user);
		} else {
			String errorInfo = data.get("ErrorCode").toString();
			nativeError = NativeLoginUtil.handleLoginError(this, errorInfo);
		}
	}
}
