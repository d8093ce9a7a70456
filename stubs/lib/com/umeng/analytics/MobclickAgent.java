// Stand-in for the Umeng analytics SDK (not on any registry): a plain stand-in that records the
// events it is told and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final List<String> events = new ArrayList<String>();

	public static void onResume(Context context) {
		events.add("resume:" + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		events.add("pause:" + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		events.add(eventId);
	}
}
