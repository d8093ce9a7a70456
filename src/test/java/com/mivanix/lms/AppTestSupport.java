package com.mivanix.lms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mivanix.lms.bean.Dealer;
import com.mivanix.lms.util.HttpClientUtil;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the backend stand-in's accounts, waiting for tasks, reading its console. */
public class AppTestSupport {
	public static final String LOGIN_BY_POST = "https://api.dealerapp.example/das/mobile/LoginByPost";

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 20 seconds; the final assert then names what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Advances the main looper by 100 ms so posted and delayed messages run; the short
			// real sleep lets worker threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Checked once more so a condition that turned true during the last sleep still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** A native login at the backend; its tokens replace the account's earlier ones. */
	public static Dealer nativeLogin(String user, String password) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("LoginName", user);
		params.put("PassWord", LMSUtil.changeChar(password));
		return (Dealer) NativeLoginUtil.resolveLoginJson(HttpClientUtil.sendPOSTRequestForInputStream(LOGIN_BY_POST,
				params)).get("RetValue");
	}

	/** Stores what a login through AC_Login leaves behind: tokens, credentials, uid and isLogin. */
	public static Dealer signIn(String user, String password) throws Exception {
		Dealer dealer = nativeLogin(user, password);
		NativeLoginUtil.setLoginPreference(app(), dealer);
		LMSUtil.setPreferences(app(), "username", user);
		// Stored XOR-encoded; the tests decode it with the same encodeUseXORS call.
		LMSUtil.setPreferences(app(), "password", LMSUtil.encodeUseXORS(password));
		LMSUtil.setPreferences(app(), "uid", dealer.getUserId());
		LMSUtil.setPreferences(app(), "isLogin", "1");
		return dealer;
	}

	/** A successful web login at the backend (with the captcha it may ask for), after which it asks for none. */
	public static void clearCaptchaDemand() throws Exception {
		StringBuffer cookie = new StringBuffer();
		// The cookie filled by the captcha request goes with the login request.
		HttpPostUtil.doGet(app(), "http://dealer.dealerapp.example/LoginCheckCode.ashx?_=1", null, null, cookie);
		HttpPostUtil.doGet(app(), "http://dealer.dealerapp.example/LoginPage/DefaultLogin.aspx?UserName=dealer1&Pwd=pass123"
				+ "&CheckCode=" + lastCaptchaCode(), null, cookie.toString(), null);
	}

	/** The last captcha code the backend printed on its console, as a user reads it off the image. */
	public static String lastCaptchaCode() throws Exception {
		// Keeps the last match, since each new captcha adds a line; null when none was printed
		// yet.
		Matcher m = Pattern.compile("captcha issued: (\\d{4})").matcher(backendLog());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Stores the title menu the backend gives the account and drops LMSConfig's cached groups. */
	public static void storeTitleMenu(String uid) throws Exception {
		LMSUtil.setPreferences(app(), "title_value",
				HttpPostUtil.doGet(app(), LMSConfig.TITLE_MENU_URL + uid, null, null, null));
		resetTitleMenuCache();
	}

	public static void resetTitleMenuCache() throws Exception {
		// The field is private and static, so it is cleared through reflection with a null target.
		Field field = LMSConfig.class.getDeclaredField("TITLE_MENU_GROUPMAP");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** The backend stand-in's console (requests and captcha codes), as the README names it. */
	public static String backendLog() throws Exception {
		// Read relative to the working directory of the test run; a missing file throws.
		return new String(Files.readAllBytes(Paths.get(".backend/backend.log")), StandardCharsets.UTF_8);
	}

	/** Whether a live thread is running code of this class, e.g. a worker it started. */
	public static boolean threadRuns(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A prefix match also catches nested and anonymous classes, whose names start with
				// the outer class name.
				if (frame.getClassName().startsWith(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The phone loses its network; the returned state gives it back with {@link #goOnline}. */
	public static NetworkInfo goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept before clearing so goOnline can put back the same object; null if the phone was
		// already offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return online;
	}

	public static void goOnline(NetworkInfo online) {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
	}

	public static Intent waitForStarted(final Activity activity, final Class<?> target) {
		final Intent[] found = new Intent[1];
		waitFor(target.getSimpleName() + " started", new BooleanSupplier() {
			public boolean getAsBoolean() {
				Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
				// Started activities of other classes are taken off the queue and lost to later
				// checks; an intent without a component never matches.
				while (next != null && !target.getName().equals(next.getComponent() == null ? null
						: next.getComponent().getClassName())) {
					next = shadowOf(activity.getApplication()).getNextStartedActivity();
				}
				found[0] = next;
				return next != null;
			}
		});
		return found[0];
	}
}
