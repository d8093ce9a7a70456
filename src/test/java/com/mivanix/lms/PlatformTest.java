/*
 * Stands in for the phone's call log with a local ContentProvider so that the CallStateObserver
 * instances the application registered react to logged calls. The tests check the incoming_calls
 * preference list and which activity, if any, is started. phoneLogsCalls loads the rows, registers
 * the provider under the call log authority, fires onChange on each observer, advances the main
 * looper two seconds, and returns the next started activity, or null if none was started. The
 * crash test puts CrashHandler in front of a capturing handler and restores the original default
 * afterwards.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.mivanix.lms.activity.AC_Detail;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.db.dao.NoticeDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.observer.CallStateObserver;
import com.mivanix.lms.util.CrashHandler;
import com.mivanix.lms.util.LMSUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 and 14: crash report, double call. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/** The phone's call log: rows the test adds, newest first. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * The row list is static and shared across tests; phoneLogsCalls clears it before each
		 * use.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection and sort order are ignored, so rows come back in list order with the first
			// as the newest. Each row must match the projection's column count, or addRow throws
			// IllegalArgumentException.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Object[] call(String number, int type, long duration) {
		// This builds one six-value row with the time stamped now; the tests vary only the number,
		// type and duration.
		return new Object[] { "", number, type, 1, System.currentTimeMillis(), duration };
	}

	/** The phone records a call and tells the observers MyApplication registered on the call log. */
	private static Intent phoneLogsCall(String number, int type, long duration) {
		return phoneLogsCalls(call(number, type, duration));
	}

	/** As phoneLogsCall, with the call log holding these rows, newest first. */
	private static Intent phoneLogsCalls(Object[]... calls) {
		Application app = (Application) app();
		CallLogProvider.rows.clear();
		CallLogProvider.rows.addAll(java.util.Arrays.asList(calls));
		// The registration sends resolver queries for the call log authority to CallLogProvider.
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		for (ContentObserver observer : shadowOf(app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI)) {
			// Only CallStateObserver instances may be watching the call log URI.
			assertTrue(observer instanceof CallStateObserver);
			observer.onChange(false);
		}
		// Two seconds of looper time runs delayed tasks the observers posted within that window.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void answeredDoubleCallOpensLatestNoticeElseMain() {
		LMSUtil.setPreferences(app(), "isLogin", "1");
		LMSUtil.setPreferences(app(), "incoming_calls", "010555012345,13800000001,");
		// A number not on the incoming_calls list starts nothing.
		assertNull(phoneLogsCall("13800000009", CallLog.Calls.INCOMING_TYPE, 30));

		Intent main = phoneLogsCall("010555012345", CallLog.Calls.INCOMING_TYPE, 30);
		// With no notice stored, the answered call opens the main screen.
		assertEquals(AC_Main.class.getName(), main.getComponent().getClassName());
		// An answered call from a listed number removes only that number from the list.
		assertEquals("13800000001,", LMSUtil.getPreferences(app(), "incoming_calls"));

		NoticeDAO notices = new NoticeDAO(new LMSSQLiteOpenHelper(app(), Notice.class));
		for (int id : new int[] { 31, 45 }) {
			Notice notice = new Notice();
			notice.setNoticeId(id);
			notices.insert(notice);
		}
		Intent detail = phoneLogsCall("13800000001", CallLog.Calls.INCOMING_TYPE, 12);
		assertEquals(AC_Detail.class.getName(), detail.getComponent().getClassName());
		// Of notices 31 and 45, the answered call opens 45, the latest, and marks it as a double
		// call.
		assertEquals(45, detail.getIntExtra("oid", -1));
		assertTrue(detail.getBooleanExtra("FromDoubleCall", false));
	}

	@Test
	public void missedOrUnansweredCallOnlyLeavesTheListAndSignedOutGoesToLogin() {
		LMSUtil.setPreferences(app(), "incoming_calls", "111,222,333,");
		// A missed call and a zero-duration incoming call both take the number off the list and
		// open nothing.
		assertNull(phoneLogsCall("111", CallLog.Calls.MISSED_TYPE, 0));
		assertNull(phoneLogsCall("222", CallLog.Calls.INCOMING_TYPE, 0));
		assertEquals("333,", LMSUtil.getPreferences(app(), "incoming_calls"));

		// A missed newest call takes the number off the list, so its older answered call opens nothing.
		LMSUtil.setPreferences(app(), "incoming_calls", "444,333,");
		// The rows are given newest first, so the missed row decides.
		assertNull(phoneLogsCalls(call("444", CallLog.Calls.MISSED_TYPE, 0), call("444", CallLog.Calls.INCOMING_TYPE, 20)));
		assertEquals("333,", LMSUtil.getPreferences(app(), "incoming_calls"));

		Intent login = phoneLogsCall("333", CallLog.Calls.INCOMING_TYPE, 5);
		// With no sign-in set in this test's preferences, the call opens login, and its JSON asks
		// for GoBackDepth 20.
		assertEquals(AC_Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getStringExtra("JSON").contains("\"GoBackDepth\":20"));
	}

	@Test
	public void crashIsReportedThenHandedToThePreviousHandler() throws Exception {
		final Throwable[] handed = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A capturing default handler stands in as the previous handler that CrashHandler must
		// hand crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		try {
			// initialize must install CrashHandler as the default handler, as the next assertion
			// checks.
			CrashHandler.getInstance().initialize(app());
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			RuntimeException crash = new RuntimeException("crash-report-probe");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// The crash must reach the previous handler after it is reported.
			assertSame(crash, handed[0]);
			String log = backendLog();
			// The report goes to the error-alert endpoint, with the crash message and the app id
			// in the request.
			assertTrue(log.contains("api2.dealerapp.example/erroralert/AppErrorCmd.ashx"));
			assertTrue(log.contains("crash-report-probe"));
			assertTrue(log.contains("appid=YOUR_CRASH_APP_ID"));
		} finally {
			// Restoring the original default keeps the JVM-wide handler from leaking into other
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
