/*
 * Shows one server-described page in an EPWebView, driven by a JSON string with PageTitle,
 * RedirectUrl, PageRender and GoBackDepth fields. A normal launch reads that JSON from the "JSON"
 * extra. A "FromDoubleCall" launch deletes the stored notice, cancels its system notification, and
 * takes the JSON from a cached preference or from a background request whose answer reaches
 * mHandler. Pages chain: GoBackDepth 0 opens a child AC_Detail for result, and nonzero depths
 * travel back up through setResult and onActivityResult, each level subtracting one, so a depth of
 * N closes N screens.
 */
package com.mivanix.lms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.business.DoubleCallBusiness;
import com.mivanix.lms.business.StatisticsBusiness;
import com.mivanix.lms.db.dao.NoticeDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.view.EPWebView;
import com.mivanix.lms.view.OnWebViewListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AC_Detail extends Activity implements OnWebViewListener {

	private ImageButton btn_back;

	private Button cancelBtn;

	private TextView txt_titlebar_text;

	private EPWebView webView;
	private JSONObject jObject;
	LinearLayout layout_main;
	private NoticeDAO noticeDao;
	private boolean mFromDoubleCall = false;

	/**
	 * Runs on the main thread and receives the worker's outcome. what 1 carries the fetched page
	 * JSON in obj, and what -1 means the request failed. For any other code the worker sends what
	 * 0, which falls to default and is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 双呼返回成功
			case 1:
				loadPage(msg.obj.toString());
				break;
			case -1:
				Toast.makeText(getApplicationContext(), R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		BaseActivityManger.getInstance().addActivity(this);
		if (getIntent() != null)
			mFromDoubleCall = getIntent().getBooleanExtra("FromDoubleCall",
					false);

		// Only the normal path inflates the layout here. The notification path inflates it later,
		// and only when the user is logged in, so the views can stay null on that path.
		if (!mFromDoubleCall) {
			String jsString = getIntent().getStringExtra("JSON");
			initContentView(jsString);
			loadPage(jsString);
		} else {
			// 双呼跳转
			handleNoticeCallJump();

		}

	}
	
	/**
	 * 处理 双呼 页面跳转
	 */
	private void handleNoticeCallJump() {

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			try {
				// oid is used as the notice row id, as the id passed to cancel, and as the
				// replacement value for clueid in the redirect URL; it is -1 when the extra is
				// missing.
				int oid = intent.getIntExtra("oid", -1);
				int ot = intent.getIntExtra("ot", 0);
				// 删除该通知
				noticeDao = new NoticeDAO(new LMSSQLiteOpenHelper(this, Notice.class));
				noticeDao.deleteById(oid);
				// 撤销 系统通知 栏目的 Notify
				NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(oid);

				String isLogin = LMSUtil.getPreferences(this, "isLogin");
				// Only the stored value "1" counts as logged in; onSkipToLoginActivity writes "2".
				if (!LMSUtil.strIsNull(isLogin) && isLogin.equals("1")) {
					// 已经登陆的 (从 缓存中间 读取 页面跳转数据)
					initContentView("");
					String jumpResult = LMSUtil.getPreferences(this,
							"jump_detail_result_new");
					// A cached result skips the network entirely. Its RedirectUrl goes through
					// replaceString with oid only if it contains "clueid="; any other URL is
					// loaded unchanged.
					if (!LMSUtil.strIsNull(jumpResult)) {
						JSONObject resultObj = new JSONObject(jumpResult);
						String redirectUrl = resultObj
								.optString("RedirectUrl");
						String newUrl = redirectUrl;
						if (redirectUrl.contains("clueid=")) {

							newUrl = LMSUtil.replaceString(redirectUrl,
									"clueid=", "&", String.valueOf(oid));
						}
						resultObj.put("RedirectUrl", newUrl);
						loadPage(resultObj.toString());
					} else {
						// The request runs off the main thread and hands its outcome to mHandler,
						// because loadPage touches views.
						new Thread() {
							public void run() {
								try {
									String uid = LMSUtil.getPreferences(
											AC_Detail.this, "uid");
									String url = String.format(
											"http://app.lms.example/LMSMobile/"
													+ "q.ashx?&accountid=%1$s&title=1"
													+ "&oid=%2$s&ot=%3$s", uid,
											oid, ot);
									StringBuffer outBuffer = new StringBuffer();

									// 双呼(获取新 页面跳转结果)
									int HttpResultCode = DoubleCallBusiness
											.doDoubleCallJump(
													getApplicationContext(),
													url, outBuffer);
									Message msg = mHandler.obtainMessage();

									// Only a success caches the body under jump_detail_result_new,
									// so later notification launches reuse it instead of
									// requesting again.
									switch (HttpResultCode) {
									// 数据操作中异常或发生未知错误
									case -1:
										msg.what = -1;
										break;
									// 新页面跳转操作成功
									case 1:
										msg.what = 1;
										msg.obj = outBuffer.toString();

										// 缓存页面结果
										LMSUtil.setPreferences(
												AC_Detail.this,
												"jump_detail_result_new",
												outBuffer.toString());
										break;

									default:
										break;
									}
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				} else {
					// When not logged in, the layout is never inflated and the screen leaves for
					// login.
					onSkipToLoginActivity();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 初始化 页面资源
	 * 
	 * @param jsString
	 */
	private void initContentView(String jsString) {
		// setTheme must run before setContentView for the theme to apply. "PopUp" selects the
		// popup theme and any other value selects the push theme; a missing key or bad JSON skips
		// both calls.
		try {
			jObject = new JSONObject(jsString);
			String PageRender = jObject.getString("PageRender");

			if (!LMSUtil.strIsNull(PageRender) && PageRender.equals("PopUp")) {
				setTheme(R.style.ThemePOPActivity);
			} else {
				setTheme(R.style.ThemePushActivity);
			}
		} catch (Exception e) {

		}

		setContentView(R.layout.activity_detail);
		init();
	}

	/**
	 * 加载 页面数据
	 * 
	 * @param jsString
	 */
	private void loadPage(String jsString) {
		// Null or empty input leaves the page untouched. Every key is read with getString, so a
		// missing title or URL aborts before loading. A missing PageRender aborts after the URL
		// has loaded, leaving the buttons and handlers as init set them.
		boolean strIsNull = LMSUtil.strIsNull(jsString);
		try {
			if (!strIsNull) {
				jObject = new JSONObject(jsString);
				String pageTitle = jObject.getString("PageTitle");
				String redirectUrl = jObject.getString("RedirectUrl");
				txt_titlebar_text.setText(pageTitle);
				webView.loadUrl(redirectUrl);
				String PageRender = jObject.getString("PageRender");
				// Popup pages show only the cancel button and pushed pages show only the back
				// arrow; both buttons share the same handlers.
				if (!LMSUtil.strIsNull(PageRender)
						&& PageRender.equals("PopUp")) {
					cancelBtn.setVisibility(View.VISIBLE);
					btn_back.setVisibility(View.GONE);
				} else {
					cancelBtn.setVisibility(View.GONE);
					btn_back.setVisibility(View.VISIBLE);
				}
				// Once a page has loaded, closing goes through the page via onBack instead of
				// finishing directly.
				setBtnOnclick(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化
	 */
	private void init() {

		webView = (EPWebView) findViewById(R.id.webView);
		webView.setOnWebViewListener(this, true);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		txt_titlebar_text = (TextView) findViewById(R.id.txt_titlebar_text);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);
		setBtnOnclick(true);
		layout_main = (LinearLayout) this.findViewById(R.id.layout_main);

	}

	/**
	 * 增加响应
	 * 
	 * @param beforeLoadPage
	 */
	private void setBtnOnclick(boolean beforeLoadPage) {
		// Before a page has loaded there is nothing to ask, so both buttons simply finish; on a
		// notification launch they also open AC_Main.
		if (beforeLoadPage) {
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 自己关闭
					finish();
					// 双呼进入时回到主页
					if (AC_Detail.this.mFromDoubleCall) {
						Intent intent = new Intent();
						intent.setClass(AC_Detail.this, AC_Main.class);
						startActivity(intent);
					}
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 自己关闭
					finish();
					// 双呼进入时回到主页
					if (AC_Detail.this.mFromDoubleCall) {
						Intent intent = new Intent();
						intent.setClass(AC_Detail.this, AC_Main.class);
						startActivity(intent);
					}
				}
			});
		} else {
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBack();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBack();
				}
			});
		}

	}

	@Override
	public void onRedirect(String url) {
	}

	@Override
	public void onRedirect(JSONObject jsObject) {

		try {
			// getInt throws when GoBackDepth is missing; the exception is caught and nothing
			// happens.
			int goBackDepth = jsObject.getInt("GoBackDepth");
			// 新窗口
			if (goBackDepth == 0) {
				Intent intent = new Intent(this, AC_Detail.class);
				intent.putExtra("JSON", jsObject.toString());
				startActivityForResult(intent, LMSConfig.DETAILACTIVITY_REQUESTCODE);
			}// 本页面通过 RedirectUrl 进行跳转
			else if (goBackDepth == 99)

			{

				String pageTitle = jsObject.getString("PageTitle");
				String redirectUrl = jsObject.getString("RedirectUrl");
				txt_titlebar_text.setText(pageTitle);
				webView.loadUrl(redirectUrl);
			}// 回调 当前页面 或通过 Url 前进和后退
			else {
				Intent intent = new Intent();
				jsObject.put("GoBackDepth", goBackDepth - 1);
				intent.putExtra("JSON", jsObject.toString());
				setResult(RESULT_OK, intent);
				finish();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This also receives a child's close result (GoBackDepth 0 plus ObjectId) and the depth-20
		// result sent by onSkipToLoginActivity.
		if (requestCode == LMSConfig.DETAILACTIVITY_REQUESTCODE && resultCode == Activity.RESULT_OK) {
			String jsString = data.getStringExtra("JSON");
			if (!LMSUtil.strIsNull(jsString)) {
				try {
					JSONObject jsonObject = new JSONObject(jsString);

					int goBackDepth = jsonObject.getInt("GoBackDepth");

					String objectId = jsonObject.isNull("ObjectId") ? ""
							: jsonObject.getString("ObjectId");

					// Each level the result passes through removes ObjectId from its own web view
					// before deciding whether to stay open.
					if (!LMSUtil.strIsNull(objectId)) {
						webView.removeObject(objectId);

					}
					// 已经传递到当前页
					if (goBackDepth != 0) {
						jsonObject.put("GoBackDepth", goBackDepth - 1);
						Intent intent = new Intent();
						intent.putExtra("JSON", jsonObject.toString());
						setResult(RESULT_OK, intent);
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void onBack() {
		try {
			// Asks the page for its close JSON, and onValueResult handles the reply under the tag
			// "close". If the request itself throws, the screen simply finishes.
			webView.getCurrentPageRedirectJson("close");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onLeftFling() {

	}

	@Override
	public void onRightFling() {
		onBack();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		// Flags the app as running while this screen is resumed and reports the session to
		// analytics.
		LMSConfig.setISRUN(true);
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		LMSConfig.setISRUN(false);
		super.onPause();
		MobclickAgent.onPause(this);
		// 清空缓存记录
		webView.resetRecord();

	}

	/**
	 * 跳转到登录页
	 */
	@Override
	public void onSkipToLoginActivity() {
		LMSUtil.setPreferences(getApplicationContext(), "isLogin",
				String.valueOf(2));
		// 统计登出次数
		StatisticsBusiness.getLogoutCounts(this);
		// 设置别名和标签为空 重置推送
		JPushInterface.setAliasAndTags(this, "", null);
		// 停止推送
		JPushInterface.stopPush(this);
		// 跳转到登录页
		Intent intent = new Intent(this, AC_Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		try {
			JSONObject jsonObject = new JSONObject();
			// A depth of 20 unwinds up to twenty stacked AC_Detail screens, one per
			// onActivityResult, so the chain closes behind the login screen.
			jsonObject.put("GoBackDepth", 20);

			Intent intent_Result = new Intent();
			intent_Result.putExtra("JSON", jsonObject.toString());
			setResult(RESULT_OK, intent_Result);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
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

	public void showError(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	@Override
	public void loginSucess() {
	}

	@Override
	public void onValueResult(String retValue, String tag) {
		try {
			// Only "close" replies are handled; other tags are ignored.
			if (tag.equals("close")) {
				try {
					JSONObject jsonObject = new JSONObject(retValue);
					String objectId = jsonObject.isNull("ObjectId") ? ""
							: jsonObject.getString("ObjectId");

					// 非双呼进入，需要返回数据
					if (!mFromDoubleCall) {
						if (!LMSUtil.strIsNull(objectId)) {
							Intent intent = new Intent();
							jsonObject.put("ObjectId", objectId);
							jsonObject.put("GoBackDepth", 0);
							intent.putExtra("JSON", jsonObject.toString());
							setResult(RESULT_OK, intent);
						}
					}

					// 双呼进入，跳转到主页
					else {
						Intent intent = new Intent();
						intent.setClass(this, AC_Main.class);
						intent.putExtra("ObjectId", objectId);
						startActivity(intent);
						finish();
					}
				} catch (Exception e) {
				}
				// Runs after both branches and also after a malformed reply, so any close reply
				// ends the screen.
				finish();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onNetworkError() {
	}

	@Override
	protected void onDestroy() {
		try {
			// Detaches the web view before destroying it. On the not-logged-in notification path
			// these views were never found, and the resulting exception is caught.
			layout_main.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		super.onDestroy();
	}
}
