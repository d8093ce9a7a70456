/*
 * Formats and parses local date-time text in the "yyyy-MM-dd HH:mm:ss" layout and turns a past
 * timestamp into short Chinese relative labels. The two public relative methods read the current
 * time and cut the input to its first 19 characters. They then pass both strings to a private
 * formatter. That formatter finds local midnight today and steps back one and two days to choose
 * today, yesterday, the day before, or a month-day fallback. formatTimeAgo instead buckets the
 * minute gap between two given strings. The static formatters serve the current-time getters,
 * while the parse helpers build a new formatter on each call.
 */
package com.mivanix.lms.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/**
	 * Static formatter instances shared by every caller of the getters below; each getter formats
	 * through one of these rather than a new instance.
	 */
	public static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat date_formatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static final SimpleDateFormat year_formatter = new SimpleDateFormat(
			"yyyy");

	public static final SimpleDateFormat month_datetime_formatter = new SimpleDateFormat(
			"MM-dd HH:mm:ss");

	
	public DateUtil(){
		
	}

	/**
	 * 获取当前月份和时间，格式 MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String getCurrentMonthDateTime() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return month_datetime_formatter.format(curDate);
	}
	
	/**
	 * 今天：
	 * 	XX秒前、XX分钟前、XX小时前
	 * 昨天：
	 * 	昨天 17:17
	 * 前天：
	 * 	前天 17:17
	 * 更早：
	 * 	08-07 17:17
	 * @param dateStringFrom
	 * @return
	 * @throws ParseException
	 */
	public static String relativeToNow(String dateStringFrom)
			throws ParseException {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

        // Only the first 19 characters, the exact length of "yyyy-MM-dd HH:mm:ss", are kept, so a
        // value with a trailing fractional-second suffix still parses.
        if (dateStringFrom.length()>19) {
            dateStringFrom = dateStringFrom.substring(0, 19);
        }
        // Now is rendered in the same pattern as the input, so both sides reach the formatter at
        // whole-second precision.
        String dateStringTo = df.format(now);
		return formatRelativeDateTime(dateStringFrom, dateStringTo);
	}
	
	/**
	 * 相对现在的时间,简短的显示
	 * 	今天、昨天、前天
	 * 更早的显示为月日，如 08-07
	 * @param dateStringFrom
	 * @return
	 * @throws ParseException
	 */
	public static String relativeToShortNow(String dateStringFrom)
			throws ParseException {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		if(dateStringFrom.length()>19){
			dateStringFrom = dateStringFrom.substring(0, 19);
		}
		String dateStringTo = df.format(now);
		
		return formatRelativeDate(dateStringFrom,dateStringTo);
	}
	
	/**
	 * 格式化日期，仅到日，例如，今天，昨天
	 * @param dateStringFrom
	 * @param dateStringNow
	 * @return
	 * @throws ParseException
	 */
	private static String formatRelativeDate(String dateStringFrom,
			String dateStringNow) throws ParseException{
		
		String rsStr = "";
		Date dateFrom = strToDate(dateStringFrom);
		Date dateNow = strToDate(dateStringNow);
		
		// strToShortDate reads only the leading yyyy-MM-dd part; malformed input throws
		// ParseException here as well as in the two parses above.
		Date dateFromShort = strToShortDate(dateStringFrom);
		Date tempDate = new Date();
		// setHours, setMinutes and setSeconds leave the milliseconds of now in place, so the
		// format-then-parse round trip below is what yields exact local midnight.
		tempDate.setHours(0);
		tempDate.setMinutes(0);
		tempDate.setSeconds(0);
		
		SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd");
		dateStringNow = smp.format(tempDate);
		tempDate = smp.parse(dateStringNow);
		
	    // 今天0点以后的，今天
	    if (dateFrom.after(tempDate)||dateFrom.compareTo(tempDate) == 0) {
	    	// Anything at or after midnight today is labelled today, including a time later than
	    	// now.
	    	rsStr = "今天";
	        return rsStr;
	    }
	    
	    // 昨天0点以后的
	    tempDate = new Date(tempDate.getTime()-24*60*60*1000);
	    // tempDate is now midnight yesterday; 24*60*60*1000 = 86,400,000 ms fits in an int, so the
	    // subtraction does not overflow.
	    if (((dateFrom.getTime() - tempDate.getTime()) >= 0)) {
	    	// The yesterday and day-before labels carry a trailing space that the today label
	    	// lacks.
	    	rsStr = "昨天 ";
	        return rsStr;
	    }
	    
	    // 前天0点以后的
	    tempDate = new Date(tempDate.getTime()-24*60*60*1000);
	    if (((dateFrom.getTime() - tempDate.getTime()) >= 0)) {
	    	rsStr = "前天 ";
	        return rsStr;
	    }
	    if(rsStr.equals("")){
	    	// Date months are zero-based, hence the +1; month index 7 and day 7 give "08-07".
	    	rsStr = String.format("%1$02d-%2$02d",dateFrom.getMonth()+1,dateFrom.getDate());
	    }
	    
	    return rsStr;
	}
	
	/**
	 * 格式化日期，到分钟：今天显示几秒前、几分钟前、几小时前，昨天、前天显示昨天几点、前天几点，更早显示月日时分
	 * @param dateStringFrom
	 * @param dateStringNow
	 * @return
	 * @throws ParseException
	 */
	private static String formatRelativeDateTime(String dateStringFrom,
			String dateStringNow) throws ParseException {
		String rsStr = "";
		Date dateFrom = strToDate(dateStringFrom);
		Date dateNow = strToDate(dateStringNow);
		
		Date dateFromShort = strToShortDate(dateStringFrom);
		Date tempDate = new Date();
		tempDate.setHours(0);
		tempDate.setMinutes(0);
		tempDate.setSeconds(0);
		
		SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd");
		dateStringNow = smp.format(tempDate);
		tempDate = smp.parse(dateStringNow);
		
		// 今天0点以后的
	    if (dateFrom.after(tempDate)||dateFrom.compareTo(tempDate) == 0) {
	    	String s = "";
	    	// Whole seconds elapsed, truncated; 125 s gives 125/60 = 2 minutes, and 3725 s reaches
	    	// the hours branch as 3725/60/60 = 1 hour.
	    	long sec = dateNow.getTime()-dateFrom.getTime();
	    	sec /=1000;
	    	if(sec <60){
	    		// A from-time equal to or later than now gives zero or negative seconds, which is
	    		// clamped to 1 so the label never shows 0 or a negative count.
	    		if (sec < 1) {
	    			sec = 1;
				}
	    		s=sec + "秒前";
	    	} else if(sec<3600){
	    		s=(int)sec/60 + "分钟前";
	    	}else{
	    		s = (int)sec/60/60+ "小时前";
	    	}
	    	
	        return s;
	    }
		
		// 昨天0点以后的
		tempDate = new Date(tempDate.getTime() - 24 * 60 * 60 * 1000);
		if (((dateFrom.getTime() - tempDate.getTime()) >= 0)) {
			// Hours and minutes are zero-padded to two digits: 9 and 5 give "昨天 09:05".
			rsStr = String.format("昨天 %1$02d:%2$02d",
					dateFrom.getHours(), dateFrom.getMinutes());
			return rsStr;
		}

		// 前天0点以后的
		tempDate = new Date(tempDate.getTime() - 24 * 60 * 60 * 1000);
		if (((dateFrom.getTime() - tempDate.getTime()) >= 0)) {
			rsStr = String.format("前天 %1$02d:%2$02d",
					dateFrom.getHours(), dateFrom.getMinutes());
			return rsStr;
		}
		if (rsStr.equals("")) {
			 // Older times show month, day, hour and minute as "MM-dd HH:mm", with the month
			 // shifted from zero-based as above.
			 rsStr =
			 String.format("%1$02d-%2$02d %3$02d:%4$02d",dateFrom.getMonth()+1,
			 dateFrom.getDate(),dateFrom.getHours(),dateFrom.getMinutes());
		}

		return rsStr;
	}
	
	/**
	 * Unlike relativeToNow, both ends come from the caller and no truncation is applied, so each
	 * string must parse with the full pattern.
	 */
	public static String formatTimeAgo(String dateStringFrom,
			String dateStringNow) throws ParseException {
		String rsStr = "";
		Date dateFrom = strToDate(dateStringFrom);
		Date dateNow = strToDate(dateStringNow);
		// 分钟数
		int min = (int) ((dateNow.getTime() - dateFrom.getTime()) / 60000);
		if (min < 60) {
			rsStr = min + "分钟前";
		} else if (min < 60 * 24) {// 一天内
			rsStr = min / 60 + "小时前";
		} else if (min < 60 * 24 * 30) {// 一个月内
			rsStr = min / 60 / 24 + "天前";
		} else if (min < 60 * 24 * 30 * 12) {// 12个月内
			// Months count as 30 days and years as 12 of those: 600,000 minutes gives 600000/60/24
			// = 416 days, /30 = 13, /12 = 1 year.
			rsStr = min / 60 / 24 / 30 + "月前";
		} else {
			rsStr = min / 60 / 24 / 30 / 12 + "年前";
		}
		// A negative gap first lands in the minutes branch, since any negative value is below 60,
		// and is then overridden with zero minutes.
		if(min<0){
			rsStr = "0分钟前";
		}
		return rsStr;
	}

	/**
	 * A new formatter per call; SimpleDateFormat is lenient by default, so out-of-range fields
	 * roll over instead of failing, and text not matching the layout throws ParseException.
	 */
	public static Date strToDate(String strDate) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date strtodate = df.parse(strDate);
		return strtodate;
	}
	
	/**
	 * parse(String) need not consume the whole string, so the time part after the date is ignored.
	 */
	private static Date strToShortDate(String strDate) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date strtodate = df.parse(strDate);
		
		return strtodate;
	}
	
	/**
	 * 获取当前时间,格式:yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String getCurrentTime() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/**
	 * 获取当前日期,格式:yyyy-MM-dd
	 * 
	 * @return
	 */
	public static String getCurrentDateTime() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return date_formatter.format(curDate);
	}
	
	/**
	 * 格式化日期
	 * @param date 日期类型时间
	 * @return 返回格式：yyyy-MM-dd
	 */
	public static String getDateTime(Date date){
		// The time of day is dropped from the returned text.
		return date_formatter.format(date);
	}

	/**
	 * 获取当前年份,格式:yyyy
	 * 
	 * @return
	 */
	public static String getCurrentYear() {
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return year_formatter.format(curDate);
	}
}
