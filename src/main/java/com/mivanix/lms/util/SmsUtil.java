package com.mivanix.lms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mivanix.lms.bean.SMSBean;
import com.mivanix.lms.bean.SMSItemBean;
import com.mivanix.lms.view.SendSMSDialog;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsUtil extends ContentObserver implements
		SendSMSDialog.SmsSelectListener {// 发送短信有关

	/**
	 * Time of the last processed queued message. Notifications that arrive within 3 s of it are
	 * dropped before any column is read.
	 */
	private static long lastCheckTime = 0;
	private Context mContext;
	private static String lastPhone;
	private static SMSBean lastSms = null;
	private static SMSItemBean lastSelectedSms = null;
	/**
	 * Static, so a listener set through any instance gets onSent for reports made by every
	 * instance.
	 */
	private static SMSListener mListener = null;
	private Object tag = null;

	/**
	 * Registers for the whole SMS provider tree (descendants true) as soon as it is built; the
	 * matching unregister happens only in finalize.
	 */
	public SmsUtil(Handler handler, Context context) {
		super(handler);
		mContext = context;
		mContext.getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, this);
	}

	@Override
	public void onChange(boolean selfChange) {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = null;// 光标
		// 读取待发送队列中最新的一条短信
		try {
			// A null cursor throws at moveToNext and is caught below. The early return inside the
			// try still closes the cursor in finally.
			cursor = resolver
					.query(Uri.parse("content://sms/queued"),
							new String[] { "date", "address", "body", "_id" },
							null, null, "_id desc limit 1");// 按id排序，取最新一条
			if (cursor.moveToNext()) {
				long now = System.currentTimeMillis();
				if (now - lastCheckTime < 3 * 1000) {
					return;
				}

				long date = cursor.getLong(0);
				String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(date));
				// Spaces and dashes are removed and the number is cut to 11 characters before the
				// lastPhone comparison, e.g. "0001-111-2222-3" becomes "000111122223" and then
				// "00011112222".
				String address = cursor.getString(1).replaceAll(" ", "")
						.replaceAll("-", "");
				String body = cursor.getString(2);
				String _id = cursor.getString(3);
				System.out.println("lida:" + dateStr + " " + address + " "
						+ body);
				System.out.println("lida:_id=" + _id);
				if (address.length() > 11)
					address = address.substring(0, 11);
				// Only a match with the number from the last sendSMS call reports success. If no
				// bean or item was kept, postSmsStatus returns without sending anything.
				if (address.equals(lastPhone))
					try {// 短信发送成功
						postSmsStatus(lastSms, lastSelectedSms, 0);
					} catch (Exception e) {
					}
				
				lastCheckTime = now;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception e) {
				}
		}

	}

	/**
	 * The tag is kept on this instance and handed back in onSent. If the JSON cannot be parsed, or
	 * parses to null so getMobile throws, a toast is shown and no dialog opens; lastPhone then
	 * keeps the passed number.
	 */
	public void sendSMS(String PhoneNumber, String Message, Object tag) {
		lastPhone = PhoneNumber;
		this.tag = tag;
		Gson gson = new Gson();
		SMSBean sms = null;
		try {
			sms = gson.fromJson(Message, SMSBean.class);
			lastSms = sms;
			lastPhone = sms.getMobile();
		} catch (Exception e) {
			Toast.makeText(mContext, "json不合法，发送失败！", Toast.LENGTH_LONG).show();
			return;
		}

		SendSMSDialog smsdialog = new SendSMSDialog(mContext);
		smsdialog.setSmsBean(sms);
		smsdialog.setOnSmsSelectedListener(this);
		smsdialog.show();
	}

	@Override
	protected void finalize() throws Throwable {
		mContext.getContentResolver().unregisterContentObserver(this);
		super.finalize();
	}

	public static interface SMSListener {
		void onSent(String PhoneNumber, String Message, Object tag);
	}

	public void setSMSListener(SMSListener listener) {
		mListener = listener;
	}

	@Override
	public void onSmsSelected(SMSItemBean selectedItem, SMSBean sms) {
		lastSelectedSms = selectedItem;
		Uri smsToUri = Uri.parse("smsto:" + sms.getMobile());

		Intent it = new Intent();

		it.setAction(Intent.ACTION_SENDTO);
		if (selectedItem != null)
			it.putExtra("sms_body", selectedItem.getContent());
		it.setType("vnd.android-dir/mms-sms");

		it.setData(smsToUri);
		mContext.startActivity(it);
		
		//短信弹框后，上报未发送的状态
		postSmsStatus(sms, selectedItem, -1);
	}

	// smsStatus:短信发送状态，-1:未发送,0:成功
	private void postSmsStatus(final SMSBean sms, final SMSItemBean smsItem,
			final int status) {
		// A null item, as when the dialog returns no selection, means no report for either status.
		if (sms == null || smsItem == null)
			return;
		try {
			// The request runs on a new thread, so onSent is called on that worker thread rather
			// than the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = "https://app.lms.example/lmsmobile/ContactLog.ashx";
					url += "?leadid=" + encodeParam(sms.getLeadId());
					url += "&leadtype=" + encodeParam(sms.getLeadType());
					url += "&apptype=2";
					url += "&status=" + status;
					url += "&typeid=" + encodeParam(smsItem.getTypeId());
					url += "&userid=" + encodeParam(sms.getUserId());
					try {

						// The value saved under LMS_COOKIE is sent as the cookie of the GET
						// request.
						String cookie = LMSUtil.getPreferences(mContext,
								"LMS_COOKIE");
						String retValue = HttpPostUtil.doGet(mContext, url,
								null, cookie, null);
						Log.d("postSmsStatus", retValue);
						// The listener hears only about status-0 reports, and only when the
						// request returned without throwing.
						if (status == 0 && mListener != null)
							mListener.onSent(sms.getMobile(),
									smsItem.getContent(), tag);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * String.valueOf turns null into "null", which is then sent literally; a value like "a b"
	 * becomes "a+b". UTF-8 is a standard charset, so the empty fallback is not reached in
	 * practice.
	 */
	private static String encodeParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
