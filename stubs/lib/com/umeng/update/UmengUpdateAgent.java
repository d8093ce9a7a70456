// Stand-in for the Umeng update SDK (not on any registry): a plain stand-in that never finds an
// update, so no dialog is shown and the listener is never called.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static boolean updateOnlyWifi = true;
	private static UmengDialogButtonListener dialogListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void forceUpdate(Context context) {
		// No update service is reachable: there is never a newer version to offer.
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}
}
