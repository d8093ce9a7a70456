/*
 * Sends a GET to the given URL with no params or cookie. When LMSUtil.strIsNull says the reply is
 * non-empty, it copies the reply into the caller's buffer and returns 1. An empty reply or any
 * exception returns -1.
 */
package com.mivanix.lms.business;

import android.content.Context;

import com.mivanix.lms.util.HttpPostUtil;
import com.mivanix.lms.util.LMSUtil;

/**
 * 双呼跳转业务
 * ClassName: DoubleCallBusiness <br/>
 *
 */
public class DoubleCallBusiness {
	
	/**
	 * 根据URL执行双呼外呼操作
	 * 
	 * @param url
	 * @param doubleCallFinishBuffer 接收返回内容
	 * @return
	 *  1：成功
	 *  -1：返回为空或请求出错
	 */
	public static int doDoubleCallJump(Context context, String url, StringBuffer doubleCallFinishBuffer) {
		int result = -1;
		try {
			String strResult = HttpPostUtil.doGet(context, url, null, null, null);
			if (!LMSUtil.strIsNull(strResult)) {
				if (null != doubleCallFinishBuffer) {
					// The buffer is cleared so it holds only this reply, and it is left untouched
					// when the reply is empty.
					doubleCallFinishBuffer.delete(0, doubleCallFinishBuffer.length());
					doubleCallFinishBuffer.append(strResult);
				}
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	
}
