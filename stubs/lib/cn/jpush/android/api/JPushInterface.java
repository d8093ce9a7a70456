// Stand-in for the JPush push service SDK (not on any registry): a plain stand-in that keeps the
// alias and the stopped state it is told and delivers no pushes.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
	private static String alias;
	private static Set<String> tags;
	private static boolean stopped;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		stopped = false;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}
}
