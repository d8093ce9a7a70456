/*
 * Application-wide startup: keeps a static handle to the application object, starts the push
 * library, registers an observer on the call log, and installs the crash handler. A background
 * thread also fetches the server's date-time and stores how far the local clock is ahead of it.
 * getInstance returns null until onCreate has run.
 */
package com.mivanix.lms;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import cn.jpush.android.api.JPushInterface;

import com.mivanix.lms.observer.CallStateObserver;
import com.mivanix.lms.util.CrashHandler;
import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application {	
    public static MyApplication mApp = null;
    private CallStateObserver mCallStateObserver;

    public static MyApplication getInstance() {
        return mApp;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the other startup steps run; until this line runs, getInstance returns
		// null.
		mApp = this;
		
		JPushInterface.setDebugMode(true); 	//set debug mode, the debug mode will print the log
		JPushInterface.init(this);     		// init Jpush
		
		mCallStateObserver = new CallStateObserver(this,null);
        Uri callContentUri = CallLog.Calls.CONTENT_URI;
        // With notifyForDescendants false, only changes reported for the call log URI itself reach
        // the observer, not those for rows below it.
        getContentResolver().registerContentObserver(callContentUri, false, mCallStateObserver);
        
        initErrorHandler();
        
        // 计算本地时间与服务器时间的差值
        new Thread(){
    		public void run(){
    			try{
    				// Gives this worker thread its own Looper so that code needing one can create
    				// handlers here; loop() is never called.
    				Looper.prepare();
    				String ret=HttpPostUtil.doGet(getApplicationContext(),"http://app.lmsvendor.example/LMSMobile/GetServerDateTime.ashx", null, null, null);	
    				System.out.println("ret="+ret);
    				if(ret!=null&&ret.length()>0){
    					 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                         Date dt = format.parse(ret);
                         // Positive when the device clock is ahead. A server time of 10:00:00 and
                         // a local time of 10:00:05 store 5000 ms. A reply not in yyyy-MM-dd
                         // HH:mm:ss form makes parse throw, and nothing is stored.
                         long difftime=System.currentTimeMillis()-dt.getTime();
    					 LMSUtil.setPreferences(getApplicationContext(), "TIME_DIFFERENCE", difftime);
    				}
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}.start();
	}	
    
	private void initErrorHandler(){
		CrashHandler handler = CrashHandler.getInstance();
		handler.initialize(this);  
	}

}
