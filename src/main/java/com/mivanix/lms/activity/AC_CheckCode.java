/*
 * Captcha screen for login. It downloads a check-code image and keeps the cookie returned with it.
 * When the user submits the code, it runs a web login and a native API login in parallel. The web
 * thread waits on a shared lock until the native thread signals that it is done, then posts its
 * result to the UI handler, which shows any native error first. A successful web login loads the
 * returned URL in the WebView. The view's loginSucess callback then saves the credentials, fetches
 * title data and opens the main screen.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.business.CommonBusiness;
import com.mivanix.lms.business.StatisticsBusiness;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.BitmapUtil;
import com.mivanix.lms.util.HttpClientUtil;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.util.TitleMenuBean;
import com.mivanix.lms.view.EPWebView;
import com.mivanix.lms.view.OnWebViewListener;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录时的验证码界面
 */
public class AC_CheckCode extends Activity implements OnClickListener, OnWebViewListener {
	/**
	 * Monitor shared by the two login threads: NativeLoginThread notifies it when done, and
	 * WebLoginThread waits on it. Being static, it is shared by every instance of this screen.
	 */
	private static Object obj = new Object();
	private LinearLayout layout_main;
	private EPWebView webView; // WebViews
	private ImageView ivCode; // 验证码
	private TextView tvChange; // 换一张
	private TextView tvError;
	private EditText etCode; // 验证码输入框
	private Button btnSure; // 确定
	private ImageButton btnBack;
	private ProgressBar proBar;
	private Handler mHandler;
	private ProgressDialog dialog;
	private String checkCode;
	/**
	 * Overwritten by each showCheckCode download; a login sends whichever cookie the latest
	 * download stored.
	 */
	private String checkCodeCookie = "";

	private String userName;
	private String userPwd;
	/**
	 * Set false before the login threads start and true in NativeLoginThread's finally block;
	 * WebLoginThread waits until it is true.
	 */
	private boolean nativeLoginEnd=false;
	/**
	 * Empty means the native login gave no error; a non-empty value makes handler case 1 show it
	 * instead of loading the web result.
	 */
	private String nativeError="";	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_code);
        BaseActivityManger.getInstance().addActivity(this);  
        findView();
        initData();
        tvChange.setOnClickListener(this);
        btnSure.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        webView.setOnWebViewListener(this,false);
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        userPwd = intent.getStringExtra("userPwd");
        // The dialog must exist before showCheckCode runs, because handler case 0 dismisses it.
        initProgressDialog();
        showCheckCode();
    }

	/** findViewById **/
    private void findView() {
		layout_main=(LinearLayout)findViewById(R.id.layout_main);
		webView = (EPWebView) findViewById(R.id.webView);
		ivCode = (ImageView) findViewById(R.id.ivCode);
		tvChange = (TextView) findViewById(R.id.tvChange);
		etCode = (EditText) findViewById(R.id.etCode);
		tvError = (TextView) findViewById(R.id.tvError);
		btnSure = (Button) findViewById(R.id.btnSure);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		proBar = (ProgressBar) findViewById(R.id.proBar);
	}

	private void initData() {
		// Created in onCreate, so every case below runs on the UI thread; background threads reach
		// the UI only through these codes: 0 image loaded, 1 web login ok, 2 fatal error, 3
		// network or title failure, 4 page reported login, 5 WebView network error, 6 open main
		// screen, 8 wrong check code.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					proBar.setVisibility(View.INVISIBLE);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					Bitmap bitmap = (Bitmap) msg.obj;
					ivCode.setImageBitmap(bitmap);
					break;
				case 1:
					// Reached only after a successful web login; a native error still stops it, so
					// its message is shown and the URL is never loaded.
					if(!TextUtils.isEmpty(nativeError)){
						Toast.makeText(getApplicationContext(), nativeError, Toast.LENGTH_SHORT).show();
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						break;						
					}					
					Object[] objs = (Object[]) msg.obj;
					StringBuffer url = (StringBuffer) objs[0];
					StringBuffer cookies = (StringBuffer) objs[1];
					// Saved first because the title request started in case 4 reads LMS_COOKIE
					// back from preferences.
					LMSUtil.setPreferences(getApplicationContext(), "LMS_COOKIE", cookies.toString());

					String uid="";
					// For "a=1; newLoginName = u42; b=2" the text after the name is "= u42; b=2";
					// after '=' it is "u42; b=2", and cutting at ';' leaves "u42". Without that
					// cookie, uid stays empty.
					if(cookies!=null&&cookies.indexOf("newLoginName")>=0){
						String sub=cookies.substring(cookies.indexOf("newLoginName")+"newLoginName".length()).trim();
						sub=sub.substring(sub.indexOf("=")+1).trim();
						if(sub.contains(";"))
							sub=sub.substring(0,sub.indexOf(";")).trim();
						uid=sub;
					}
					System.out.println("uid="+uid);
					LMSUtil.setPreferences(getApplicationContext(), "uid",uid);
					
					// The cookies are set on the WebView before loadUrl, so the page request
					// carries the login session.
					webView.setCookies(url.toString(), cookies.toString());
					webView.loadUrl(url.toString());
						
					break;
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					StringBuffer error = (StringBuffer) msg.obj;
					Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;	
				case 4:
					// Runs once per screen because loginSucess guards it with isShowMain; it saves
					// the login flag, the name and the XOR-encoded password, then fetches title
					// data off the UI thread.
					LMSUtil.setPreferences(getApplicationContext(), "isLogin", "1");	
					StatisticsBusiness.getLoginCounts(AC_CheckCode.this);
					LMSUtil.setPreferences(getApplicationContext(), "username",userName );
					LMSUtil.setPreferences(getApplicationContext(), "password",LMSUtil.encodeUseXORS(userPwd));	
					new Thread(){
						public void run(){
							try{
								String uid=LMSUtil.getPreferences(getApplicationContext(), "uid");
								// If getPreferences gives null for uid, nothing is fetched and no
								// message is sent.
								if(uid!=null){
									String cookie=LMSUtil.getPreferences(getApplicationContext(), "LMS_COOKIE");
									String url="https://app.lmsvendor.example/LMSMobile/q.ashx?title=1&accountid="+uid;
									System.out.println("devuser:url="+url);
									String ret=HttpPostUtil.doGet(getApplicationContext(), url, null, cookie, null);
									System.out.println("ret="+ret);
									if(ret!=null&&ret.length()>0){
										LMSUtil.setPreferences(getApplicationContext(), "title_value",ret);
									}

									// Success is judged by whether the title menu map is
									// non-empty, not by the HTTP reply: a non-empty map sends 6 to
									// open the main screen, otherwise 3 shows the network error.
									Map<String,List<TitleMenuBean>> map=LMSConfig.getTitleMenuGroupMap(getApplicationContext());
									if(map!=null&&map.size()>0)
										mHandler.sendEmptyMessage(6);
									else
										mHandler.sendEmptyMessage(3);
								}
							}catch (Exception e) {
								mHandler.sendEmptyMessage(3);
								e.printStackTrace();
							}
						}
					}.start();
					
					break;	
				case 5:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				case 6:
					try{
						// The WebView is detached and destroyed before leaving, and the field is
						// nulled, so no later message may use webView.
						layout_main.removeView(webView);
						webView.removeAllViews();
						webView.destroy();
						webView=null;
					}catch(Exception ep){
						ep.printStackTrace();
					}
					if (dialog.isShowing())
						dialog.dismiss();
						
					Intent intent=new Intent(AC_CheckCode.this, AC_Main.class);
					// NEW_TASK with CLEAR_TASK empties the current task, so Back cannot return to
					// the login screens.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();					
					break;		
				case 8:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					StringBuffer error1 = (StringBuffer) msg.obj;
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(error1.toString());
					// A wrong check code is reported inline, the input is cleared, and a fresh
					// image is fetched along with its new cookie.
					etCode.getText().clear();
					showCheckCode();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/** 显示验证码 **/
	private void showCheckCode() {
		proBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				StringBuffer outCookies = new StringBuffer();
				// The timestamp makes every request URL distinct, so a cached old image is not
				// returned; outCookies receives the cookie sent with the image.
				Bitmap bitmap = BitmapUtil.getBitmap("http://dealer.lmsvendor.example/LoginCheckCode.ashx?_="+ System.currentTimeMillis(), outCookies);
				checkCodeCookie = outCookies.toString();
				Message msg = mHandler.obtainMessage(0, bitmap);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/** 登陆 **/
	private void doLogin() {
		// The credentials come from the launching Intent; if either is missing there is nothing to
		// log in with, so the screen closes.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPwd)) {
			dialog.show();
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			// All WebView cookies, the saved LMS cookie and RefreshTimes are cleared first, so no
			// earlier session carries into this login.
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();

			webView.clearCookies();
			LMSUtil.setPreferences(this,"LMS_COOKIE", null);
			LMSUtil.setPreferences(this, "RefreshTimes", null);
			// Reset before the threads start; a nativeLoginEnd left true from an earlier attempt
			// would let the web thread post before this native login ends.
			nativeLoginEnd=false;
			nativeError="";
			
			//Web登录与Native登录同时进行
			new WebLoginThread().start();
			new NativeLoginThread().start();	
		} else {
			Toast.makeText(getApplicationContext(), R.string.login_mistake_tip2, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**根据Native登陆接口的返回数据进行相应数据的处理 */
    private void onNativeLoginData(HashMap<String, Object> dataMap){
    	// 用户信息保存
		Object userInfo = dataMap.get("RetValue");
		if (userInfo != null) {
			// On success RetValue holds a Dealer; the plain password is put back on it before the
			// login profile is saved.
			Dealer dealer = (Dealer) userInfo;
			dealer.setDealerPwd(userPwd);
			NativeLoginUtil.setLoginPreference(this, dealer);
		}else {//失败的逻辑处理
		  // A null ErrorCode makes toString throw; NativeLoginThread catches that, so nativeError
		  // stays empty and the web result is used.
		  String errorInfo= dataMap.get("ErrorCode").toString();
		  nativeError=NativeLoginUtil.handleLoginError(this, errorInfo);
		}    	
    }

	private void initProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("正在登录,请稍候...");
		dialog.setIndeterminate(true);
		// This later call overrides the setCancelable(true) above, so the user cannot dismiss the
		// dialog while logging in.
		dialog.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tvChange:
			showCheckCode();
			break;
		case R.id.btnSure:
			checkCode = etCode.getText().toString();
			if (tvError.getVisibility() == View.VISIBLE) {
				tvError.setVisibility(View.GONE);
			}
			// An empty code is rejected here without sending any request.
			if (TextUtils.isEmpty(checkCode)) {
				Toast.makeText(getApplicationContext(), R.string.text_checkcode_tip,Toast.LENGTH_SHORT).show();
				break;
			}
			doLogin();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRedirect(JSONObject json) {
	}

	@Override
	public void onRedirect(String retValue) {
	}

	@Override
	public void onSkipToLoginActivity() {
	}

	@Override
	public void onUpgrade() {
	}

	@Override
	public void onPush() {
	}

	@Override
	public void onFeekback() {
	}

	@Override
	public void onAbout() {
	}

	@Override
	public void showError(String error) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();

	}
	   /**
	    * Guards against the page reporting login more than once, so case 4 and its title request
	    * run a single time.
	    */
	   private boolean isShowMain=false;
		@Override
		public void loginSucess() {
			if(!isShowMain){
				isShowMain=true;
				mHandler.sendEmptyMessage(4);
			}
		}

	@Override
	public void onValueResult(String retValue, String tag) {
	}

	@Override
	public void onRightFling() {
	}

	@Override
	public void onLeftFling() {
	}

	@Override
	public void onNetworkError() {
		// Only dismisses the dialog; the screen stays open, so the user can submit again.
		mHandler.sendEmptyMessage(5);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	class NativeLoginThread extends Thread {
		@Override
		public void run() {
			try {
				// Native网络登录逻辑的实现
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("LoginName", userName);
				// The native login sends the password through changeChar, while the web login
				// sends it URL-encoded.
				param.put("PassWord", LMSUtil.changeChar(userPwd));//密码转加密后的字符串
				param.put("MCode", LMSUtil.getPhoneImei());
				param.put("MAppKey", "YOUR_MAPP_KEY");
				param.put("SubmitTime", LMSUtil.getTicks());
				param.put("CheckCode", "1234");
				param.put("IpAddress", LMSUtil.getPhoneIpAddress());
				String result = HttpClientUtil.sendPOSTRequestForInputStream("https://api.lmsvendor.example/das/mobile/LoginByPost",param);//发送Post请求			
				HashMap<String, Object> dataMap = NativeLoginUtil.resolveLoginJson(result);
				onNativeLoginData(dataMap);				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Set and notified in finally, so the web thread is released even when the request
				// or the parsing throws.
				nativeLoginEnd=true;
				synchronized (obj) {  
				    obj.notify();
				}
			}
		}		
	}
	
	class WebLoginThread extends Thread {
		@Override
		public void run() {
			// If the result code matches no case below, what stays 0 and obj stays null, so the
			// handler takes it as case 0.
			Message message = new Message();
			// Web网络登录逻辑的实现
			ContentValues values = new ContentValues();
			values.put("UserName", URLEncoder.encode(userName));// 需要用URLEncoder的编码
			values.put("Pwd", URLEncoder.encode(userPwd));
			values.put("autoLogin", "true");
			values.put("r", String.valueOf(Math.random()*1000000));
			values.put("appid", "YOUR_APP_ID");
			values.put("urls", "http://app.lmsvendor.example/LMS/oslogin.aspx");
			values.put("CheckCode", checkCode);
			values.put("appVersion", LMSUtil.getVersionName());

			StringBuffer outURL = new StringBuffer();
			StringBuffer outCookies = new StringBuffer();
			
			// Blocks on the network. outURL supplies the page loaded on success, and outCookies
			// holds the session cookies, or the error text for 8001 and 8002.
			int resultCode = CommonBusiness.doLogin(getApplicationContext(),getResources().getString(R.string.login_url), values, outURL, outCookies, checkCodeCookie);
			switch (resultCode) {
			case 1000:
				// The check-code cookie is appended, so the WebView session carries it as well.
				outCookies.append(";").append(checkCodeCookie);
				message.what = 1;
				message.obj = new Object[] { outURL, outCookies };
				break;
			case 8001:
				// 部分错误需要从outCookies中获取提示内容
				message.what = 2;
				message.obj = outCookies;
				break;
			case -100000:
				message.what = 3;
				break;
			case 8002:
				// 部分错误需要从outCookies中获取提示内容
				message.what = 8;
				message.obj = outCookies;
				break;
			default:
				break;
			}
			//等待Native登录结束!!!
			try{
				synchronized (obj) {  
					// Checking the flag before waiting also covers a native thread that finished
					// and notified before this wait began.
					while(!nativeLoginEnd){
						obj.wait();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}			
			// Posted only after the native login has ended, so handler case 1 sees its final
			// nativeError.
			mHandler.sendMessage(message);
		}
	}
}
