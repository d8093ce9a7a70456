/*
 * Null-tolerant helpers to show and dismiss dialogs. showDialog also does nothing when the context
 * is null or a finishing Activity, and dismissDialog prints and swallows errors from dismiss.
 */
package com.mivanix.lms.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * 显示、关闭对话框，界面已结束或对话框状态不符时不做处理。
 */
public class DialogUtil {

	public static void showDialog(Context context, Dialog dialog) {
		if (dialog != null && !dialog.isShowing() && !isFinishing(context)) {
			dialog.show();
		}
	}

	public static void dismissDialog(Context context, Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isFinishing(Context context) {
		return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
	}
}
