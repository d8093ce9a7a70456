/*
 * A loading dialog that shows the component_loading layout on a transparent background and does
 * not close on an outside touch. It uses the MyDialog theme unless a theme is given.
 */
package com.mivanix.lms.view;

import android.app.Dialog;
import android.content.Context;

import com.mivanix.lms.R;

public class MyProgressDialog extends Dialog {

	private Context mContext;

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);

		mContext = context;
		initViews();
	}

	public MyProgressDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.component_loading);
		findViewById(R.id.rl_loading).setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		// Only outside touches are disabled, so the back key can still cancel the dialog.
		setCanceledOnTouchOutside(false);
	}
}
