/*
 * Runs the startup screen: it shows the version label, clears saved refresh times from preferences
 * and from the stored cookie string, then picks the next screen. A first install goes to the lead
 * pages, a logged-in user whose title permissions load goes to the main screen, and the other
 * paths go to login; an app upgrade clears the login flag first. Each choice is posted as a
 * delayed message to the handler, which starts the target activity and finishes this one.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.mivanix.lms.R;
import com.mivanix.lms.service.InitDataService;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.TitleMenuBean;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * app启动进入的第一个界面。
 */
public class AC_Welcome extends Activity{

	/** 定义当前的Context */
	private Context mContext;
	/** 版本号文本 */
	private TextView versionText;
	/** 版权文本 */
	private TextView copyText;
	/**判断用户是否登录过*/
	private String isLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		try {
			// Class.forName initializes AsyncTask here on the main thread, so its static setup
			// runs before any background thread can touch the class.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		this.mContext = this;
		this.versionText = (TextView) this.findViewById(R.id.ic_welcome_version);
		this.versionText.setText(mContext.getString(R.string.ic_welcome_version) + LMSUtil.getVersionName());

		this.copyText = (TextView) this.findViewById(R.id.ic_welcome_copyright);
		
		/*获取是否登录*/
		isLogin = LMSUtil.getPreferences(this.getApplicationContext(), "isLogin");
		//跳转到welcome时将保存的刷新时间设置为空
		LMSUtil.setPreferences(this.getApplicationContext(), "RefreshTimes", "");
		cleanLastRefeshTimeInCookies();
		// Only the lead page's begin button in LeadAdapter writes "true" to isfirst_install, so a
		// missing, empty or other value counts as a first install and shows the lead pages after
		// 1.5 seconds.
		if(LMSUtil.strIsNull(LMSUtil.getPreferences(this, "isfirst_install"))||!"true".equals(LMSUtil.getPreferences(this, "isfirst_install"))){//首次安装进入
			handler.sendEmptyMessageDelayed(2, 1500);
		}else{//非首次安装
			//处理应用更新
			String lastLoginVersion=LMSUtil.getPreferences(this.getApplicationContext(), "last_login_version");
			int versionCode=LMSUtil.getVersionCode(this.getApplicationContext());
			// A new login is forced when no version was saved or the saved one is older. For
			// example, saved "5" with version code 6 clears isLogin and saves "6", so the next
			// launch on version 6 keeps the login.
			if(TextUtils.isEmpty(lastLoginVersion)||Integer.parseInt(lastLoginVersion)<versionCode){
				isLogin="";//清空登录状态，强制重新登录
				LMSUtil.setPreferences(this.getApplicationContext(), "isLogin","");
				LMSUtil.setPreferences(this.getApplicationContext(), "last_login_version",String.valueOf(versionCode));
			}
			
			if(!LMSUtil.strIsNull(isLogin)&& isLogin.equals("1")){//登陆过
				// The permission request runs off the main thread, and the handler carries the
				// result back to the main thread, where activities are started.
				new Thread(){

					@Override
					public void run() {
						try {
							// 获取登陆用户标题权限
							String uid = LMSUtil.getPreferences(getApplicationContext(),
									"uid");
							if (uid != null) {
								String cookie = LMSUtil.getPreferences(getApplicationContext(), "LMS_COOKIE");
								String url = "https://app.lms.example/LMSMobile/"
										+ "q.ashx?title=1&accountid=" + uid;
								// Sends the saved LMS_COOKIE with the request and stores any
								// non-empty reply under title_value; an empty reply leaves the
								// previous value in place.
								String ret = HttpPostUtil.doGet(
										getApplicationContext(), url, null,cookie,
										null);
								System.out.println("ret=" + ret);
								if (ret != null && ret.length() > 0) {
									LMSUtil.setPreferences(getApplicationContext(),
											"title_value", ret);
								}
								
								// A non-empty title menu map goes to the main screen (0);
								// otherwise the user is sent to login (1).
								Map<String, List<TitleMenuBean>>  map= LMSConfig.getTitleMenuGroupMap(getApplicationContext());
								if(map!=null&&map.size()>0){
									handler.sendEmptyMessageDelayed(0, 1000);
								}else{
									handler.sendEmptyMessageDelayed(1, 1000);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Any failure in the request or map loading falls back to the login
							// screen.
							handler.sendEmptyMessageDelayed(1, 1000);
						}
					}
					
				}.start();
			
			}else{//未登陆过
				handler.sendEmptyMessageDelayed(1, 2000);
			}
		}
		startService(new Intent(this, InitDataService.class));
	}
	
	private void cleanLastRefeshTimeInCookies(){
		try{
			String cookies = LMSUtil.getPreferences(getApplicationContext(),
					"LMS_COOKIE");
			if(!LMSUtil.strIsNull(cookies)){
				//去除下列的cookies
				List<String> keysList = new ArrayList<String>();
				keysList.add("LaterToDoLastRefreshTime");
				keysList.add("TodayToDoLastRefreshTime");
				keysList.add("AllClueLastRefreshTime");
				keysList.add("OrderClueLastRefreshTime");
				keysList.add("CallClueLastRefreshTime");
				keysList.add("OnlineQALastRefreshTime");
				keysList.add("NewCarTime");
				keysList.add("TestDriveTime");
				keysList.add("ReplacementTime");
				// Splits on ";" and keeps each pair whose trimmed name is not listed. For example,
				// "a=1; NewCarTime=5; b=2" becomes "a=1; b=2", because kept pairs keep their
				// leading space and the final ";" is cut.
				String[] cs = cookies.split(";");
				//遍历所有cookie，只保留不在上述列表中的cookie
				StringBuffer sb = new StringBuffer();
				for(String string :cs){
					String key = string.split("=")[0].trim();
					if(!keysList.contains(key)){
						sb.append(string);
						sb.append(";");
					}
				}
				String rCookies = sb.toString();
				if(rCookies.endsWith(";")){
					rCookies = rCookies.substring(0,rCookies.length()-1);
				}
				LMSUtil.setPreferences(getApplicationContext(), "LMS_COOKIE", rCookies);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so messages sent from the worker thread are handled there: 0
	 * opens the main screen, 1 login, 2 the lead pages, and each finishes this screen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startActivity(new Intent(AC_Welcome.this, AC_Main.class));
				finish();
				break;
			case 1:
				startActivity(new Intent(AC_Welcome.this, AC_Login.class));
				finish();
				break;
			//首次安装到这里来
			case 2:
				startActivity(new Intent(AC_Welcome.this, AC_LeadPage.class));
				finish();
				break;
			}
		}
	};
	
	/**
	 * 屏蔽back按钮
	 */
	@Override
	public void onBackPressed() 
	{
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics and JPush are notified of each resume here and of each pause in onPause,
		// keeping the two calls paired.
		MobclickAgent.onResume(mContext);
		JPushInterface.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
		JPushInterface.onPause(mContext);
	}
}
