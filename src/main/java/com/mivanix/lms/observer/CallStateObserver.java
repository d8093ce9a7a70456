/*
 * Watches the call log and matches new entries against the "incoming_calls" preference, a list of
 * numbers each ending in a comma, which the constructor clears. On each change it walks the log in
 * CallLog's default order. A listed number logged as missed is removed from the list. A listed
 * incoming call is also removed, and if it has a nonzero duration a message is posted one second
 * later. That message opens the latest notice's detail screen when the user is logged in and a
 * notice exists, the main screen when no notice exists, or the login screen when not logged in.
 */
package com.mivanix.lms.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.TextUtils;

import com.mivanix.lms.activity.AC_Detail;
import com.mivanix.lms.activity.AC_Login;
import com.mivanix.lms.activity.AC_Main;
import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.db.dao.NoticeDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.LMSUtil;

import org.json.JSONObject;

public class CallStateObserver extends ContentObserver{	
	private Context mContext;
	private NoticeDAO mNoticeDao;
    /**
     * Of these columns, onChange reads only type, number and duration.
     */
    public static final String[] PROJECT = 
        { "name","number", "type", "new", "date", "duration" };
	public CallStateObserver(Context context,Handler handler) {
		super(handler);
		mContext = context;
		mNoticeDao = new NoticeDAO(new LMSSQLiteOpenHelper(mContext, Notice.class));
		// Clearing the list at start means numbers stored before this observer existed are not
		// matched.
		LMSUtil.setPreferences(mContext, "incoming_calls", "");
	}
	
	private final static int INCOMING_CALL_MSG = 1;
	/**
	 * A no-argument Handler runs on the Looper of the thread that builds this observer.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INCOMING_CALL_MSG:
				try {
					String isLogin = LMSUtil.getPreferences(mContext, "isLogin");
					Intent i = new Intent();
					// isLogin "1" marks a logged-in user.
					if (!LMSUtil.strIsNull(isLogin) && isLogin.equals("1")) {
						msg.obj.toString();
						Notice lastNotice = mNoticeDao.findLatestNotice();

						if (lastNotice != null) {
							i.setClass(mContext, AC_Detail.class);
							i.putExtra("oid", lastNotice.getNoticeId());
							i.putExtra("FromDoubleCall", true);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
						} else {
							i.setClass(mContext, AC_Main.class);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					} else {
						// The login screen receives a JSON extra with GoBackDepth 20.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("GoBackDepth", 20);
						i.putExtra("JSON", jsonObject.toString());
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setClass(mContext, AC_Login.class);
					}

					mContext.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

    @Override
    public void onChange(boolean selfChange) {
    	String storeCalls = LMSUtil.getPreferences(mContext, "incoming_calls");
    	// The log is queried only while some number is waiting.
    	if(!TextUtils.isEmpty(storeCalls)){
    		Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECT, null, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);
    		if(cursor!=null){
    			if(cursor.moveToFirst()){
    				// The loop re-reads the preference on every row and stops once no numbers are
    				// left.
    				do{
    					int type = cursor.getInt(cursor.getColumnIndex("type"));
    					String number = cursor.getString(cursor.getColumnIndex("number"));
    					long duration = cursor.getLong(cursor.getColumnIndex("duration"));
    					boolean isHandleCall = false;
    					// The match looks for the number followed by a comma; for example, stored
    					// "138,139," and number "139" find "139,".
    					if(storeCalls.indexOf(number+",")>-1){
    						isHandleCall = true;
    					}
    					if(isHandleCall){
    						switch(type){
    						case CallLog.Calls.INCOMING_TYPE:
    							// The refreshed list comes back from removeStoreCalls, so
    							// storeCalls stays in step with the preference.
    							storeCalls = this.removeStoreCalls(number);
    							if(duration>0){
    								Message msg = Message.obtain();
    								msg.what = INCOMING_CALL_MSG;
    								msg.obj = number;
    								// Any earlier pending jump is removed, so only the latest
    								// answered call opens a screen; returning right away leaves
    								// other listed numbers for later changes.
    								mHandler.removeMessages(INCOMING_CALL_MSG);
    								mHandler.sendMessageDelayed(msg, 1000);//延迟一秒跳转页面
    								cursor.close();
    								return;
    							}
    							break;
    						case CallLog.Calls.OUTGOING_TYPE:
    	
    							break;
    						case CallLog.Calls.MISSED_TYPE:
    							storeCalls = this.removeStoreCalls(number);
    							break;
    						}
    					}
    				}while(!TextUtils.isEmpty(LMSUtil.getPreferences(mContext, "incoming_calls"))&&cursor.moveToNext());
    			}
    			cursor.close();
    		}
    	}
    }
    
    /**
     * Reads the list from preferences rather than a caller's copy and removes every occurrence of
     * the number with its comma, then saves it; for example, "138,139," minus "139" gives "138,".
     */
    private String removeStoreCalls(String call){
    	String storeCalls = LMSUtil.getPreferences(mContext, "incoming_calls");
    	storeCalls = storeCalls.replace(call+",", "");
    	LMSUtil.setPreferences(mContext, "incoming_calls", storeCalls);
    	return storeCalls;
    }
}
