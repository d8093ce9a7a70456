/*
 * Process-wide singleton list of activities, with addActivity and close synchronized on the
 * instance. close finishes each registered activity that is not already finishing, then empties
 * the list, so activities must register again afterwards.
 */
package com.mivanix.lms.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面，退出登录时一并关闭。
 */
public class BaseActivityManger {
	private static final BaseActivityManger instance = new BaseActivityManger();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static BaseActivityManger getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void close() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
