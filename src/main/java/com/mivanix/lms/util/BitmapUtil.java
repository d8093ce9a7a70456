/*
 * Fetches one image over HttpURLConnection with optional cookie capture, and lazily shares a
 * single xUtils BitmapUtils instance.
 */
package com.mivanix.lms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.BitmapUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 图片工具
 */
public class BitmapUtil {
	private static BitmapUtils bitmapUtils;

	/** 下载图片（如验证码），响应的 Set-Cookie 写入 outCookies */
	public static Bitmap getBitmap(String url, StringBuffer outCookies) {
		try {
			HttpURLConnection conn = HttpPostUtil.open(url);
			InputStream in = conn.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (outCookies != null) {
					// Set-Cookie values are appended to outCookies after decoding. Any exception
					// along the way returns null.
					HttpPostUtil.readCookies(conn, outCookies);
				}
				return bitmap;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized BitmapUtils getBitmapUtils(Context context) {
		// Created once from the first context passed, then returned to every later caller.
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(context);
		}
		return bitmapUtils;
	}
}
