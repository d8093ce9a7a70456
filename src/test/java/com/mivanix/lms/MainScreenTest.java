/*
 * Drives AC_Main and AC_Detail under Robolectric and plays the web page's side by calling methods
 * on the JavaScript interface object that the EPWebView holds. The tests then check what the
 * native side did: the URLs the view loaded back (including javascript: calls into the page), the
 * activities it started for a result, the results it set, and the dialogs it showed. PAGE is a
 * page-description JSON, and each test fills its PageRender slot. Results pass between screens as
 * a JSON extra carrying GoBackDepth and ObjectId, and the tests check how each screen uses or
 * passes them on. Tests that open AC_Main call signIn and storeTitleMenu first.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.lms.activity.AC_Detail;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.bean.SMSBean;
import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.db.dao.NoticeDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.fragment.LootOrderFragment;
import com.mivanix.lms.fragment.QuestionsFragment;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.view.DateTimePickerView;
import com.mivanix.lms.view.EPWebView;
import com.mivanix.lms.view.SendSMSDialog;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 15 and 16: main screen, detail page, SMS and date pickers from a page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The %s slot takes the render mode, such as "Push" or "PopUp". The redirect URL carries
	 * clueid=5, which the pop-up test looks for in the loaded URL.
	 */
	private static final String PAGE = "{\"PageTitle\":\"线索详情\",\"RedirectUrl\":"
			+ "\"http://app.sample-portal.example/LMS/Mobile/ClueDetail.aspx?clueid=5&ot=1\",\"PageRender\":\"%s\",\"GoBackDepth\":0}";

	private static EPWebView webView(Activity activity) {
		// The cast throws ClassCastException if the view with this id is not an EPWebView.
		return (EPWebView) activity.findViewById(R.id.webView);
	}

	private static String lastUrl(Activity activity) {
		// The shadow records javascript: URLs as well as page loads, so this is how the tests see
		// native code calling back into the page.
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** Plays the page: a call on the "jsInterface" object that EPWebView hands to its pages. */
	private static void pageCalls(Activity activity, String method, String... args) throws Exception {
		// The lookup uses the name the interface was registered under; a null here would make
		// getClass below throw NullPointerException.
		Object js = shadowOf(webView(activity)).getJavascriptInterface("jsInterface");
		// Every parameter type is String, so a method is found by its name and argument count. For
		// example, showDateTimeDialgo with four strings matches a four-String method, and a wrong
		// count throws NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = js.getClass().getMethod(method, types);
		// This lets reflection invoke the method even when the interface object's class is not
		// public.
		m.setAccessible(true);
		// The cast makes the String array act as the argument list rather than as one argument.
		m.invoke(js, (Object[]) args);
		// Idling the main looper runs anything the interface posted to the UI thread, so the
		// assertions that follow see its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static AC_Detail detail(String render) {
		// The page JSON reaches AC_Detail only through the "JSON" extra.
		Intent intent = new Intent(app(), AC_Detail.class).putExtra("JSON", String.format(PAGE, render));
		// setup() runs the activity through create, start and resume, so its first page load has
		// already happened.
		return Robolectric.buildActivity(AC_Detail.class, intent).setup().get();
	}

	@Test
	public void mainScreenTabsShowPagesAndFragments() throws Exception {
		signIn("dealer1", "pass123");
		storeTitleMenu("10001");
		final AC_Main main = Robolectric.buildActivity(AC_Main.class).setup().get();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
		TextView title = (TextView) main.findViewById(R.id.header_title);
		// The tab bar must hold five tabs, since the tests below click tabs by child index 1 to 4.
		assertEquals(5, tabs.getChildCount());
		assertEquals("订单跟进", title.getText().toString());
		assertEquals("http://app.sample-portal.example/LMS/Mobile/OrderList.aspx", lastUrl(main));

		title.performClick();
		// Clicking the title opens a list dialog; item 1, the second entry, switches both the
		// header and the loaded page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("今日待办", title.getText().toString());
		assertTrue(lastUrl(main).endsWith("/TodayList.aspx"));

		tabs.getChildAt(1).performClick();
		assertEquals("线索列表", title.getText().toString());
		assertTrue(lastUrl(main).endsWith("/ClueList.aspx"));

		tabs.getChildAt(4).performClick();
		assertEquals("设置", title.getText().toString());
		// The settings tab loads from a host other than the list pages.
		assertEquals("http://app.dealerapp.example/lmsmobile/setup/setup.aspx", lastUrl(main));

		tabs.getChildAt(2).performClick();
		// The idle lets the fragment transaction commit before the container is inspected.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LootOrderFragment);
		// When the native orders fragment is shown, the web view is hidden.
		assertEquals(View.GONE, webView(main).getVisibility());

		final TextView questionsTab = (TextView) tabs.getChildAt(3);
		questionsTab.performClick();
		// The questions tab gains a count in parentheses once it is fetched, such as "答疑(3)", so
		// the test waits for that pattern rather than a fixed number.
		waitFor("unanswered count", () -> questionsTab.getText().toString().matches("答疑\\(\\d+\\)"));
		Object shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof QuestionsFragment);
	}

	@Test
	public void pageRedirectOpensDetailAndReturnedObjectIsRemoved() throws Exception {
		signIn("dealer1", "pass123");
		storeTitleMenu("10001");
		AC_Main main = Robolectric.buildActivity(AC_Main.class).setup().get();
		// A Push page request from the main screen opens AC_Detail for a result instead of loading
		// the page in place.
		pageCalls(main, "call", String.format(PAGE, "Push"));
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AC_Detail.class.getName(), forResult.intent.getComponent().getClassName());
		// Request code 202 is the one whose result the main screen turns into an object removal.
		assertEquals(202, forResult.requestCode);
		assertEquals("线索详情", new JSONObject(forResult.intent.getStringExtra("JSON")).getString("PageTitle"));

		// The returned ObjectId c9 must come back to the page as RemoveObject('c9').
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK,
				new Intent().putExtra("JSON", "{\"ObjectId\":\"c9\",\"GoBackDepth\":0}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:RemoveObject('c9')", lastUrl(main));

		Intent fromDoubleCall = new Intent(app(), AC_Main.class).putExtra("ObjectId", "c10");
		// An AC_Main started with an ObjectId extra, as a double call does, sends the same removal
		// once it is created.
		AC_Main again = Robolectric.buildActivity(AC_Main.class, fromDoubleCall).setup().get();
		assertEquals("javascript:RemoveObject('c10')", lastUrl(again));
	}

	@Test
	public void popUpDetailClosesWithTheObjectThePageReturns() throws Exception {
		AC_Detail detail = detail("PopUp");
		assertEquals("线索详情", ((TextView) detail.findViewById(R.id.txt_titlebar_text)).getText().toString());
		assertTrue(lastUrl(detail).contains("clueid=5&"));
		// PopUp pages show a cancel button in place of back.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_cancel).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_back).getVisibility());

		detail.findViewById(R.id.btn_cancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancel does not close the screen by itself; it asks the page for its redirect JSON,
		// which comes back through onValueResult with 'close'.
		assertEquals("javascript:window.jsInterface.onValueResult(GetRedirectJson(),'close');", lastUrl(detail));
		// The page's answer is what finishes the screen.
		pageCalls(detail, "onValueResult", "{\"ObjectId\":\"5\"}", "close");
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		JSONObject result = new JSONObject(shadowOf(detail).getResultIntent().getStringExtra("JSON"));
		assertEquals("5", result.getString("ObjectId"));
		// The result keeps GoBackDepth 0, so the caller stops at itself.
		assertEquals(0, result.getInt("GoBackDepth"));
	}

	@Test
	public void goBackDepthChainsThroughDetailPages() throws Exception {
		AC_Detail detail = detail("Push");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_back).getVisibility());
		// Depth 99 loads the page it names in this screen, an https one as it is; so does a link the user follows.
		pageCalls(detail, "call", "{\"GoBackDepth\":99,\"PageTitle\":\"新页\",\"RedirectUrl\":\"https://app.sample-portal.example/n2\"}");
		assertEquals("新页", ((TextView) detail.findViewById(R.id.txt_titlebar_text)).getText().toString());
		assertEquals("https://app.sample-portal.example/n2", lastUrl(detail));
		shadowOf(webView(detail)).getWebViewClient().shouldOverrideUrlLoading(webView(detail), "https://app.sample-portal.example/n3");
		assertEquals("https://app.sample-portal.example/n3", lastUrl(detail));
		// Depth 0 with Push opens a new AC_Detail for a result rather than loading in place.
		pageCalls(detail, "call", "{\"GoBackDepth\":0,\"PageTitle\":\"下一页\",\"RedirectUrl\":\"http://app.sample-portal.example/n\",\"PageRender\":\"Push\"}");
		ShadowActivity.IntentForResult next = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(AC_Detail.class.getName(), next.intent.getComponent().getClassName());

		// The child reports depth 2 and object 7. This screen removes 7 from its own page, then
		// finishes and passes on depth 1, one less, so each screen in the chain takes one step
		// off.
		shadowOf(detail).receiveResult(next.intent, Activity.RESULT_OK,
				new Intent().putExtra("JSON", "{\"GoBackDepth\":2,\"ObjectId\":\"7\"}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView(detail)).getLastLoadedUrl().endsWith("RemoveObject('7')"));
		assertTrue(detail.isFinishing());
		assertEquals(1, new JSONObject(shadowOf(detail).getResultIntent().getStringExtra("JSON")).getInt("GoBackDepth"));

		AC_Detail inner = detail("Push");
		// A page asking for depth 3 finishes this screen at once and hands back 2, the same
		// decrement.
		pageCalls(inner, "call", "{\"GoBackDepth\":3}");
		assertTrue(inner.isFinishing());
		assertEquals(2, new JSONObject(shadowOf(inner).getResultIntent().getStringExtra("JSON")).getInt("GoBackDepth"));
	}

	@Test
	public void doubleCallOpensTheLeadPageFetchedThenCached() throws Exception {
		// Signing in here goes through preferences only, with no backend login.
		LMSUtil.setPreferences(app(), "isLogin", "1");
		LMSUtil.setPreferences(app(), "uid", "10001");
		NoticeDAO notices = new NoticeDAO(new LMSSQLiteOpenHelper(app(), Notice.class));
		Notice notice = new Notice();
		notice.setNoticeId(88);
		// Stored notice 88 lets the test check that a double call for that id clears it.
		notices.insert(notice);

		// This first double call (oid 77, ot 1) has no cached page, so the lead page is fetched,
		// then loaded and stored in the jump_detail_result_new preference.
		Intent first = new Intent(app(), AC_Detail.class).putExtra("FromDoubleCall", true).putExtra("oid", 77).putExtra("ot", 1);
		final AC_Detail fetched = Robolectric.buildActivity(AC_Detail.class, first).setup().get();
		waitFor("lead page", () -> String.valueOf(lastUrl(fetched)).contains("clueid=77&"));
		assertTrue(LMSUtil.getPreferences(app(), "jump_detail_result_new").contains("clueid=77&"));

		Intent second = new Intent(app(), AC_Detail.class).putExtra("FromDoubleCall", true).putExtra("oid", 88);
		AC_Detail cached = Robolectric.buildActivity(AC_Detail.class, second).setup().get();
		// The second call (oid 88) reuses the cached JSON with its clue id swapped for 88, keeping
		// ot=1 from the cache.
		assertTrue(lastUrl(cached).contains("clueid=88&ot=1"));
		// Notice 88 was the only stored notice, so a null here shows the call removed it.
		assertNull(notices.findLatestNotice());
		LMSUtil.setPreferences(app(), "jump_detail_result_new", "{\"PageTitle\":\"通知\",\"RedirectUrl\":"
				+ "\"http://app.sample-portal.example/LMS/Mobile/Notice.aspx\",\"PageRender\":\"Push\",\"GoBackDepth\":0}");
		Intent noClue = new Intent(app(), AC_Detail.class).putExtra("FromDoubleCall", true).putExtra("oid", 89);
		assertEquals("a cached page without a clue id loads as it is", "http://app.sample-portal.example/LMS/Mobile/Notice.aspx",
				lastUrl(Robolectric.buildActivity(AC_Detail.class, noClue).setup().get()));

		// Back on a double-call screen also goes through the page's onValueResult.
		cached.findViewById(R.id.btn_back).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pageCalls(cached, "onValueResult", "{\"ObjectId\":\"88\"}", "close");
		// A screen opened by a double call has no caller to return to, so on close it starts
		// AC_Main with the object id instead of setting a result.
		Intent main = waitForStarted(cached, AC_Main.class);
		assertEquals("88", main.getStringExtra("ObjectId"));
	}

	@Test
	public void doubleCallWhenSignedOutGoesToLogin() {
		Intent intent = new Intent(app(), AC_Detail.class).putExtra("FromDoubleCall", true).putExtra("oid", 5);
		AC_Detail detail = Robolectric.buildActivity(AC_Detail.class, intent).setup().get();
		// When no one is signed in, the screen goes to login and the isLogin preference is set to
		// "2".
		waitForStarted(detail, AC_Login.class);
		assertEquals("2", LMSUtil.getPreferences(app(), "isLogin"));
	}

	@Test
	public void smsTemplatesFromAPageOpenTheSmsAppAndPostStatus() throws Exception {
		ActivityController<AC_Detail> screen = Robolectric.buildActivity(AC_Detail.class,
				new Intent(app(), AC_Detail.class).putExtra("JSON", String.format(PAGE, "Push"))).setup();
		AC_Detail detail = screen.get();
		// Text that does not parse as JSON only shows this toast and opens no dialog.
		pageCalls(detail, "getSMS", "not json");
		assertEquals("json不合法，发送失败！", ShadowToast.getTextOfLatestToast());

		pageCalls(detail, "getSMS", "{\"Mobile\":\"13800000001\",\"LeadId\":\"L1\",\"LeadType\":\"2\",\"UserId\":\"10001\","
				+ "\"SmsList\":[{\"TypeId\":1,\"Content\":\"您好\"},{\"TypeId\":2,\"Content\":\"欢迎到店\"}]}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SendSMSDialog);
		ViewGroup dots = (ViewGroup) dialog.findViewById(R.id.layout_icon);
		// There is one indicator dot per template, two here.
		assertEquals(2, dots.getChildCount());
		((ViewPager) dialog.findViewById(R.id.vp_smsList)).setCurrentItem(1, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_sms_sel, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_sms_nosel, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		dialog.findViewById(R.id.btn_send).performClick();
		// Send opens the SMS app with the template on the current page, the second one here.
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("欢迎到店", sms.getStringExtra("sms_body"));
		waitFor("status posted", () -> {
			try {
				// The status report is a GET carrying the lead, type, template and user from the
				// bean, with status -1.
				return backendLog().contains("GET https://app.lms.example/lmsmobile/ContactLog.ashx?leadid=L1&leadtype=2&apptype=2&status=-1&typeid=2&userid=10001");
			} catch (Exception e) {
				return false;
			}
		});
		// The same dialog handed a new bean shows its templates, not the old pages.
		dialog.show();
		((SendSMSDialog) dialog).setSmsBean(new Gson().fromJson("{\"Mobile\":\"13800000002\",\"SmsList\":[{\"TypeId\":3,"
				+ "\"Content\":\"新模板\"}]}", SMSBean.class));
		// The idle lets the pager rebuild its pages from the new bean.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) dialog.findViewById(R.id.vp_smsList);
		assertEquals(1, pages.getChildCount());
		assertEquals("新模板", ((TextView) pages.getChildAt(0).findViewById(R.id.txt_content)).getText().toString());
		// The page's SMS observer leaves the resolver with its screen.
		assertEquals(1, shadowOf(detail.getContentResolver()).getContentObservers(Uri.parse("content://sms")).size());
		// Destroying through the controller runs onDestroy, which must unregister the observer.
		screen.destroy();
		assertTrue(shadowOf(detail.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
	}

	@Test
	public void dateTimePickerRefusesDatesPastMaxAndHandsTheResultBack() throws Exception {
		AC_Detail detail = detail("Push");
		// The arguments are the initial value, the max, the min and the id of the page control
		// that gets the result.
		pageCalls(detail, "showDateTimeDialgo", "2026-12-10 10:00", "2026-12-20 18:00", "2026-12-01 08:00", "ctrl1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DateTimePickerView);
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
		// Month index 11 is the twelfth month, because DatePicker months count from zero. Day 25
		// lies past the max's day 20, so a toast names the max and the picker returns to the
		// initial day 10.
		picker.updateDate(2026, 11, 25);
		assertEquals("请选择2026-12-20 18:00以前的日期", ShadowToast.getTextOfLatestToast());
		assertEquals(10, picker.getDayOfMonth());

		dialog.findViewById(R.id.positiveButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The positive button hands the chosen value back to the page through setDateTime with the
		// control id.
		assertEquals("javascript:setDateTime('ctrl1','2026-12-10 10:00')", lastUrl(detail));

		// An initial value in another form opens the picker on now.
		pageCalls(detail, "showDateTimeDialgo", "10.12.2020 08:00", "", "", "ctrl3");
		// The test compares only the year, which stays stable against the current time.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR),
				((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker)).getYear());
	}

	@Test
	public void dateDialogRefusesDatesBeforeMinAndHandsTheResultBack() throws Exception {
		AC_Detail detail = detail("Push");
		pageCalls(detail, "showDateDialog", "2026-12-10", "2026-12-20", "2026-12-01", "ctrl2");
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month index 10 is one month before the min's month, so a toast names the min and the
		// month goes back to index 11.
		dialog.getDatePicker().updateDate(2026, 10, 20);
		assertEquals("请选择2026-12-01以后的日期", ShadowToast.getTextOfLatestToast());
		assertEquals(11, dialog.getDatePicker().getMonth());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The result keeps the date-only form the dialog was given.
		assertEquals("javascript:setDateTime('ctrl2','2026-12-10')", lastUrl(detail));

		// An initial value in another form opens the dialog on today.
		pageCalls(detail, "showDateDialog", "10.12.2020", "", "", "ctrl4");
		assertEquals(Calendar.getInstance().get(Calendar.YEAR),
				((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
	}
}
