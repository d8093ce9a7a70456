/*
 * Hosts the pages of a mobile LMS site in a WebView, adding device fields to its cookies, turning
 * special URLs into listener callbacks and replacing browser dialogs with native ones. Native code
 * calls page JavaScript through callJsFunc, which queues a javascript: URL on mHandler; that URL
 * is then loaded by loadUrlWithoutCookie. Page JavaScript calls back through the
 * JavascriptInterface bridge, whose methods forward to the OnWebViewListener or open date pickers
 * and the SMS flow. The cookie field is shared state: init restores it from preferences,
 * synCookies rebuilds or re-reads it, onPageFinished saves it, and logout clears it. Most
 * callbacks do nothing while no listener is set.
 */
package com.mivanix.lms.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.mivanix.lms.R;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.SmsUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview控件
 */
public class EPWebView extends WebView {

	/**
	 * Name under which jsInterface is registered; the javascript: URLs built in
	 * shouldOverrideUrlLoading, postSMS and getWebJsValue all address window.<this name>, so they
	 * must stay in step with it.
	 */
	private String jsInterfaceName = "jsInterface";
	// 页面跳转返回参数的方法名
	private String redirectFunc = "GetRedirectJson()";
	// 默认放大比例
	private float zoomValue = 0.5F;
	// 是否已初始化
	private boolean isInit = false;
	// 当前cookie值
	private String cookie;
	// 默认缩放比例字段
	private Field defaultScale;
	// 获得和mZoomManager的引用
	private Object zoomObj;
	// 进度条控件
	private View progressView;
	// 客户端回调接口
	private OnWebViewListener webviewListener;
	// 当前是否正在加载
	private boolean isLoading;
	// openudid
	private String openUDID;

	/**
	 * Bridge exposed to page JavaScript. WebView calls its methods off the UI thread, so the
	 * methods that build dialogs post their work to this view.
	 */
	private JavascriptInterface jsInterface;

	private int progressBarX;

	private int progressBarY;

	/**
	 * Device values captured once in init and sent to the server by resetCookies as cookie
	 * entries, written as decimal strings.
	 */
	private int sdkVersion;

	private String currentAppVersion;

	private int screenHeight;

	private int screenWidth;

	/**
	 * Created in init with a Handler on the constructing thread's looper, and also unregistered as
	 * a content observer when the view detaches.
	 */
	private SmsUtil smsUtil = null;

	/**
	 * 刷新
	 */
	public void refresh() {
		// Runs the page's Refresh() asynchronously through callJsFunc; on the error page built by
		// getErrorHTML, that function reloads the URL that failed.
		callJsFunc("Refresh", null);
	}

	public void resetRecord() {
		// Calls the page's CloseRecording() with no arguments, queued like every callJsFunc call.
		callJsFunc("CloseRecording", null);
	}

	public EPWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must be set before init(), which reads the context for preferences, layout inflation,
		// the device code and SmsUtil; the other two constructors follow the same order.
		this.context = context;
		init();
	}

	public EPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public EPWebView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Sets up the clients, the JS bridge, the hidden loading overlay and fling detection, and
	 * records the device data that resetCookies later sends.
	 */
	protected void init() {
		this.setWebViewClient(new MyWebViewClient());
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setSupportZoom(false);
		this.getSettings().setBuiltInZoomControls(false);
		this.setWebChromeClient(new WebChromeClientImpl());
		// Restores the cookie string saved by an earlier session; loadUrl syncs cookies only while
		// this is non-null.
		this.cookie = LMSUtil.getPreferences(context, "LMS_COOKIE");
		this.jsInterface = new JavascriptInterface();
		this.addJavascriptInterface(this.jsInterface, this.jsInterfaceName);
		this.isLoading = false;
		// The loading overlay is a child of the WebView, placed at 0,0 and sized to fill it;
		// WebChromeClientImpl.onProgressChanged shows and hides it.
		this.progressView = LayoutInflater.from(context).inflate(
				R.layout.component_loading, null);
		this.progressView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
		this.progressView.setVisibility(View.GONE);
		this.addView(progressView);

		// Pixel sizes serve both as cookie values and as the fling threshold, which is half the
		// width.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;

		this.getSettings().setUseWideViewPort(false);
		this.getSettings().setLoadWithOverviewMode(false);
		this.currentAppVersion = LMSUtil.getVersionName();
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.openUDID = LMSUtil.getUniqueCode(context);

		this.setScrollBarStyle(EPWebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// The detector is only consulted when showfling was enabled through setOnWebViewListener.
		gd = new GestureDetector(context, sogl);
		// The Handler binds to the looper of the thread that runs the constructor.
		smsUtil = new SmsUtil(new Handler(), context);
	}

	GestureDetector gd;// gestureDetector 接受触屏事件
	private boolean flinged;// 标记 onFling 中是否已处理滑动
	private boolean showfling;// 标记是否开启fling事件

	/**
	 * With flinging enabled, every event goes to gd first; if onFling recognised a wide horizontal
	 * swipe, that event is consumed and not passed to WebView. flinged is reset here, so only the
	 * event that completed the swipe is swallowed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		if (showfling) {
			gd.onTouchEvent(event);
			if (flinged) {// 如果flinged 为true, 说明 onFling 中已处理滑动事件, 直接返回 true
				flinged = false;
				res = true;
			} else {
				res = super.onTouchEvent(event);
			}
		} else {
			res = super.onTouchEvent(event);
		}
		return res;
	}

	/**
	 * onDown returns true so the detector keeps tracking the gesture until onFling.
	 */
	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean flag = false;
			// A swipe counts only when horizontal travel exceeds half the screen width, using
			// integer division. At 1080 px wide the threshold is 540, so moving from x=900 to
			// x=300 (600) calls onLeftFling, while 900 to 400 (500) falls through. Vertical travel
			// and velocity are ignored.
			if (e1.getRawX() - e2.getRawX() > screenWidth / 2) {
				// 向左切换
				if (webviewListener != null)
					webviewListener.onLeftFling();
				flinged = true;
			} else if (e2.getRawX() - e1.getRawX() > screenWidth / 2) {
				// 向右切换
				if (webviewListener != null)
					webviewListener.onRightFling();
				flinged = true;
			} else
				flag = true;
			return flag;
		}
	};

	/**
	 * Replaces the session's cookie string, wipes every cookie held by CookieManager, saves the
	 * new string, then pushes it with the device fields added by resetCookies for url. Failures
	 * while wiping are swallowed, so the save and sync still run.
	 */
	public void setCookies(String url, String cookies) {
		this.cookie = cookies;
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.acceptCookie();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {

		}
		LMSUtil.setPreferences(context, "LMS_COOKIE", cookies);
		synCookies(context, url, true);
	}

	/**
	 * Clears only the field and the saved preference; cookies already held by CookieManager stay,
	 * unlike in logout.
	 */
	public void clearCookies() {
		this.cookie = null;
		LMSUtil.setPreferences(context, "LMS_COOKIE", "");
	}

	// 通过反射设置默认缩放比例
	protected void setDefaultScale() {
		// Reflection tries three paths to the platform's default-scale float and writes zoomValue
		// into it: mProvider then its mZoomManager, an mZoomManager on WebView itself, and an
		// mDefaultScale on WebView. isInit is set only when the first path succeeds, so the
		// fallback paths run again on every call.
		if (!isInit) {
			Field mProviderField;
			try {
				mProviderField = WebView.class.getDeclaredField("mProvider");
				mProviderField.setAccessible(true);
				Object webviewclassic = mProviderField.get(this);
				Field zoomManager = webviewclassic.getClass().getDeclaredField(
						"mZoomManager");
				zoomManager.setAccessible(true);
				zoomObj = zoomManager.get(webviewclassic);
				defaultScale = zoomManager.getType().getDeclaredField(
						"mDefaultScale");
				defaultScale.setAccessible(true);
				defaultScale.getFloat(zoomObj);
				defaultScale.setFloat(zoomObj, zoomValue);
				isInit = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				// The provider-based layout was not found, so this looks for a zoom manager held
				// directly by WebView.
				try {
					Field zoomManager = WebView.class
							.getDeclaredField("mZoomManager");
					zoomManager.setAccessible(true);
					zoomObj = zoomManager.get(this);
					defaultScale = zoomManager.getType().getDeclaredField(
							"mDefaultScale");
					defaultScale.setAccessible(true);
					defaultScale.getFloat(zoomObj);
					defaultScale.setFloat(zoomObj, zoomValue);
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalArgumentException | IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (NoSuchFieldException e1) {
					// Last fallback: the scale field lives on WebView itself, so the view is the
					// target object.
					try {
						defaultScale = WebView.class
								.getDeclaredField("mDefaultScale");
						zoomObj = this;
						defaultScale.setAccessible(true);
						defaultScale.setFloat(zoomObj, zoomValue);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// After the first path has succeeded, the cached field and target are reused and only
			// the value is written.
			if (defaultScale != null && zoomObj != null)
				try {
					defaultScale.setFloat(zoomObj, zoomValue);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * 移除一个项目
	 * 
	 * @param objectid
	 */
	public void removeObject(String objectid) {
		// The id is passed single-quoted, so the page receives it as a string.
		this.callJsFunc("RemoveObject", new String[] { objectid });
	}

	/**
	 * When offline, the connection dialog (shown by checkNetState) is followed by onNetworkError
	 * and the overlay is hidden; nothing loads. Otherwise the URL is prepared and loaded.
	 */
	@Override
	public void loadUrl(String url) {
		if (!checkNetState()) {
			if (webviewListener != null)
				webviewListener.onNetworkError();
			progressView.setVisibility(View.GONE);
		} else {
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
				url = "http://" + url;
			// Cookies are pushed before the load so the request carries them; with no stored
			// cookie string nothing is set.
			if (cookie != null)
				synCookies(context, url, true);
			super.loadUrl(url);
		}
	}

	/**
	 * Used for the javascript: URLs queued on mHandler: no scheme prefix and no cookie sync, so
	 * the script text reaches WebView unchanged. When offline the call is dropped after the dialog
	 * appears.
	 */
	public void loadUrlWithoutCookie(String url) {
		if (checkNetState())
			super.loadUrl(url);
	}

	/**
	 * Has a side effect as well as a result: a false return has already shown a connection-failure
	 * dialog whose OK button only closes it.
	 */
	protected boolean checkNetState() {
		boolean flag = true;
		if (!LMSUtil.netIsValidate(context)) {
			Dialog dialog = new AlertDialog.Builder(context)
					.setTitle("连接失败")
					.setMessage("连接失败，请检查您的网络设置后重试！")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			dialog.show();
			flag = false;
		}
		return flag;
	}

	/**
	 * Starts an ACTION_CALL with the tel: URI; any exception, such as a SecurityException without
	 * call permission, is swallowed and nothing happens.
	 */
	protected void postCall(String url) {
		try {
			Intent it = new Intent();
			Uri uri = Uri.parse(url);
			it.setAction(Intent.ACTION_CALL);
			it.setData(uri);
			context.startActivity(it);
		} catch (Exception e) {

		}
	}

	private Context context;

	/**
	 * Methods that page JavaScript reaches as window.jsInterface.*; each forwards to the listener
	 * or opens a native picker.
	 */
	protected class JavascriptInterface {

		/**
		 * Receives the JSON text built by the page's GetRedirectJson(). The listener gets the raw
		 * string first, then the parsed object; a parse failure only skips the second callback.
		 */
		public void call(String ret) {
			if (EPWebView.this.webviewListener != null) {
				EPWebView.this.webviewListener.onRedirect(ret);
				try {
					JSONObject jsonObject = new JSONObject(ret);
					EPWebView.this.webviewListener.onRedirect(jsonObject);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}

		/**
		 * Reached from the script queued by postSMS, carrying the result of the page's
		 * funGetSMSContent().
		 */
		public void getSMS(String ret) {
			EPWebView.this.SendSMSDialog(ret);
		}

		/**
		 * The tag is the one getWebJsValue quoted into the script, letting the listener match each
		 * result to its request.
		 */
		public void onValueResult(String ret, String tag) {
			if (EPWebView.this.webviewListener != null) {
				EPWebView.this.webviewListener.onValueResult(ret, tag);
			}
		}

		/**
		 * The picked value goes back to the page through setDateTime under ctrlId.
		 */
		public void showDateTimeDialgo(final String dateTime,
				final String maxDateTime, final String minDateTime,
				final String ctrlId) {
			EPWebView.this.post(new Runnable() {

				@Override
				public void run() {
					DateTimePickerView dateTimePickerView = new DateTimePickerView(
							context);
					dateTimePickerView
							.setOnDateTimeResultListener(new DateTimePickerView.OnDateTimeResultListener() {
								@Override
								public void OnDateTimeResult(String dateTime) {
									EPWebView.this.setDateTime(dateTime, ctrlId);
								}
							});
					// The arguments are passed in show's order (value, min, max), which differs
					// from this method's parameter order.
					dateTimePickerView.show(dateTime, minDateTime, maxDateTime);
				}
			});

		}

		/**
		 * Parses the yyyy-MM-dd bounds and the initial date, clamps the initial date into range,
		 * and opens MyDateDialog; the chosen day is sent to the page formatted as yyyy-MM-dd.
		 */
		public void showDateDialog(final String date,
				final String maxDateString, final String minDateString,
				final String ctrlId) {
			EPWebView.this.post(new Runnable() {

				@Override
				public void run() {
					DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Date.setYear counts from 1900, so the picker's year is offset;
							// monthOfYear is already 0-based, as Date expects.
							Date selectDate = new Date();
							selectDate.setYear(year - 1900);
							selectDate.setMonth(monthOfYear);
							selectDate.setDate(dayOfMonth);
							EPWebView.this.setDateTime(
									new SimpleDateFormat("yyyy-MM-dd")
											.format(selectDate), ctrlId);
						}
					};
					Date minDate = null;
					Date maxDate = null;
					Date curDate = null;

					// An empty or unparsable bound stays null, meaning no limit on that side; the
					// raw strings are still passed to MyDateDialog.
					if (!LMSUtil.strIsNull(minDateString)) {
						try {
							minDate = new SimpleDateFormat("yyyy-MM-dd")
									.parse(minDateString);
							minDate.setSeconds(0);
							minDate.setHours(0);
							minDate.setMinutes(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!LMSUtil.strIsNull(maxDateString)) {
						try {
							maxDate = new SimpleDateFormat("yyyy-MM-dd")
									.parse(maxDateString);
							maxDate.setSeconds(0);
							maxDate.setHours(0);
							maxDate.setMinutes(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// An unparsable initial date falls back to the current time with its time of
					// day kept; an empty one falls back to today at midnight.
					if (!LMSUtil.strIsNull(date)) {
						try {
							curDate = new SimpleDateFormat("yyyy-MM-dd")
									.parse(date);
							curDate.setSeconds(0);
							curDate.setHours(0);
							curDate.setMinutes(0);
						} catch (Exception e) {
							e.printStackTrace();
							curDate = Calendar.getInstance().getTime();
						}
					} else {
						curDate = Calendar.getInstance().getTime();
						curDate.setSeconds(0);
						curDate.setHours(0);
						curDate.setMinutes(0);
					}

					// Max is applied before min, so when min lies after max the initial date ends
					// up at min.
					if (maxDate != null && maxDate.before(curDate))
						curDate = maxDate;
					if (minDate != null && curDate.before(minDate))
						curDate = minDate;

					// getYear()+1900 converts back to a calendar year; the month stays 0-based, as
					// DatePickerDialog expects.
					MyDateDialog myDateDialog = new MyDateDialog(context,
							onDateSetListener, curDate.getYear() + 1900,
							curDate.getMonth(), curDate.getDate(),
							maxDateString, minDateString);
					myDateDialog.setTitle("请选择日期");
					myDateDialog.show();
				}
			});

		}

		/**
		 * Lets page JavaScript trigger the same onUpgrade callback as the setup URL.
		 */
		public void upgrade() {
			if (EPWebView.this.webviewListener != null)
				EPWebView.this.webviewListener.onUpgrade();
		}
	}

	/**
	 * Replaces WebView's default JS alert and confirm dialogs with AlertDialogs and drives the
	 * loading overlay from progress updates.
	 */
	class WebChromeClientImpl extends WebChromeClient {
		/**
		 * Returning true stops WebView from showing its own dialog, so the JsResult must be
		 * finished here or page JavaScript stays blocked. OK, back-cancel and a failure to show
		 * all call cancel.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			try {
				Dialog dialog = new AlertDialog.Builder(context)
						.setTitle("提醒")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										result.cancel();
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										result.cancel();
									}
								}).create();
				dialog.show();
			} catch (Exception e) {
				result.cancel();
			}
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		/**
		 * Only the positive button confirms; the negative button, back-cancel or a failure to show
		 * the dialog all cancel, so the page's confirm() returns false.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			try {
				Dialog dialog = new AlertDialog.Builder(context)
						.setTitle("确认对话框")
						.setMessage(message)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										result.confirm();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										result.cancel();
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										result.cancel();
									}
								}).create();
				dialog.show();
			} catch (Exception e) {
				result.cancel();
			}
			return true;
		}

		/**
		 * The overlay stays visible while progress is below 100 and is hidden at 100; focus is
		 * requested on every update.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100)
				progressView.setVisibility(View.GONE);
			else if (progressView.getVisibility() == View.GONE)
				progressView.setVisibility(View.VISIBLE);

			super.onProgressChanged(view, newProgress);
			view.requestFocus();
		}
	}

	/**
	 * Builds a javascript: URL and queues it on mHandler, so the load runs on the handler's thread
	 * even when called from bridge threads.
	 */
	public void callJsFunc(String functionName, String[] params) {
		StringBuffer buf = new StringBuffer();
		buf.append("javascript:");
		buf.append(functionName);
		buf.append("(");

		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Each parameter is wrapped in single quotes, joined by commas: "RemoveObject"
				// with {"42"} gives javascript:RemoveObject('42'), and null params give name().
				buf.append("'").append(params[i]).append("'");
				if (i < params.length - 1)
					buf.append(",");
			}
		}
		buf.append(")");
		// Message 1 carries the script; it is loaded later through loadUrlWithoutCookie, not
		// during this call.
		mHandler.sendMessage(mHandler.obtainMessage(1, buf.toString()));
	}

	/**
	 * Created on the constructing thread's looper; what 1 is the only message handled, and its obj
	 * is a javascript: URL.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String url = (String) msg.obj;
				EPWebView.this.loadUrlWithoutCookie(url);
			}
		}
	};

	/**
	 * Intercepts every navigation, maps special URLs to logout, upgrade, push, error or login
	 * callbacks, and loads the rest itself.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// replace swaps every occurrence of "androidurl:", not just a leading one.
			url = url.replace("androidurl:", "http:");

			// The redirect page is never loaded; instead the page's GetRedirectJson() result is
			// handed to the bridge's call method.
			if (url.endsWith("app.sample-portal.example/LMS/Mobile/Redirect.html")) {
				String jsurl = "javascript:window."
						+ EPWebView.this.jsInterfaceName + ".call("
						+ EPWebView.this.redirectFunc + ");";
				mHandler.sendMessage(mHandler.obtainMessage(1, jsurl));
			} else if (url.equalsIgnoreCase(LMS_APP_FINISH_URL)) {
				logout(url);
			} else if (url.equalsIgnoreCase(LMS_APP_SETUP_MAIN)) {
				upgrade();
			} else if (url.equalsIgnoreCase("temp:push")) {
				if (webviewListener != null)
					webviewListener.onPush();
			} else if (url.toLowerCase().startsWith(
					LMS_NO_ERROR_DATA.toLowerCase())) {
				showError("很抱歉，您请求的数据不存在，请刷新页面后重试!");
			} else if (url.toLowerCase().startsWith(
					LMS_NO_ERROR_DATA2.toLowerCase())) {
				showError("很抱歉，您要访问的数据不存在!此数据可能已经被删除，请刷新后重试");
			} else if (url.toLowerCase().startsWith(
					LMS_OVER_VISIT_FREQUENCY.toLowerCase())) {
				showError("很抱歉，您的账号访问频率过高，可能是您的账号登录的设备过多，请稍后再试！");
			} else if (url.toLowerCase().startsWith(
					LMS_NO_ROLE_RIGHTS.toLowerCase())) {
				showError("暂无权限，请联系您的管理员设置权限！");
				logout(url);
			} else if (url.toLowerCase()
					.startsWith(LMS_LOGIN_SERVICE.toLowerCase())
					|| url.toLowerCase().startsWith(
							LMS_LOGIN_INDEX.toLowerCase())) {
				showError("您的登录已超时，请重新登录！");
				logout(url);
			} else {
				// Reaching the default index reports login success, but navigation still continues
				// below.
				if (url.toLowerCase().startsWith(
						LMS_DEFAULT_INDEX.toLowerCase())) {
					loginSucess();
				}
				if (url.toLowerCase().startsWith("tel:"))
					postCall(url);
				else if (url.toLowerCase().startsWith("sms:"))
					postSMS(url);
				else {
					if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
						url = "http://" + url;
					view.loadUrl(url);
				}
			}

			// Always true, so WebView never navigates by itself; pages that should load go through
			// view.loadUrl, which is this class's override with its network check and cookie sync.
			return true;
		}

		/**
		 * The sms: URL itself is ignored; the message body comes from the page's
		 * funGetSMSContent() and arrives through the bridge's getSMS.
		 */
		public void postSMS(String url) {
			String jsurl = "javascript:window." + EPWebView.this.jsInterfaceName
					+ ".getSMS(funGetSMSContent());";
			mHandler.sendMessage(mHandler.obtainMessage(1, jsurl));
		}

		/**
		 * Reads the cookies CookieManager now holds for url into the field and saves them, so
		 * cookies set by the server survive a restart.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			isLoading = false;
			synCookies(context, url, false);
			LMSUtil.setPreferences(context, "LMS_COOKIE", cookie);

			// The login check is repeated here to cover loads that bypass
			// shouldOverrideUrlLoading, such as those started with loadUrl.
			if (url.toLowerCase()
					.startsWith(LMS_LOGIN_SERVICE.toLowerCase())
					|| url.toLowerCase().startsWith(
							LMS_LOGIN_INDEX.toLowerCase()))
			{
				showError("您的登录已超时，请重新登录！");
				logout(url);
			} else {
				if (url.toLowerCase().startsWith(
						LMS_DEFAULT_INDEX.toLowerCase())) {
					loginSucess();
				}

				if (url.toLowerCase().startsWith("tel:"))
					postCall(url);
				else
					super.onPageFinished(view, url);
			}
		}

		/**
		 * Shows messages for error URLs as loading starts. isLoading turns true only when the URL
		 * is neither the second error page nor the no-rights page; the finish URL logs out but
		 * still loads.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.equalsIgnoreCase(LMS_APP_FINISH_URL)) {
				logout(url);
			}
			if (url.toLowerCase().startsWith(
					LMS_NO_ERROR_DATA.toLowerCase())) {
				showError("很抱歉，您请求的数据不存在，请刷新页面后重试!");
			}
			if (url.toLowerCase().startsWith(
					LMS_NO_ERROR_DATA2.toLowerCase())) {
				showError("很抱歉，您要访问的数据不存在!此数据可能已经被删除，请刷新后重试");
			} else {
				if (url.toLowerCase().startsWith(
						LMS_OVER_VISIT_FREQUENCY.toLowerCase())) {
					showError("很抱歉，您的账号访问频率过高，可能是您的账号登录的设备过多，请稍后再试！");
				}
				if (url.toLowerCase().startsWith(
						LMS_NO_ROLE_RIGHTS.toLowerCase())) {
					showError("暂无权限，请联系您的管理员设置权限！");
					logout(url);
				} else {
					// Only this path marks the view as loading; the error branches above leave
					// isLoading unchanged.
					isLoading = true;
					super.onPageStarted(view, url, favicon);
				}
			}
		}

		/**
		 * Hides the overlay, shows a retry dialog, replaces the content with a blank page and
		 * notifies the listener; any exception is swallowed.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				EPWebView.this.progressView.setVisibility(View.GONE);
				Dialog dialog = new AlertDialog.Builder(context)
						.setTitle("加载失败")
						.setMessage("您的网络不给力，请重试！")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create();
				dialog.show();
				// The blank page defines Refresh() to return to failingUrl, so refresh() retries
				// the failed load.
				view.loadData(getErrorHTML(failingUrl), "text/html", "UTF-8");
				if (webviewListener != null)
					webviewListener.onNetworkError();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 添加事件
	 * 
	 * @param jsfunctionName
	 *            fuction事件
	 * @param tag
	 *            用于区分不同区域。一般填写 id,或classname
	 */
	private void getWebJsValue(String jsfunctionName, String tag) {
		// jsfunctionName is inserted unquoted so the page evaluates it, while tag is quoted:
		// getCurrentPageRedirectJson("list") gives
		// javascript:window.jsInterface.onValueResult(GetRedirectJson(),'list');
		String jsurl = "javascript:window." + this.jsInterfaceName
				+ ".onValueResult(" + jsfunctionName + ",'" + tag + "');";
		mHandler.sendMessage(mHandler.obtainMessage(1, jsurl));
	}

	/**
	 * Parses a "name=value;..." string, overlays the fixed device entries and rejoins it; a null
	 * or empty input is returned unchanged, so no device cookies are sent until some cookie
	 * exists.
	 */
	private String resetCookies(String temp) {
		if (!LMSUtil.strIsNull(temp)) {
			StringBuffer sb = new StringBuffer();
			String[] strings = temp.split(";");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String string : strings) {
				String key = "";
				String value = "";
				// Names are trimmed and values are not; a part with no '=' or starting with '='
				// becomes a name with an empty value, so "=x" is written back as "=x=". A later
				// duplicate name overwrites an earlier one.
				int index = string.indexOf("=");
				if (index == -1 || index == 0)
					key = string.trim();
				else {
					key = string.substring(0, index).trim();
					value = string.substring(index + 1);
				}
				map.put(key, value);
			}

			// These entries overwrite any cookie of the same name sent by the server. HashMap
			// leaves the output order unspecified.
			map.put("AppUUID", "APP_UUID_PLACEHOLDER");
			map.put("MobileAppType", "2");
			map.put("CurrentAppVersion", this.currentAppVersion);
			map.put("CallableDevice", "1");
			map.put("OpenUDID", this.openUDID);
			map.put("PushToken", LMSUtil.getPreferences(context, "username"));
			map.put("SDKVersion", String.valueOf(this.sdkVersion));
			map.put("ScreenHeight", String.valueOf(this.screenHeight));
			map.put("ScreenWidth", String.valueOf(this.screenWidth));
			map.put("MobileVersionId", String.valueOf(LMSConfig.MOBILE_VERSIONID));

			Iterator<Map.Entry<String, String>> iter = map.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();
				sb.append(key);
				sb.append("=");
				sb.append(val);
				sb.append(";");
			}
			// Drops the final ';'. The map always has entries at this point, because the device
			// fields were just added.
			sb.delete(sb.length() - 1, sb.length());
			temp = sb.toString();
		}
		return temp;
	}

	/**
	 * 同步cookie值
	 * 
	 * @param context
	 * @param url
	 * @param isSetting
	 */
	protected void synCookies(Context context, String url, boolean isSetting) {
		// CookieSyncManager.getInstance throws unless createInstance has run, so it is called
		// first on every sync.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		if (isSetting) {
			cookieManager.setAcceptCookie(true);
			cookie = resetCookies(cookie);
			if (cookie != null) {
				String[] arr = cookie.split(";");
				for (int i = 0; i < arr.length; i++) {
					try {
						cookieManager.setCookie(url, arr[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			CookieSyncManager.getInstance().sync();
		} else {
			// Read mode replaces the field with whatever CookieManager holds for url, which may be
			// null.
			cookie = cookieManager.getCookie(url);
		}
	}

	/**
	 * 设备控件回调，用于返回相应的值
	 * 
	 * @param listener
	 * @param isShowFling
	 *            是否使用滑动事件
	 */
	public void setOnWebViewListener(OnWebViewListener listener,
			boolean isShowFling) {
		// Fling callbacks fire only when isShowFling is true; passing a null listener silences
		// every callback.
		this.webviewListener = listener;
		this.showfling = isShowFling;
	}

	public void setDateTime(String dateTime, String contrlId) {
		// The page's setDateTime takes the control id first, then the value.
		callJsFunc("setDateTime", new String[] { contrlId, dateTime });
	}

	public void getCurrentPageRedirectJson(String tag) {
		// The result arrives later through the listener's onValueResult with the same tag.
		getWebJsValue(redirectFunc, tag);
	}

	protected void logout(String url) {
		// The listener is told first. With cookie set to null, synCookies only flushes, since
		// resetCookies returns null; then the saved cookie and RefreshTimes are cleared and
		// CookieManager is emptied.
		if (webviewListener != null) {
			webviewListener.onSkipToLoginActivity();
		}
		cookie = null;
		synCookies(context, url, true);
		LMSUtil.setPreferences(context, "LMS_COOKIE", null);
		LMSUtil.setPreferences(context, "RefreshTimes", null);
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * The finish and setup URLs match by case-insensitive equality; the other constants below
	 * match by case-insensitive prefix, so query strings still match.
	 */
	private static final String LMS_APP_FINISH_URL = "http://app.sample-portal.example/lmsmobile/setup/app.sample-portal.example/lmsmobile/logout.html";

	private static final String LMS_APP_SETUP_MAIN = "http://app.sample-portal.example/lmsmobile/setup/setup.aspx";

	private static final String LMS_NO_ERROR_DATA = "http://dealer.sample-portal.example/AppError.aspx";

	private static final String LMS_NO_ERROR_DATA2 = "http://dealer.sample-portal.example/AppErrorInfo.aspx";

	private static final String LMS_OVER_VISIT_FREQUENCY = "http://dealer.sample-portal.example/gotoappError.aspx";

	private static final String LMS_NO_ROLE_RIGHTS = "http://dealer.sample-portal.example/NonAuth.aspx";

	private static final String LMS_LOGIN_SERVICE = "http://dealer.sample-portal.example/LoginPage/DefaultLogin.aspx";

	private static final String LMS_LOGIN_INDEX = "http://dealer.sample-portal.example/LoginPage/Default.aspx";

	private static final String LMS_DEFAULT_INDEX = "http://app.sample-portal.example/LMS/default.aspx";

	/**
	 * Like the helpers below, a forward to the listener that does nothing while no listener is
	 * set.
	 */
	public void upgrade() {
		if (webviewListener != null) {
			webviewListener.onUpgrade();
		}
	}

	public void showError(String error) {
		if (webviewListener != null) {
			webviewListener.showError(error);
		}
	}

	public void push() {
		if (webviewListener != null) {
			webviewListener.onPush();
		}
	}

	public void feekback() {
		if (webviewListener != null) {
			webviewListener.onFeekback();
		}
	}

	public void about() {
		if (webviewListener != null) {
			webviewListener.onAbout();
		}
	}

	/**
	 * Can fire twice for one navigation, once in shouldOverrideUrlLoading and again in
	 * onPageFinished.
	 */
	private void loginSucess() {
		if (webviewListener != null) {
			webviewListener.loginSucess();
		}
	}

	/**
	 * True from a non-error onPageStarted until onPageFinished.
	 */
	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * The failed URL is written inside a single-quoted JavaScript string, which Refresh() assigns
	 * to window.location.href.
	 */
	private String getErrorHTML(String url) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><script language='javascript'>\r\n");
		sb.append("function Refresh()\r\n");
		sb.append("{ window.location.href='");
		sb.append(url);
		sb.append("' }");
		sb.append("</script></head><body></body></html>");
		return sb.toString();

	}

	/**
	 * Opens SmsUtil's send flow with an empty recipient and note as the body; when it reports a
	 * send, the page's funProcessAfterSms('1') is called.
	 */
	public void SendSMSDialog(String note) {
		smsUtil.sendSMS("", note, null);
		smsUtil.setSMSListener(new SmsUtil.SMSListener() {

			@Override
			public void onSent(String phone, String content, Object tag) {
				callJsFunc("funProcessAfterSms", new String[] { "1" });
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The resolver holds the SMS observer, so it is released when the page leaves its screen.
		context.getContentResolver().unregisterContentObserver(smsUtil);
		super.onDetachedFromWindow();
	}

	/**
	 * Passes scroll offsets straight to WebView with no extra handling.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
