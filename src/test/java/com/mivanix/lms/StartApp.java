package com.mivanix.lms;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanix.lms.activity.AC_Welcome;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The start: launches the app as a phone does (AC_Welcome under MyApplication), runs the main
 * looper through the welcome delay and prints each activity started and the visible texts of the
 * one on screen. Surefire runs it only when named: -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Follows at most five screens.
		Activity activity = Robolectric.buildActivity(AC_Welcome.class).setup().get();
		for (int step = 0; step < 5 && activity != null; step++) {
			System.out.println("== " + activity.getClass().getSimpleName());
			StringBuilder texts = new StringBuilder();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.print(texts);
			// Three seconds must outlast the welcome delay, or no next activity is found and the
			// loop ends.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			// A null intent means nothing new was started, which stops the loop.
			activity = next == null ? null : start(next);
		}
	}

	private static Activity start(Intent intent) {
		try {
			// The class comes from the intent's component. A class that is not an Activity fails
			// here with ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden view's whole subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("   ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
