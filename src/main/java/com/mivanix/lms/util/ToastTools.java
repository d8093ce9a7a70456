/*
 * Shows a short custom toast built from the mytoast layout, with an icon chosen by toast type and
 * the message text. The toast sits at bottom centre, lifted by a vertical offset. That offset is
 * computed once from a measured home-button background plus a margin dimension and cached in a
 * static field for later toasts.
 */
package com.mivanix.lms.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.R;

public class ToastTools {
	public static final int TOAST_TYPE_NORMAL = 0;
	public static final int TOAST_TYPE_SUCCESS = 1;
	public static final int TOAST_TYPE_FAILED = 2;
	public static final int TOAST_TYPE_WARN = 3;

	/**
	 * Returns the toast after showing it, so callers can cancel it early.
	 */
	public static Toast showToast(Context context, String infoText,
			int toastType) {
		Toast mapToast = null;

		LayoutInflater inflater = LayoutInflater.from(context);

		View toastRoot = inflater.inflate(R.layout.mytoast, null);

		ImageView iv = (ImageView) toastRoot
				.findViewById(R.id.toast_imageView);

		// Normal and success share the success icon; an unknown type leaves whatever image the
		// layout defines.
		switch (toastType) {
		case TOAST_TYPE_NORMAL:
			iv.setBackgroundResource(R.drawable.icon_toast_success);
			break;
		case TOAST_TYPE_SUCCESS:
			iv.setBackgroundResource(R.drawable.icon_toast_success);
			break;
		case TOAST_TYPE_FAILED:
			iv.setBackgroundResource(R.drawable.icon_toast_error);
			break;
		case TOAST_TYPE_WARN:
			iv.setBackgroundResource(R.drawable.icon_toast_wran);
			break;
		default:
			break;
		}

		TextView textView = (TextView) toastRoot
				.findViewById(R.id.toast_textView);
		
		textView.setText(infoText);

		mapToast = new Toast(context);

		mapToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, getToastOffsetY(context));
		mapToast.setDuration(Toast.LENGTH_SHORT);
		mapToast.setView(toastRoot);
		mapToast.show();
		
		return mapToast;
	}

	/**
	 * Cached offset in pixels. Zero means it has not been computed yet, and because the field is
	 * public, other code can preset it.
	 */
	public static int ToastOffsetY = 0;

	private static int getToastOffsetY(Context context) {
		// Any positive cached value is reused; a measured total of 0 would be recomputed on every
		// call.
		if (ToastOffsetY > 0)
			return ToastOffsetY;
		
		///get button height
		ImageView imBt = new ImageView(context);
		ViewGroup.LayoutParams theParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imBt.setLayoutParams(theParams);
		imBt.setBackgroundResource(R.drawable.selector_bt_home);
		
		// UNSPECIFIED specs let the view report its natural size, so the height comes from the
		// selector background.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		imBt.measure(w, h);
		
		
		// E.g. a 120 px button background plus a 210 px margin gives an offset of 330 px from the
		// bottom.
		ToastOffsetY = imBt.getMeasuredHeight() + context.getResources().getDimensionPixelSize(R.dimen.margin_70dp);
		
		return ToastOffsetY; 
	}
}
