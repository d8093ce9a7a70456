/*
 * Runs on the IntentService worker thread and creates the file and photo directories, including
 * any missing parents.
 */
package com.mivanix.lms.service;

import android.app.IntentService;
import android.content.Intent;

import com.mivanix.lms.util.LMSConfig;

import java.io.File;

/**
 * 启动时准备本地数据目录（图片下载等需要）。
 */
public class InitDataService extends IntentService {

	public InitDataService() {
		super("InitDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new File(LMSConfig.FILEDIR).mkdirs();
		new File(LMSConfig.PHOTODIR).mkdirs();
	}
}
