/*
 * Main screen with a bottom tab bar, a single web view and a fragment container, and it shows only
 * one of the last two at a time. onCreate builds tabs from the title-menu groups that LMSConfig
 * returns, adds fixed loot-order, questions and setting tabs, then opens the first tab. showTab
 * sends each tab either to a web page (menu groups, settings) or to a lazily created fragment
 * through showFragment. The web view reports back through OnWebViewListener: a detail redirect
 * opens AC_Detail, whose reply removes an object from the page, and a login redirect tears down
 * push and returns to AC_Login.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.mivanix.lms.R;
import com.mivanix.lms.asynctask.GetNoneDealFAQ_NumTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.business.StatisticsBusiness;
import com.mivanix.lms.fragment.LootOrderFragment;
import com.mivanix.lms.fragment.QuestionsFragment;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.util.TitleMenuBean;
import com.mivanix.lms.view.EPWebView;
import com.mivanix.lms.view.OnWebViewListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主界面：标题菜单各组的网页、抢订单、答疑、设置，底部标签切换。
 */
public class AC_Main extends FragmentActivity implements OnWebViewListener {
	private EPWebView webView;
	private TextView header_title;
	private LinearLayout tab_bar;
	private View fragment_container;
	private TextView questionsTab;
	/**
	 * Menu groups keyed by title type id. Only the DD and LD groups are read here, and each is
	 * expected to have at least one entry, because the first entry names the tab and is loaded
	 * first.
	 */
	private Map<String, List<TitleMenuBean>> titleMenuGroupMap;
	/** 当前标签的菜单，非网页组标签时为 null */
	private List<TitleMenuBean> currentMenus;
	/**
	 * Fragment now shown in the container, or null while the web view is showing; showFragment
	 * uses it to hide the previous fragment.
	 */
	private Fragment currentFragment;
	/**
	 * Both fragments are created the first time their tab is chosen and then reused, so their
	 * state survives tab switches.
	 */
	private LootOrderFragment lootOrderFragment;
	private QuestionsFragment questionsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		BaseActivityManger.getInstance().addActivity(this);
		webView = (EPWebView) findViewById(R.id.webView);
		webView.setOnWebViewListener(this, false);
		header_title = (TextView) findViewById(R.id.header_title);
		header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuList();
			}
		});
		tab_bar = (LinearLayout) findViewById(R.id.tab_bar);
		fragment_container = findViewById(R.id.fragment_container);

		titleMenuGroupMap = LMSConfig.getTitleMenuGroupMap(this);
		// The DD and LD tabs are added only when their group exists, so the order is DD, LD, loot
		// order, questions, setting, with any missing group skipped.
		if (titleMenuGroupMap.containsKey(LMSConfig.TITLE_TYPEID_DD)) {
			addTab(titleMenuGroupMap.get(LMSConfig.TITLE_TYPEID_DD).get(0).getName(), LMSConfig.TYPE_DD);
		}
		if (titleMenuGroupMap.containsKey(LMSConfig.TITLE_TYPEID_LD)) {
			addTab(titleMenuGroupMap.get(LMSConfig.TITLE_TYPEID_LD).get(0).getName(), LMSConfig.TYPE_LD);
		}
		addTab(LMSConfig.STR_LOOT_ORDER, LMSConfig.TYPE_LOOT_ORDER);
		// Kept so the count of unanswered questions can later be written into this tab's label.
		questionsTab = addTab(LMSConfig.STR_QUESTIONS, LMSConfig.TYPE_QUESTIONS);
		addTab(LMSConfig.STR_SETTING, LMSConfig.TYPE_SETTING);
		// Each tab's tag is its type, so the first child's tag selects whichever tab was added
		// first: TYPE_DD when that group exists, otherwise TYPE_LD or TYPE_LOOT_ORDER.
		showTab((Integer) tab_bar.getChildAt(0).getTag());

		// 从双呼详情页关闭时带回的对象，从页面中移除
		String objectId = getIntent().getStringExtra("ObjectId");
		if (!LMSUtil.strIsNull(objectId)) {
			webView.removeObject(objectId);
		}
	}

	/**
	 * Appends an equal-width tab (width 0, weight 1) and tags it with its type so showTab can
	 * match it; the click listener captures the same type.
	 */
	private TextView addTab(String label, final int type) {
		TextView tab = new TextView(this);
		tab.setText(label);
		tab.setTag(type);
		tab.setGravity(Gravity.CENTER);
		tab.setTextColor(Color.LTGRAY);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(type);
			}
		});
		tab_bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return tab;
	}

	/**
	 * Highlights the tab whose tag equals type, then switches the content. Web-group tabs load
	 * their first menu entry, settings loads the upgrade page, and loot order and questions show
	 * their fragments.
	 */
	private void showTab(int type) {
		for (int i = 0; i < tab_bar.getChildCount(); i++) {
			TextView tab = (TextView) tab_bar.getChildAt(i);
			tab.setTextColor(type == (Integer) tab.getTag() ? Color.WHITE : Color.LTGRAY);
		}
		// Cleared first so the title menu opens only on the DD and LD tabs; those cases set it
		// again below.
		currentMenus = null;
		switch (type) {
		case LMSConfig.TYPE_DD:
		case LMSConfig.TYPE_LD:
			// Passing null hides any fragment on show and brings back the web view before the page
			// loads.
			showFragment(null);
			currentMenus = titleMenuGroupMap.get(type == LMSConfig.TYPE_DD ? LMSConfig.TITLE_TYPEID_DD
					: LMSConfig.TITLE_TYPEID_LD);
			loadMenu(currentMenus.get(0));
			break;
		case LMSConfig.TYPE_LOOT_ORDER:
			if (lootOrderFragment == null) {
				lootOrderFragment = new LootOrderFragment();
			}
			header_title.setText(LMSConfig.STR_LOOT_ORDER);
			showFragment(lootOrderFragment);
			break;
		case LMSConfig.TYPE_QUESTIONS:
			if (questionsFragment == null) {
				questionsFragment = new QuestionsFragment();
			}
			header_title.setText(LMSConfig.STR_QUESTIONS);
			showFragment(questionsFragment);
			// The unanswered count is fetched again each time the questions tab is opened.
			getNoneDealFaqNum();
			break;
		case LMSConfig.TYPE_SETTING:
			showFragment(null);
			header_title.setText(LMSConfig.STR_SETTING);
			webView.loadUrl(LMSConfig.SERVER_UPGRADE_URL);
			break;
		}
	}

	/** fragment 为 null 时显示网页 */
	private void showFragment(Fragment fragment) {
		// One transaction hides the old fragment and shows or adds the new one. A fragment that is
		// already added is only shown, so it is never added twice.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// When the same fragment is chosen again it is not hidden, so it stays visible.
		if (currentFragment != null && currentFragment != fragment) {
			ft.hide(currentFragment);
		}
		if (fragment != null) {
			if (fragment.isAdded()) {
				ft.show(fragment);
			} else {
				ft.add(R.id.fragment_container, fragment);
			}
		}
		ft.commit();
		currentFragment = fragment;
		// Visibility is set directly so that only one of the container and the web view is on
		// screen.
		fragment_container.setVisibility(fragment == null ? View.GONE : View.VISIBLE);
		webView.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the header to the menu name and loads its URL. Used both for a group's default entry
	 * and for picks from the title menu.
	 */
	private void loadMenu(TitleMenuBean menu) {
		header_title.setText(menu.getName());
		webView.loadUrl(menu.getUrl());
	}

	/** 点击标题列出当前组的菜单 */
	private void showMenuList() {
		// There is no menu on non-web tabs, so a title tap does nothing there.
		if (currentMenus == null) {
			return;
		}
		// Captured locally so a pick still indexes the list the dialog was built from, even if the
		// tab changes while the dialog is open.
		final List<TitleMenuBean> menus = currentMenus;
		String[] names = new String[menus.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = menus.get(i).getName();
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadMenu(menus.get(which));
			}
		}).show();
	}

	/** 未处理的答疑数显示在答疑标签上 */
	private void getNoneDealFaqNum() {
		String tokenkey = LMSUtil.getPreferences(this, "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(this, "TokenValue");
		// The signature is an MD5 of token key, device id, version, source and token value, in
		// that order. The token value is hashed but not sent itself, and the params array carries
		// the signature last.
		String md5 = LMSUtil.MD5(tokenkey + machineId + NativeLoginUtil.VERSION + LMSConfig.source + tokenValue);
		String[] params = new String[] { tokenkey, machineId, String.valueOf(NativeLoginUtil.VERSION), LMSConfig.source, md5 };
		new GetNoneDealFAQ_NumTask(new HttpCallback() {
			@Override
			public void onReceiveData(HashMap<String, Object> data) {
				// Only a successful reply that carries the count changes the label. Errors and
				// network failures leave the label as it is.
				if (data != null && "true".equals(data.get("State")) && data.containsKey("NoDealOnlineQACount")) {
					String count = data.get("NoDealOnlineQACount").toString();
					// A count of "3" gives STR_QUESTIONS + "(3)", while "0" restores the plain
					// label.
					questionsTab.setText("0".equals(count) ? LMSConfig.STR_QUESTIONS
							: LMSConfig.STR_QUESTIONS + "(" + count + ")");
				}
			}

			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onNetWorkInvalid() {
			}
		}, params).execute();
	}

	@Override
	public void onRedirect(JSONObject json) {
		// The web view's JSON is passed on as text, and the request code lets onActivityResult
		// recognise the reply.
		Intent intent = new Intent(this, AC_Detail.class);
		intent.putExtra("JSON", json.toString());
		startActivityForResult(intent, LMSConfig.DETAILACTIVITY_REQUESTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only a RESULT_OK reply from the detail screen that carries data; its JSON names
		// the object to remove from the page.
		if (requestCode == LMSConfig.DETAILACTIVITY_REQUESTCODE && resultCode == Activity.RESULT_OK && data != null) {
			try {
				JSONObject jsonObject = new JSONObject(data.getStringExtra("JSON"));
				// A missing or null ObjectId becomes an empty string, which strIsNull rejects, so
				// nothing is removed. Parse errors are printed and ignored.
				String objectId = jsonObject.isNull("ObjectId") ? "" : jsonObject.getString("ObjectId");
				if (!LMSUtil.strIsNull(objectId)) {
					webView.removeObject(objectId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSkipToLoginActivity() {
		// Stores the login state as "2" before leaving.
		LMSUtil.setPreferences(getApplicationContext(), "isLogin", String.valueOf(2));
		// 统计登出次数
		StatisticsBusiness.getLogoutCounts(this);
		// 设置别名和标签为空 重置推送，并停止推送
		JPushInterface.setAliasAndTags(this, "", null);
		JPushInterface.stopPush(this);
		Intent intent = new Intent(this, AC_Login.class);
		// The login screen starts with NEW_TASK and SINGLE_TOP flags, and this activity finishes
		// so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onUpgrade() {
		// Hands the upgrade request to Umeng's forced update check.
		UmengUpdateAgent.forceUpdate(this);
	}

	@Override
	public void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRedirect(String url) {
	}

	@Override
	public void onLeftFling() {
	}

	@Override
	public void onRightFling() {
	}

	@Override
	public void onNetworkError() {
	}

	@Override
	public void loginSucess() {
	}

	@Override
	public void onValueResult(String retValue, String tag) {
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
	public void onResume() {
		// This screen sets ISRUN true on resume and false on pause, and pairs Umeng session
		// tracking the same way.
		LMSConfig.setISRUN(true);
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		LMSConfig.setISRUN(false);
		super.onPause();
		MobclickAgent.onPause(this);
		// The web view's record is reset each time the screen pauses.
		webView.resetRecord();
	}
}
