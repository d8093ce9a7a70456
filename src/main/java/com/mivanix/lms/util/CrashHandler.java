/*
 * Process-wide singleton installed as the default uncaught-exception handler. It keeps the handler
 * it replaced and passes each crash on to it after trying to post the stack trace.
 */
package com.mivanix.lms.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * 未捕获异常处理：把异常堆栈上报到 LMSConfig.CRASH_GATHER_URL，再交给原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when already installed keeps defaultHandler from pointing back at this handler,
		// which would make it call itself.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", LMSConfig.CRASH_APP_ID);
		params.put("error", trace.toString());
		// 主线程不能访问网络，在工作线程上报，最多等待几秒
		Thread sender = new Thread() {
			public void run() {
				try {
					HttpPostUtil.doPostHttps(LMSConfig.CRASH_GATHER_URL, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		sender.start();
		try {
			// Waits at most 5000 ms for the report, then goes on to the saved handler whether or
			// not the report finished.
			sender.join(5000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag.
			Thread.currentThread().interrupt();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
