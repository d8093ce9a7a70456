/*
 * Static helpers used across the app: shared-preference access under one private file, device and
 * version lookups, a network check, hashing and reversible encodings, string slicing, date
 * reformatting and screen-size arithmetic. Methods that read device state through
 * MyApplication.getInstance() need the application object to exist. Most failures come back as an
 * empty string, zero, null or the unchanged input, while MD5 rethrows as RuntimeException.
 */
package com.mivanix.lms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.mivanix.lms.MyApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 公共工具方法
 */
public class LMSUtil {

	/** 配置文件名 */
	private static final String PREFERENCES_NAME = "lms_preferences";
	/** 密码保存时异或用的密钥（只改动每个字符的低5位，结果仍是可保存的字符） */
	private static final char[] XOR_KEY = { 0x0B, 0x13, 0x05, 0x1C, 0x09, 0x16 };
	/** .NET 的 DateTime.Ticks 在 1970-01-01 时的值 */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;

	public static boolean strIsNull(String str) {
		// Whitespace-only strings also count as null: "  " gives true.
		return str == null || str.trim().length() == 0;
	}

	public static boolean checkListIsNull(List<?> list) {
		return list == null || list.isEmpty();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** 未保存的键返回空串 */
	public static String getPreferences(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	/** value 为 null 时删除该键 */
	public static void setPreferences(Context context, String key, String value) {
		SharedPreferences.Editor editor = preferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// commit writes synchronously and returns only after the preference file is saved.
		editor.commit();
	}

	public static void setPreferences(Context context, String key, long value) {
		setPreferences(context, key, String.valueOf(value));
	}

	public static String getVersionName() {
		// Uses the application context and returns "" if the package info can't be read.
		PackageInfo info = packageInfo(MyApplication.getInstance());
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** 手机串号，无权限读取时使用 ANDROID_ID */
	public static String getPhoneImei() {
		Context context = MyApplication.getInstance();
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			imei = null;
		}
		// A device id that is null, blank or unreadable falls back to ANDROID_ID.
		if (strIsNull(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	/** 本机唯一标识（首次生成后保存） */
	public static String getUniqueCode(Context context) {
		String code = getPreferences(context, "openudid");
		if (strIsNull(code)) {
			// A random UUID without dashes (32 hex characters), stored under openudid so later
			// calls return the same value.
			code = UUID.randomUUID().toString().replace("-", "");
			setPreferences(context, "openudid", code);
		}
		return code;
	}

	public static String getPhoneIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Returns the first non-loopback IPv4 address in interface order, or "" when
					// there is none or an error occurs.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean netIsValidate(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// True only when an active network exists and is connected.
		return info != null && info.isConnected();
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte is masked to 0–255 and printed as two lowercase hex digits, so the
				// result has 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 当前时间的 .NET Ticks */
	public static String getTicks() {
		// One millisecond is 10000 ticks of 100 ns, so 1000 ms gives 10000000 plus the epoch
		// offset.
		return String.valueOf(System.currentTimeMillis() * 10000 + TICKS_AT_EPOCH);
	}

	/** 异或加密，再调用一次即解密 */
	public static String encodeUseXORS(String str) {
		if (str == null) {
			return null;
		}
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Key characters repeat by index modulo the key length. XOR with the same key undoes
			// itself, so encodeUseXORS(encodeUseXORS(s)) equals s.
			chars[i] = (char) (chars[i] ^ XOR_KEY[i % XOR_KEY.length]);
		}
		return new String(chars);
	}

	/** 登录时密码的传输编码 */
	public static String changeChar(String str) {
		if (str == null) {
			return null;
		}
		try {
			// Encodes the UTF-8 bytes as Base64 without line breaks. On an encoding error the
			// input is returned unchanged.
			return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return str;
		}
	}

	public static String delHTMLTag(String html) {
		if (html == null) {
			return "";
		}
		// Removes everything from < to the next >, so "<b>hi</b> " becomes "hi".
		return html.replaceAll("<[^>]*>", "").trim();
	}

	/** 取 start 与其后第一个 end 之间的内容 */
	public static String getString(String text, String start, String end) {
		if (text == null) {
			return "";
		}
		int begin = text.indexOf(start);
		if (begin < 0) {
			return "";
		}
		begin += start.length();
		int finish = text.indexOf(end, begin);
		// For "a[x]b" with "[" and "]" the result is "x". With no end after start it returns the
		// rest of text, and a missing start gives "".
		return finish < 0 ? text.substring(begin) : text.substring(begin, finish);
	}

	/** 把 start 与其后第一个 end 之间的内容换成 value */
	public static String replaceString(String text, String start, String end, String value) {
		int begin = text.indexOf(start);
		if (begin < 0) {
			return text;
		}
		begin += start.length();
		int finish = text.indexOf(end, begin);
		// "a[x]b" with value "y" becomes "a[y]b". With no end marker, everything after start is
		// replaced by value, and a missing start returns text unchanged.
		return text.substring(0, begin) + value + (finish < 0 ? "" : text.substring(finish));
	}

	public static String getDateDetail(String time, String pattern) {
		return reformat(time, pattern, "yyyy-MM-dd HH:mm");
	}

	public static String getDateSimple(String time, String pattern) {
		return reformat(time, pattern, "HH:mm");
	}

	private static String reformat(String time, String pattern, String target) {
		try {
			// Parses time with pattern and prints it in the target format. If parsing fails, the
			// input is returned as it is.
			return new SimpleDateFormat(target).format(new SimpleDateFormat(pattern).parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	/** n 天前的日期，yyyy-MM-dd */
	public static String getDaysBefore(int days) {
		Calendar calendar = Calendar.getInstance();
		// A negative count moves the date forward instead.
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/** 屏幕宽度相对设计宽度 720 的比例 */
	public static float getDisplayRate(Context context) {
		// A screen 1080 pixels wide gives 1.5.
		return context.getResources().getDisplayMetrics().widthPixels / 720f;
	}

	public static int px2dip(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds half up: 90 px at density 3.0 gives 30.
		return (int) (px / density + 0.5f);
	}
}
