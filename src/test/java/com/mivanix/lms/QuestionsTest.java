/*
 * Drives the question screens under Robolectric (the questions tab of the main screen, the
 * per-series list, the car filter and the question detail) and checks each one through its views,
 * its shadows and the local FAQ store. Each screen is started with an Intent and read back through
 * its views. The helpers read the pull-to-refresh list's adapter into Question rows starting at
 * adapter position 1, so a row index is always one less than its adapter position. That is why
 * clicks pass position + 1. Every test signs in first. Tests that load over the network poll with
 * waitFor until the rows or fields arrive. The offline tests turn the network off with goOffline
 * and hand the saved NetworkInfo to goOnline before they press retry.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.activity.AC_FaqCarSelect;
import com.mivanix.lms.activity.AC_FaqDetail;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.activity.AC_QuestionForCarSelect;
import com.mivanix.lms.bean.CarTypeSelectBean;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.db.dao.FaqDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9 and 10: questions list, car filter, question detail. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	/**
	 * The cast assumes the id names a PullToRefreshListView, and the method returns the ListView
	 * inside it, which holds the adapter and the item listeners.
	 */
	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** The list's rows, less the pull indicator row. */
	private static List<Question> rows(Activity activity) {
		List<Question> rows = new ArrayList<Question>();
		ListAdapter adapter = list(activity, R.id.faq_list).getAdapter();
		// The null check returns an empty list until an adapter is set, so a waitFor condition on
		// size stays false instead of throwing. For example, an adapter with 5 items gives rows 0
		// to 3 for positions 1 to 4.
		for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
			rows.add((Question) adapter.getItem(i));
		}
		return rows;
	}

	/**
	 * Searches rows() linearly for the OnlineQAID. It returns that row index or -1, which the
	 * tests use to wait for a load and to confirm a removal.
	 */
	private static int indexOf(Activity activity, String id) {
		List<Question> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (id.equals(rows.get(i).getOnlineQAID())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the per-series list with the SelectCarId and SelectCarName extras the screen reads. It
	 * then blocks until at least one row exists, so callers can index rows at once.
	 */
	private static AC_QuestionForCarSelect series(String id, String name) {
		Intent intent = new Intent(app(), AC_QuestionForCarSelect.class).putExtra("SelectCarId", id).putExtra("SelectCarName", name);
		final AC_QuestionForCarSelect screen = Robolectric.buildActivity(AC_QuestionForCarSelect.class, intent).setup().get();
		waitFor("questions", () -> rows(screen).size() > 0);
		return screen;
	}

	/**
	 * Returns null while no toast has been shown, so waitFor keeps polling. Otherwise it reads the
	 * text from the custom layout's toast_textView.
	 */
	private static String customToastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_textView)).getText().toString();
	}

	@Test
	public void allSeriesListGroupsByDayAndMarksReadQuestions() throws Exception {
		signIn("dealer1", "pass123");
		// Storing q1 as read before the list loads means the row should come back with faq type 1.
		new FaqDAO(new LMSSQLiteOpenHelper(app(), Question.class)).addReadFaq("q1");
		// The title menu value is emptied and its cache reset so the main screen built next reads
		// that empty value.
		LMSUtil.setPreferences(app(), "title_value", "");
		resetTitleMenuCache();
		final AC_Main main = Robolectric.buildActivity(AC_Main.class).setup().get();
		((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		waitFor("questions", () -> indexOf(main, "q2") >= 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_car_select).getVisibility());
		List<Question> rows = rows(main);
		// The first row must be a day header (item type 0). Its label is the short relative date
		// of the question below it. The stored create time uses slashes, and strToDate accepts
		// only dashes, so the slashes are swapped before comparing.
		assertEquals(0, rows.get(0).getItemType());
		assertEquals(DateUtil.relativeToShortNow(rows.get(1).getOnlineQACreateTime().replace('/', '-')), rows.get(0).getItemTime());
		// q1 was marked read above, so it carries type 1; q2 was never opened, so it stays at 0.
		assertEquals(1, rows.get(indexOf(main, "q1")).getFaqType());
		assertEquals(0, rows.get(indexOf(main, "q2")).getFaqType());
		// lastDay stays null until the first header, so a question row placed before any header
		// fails the assertion.
		String lastDay = null;
		for (Question row : rows) {
			if (row.getItemType() == 0) {
				lastDay = row.getItemTime();
			} else {
				assertNotNull("a header before " + row.getOnlineQAID(), lastDay);
			}
		}
		int headers = 0;
		for (Question row : rows) {
			headers += row.getItemType() == 0 ? 1 : 0;
		}
		// At least two headers proves the fixture questions fall on two or more days and are
		// grouped separately.
		assertTrue(headers >= 2);

		main.findViewById(R.id.btn_car_select).performClick();
		assertEquals(AC_FaqCarSelect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seriesListOpensQuestionAndAnswerMarksItDealt() throws Exception {
		signIn("dealer1", "pass123");
		// A series list shows the series name as its title, hides the car-select button, and holds
		// only headers or questions of that series.
		AC_QuestionForCarSelect screen = series("2002", "远航X6");
		assertEquals("远航X6", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_car_select).getVisibility());
		for (Question row : rows(screen)) {
			assertTrue(row.getItemType() == 0 || "远航X6".equals(row.getCarSerialName()));
		}
		int position = indexOf(screen, "q5");
		// position + 1 turns the rows index into the adapter position. Opening the question must
		// start the detail screen for a result, with the Question in the "Data" extra.
		list(screen, R.id.faq_list).performItemClick(null, position + 1, 0);
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AC_FaqDetail.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals("q5", ((Question) opened.intent.getSerializableExtra("Data")).getOnlineQAID());
		// Opening marks the question read at once, both on the row (type 1) and in the FaqDAO read
		// store.
		assertEquals(1, rows(screen).get(position).getFaqType());
		assertTrue(new FaqDAO(new LMSSQLiteOpenHelper(app(), Question.class)).getReadFaq().containsKey("q5"));

		// Returning RESULT_OK with the same Position, as the detail screen does after an answer,
		// must move that row to type 2. The back key afterwards must report IsDataChange true.
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("Position", position));
		assertEquals(2, rows(screen).get(position).getFaqType());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("IsDataChange", false));
	}

	@Test
	public void longPressDeletesQuestionAndEmptyDayHeader() throws Exception {
		signIn("dealer1", "pass123");
		final AC_QuestionForCarSelect screen = series("1001", "星辰S5");
		int position = indexOf(screen, "q12");
		// q12 must sit directly under a day header. That header's label is kept so the test can
		// check the header goes away with its only question.
		assertEquals(0, rows(screen).get(position - 1).getItemType());
		final String header = rows(screen).get(position - 1).getItemTime();
		ListView list = list(screen, R.id.faq_list);
		// The long-click listener is called directly with the adapter position. Pressing the
		// dialog's positive button then starts the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position + 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> indexOf(screen, "q12") < 0);
		for (Question row : rows(screen)) {
			assertFalse("empty day header left", row.getItemType() == 0 && header.equals(row.getItemTime()));
		}
		// Reopening the list shows the delete outlived the screen: q12 is gone while q1 is still
		// listed. Leaving through btn_back must also report IsDataChange.
		AC_QuestionForCarSelect reloaded = series("1001", "星辰S5");
		assertTrue(indexOf(reloaded, "q1") >= 0);
		assertEquals(-1, indexOf(reloaded, "q12"));
		screen.findViewById(R.id.btn_back).performClick();
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("IsDataChange", false));
	}

	@Test
	public void questionsWithoutNetworkToastAndEmptyViewReloads() throws Exception {
		signIn("dealer1", "pass123");
		// goOffline returns the previous NetworkInfo, which goOnline later takes to restore the
		// connection.
		android.net.NetworkInfo online = goOffline();
		Intent intent = new Intent(app(), AC_QuestionForCarSelect.class).putExtra("SelectCarId", "2002").putExtra("SelectCarName", "远航X6");
		final AC_QuestionForCarSelect screen = Robolectric.buildActivity(AC_QuestionForCarSelect.class, intent).setup().get();
		// Offline, the list shows the timeout toast and a visible retry button. After going
		// online, one click on that button must load rows.
		waitFor("timeout toast", () -> screen.getString(R.string.tx_faq_timeout).equals(customToastText()));
		final View retry = screen.findViewById(R.id.btn_ref);
		assertTrue(retry.isShown());
		goOnline(online);
		retry.performClick();
		waitFor("questions", () -> rows(screen).size() > 0);
	}

	/**
	 * Builds a fresh row view for the adapter position and asserts the target view is visible
	 * before reading it, so a hidden field fails here instead of passing with stale text.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void carFilterListsBrandsAndSeriesAndHandsTheResultBack() throws Exception {
		signIn("dealer1", "pass123");
		final AC_FaqCarSelect select = Robolectric.buildActivity(AC_FaqCarSelect.class).setup().get();
		final ViewGroup brands = (ViewGroup) select.findViewById(R.id.car_type_container);
		// The filter must show two brand tabs, and its series list starts with the first brand's
		// header at position 1 and its first series at position 2.
		waitFor("brands", () -> brands.getChildCount() == 2);
		assertEquals(select.getString(R.string.cartype_str), ((TextView) select.findViewById(R.id.header_title)).getText().toString());
		ListView series = list(select, R.id.lw_car_styles);
		assertEquals("星辰汽车", rowText(series, 1, R.id.tx_header));
		assertEquals("星辰S5", rowText(series, 2, R.id.tx_car_name));

		// Clicking the second brand tab replaces the series list contents in place, so the same
		// ListView now shows that brand's series.
		brands.getChildAt(1).performClick();
		assertEquals("远航X3", rowText(series, 2, R.id.tx_car_name));
		assertEquals("远航X6", ((CarTypeSelectBean) series.getItemAtPosition(3)).getName());
		// Picking a series row opens the series question list for a result, passing the row's id
		// and name.
		series.performItemClick(null, 3, 0);
		ShadowActivity.IntentForResult opened = shadowOf(select).getNextStartedActivityForResult();
		assertEquals("2002", opened.intent.getStringExtra("SelectCarId"));
		assertEquals("远航X6", opened.intent.getStringExtra("SelectCarName"));

		// When the series screen reports IsDataChange, the filter finishes and passes IsDataChange
		// on to its own caller.
		shadowOf(select).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("IsDataChange", true));
		assertTrue(select.isFinishing());
		assertTrue(shadowOf(select).getResultIntent().getBooleanExtra("IsDataChange", false));
	}

	@Test
	public void carFilterWithoutNetworkShowsRetry() throws Exception {
		signIn("dealer1", "pass123");
		android.net.NetworkInfo online = goOffline();
		final AC_FaqCarSelect select = Robolectric.buildActivity(AC_FaqCarSelect.class).setup().get();
		waitFor("timeout toast", () -> select.getString(R.string.tx_faq_timeout).equals(customToastText()));
		View retry = select.findViewById(R.id.btn_ref);
		assertTrue(retry.isShown());
		goOnline(online);
		retry.performClick();
		final ViewGroup brands = (ViewGroup) select.findViewById(R.id.car_type_container);
		waitFor("brands", () -> brands.getChildCount() == 2);
	}

	/**
	 * Builds a Question that is never stored, with a slash-formatted create time. The detail
	 * screen must show that time with dashes and no seconds.
	 */
	private static Question question(String id, String user, String serial) {
		Question q = new Question();
		q.setOnlineQAID(id);
		q.setUserName(user);
		q.setCarSerialName(serial);
		q.setLocationInfo("广州");
		q.setOnlineQAContent("问题");
		q.setOnlineQACreateTime("2026/12/12 04:46:20");
		return q;
	}

	/**
	 * The Question goes in as the Serializable "Data" extra, and Position is the value the detail
	 * screen returns in its result.
	 */
	private static AC_FaqDetail detail(Question q, int position) {
		Intent intent = new Intent(app(), AC_FaqDetail.class).putExtra("Data", q).putExtra("Position", position);
		return Robolectric.buildActivity(AC_FaqDetail.class, intent).setup().get();
	}

	@Test
	public void detailShowsFieldsThenTheDetailRequestsPhone() throws Exception {
		signIn("dealer1", "pass123");
		// For this asker the title is built from a fixed prefix and the series name, the time is
		// cut to minutes, and the series shows in its own field.
		final AC_FaqDetail anonymous = detail(question("q2", "网友", "星辰S7"), 2);
		assertEquals("易车网友对星辰S7的提问", ((TextView) anonymous.findViewById(R.id.faq_title)).getText().toString());
		assertEquals("2026-12-12 04:46", ((TextView) anonymous.findViewById(R.id.faq_time)).getText().toString());
		assertEquals("星辰S7", ((TextView) anonymous.findViewById(R.id.faq_carseries)).getText().toString());

		nativeLogin("dealer1", "pass123"); // the app's token is replaced: the detail request logs in again
		final AC_FaqDetail known = detail(question("q3", "李女士", "远航X3"), 3);
		final TextView phone = (TextView) known.findViewById(R.id.faq_phone);
		// The phone field fills only when the detail request completes, and then its layout
		// becomes visible.
		waitFor("phone", () -> "13800000003".equals(phone.getText().toString()));
		assertEquals(View.VISIBLE, known.findViewById(R.id.faq_phone_layout).getVisibility());
	}

	@Test
	public void answerIsSentOnlyWhenNotBlankAndShowsAfterwards() throws Exception {
		signIn("dealer1", "pass123");
		final AC_FaqDetail screen = detail(question("q3", "李女士", "远航X3"), 3);
		Button send = (Button) screen.findViewById(R.id.submit_btn);
		EditText answer = (EditText) screen.findViewById(R.id.faq_replay_et);
		// Waiting for the phone makes sure the detail load has finished before the test types an
		// answer.
		waitFor("detail", () -> ((TextView) screen.findViewById(R.id.faq_phone)).getText().length() > 0);
		// Text of only spaces must keep Send disabled, and any non-blank text enables it.
		answer.setText("   ");
		assertFalse(send.isEnabled());
		answer.setText("有现车，欢迎到店");
		assertTrue(send.isEnabled());
		send.performClick();
		// While the request runs, the button shows the sending label. On success the screen sets
		// RESULT_OK with the Position it was given and leaves Send disabled.
		assertEquals(screen.getString(R.string.faq_sending_str), send.getText().toString());
		waitFor("sent", () -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
		assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("Position", -1));
		assertFalse(send.isEnabled());

		// Opening the same question again must show the saved answer in the edit field and a
		// visible reply-time line with its label prefix.
		final AC_FaqDetail again = detail(question("q3", "李女士", "远航X3"), 3);
		final TextView replyTime = (TextView) again.findViewById(R.id.faq_replay_time);
		waitFor("reply", () -> replyTime.getVisibility() == View.VISIBLE);
		assertEquals("有现车，欢迎到店", ((EditText) again.findViewById(R.id.faq_replay_et)).getText().toString());
		assertTrue(replyTime.getText().toString().startsWith("回复时间："));
	}

	@Test
	public void closingBlacklistsTheAskerAfterConfirmation() throws Exception {
		signIn("dealer1", "pass123");
		// The asker here has an empty user name. Closing needs a confirmation whose message is
		// str_note_str2. Confirming shows the faq_str_res toast and disables the close button.
		final AC_FaqDetail screen = detail(question("q7", "", "远航X3"), 1);
		screen.findViewById(R.id.faq_close_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.str_note_str2), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("closed", () -> screen.getString(R.string.faq_str_res).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.findViewById(R.id.faq_close_btn).isEnabled());
		// After closing, q7 is missing from that series list while q3 is still listed.
		AC_QuestionForCarSelect list = series("2001", "远航X3");
		assertEquals(-1, indexOf(list, "q7"));
		assertTrue(indexOf(list, "q3") >= 0);
	}
}
