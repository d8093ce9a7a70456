/*
 * Centralizes the app's constants (server endpoints, preference key names, request codes,
 * guide-screen dimensions and tab type ids) and keeps two pieces of mutable shared state: a
 * running flag and a lazily built cache of title menu entries. Most endpoint strings are full
 * literals, while the question-and-answer and order-grabbing endpoints are assembled at class load
 * from SERVER plus a second-level path. The storage paths are computed once at class load from the
 * Android external storage directory. The title menu cache is filled on first use from a JSON
 * array saved in preferences, grouped by each entry's typeid field.
 */
package com.mivanix.lms.util;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the two mutable fields are shared by every caller in the process.
 */
public class LMSConfig {

	public final static String LOG_TAG = "com.mivanix.lms";

	/** 是否是测试服务器 */
	public static final boolean ISTESTSERVER = false;// true测试 false正式

	/** Application key */
	public static final String APPKEY = "YOUR_APP_KEY";

	/** 接口地址 */
	public final static String NEW_SERVER = "https://api.dealerapp.example/das/mobile/LoginByPost";// 新的登录
	/**
	 * Written out in full rather than built from SERVER, SERVER_NEXT and STATIC_INTERFAFCE, so
	 * changing SERVER does not move this endpoint, NEW_SERVER or LOGIN_ENABLE_CHECK_CODE.
	 */
	public final static String InsertLoginLog = "https://api.dealerapp.example/das/PushNewsPrice/StatInterface/InsertLoginLog";// 日志上传

	/** 新接口list */
	public static final String SERVER = "https://api.dealerapp.example/das";// 线上
	/** 新版二级 */
	public static final String SERVER_NEXT = "/PushNewsPrice";
	/**
	 * Second-level path joined after SERVER for each question-and-answer endpoint below, so
	 * GET_FAQ_LIST is SERVER + this + a /BizInterface/ method path; SERVER_NEXT plays the same
	 * role for the two order-grabbing endpoints.
	 */
	public static final String SERVER_FAQ = "/BizOrder";
	/** 统计接口 */
	public static final String STATIC_INTERFAFCE = "/StatInterface";

	/** 线上登录前 获取是否要输入验证码 */
	public static final String LOGIN_ENABLE_CHECK_CODE = "https://api.dealerapp.example/das/mobile/EnableCheckCode";

	/** 新版(除启动登录，以后都使用这个地址和参数) */
	public static final String APP_ID = "YOUR_APP_ID";

	/** 老服务器地址(启动登录) */
	public final static String SERVER_URL = "https://legacy.dealerapp.example/clientapi.php";
	/** cookie的地址 */
	public static final String COOKIE_NAME = "LMS_COOKIE";
	/** android版本区分号 20002 */
	public static final String source = "20002";
	/** 更使用说明页面(线上地址) */
	public static final String SERVER_ABOUT_URL = "temp:about";
	/** 新建销售线索地址 */
	public static final String SERVER_CREATCLUE_URL = "http://app.dealerapp.example/lmsmobile/leads/addlead.aspx";
	/** 活动地址 */
	public static final String SERVER_ACTIVITY_URL = "http://app.dealerapp.example/lmsmobile/saleactivity/list.aspx";
	/** 意见反馈地址(暂无) */
	public static final String SERVER_FEEKBACK_URL = "temp:feekback";
	/** 设置入口地址 */
	public static final String SERVER_UPGRADE_URL = "http://app.dealerapp.example/lmsmobile/setup/setup.aspx";
	/** 检查升级地址 */
	public final static String SERVER_SETUP_URL = "http://app.dealerapp.example/lmsmobile/setup/setup.aspx";
	/** 登录的地址 */
	public static final String SERVER_LOGIN_URL = "https://dealer.dealerapp.example/LoginPage/DefaultLogin.aspx";
	/**
	 * Alternative login page on the same host as SERVER_LOGIN_URL; only the page name differs.
	 */
	public static final String SERVER_LOGIN_URL2 = "https://dealer.dealerapp.example/LoginPage/Default.aspx";
	/** 退出登录的地址 */
	public static final String SERVER_LOGOUT_URL = "http://app.dealerapp.example/lmsmobile/setup/"
			+ "app.dealerapp.example/lmsmobile/logout.html";
	/** 推送设置的地址 */
	public static final String SERVER_PUSH_URL = "temp:push";
	/** 经销商Web作面地址 */
	public static final String SERVER_DEALER_MAINPAGE_URL = "http://app.dealerapp.example/LMS/default.aspx";
	/** 上报错误信息的地址 */
	public static final String SERVER_APPERROR_URL = "http://dealer.dealerapp.example/AppError.aspx";
	/** 上报老客户遇到问题短信上行地址（暂无） */
	public static final String SERVER_GOTOAPPERROR_URL = "http://dealer.dealerapp.example/gotoappError.aspx";
	/** 客户未登录跳转页面地址 */
	public static final String SERVER_NONAUTO_URL = "http://dealer.dealerapp.example/NonAuth.aspx";
	/** 上传错误信息的地址(发短信使用) */
	public static final String SERVER_APPERRORINFO_URL = "http://dealer.dealerapp.example/AppErrorInfo.aspx";
	/** 验证码图片的地址 */
	public final static String LOGIN_PHOTO_CHECK_CODE = "http://dealer.dealerapp.example/LoginCheckCode.ashx?_=";
	/** 跳转到经销商重定向页面的地址 */
	public final static String SERVER_REDIRECT_URL = "app.dealerapp.example/LMS/Mobile/Redirect.html";
	/** APPRUNLOG_URL 上传应用信息 **/
	public final static String APPRUNLOG_URL = "http://app.dealerapp.example/LMSMobile/AppRunLog.ashx?appType=2";
	/** 上传短信反馈的地址 */
	public static final String POSTSMSSENDSTATUS_URL = "http://app.dealerapp.example/lmsmobile/ContactLog.ashx";
	/** 双呼的地址 */
	public static final String DOUBLE_CALL_REQUEST_URL = "http://app.dealerapp.example/LMSMobile/q.ashx?type=gcn&accountid=%1$s";
	/** 获取服务器时间的地址 */
	public static final String GETSERVERDATETIME_URL = "http://app.dealerapp.example/LMSMobile/GetServerDateTime.ashx";
	/** 跳转详情页面的地址 */
	public static final String JUMP_DETAIL_URL = "http://app.dealerapp.example/LMSMobile/q.ashx?&accountid=%1$s&title=1&oid=%2$s&ot=%3$s";

	/** 用户ID的配置键 */
	public final static String UID_NAME = "uid";
	/** 登录用户名 */
	public final static String LOGIN_USERNAME = "username";
	/** 登入密码 */
	public final static String LOGIN_PASSWORD = "password";
	/** 进入app时是否执行登出的 */
	public static final String IS_LOGIN = "isLogin";
	/** 来电的配置键 */
	public static final String INCOMING_CALLS = "incoming_calls";
	/** SDPATH 获取手机存储地址 */
	public static final String SDPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	/** FILEDIR 设定程序目录 */
	public static final String FILEDIR = SDPATH + "/.lms/";
	/** 照相功能的文件目录 */
	public final static String PHOTODIR = LMSConfig.FILEDIR + "photo/";
	/** 该配置用于存取最后一次启动App版本 */
	public static final String LAST_LOGIN_VERSION = "last_login_version";
	/** 该配置用于第一次安装 */
	public static final String ISFIRST_INSTALL = "isfirst_install";
	/** PREFERENCE_DOUBLE_CALL_NUMBERS 保存双呼号码的配置文件名 **/
	public static final String PREFERENCE_DOUBLE_CALL_NUMBERS = "preference_double_call_numbers";
	/** DOUBLE_CALL_NUMBERS 保存双呼号码 **/
	public static final String[] DOUBLE_CALL_NUMBERS = { "010555012345" };
	/** ACTION_GETNOTREADMESSAGE_RESULT 获取未读消息的目标Action **/
	public static final String ACTION_GETNOTREADMESSAGE_RESULT = "com.mivanix.lms.receiver.GetNotReadCount";
	/** ACTION_GETNOTREADMESSAGE_RESULT 获取未读消息结果的Key **/
	public static final String CLUE_COUNT = "clueCount";
	/** ACTION_GETNOTREADMESSAGE_RESULT 获取未读消息结果的Key **/
	public static final String DD_COUNT = "ddCount";
	/** ACTION_GETNOTREADMESSAGE_RESULT 获取未读消息结果的Key **/
	public static final String LD_COUNT = "ldCount";
	/** ACTION_GETNOTREADMESSAGE_RESULT 获取未读消息结果的Key **/
	public static final String ACTIVITY_COUNT = "activityCount";
	/** ACTION_GETNOTREADMESSAGE_RESULT 定义未读消息的Notification的ID **/
	public static final int UNREAD_NOTIFICATION_ID = -1111;

	/**
	 * Crash-report endpoint on a host separate from the other endpoints in this class.
	 */
	public static final String CRASH_GATHER_URL = "http://api2.dealerapp.example/erroralert/AppErrorCmd.ashx"; // 服务器接口
	public static final String CRASH_APP_ID = "YOUR_CRASH_APP_ID"; // 在服务器上注册的APPID号

	/** 上次登录用户的用户名 **/
	public final static String LAST_LOGIN_UNIQUE_CODE = "last_login_unique_code";
	/** 用于登录服务器时记录异常信息的正则表达式 **/
	public final static String LOGIN_EXCEPTION_REGEX = "login_exception_regex";

	/** 标题菜单数据 **/
	private static Map<String, List<TitleMenuBean>> TITLE_MENU_GROUPMAP = new HashMap<String, List<TitleMenuBean>>();
	/** 标题菜单地址 **/
	public static final String TITLE_MENU_URL = "http://app.dealerapp.example/LMSMobile/q.ashx?title=1&accountid=";
	/** 标题菜单名称 **/
	public static final String TITLE_MENU_VALUE_NAME = "title_value";
	/** 标题菜单类型 **/
	public static final String TITLE_TYPEID_DD = "1";
	/**
	 * The type ids are strings in the same form as the map keys getTitleMenuGroupMap builds from
	 * each entry's typeid, and share the values 1 and 2 with the int TYPE_DD and TYPE_LD.
	 */
	public static final String TITLE_TYPEID_LD = "2";

	/**
	 * Each of these three keys has a value equal to its own constant name.
	 */
	public static final String LAST_GETSERVERTIME = "LAST_GETSERVERTIME";
	public static final String GETSERVERDATETIME = "GETSERVERDATETIME";
	public static final String TIME_DIFFERENCE = "TIME_DIFFERENCE";

	/** 刷新时间的配置文件名及各列表的Key **/
	public static final String REFRESHTIME_SAVENAME = "RefreshTimes";
	/**
	 * All these keys live in the one RefreshTimes file, so each value must stay distinct or two
	 * lists would overwrite each other's time; all nine currently differ, including t and test.
	 */
	public static final String REFRESHTIME_UID = "newLoginName";
	public static final String REFRESHTIME_ALLCLUELAST = "a";
	public static final String REFRESHTIME_CALLCLUELAST = "c";
	public static final String REFRESHTIME_LATERTODOLAST = "l";
	public static final String REFRESHTIME_NEWCARTIME = "n";
	public static final String REFRESHTIME_ORDERCLUELAST = "o";
	public static final String REFRESHTIME_REPLACEMENTTIME = "r";
	public static final String REFRESHTIME_TESTDRIVETIME = "test";
	public static final String REFRESHTIME_TODAYTODOLAST = "t";

	/**
	 * Starts true at class load and is changed only through setISRUN; the setter holds the class
	 * lock while the getter reads without it.
	 */
	private static boolean IS_RUNNING = true;

	public static final int MOBILE_VERSIONID = 1;// 机型id

	/** 获取运行状态 **/
	public static boolean getISRUN() {
		return IS_RUNNING;
	}

	/** 设置运行状态 **/
	public synchronized static void setISRUN(boolean isrun) {
		IS_RUNNING = isrun;
	}

	/** 获取标题菜单类型组合 **/
	public static Map<String, List<TitleMenuBean>> getTitleMenuGroupMap(
			Context context) {
		// Rebuilds only when the cache is null or empty, so once any entry has been parsed later
		// calls return the same map even if the saved preference changes, while an empty result is
		// retried on every call.
		if (TITLE_MENU_GROUPMAP == null || TITLE_MENU_GROUPMAP.size() <= 0) {
			TITLE_MENU_GROUPMAP = new HashMap<String, List<TitleMenuBean>>();
			// The saved value is read as a JSON array of objects, each carrying typeid, id, name
			// and url fields.
			String title_menu_value = LMSUtil.getPreferences(context,
					TITLE_MENU_VALUE_NAME);
			// A null preference leaves the fresh empty map in place, which the next call will try
			// to fill again.
			if (title_menu_value != null) {
				try {
					// Malformed text, including an empty string, makes this constructor throw
					// JSONException, handled below.
					JSONArray JSONList = new JSONArray(title_menu_value);
					for (int i = 0; i < JSONList.length(); i++) {
						JSONObject json = JSONList.getJSONObject(i);
						// getString throws if any of the four fields is missing, which aborts the
						// whole parse rather than skipping one entry.
						String typeid = json.getString("typeid");
						String id = json.getString("id");
						String name = json.getString("name");
						String u = json.getString("url");
						// Groups entries by typeid while keeping array order; for example typeids
						// 1, 2, 1 give key 1 holding the first and third beans and key 2 holding
						// the second.
						if (!TITLE_MENU_GROUPMAP.containsKey(typeid)) {
							TITLE_MENU_GROUPMAP.put(typeid,
									new ArrayList<TitleMenuBean>());
						}
						TitleMenuBean tm = new TitleMenuBean();
						tm.setId(id);
						tm.setTypeid(typeid);
						tm.setName(name);
						tm.setUrl(u);
						TITLE_MENU_GROUPMAP.get(typeid).add(tm);
						// Each parsed field is printed to standard output as its bean is added.
						System.out.println("typeid=>" + typeid);
						System.out.println("id=>" + id);
						System.out.println("name=>" + name);
						System.out.println("u=>" + u);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Replaces any partly filled map so callers never see entries from a
					// half-parsed array; the empty map makes the next call parse again.
					TITLE_MENU_GROUPMAP = new HashMap<String, List<TitleMenuBean>>();
				}
			}
		}
		// Returns the shared map itself, so changes a caller makes to it or its lists are seen by
		// every later caller.
		return TITLE_MENU_GROUPMAP;
	}

	/**
	 * callback 按钮高度
	 */
	public static final int LEAD_BUTTON_HEIGHT = 88;

	/**
	 * callback 按钮宽度
	 */
	public static final int LEAD_BUTTON_WIDTH = 395;

	/**
	 * callback 字体大小
	 */
	public static final int LEAD_FONT_SIZE = 60;

	/**
	 * callback图上边的偏移量
	 */
	public static final int LEAD_IMG_MARGIN_TOP = 280;

	/**
	 * Further spacing values for the guide layout; like the other LEAD_ sizes they carry no unit
	 * here.
	 */
	public static final int LEAD_TEXTVIEW_MARGIN = 30;
	public static final int LEAD_IMG_TEXTVIEW_MARGIN = 100;
	public static final int LEAD_IMG_TEXTVIEW_MARGIN_2 = 190;

	/**
	 * 第一步图片高度
	 */
	public static final int LEAD_IMG_HEIGHT_1 = 873;

	/**
	 * 第一步图片宽度
	 */
	public static final int LEAD_IMG_WIDTH_1 = 720;

	/**
	 * 第二步图片高度
	 */
	public static final int LEAD_IMG_HEIGHT_2 = 783;

	/**
	 * 第二步图片宽度
	 */
	public static final int LEAD_IMG_WIDTH_2 = 720;

	/**
	 * 第三步图片高度
	 */
	public static final int LEAD_IMG_HEIGHT_3 = 783;

	/**
	 * 第三步图片宽度
	 */
	public static final int LEAD_IMG_WIDTH_3 = 720;

	/**
	 * 抢定单
	 */
	public static final int TYPE_DD = 1;

	/**
	 * 抢线索
	 */
	public static final int TYPE_LD = 2;
	/**
	 * 设置
	 */
	public static final int TYPE_SETTING = 3;
	/**
	 * 抢订单
	 */
	public static final int TYPE_LOOT_ORDER = 4;
	/**
	 * 答疑
	 */
	public static final int TYPE_QUESTIONS = 5;

	/**
	 * 答疑
	 */
	public static final String STR_QUESTIONS = "答疑";
	/**
	 * 抢订单
	 */
	public static final String STR_LOOT_ORDER = "抢订单";
	/**
	 * 设置
	 */
	public static final String STR_SETTING = "设置";

	/**
	 * 活动
	 */
	public static final String STR_ACTION = "活动";
	/**
	 * 取车型树
	 */
	public static final String GET_CAR_TYPE_TREE = SERVER + SERVER_FAQ
			+ "/BizInterface/GetDealerBrandList";
	/**
	 * 问答提交啊
	 */
	public static final String POST_FAQ_ANSWER = SERVER + SERVER_FAQ
			+ "/BizInterface/InsertOnlineQABiz";
	/**
	 * 黑名单
	 */
	public static final String CLOSE_USER = SERVER + SERVER_FAQ
			+ "/BizInterface/InsertOnlinQAUserBlackList";
	/**
	 * 删除问答
	 */
	public static final String DELETE_FAQ = SERVER + SERVER_FAQ
			+ "/BizInterface/DeleteOnlinQABussinessOpportunity";
	/**
	 * 获取问答列表
	 */
	public static final String GET_FAQ_LIST = SERVER + SERVER_FAQ
			+ "/BizInterface/GetOnlinQABussinessOpportunityList";
	/**
	 * 获问答详情
	 */
	public static final String GET_FAQ_DETAILS = SERVER + SERVER_FAQ
			+ "/BizInterface/GetOnlinQABussinessOpportunityDetail";
	/**
	 * 获未处理答疑线索个数
	 */
	public static final String GET_NoneDEALFAQ_NUM = SERVER + SERVER_FAQ
			+ "/BizInterface/GetOnlinQANoDealCount";

	/**
	 * 获取抢订单列表
	 */
	public static final String GET_LOOT_ORDER_LIST = SERVER + SERVER_NEXT
			+ "/StatInterface/GetPublicOrderList";
	/**
	 * 抢订单
	 */
	public static final String ASSIGN_ORDER = SERVER + SERVER_NEXT
			+ "/StatInterface/FetchPublicOrder";

	/**
	 * 跳转详情 action
	 */
	public static final String JUMP_DETAIL_RESULT_NEW = "jump_detail_result_new";

	/**
	 * 详情页面的请求码
	 */
	public static final int DETAILACTIVITY_REQUESTCODE = 202;

	/**
	 * 页面返回标记
	 */
	public static final String PAGE_BACK_TAG = "close";

}
