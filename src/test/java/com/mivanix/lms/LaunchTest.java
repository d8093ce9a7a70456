/*
 * Robolectric tests of the launch path: how the welcome screen routes by the stored install,
 * version and login preferences, the guide pager, the stored server time offset and the photo
 * folder the init service makes. Each test writes preferences through LMSUtil before launching
 * AC_Welcome. It then polls with waitFor or waitForStarted until the expected screen or value
 * appears, since the app does this work off the main thread.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanix.lms.activity.AC_LeadPage;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.activity.AC_Welcome;
import com.mivanix.lms.service.InitDataService;
import com.mivanix.lms.util.ImageDownLoadUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: launch and guide; the data folders the service prepares. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private AC_Welcome launch() {
		return Robolectric.buildActivity(AC_Welcome.class).setup().get();
	}

	/**
	 * Marks the guide as already seen and the stored version as the installed one, so launch takes
	 * neither the guide path nor the upgrade path.
	 */
	private void installedBefore() {
		LMSUtil.setPreferences(app(), "isfirst_install", "true");
		LMSUtil.setPreferences(app(), "last_login_version", String.valueOf(LMSUtil.getVersionCode(app())));
	}

	@Test
	public void firstInstallShowsVersionStartsServiceAndOpensGuide() {
		AC_Welcome welcome = launch();
		TextView version = (TextView) welcome.findViewById(R.id.ic_welcome_version);
		assertEquals("版本：3.0.2", version.getText().toString());
		assertEquals(InitDataService.class.getName(),
				shadowOf(welcome).getNextStartedService().getComponent().getClassName());
		waitForStarted(welcome, AC_LeadPage.class);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void applicationStoresServerTimeDifference() {
		// The offset is kept as a millisecond string; up to one minute of difference between
		// device and server clock is accepted.
		waitFor("TIME_DIFFERENCE", () -> !LMSUtil.getPreferences(app(), "TIME_DIFFERENCE").isEmpty());
		assertTrue(Math.abs(Long.parseLong(LMSUtil.getPreferences(app(), "TIME_DIFFERENCE"))) < 60000);
	}

	@Test
	public void signedInUserGetsTitleMenuAndMainScreen() throws Exception {
		installedBefore();
		// Clears the static title-menu groups in LMSConfig, which can hold values from an earlier
		// test in the same JVM.
		resetTitleMenuCache();
		LMSUtil.setPreferences(app(), "isLogin", "1");
		LMSUtil.setPreferences(app(), "uid", "10001");
		waitForStarted(launch(), AC_Main.class);
		assertTrue(LMSUtil.getPreferences(app(), "title_value").contains("订单跟进"));
		assertTrue(backendLog().contains("GET https://app.lms.example/LMSMobile/q.ashx?title=1&accountid=10001 "));
	}

	@Test
	public void unknownAccountWithEmptyMenuGoesToLogin() throws Exception {
		installedBefore();
		resetTitleMenuCache();
		LMSUtil.setPreferences(app(), "isLogin", "1");
		LMSUtil.setPreferences(app(), "uid", "99999");
		// Account 99999 gets an empty title menu, and launch is expected to fall back to the login
		// screen instead of the main screen.
		waitForStarted(launch(), AC_Login.class);
	}

	@Test
	public void notSignedInGoesToLoginAndRefreshCookiesAreDropped() {
		installedBefore();
		// Of the four cookies, the TodayToDoLastRefreshTime and NewCarTime entries must go,
		// including the one after a space, leaving a=1;b=3.
		LMSUtil.setPreferences(app(), "LMS_COOKIE", "a=1;TodayToDoLastRefreshTime=2; NewCarTime=5;b=3");
		AC_Welcome welcome = launch();
		assertEquals("a=1;b=3", LMSUtil.getPreferences(app(), "LMS_COOKIE"));
		waitForStarted(welcome, AC_Login.class);
	}

	@Test
	public void upgradeDropsTheSavedLogin() {
		LMSUtil.setPreferences(app(), "isfirst_install", "true");
		// A stored version of 1 differs from the installed one, so launch counts as an upgrade:
		// isLogin is cleared and the stored version updated.
		LMSUtil.setPreferences(app(), "last_login_version", "1");
		LMSUtil.setPreferences(app(), "isLogin", "1");
		AC_Welcome welcome = launch();
		assertEquals("", LMSUtil.getPreferences(app(), "isLogin"));
		assertEquals(String.valueOf(LMSUtil.getVersionCode(app())), LMSUtil.getPreferences(app(), "last_login_version"));
		waitForStarted(welcome, AC_Login.class);
	}

	@Test
	public void guideDotsFollowThePageAndLastButtonOpensLogin() {
		AC_LeadPage lead = Robolectric.buildActivity(AC_LeadPage.class).setup().get();
		ViewPager pager = (ViewPager) lead.findViewById(R.id.pager);
		ViewGroup dots = (ViewGroup) lead.findViewById(R.id.page_area);
		assertEquals(3, dots.getChildCount());
		pager.setCurrentItem(2, false);
		waitFor("page 3", () -> pager.getCurrentItem() == 2);
		assertEquals(R.drawable.page_indicator_focused,
				shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_indicator, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		lead.findViewById(R.id.begin_button).performClick();
		assertEquals("true", LMSUtil.getPreferences(app(), "isfirst_install"));
		Intent next = shadowOf(lead).getNextStartedActivity();
		assertEquals(AC_Login.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void serviceMakesPhotoFolderForImageDownloads() {
		// Before the service has made the photo folder, a lookup without a handler returns an
		// empty path.
		assertEquals("", ImageDownLoadUtil.getImagePath(app(), "http://app.dealerapp.example/img/x.png", null, null));
		Robolectric.buildService(InitDataService.class).create().startCommand(0, 1);
		waitFor("photo folder", () -> new File(LMSConfig.PHOTODIR).isDirectory());
		String path = ImageDownLoadUtil.getImagePath(app(), "http://app.dealerapp.example/img/x.png", null, null);
		// The image is stored under the photo folder, with the MD5 of its URL as the file name.
		assertEquals(LMSConfig.PHOTODIR + LMSUtil.MD5("http://app.dealerapp.example/img/x.png"), path);
		assertTrue(new File(path).length() > 0);

		// With a handler the download runs on a worker that ends once the path is handed back.
		final Object[][] done = new Object[1][];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Status 200 carries an Object array whose first element is the local path; any
				// other status leaves done empty, so waitFor keeps polling.
				done[0] = msg.what == 200 ? (Object[]) msg.obj : null;
			}
		};
		// The nanoTime query makes the URL new, so its MD5 file does not exist yet and the call
		// returns an empty path while the worker downloads.
		String url = "http://app.dealerapp.example/img/y.png?t=" + System.nanoTime();
		assertEquals("", ImageDownLoadUtil.getImagePath(app(), url, handler, "tag"));
		waitFor("downloaded", () -> done[0] != null);
		assertEquals(LMSConfig.PHOTODIR + LMSUtil.MD5(url), done[0][0]);
		waitFor("download thread ends", () -> !threadRuns(ImageDownLoadUtil.class.getName()));
	}
}
