/*
 * Exercises the public orders tab: LootOrderFragment inside AC_Main, its rows built by
 * LootOrderAdapter, and grabbed order ids kept by LootOrderDAO, against the backend the shared
 * helpers talk to. ordersScreen clears the stored title menu so AC_Main opens on the orders tab,
 * then waits for the first page. orderIds and tapGrab reach rows through the list's adapter,
 * skipping adapter position 0, so order n sits at adapter position n+1. drag sends synthetic
 * touches that pull the list down to refresh or up to load more.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.adapter.LootOrderAdapter;
import com.mivanix.lms.asynctask.AssignOrderTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.db.dao.LootOrderDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.fragment.LootOrderFragment;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 7: public orders (LootOrderFragment, LootOrderAdapter, LootOrderDAO). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/** AC_Main with no title menu opens on the orders tab. */
	private AC_Main ordersScreen() throws Exception {
		// An empty title menu, with the cached copy reset as well, is what makes AC_Main open on
		// the orders tab.
		LMSUtil.setPreferences(app(), "title_value", "");
		resetTitleMenuCache();
		final AC_Main main = Robolectric.buildActivity(AC_Main.class).setup().get();
		waitFor("orders", () -> orderIds(main).size() > 0);
		return main;
	}

	private static PullToRefreshListView pullList(Activity main) {
		return (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
	}

	private static List<String> orderIds(Activity main) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = pullList(main).getRefreshableView().getAdapter();
		// Before the list has an adapter this yields an empty list. The loop starts at 1 because
		// position 0 holds no order.
		for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((LootOrder) adapter.getItem(i)).getOrderID());
		}
		return ids;
	}

	/** The user taps the grab button on the row of the order at this position. */
	private static void tapGrab(Activity main, int position) {
		ListView list = pullList(main).getRefreshableView();
		// getView builds a fresh row for the position, shifted by one like orderIds, and the click
		// goes to that row's grab button.
		list.getAdapter().getView(position + 1, null, list).findViewById(R.id.btn_lootorder).performClick();
	}

	private static void drag(View view, float fromY, float toY) {
		// The gesture is a DOWN, then five MOVEs 10 ms apart at even steps, then an UP at 60 ms.
		// For example, 20 to 300 moves 56 px per step.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void grabbedOrderIsStoredAndLeavesTheList() throws Exception {
		signIn("dealer1", "pass123");
		final AC_Main main = ordersScreen();
		final String grabbed = orderIds(main).get(0);
		tapGrab(main, 0);
		// The success toast shows that the backend accepted the grab.
		waitFor("grab", () -> main.getString(R.string.loot_order_success).equals(ShadowToast.getTextOfLatestToast()));
		// The reloaded list must drop the grabbed order yet still hold others, so an empty list
		// cannot pass.
		waitFor("reload", () -> !orderIds(main).contains(grabbed) && !orderIds(main).isEmpty());
		assertTrue(new LootOrderDAO(new LMSSQLiteOpenHelper(app(), LootOrder.class)).findLootOrderIds().contains(grabbed));
	}

	@Test
	public void orderTakenByAnotherDealerReloads() throws Exception {
		signIn("dealer1", "pass123");
		final AC_Main main = ordersScreen();
		final String order = orderIds(main).get(0);
		Dealer other = nativeLogin("dealer2", "pass456");
		final HashMap<?, ?>[] taken = new HashMap<?, ?>[1];
		// The signature is the MD5 of the task parameters joined in the same order they are passed
		// below, with the token value appended.
		String sign = LMSUtil.MD5(other.getTokenKey() + "dev2" + order + other.getUserId() + "1" + "20002" + other.getTokenValue());
		new AssignOrderTask(new HttpCallback() {
			public void onReceiveData(HashMap<String, Object> data) {
				taken[0] = data;
			}

			public void onException(Exception e) {
			}

			public void onNetWorkInvalid() {
			}
		}, new String[] { other.getTokenKey(), "dev2", order, other.getUserId(), "1", "20002", sign }).execute();
		waitFor("dealer2 grabs", () -> taken[0] != null);
		// A "true" State means dealer2 now holds the order, so dealer1's tap must fail.
		assertEquals("true", taken[0].get("State"));

		tapGrab(main, 0);
		// A late grab shows its own toast and still reloads the list, which drops the taken order.
		waitFor("late toast", () -> main.getString(R.string.loot_order_late).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("reload", () -> !orderIds(main).contains(order) && !orderIds(main).isEmpty());
	}

	@Test
	public void expiredTokenOnPullDownLogsInAgainAndReloads() throws Exception {
		String oldKey = signIn("dealer1", "pass123").getTokenKey();
		final AC_Main main = ordersScreen();
		// A fresh login for the same user replaces the token the app holds at the backend.
		nativeLogin("dealer1", "pass123"); // the token the app holds is replaced at the backend
		// Pulling down from 20 to 300 refreshes, which must meet the stale token, sign in again
		// and store a new TokenKey.
		drag(pullList(main), 20, 300);
		waitFor("re-login", () -> !LMSUtil.getPreferences(app(), "TokenKey").equals(oldKey));
		waitFor("list", () -> orderIds(main).size() > 0);
		assertEquals(View.VISIBLE, pullList(main).getVisibility());
	}

	@Test
	public void pullUpLoadsTheNextPage() throws Exception {
		signIn("dealer1", "pass123");
		final AC_Main main = ordersScreen();
		final int firstPage = orderIds(main).size();
		// The first page holds five orders, so loading more is visible as a count above five.
		assertEquals(5, firstPage);
		ListView list = pullList(main).getRefreshableView();
		list.setSelection(list.getCount() - 1);
		// A pull-up only loads more once the last row is showing.
		waitFor("scrolled", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		drag(pullList(main), 300, 20);
		waitFor("second page", () -> orderIds(main).size() > firstPage);
	}

	@Test
	public void noNetworkShowsErrorLayoutAndRefreshRetries() throws Exception {
		signIn("dealer1", "pass123");
		// goOffline returns the network state that goOnline restores later.
		android.net.NetworkInfo online = goOffline();
		LMSUtil.setPreferences(app(), "title_value", "");
		resetTitleMenuCache();
		final AC_Main main = Robolectric.buildActivity(AC_Main.class).setup().get();
		final View error = main.findViewById(R.id.no_order_layout);
		waitFor("error layout", () -> error.getVisibility() == View.VISIBLE);
		// With no network, the error layout shows the network-error text instead of the list.
		assertEquals(main.getString(R.string.order_network_error), ((TextView) main.findViewById(R.id.tv_no_order)).getText().toString());

		goOnline(online);
		// The refresh button retries the load and must swap the error layout back for the list.
		main.findViewById(R.id.btn_refresh).performClick();
		waitFor("orders", () -> orderIds(main).size() > 0 && pullList(main).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, error.getVisibility());
	}

	private static LootOrder order(long daysAgo, String province, String city) {
		LootOrder order = new LootOrder();
		order.setOrderID("x" + daysAgo);
		// The creation time uses the slash format with seconds, daysAgo times 86400000 ms before
		// now.
		order.setCreateTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
		order.setProvinceName(province);
		order.setCityName(city);
		return order;
	}

	@Test
	public void rowsShowShortDatesAndSplitLongAddresses() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<LootOrder> orders = new ArrayList<LootOrder>();
		orders.add(order(0, "北京", "北京"));
		orders.add(order(1, "上海", "上海"));
		orders.add(order(2, "广东", "广州"));
		orders.add(order(3, "浙江", "杭州"));
		orders.add(order(10, "内蒙古自治区", "呼和浩特"));
		LootOrder broken = order(0, "a", "b");
		// This stamp has unpadded parts and no seconds, and its expected label below keeps them as
		// written.
		broken.setCreateTime("2015/3/1 9:00");
		orders.add(broken);
		LootOrderAdapter adapter = new LootOrderAdapter(activity, orders);
		String[] labels = new String[orders.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_order_pubdate)).getText().toString();
		}
		// Today shows only the time, days 1 to 3 get relative labels, and day 10 shows the full
		// date with dashes.
		assertTrue(labels[0], labels[0].matches("\\d\\d:\\d\\d"));
		assertEquals("昨天", labels[1]);
		assertEquals("前天", labels[2]);
		assertEquals("3天前", labels[3]);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 10 * 86400000L)), labels[4]);
		assertEquals("2015-3-1 9", labels[5]);

		View shortRow = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, shortRow.findViewById(R.id.tv_order_address1).getVisibility());
		// A short province and city go on the first address line, separated by two spaces.
		assertEquals("北京  北京", ((TextView) shortRow.findViewById(R.id.tv_order_address1)).getText().toString());
		View longRow = adapter.getView(4, null, null);
		// A long province hides the first line and moves the address to the second.
		assertEquals(View.GONE, longRow.findViewById(R.id.tv_order_address1).getVisibility());
		assertEquals("内蒙古自治区  呼和浩特", ((TextView) longRow.findViewById(R.id.tv_order_address2)).getText().toString());

		// Days are the phone's own, here eight hours east of UTC: a time just past local midnight is
		// today, one just before it yesterday, whichever side of UTC midnight they fall.
		TimeZone zone = TimeZone.getDefault(), formatterZone = DateUtil.formatter.getTimeZone();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// The adapter's dates pass through the shared static DateUtil.formatter, so its zone is
		// changed along with the default. Both are restored in finally so later tests keep their
		// own zone.
		DateUtil.formatter.setTimeZone(TimeZone.getDefault());
		try {
			Calendar day = Calendar.getInstance();
			// Each branch picks the side of local midnight where UTC days would give the wrong
			// label. At 8:00 or later, 00:00:30 today falls on the previous UTC day yet must read
			// as today, shown as "00:00". Before 8:00, a stamp shifted to 23:59:30 yesterday falls
			// on the same UTC day as now yet must read as "昨天".
			boolean beforeEight = day.get(Calendar.HOUR_OF_DAY) < 8;
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 30);
			day.add(Calendar.MINUTE, beforeEight ? -1 : 0);
			LootOrder edge = order(0, "a", "b");
			edge.setCreateTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(day.getTime()));
			orders.clear();
			// The adapter was built on this list, so getView(0) reads the new entry.
			orders.add(edge);
			assertEquals(beforeEight ? "昨天" : "00:00", ((TextView) adapter.getView(0, null, null)
					.findViewById(R.id.tv_order_pubdate)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
			DateUtil.formatter.setTimeZone(formatterZone);
		}
	}

	@Test
	public void leavingTheScreenCancelsAPullDownRequest() throws Exception {
		signIn("dealer1", "pass123");
		LMSUtil.setPreferences(app(), "title_value", "");
		resetTitleMenuCache();
		ActivityController<AC_Main> screen = Robolectric.buildActivity(AC_Main.class).setup();
		final AC_Main main = screen.get();
		waitFor("orders", () -> orderIds(main).size() > 0);
		drag(pullList(main), 20, 300);
		// The running request is read through reflection from the fragment's getOrderTask field,
		// right after the pull-down starts it.
		Field running = LootOrderFragment.class.getDeclaredField("getOrderTask");
		running.setAccessible(true);
		AsyncTask<?, ?, ?> request = (AsyncTask<?, ?, ?>) running.get(main.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container));
		// Destroying the activity must cancel the pull-down request.
		screen.destroy();
		assertTrue(request.isCancelled());
	}

	@Test
	public void grabbedIdsOlderThanAWeekAreDropped() {
		LootOrderDAO dao = new LootOrderDAO(new LMSSQLiteOpenHelper(app(), LootOrder.class));
		// Eight days back is past the seven-day cutoff, and "new" is stored twice at 1 and 0 days
		// back.
		dao.addLootOrder("old", LMSUtil.getDaysBefore(8) + " 10:00:00");
		dao.addLootOrder("new", LMSUtil.getDaysBefore(1) + " 10:00:00");
		dao.addLootOrder("new", LMSUtil.getDaysBefore(0) + " 10:00:00");
		dao.deleteLootOrder(LMSUtil.getDaysBefore(7));
		// The expected one-element list means only the old id is deleted and the two rows for
		// "new" come back as a single id.
		assertEquals(java.util.Collections.singletonList("new"), dao.findLootOrderIds());
	}
}
