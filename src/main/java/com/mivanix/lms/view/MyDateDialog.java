/*
 * A DatePickerDialog that refuses days outside optional "yyyy-MM-dd" bounds. Each change is
 * compared at midnight with the parsed bounds. An out-of-range day shows a toast and is rolled
 * back with updateDate to the last accepted day. Only an accepted day reaches the parent's
 * onDateChanged.
 */
package com.mivanix.lms.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.Toast;

import com.mivanix.lms.util.LMSUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDateDialog extends DatePickerDialog {
	private Date minDate = null;
	private Date maxDate = null;
	private Context context = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private int lastYear = 0;
	private int lastMonth = 0;
	private int lastDay = 0;

	/**
	 * maxDate comes before minDate in the parameters. A null, empty or unparseable bound leaves
	 * that side open.
	 */
	public MyDateDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, String maxDate, String minDate) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		this.context = context;
		lastYear = year;
		lastMonth = monthOfYear;
		lastDay = dayOfMonth;
		if (!LMSUtil.strIsNull(maxDate)) {
			try {
				this.maxDate = sdf.parse(maxDate);
				this.maxDate.setSeconds(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!LMSUtil.strIsNull(minDate)) {
			try {
				this.minDate = sdf.parse(minDate);
				this.minDate.setSeconds(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Both the candidate and the bounds sit at midnight and before() is strict, so the bound
		// day itself is accepted at either end.
		cal.set(year, month, day, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date curDate = cal.getTime();
		curDate.setSeconds(0);
		if (minDate != null && curDate.before(minDate)) {
			Toast.makeText(context,
					"请选择" + sdf.format(minDate) + "以后的日期", Toast.LENGTH_SHORT)
					.show();
			updateDate(lastYear, lastMonth, lastDay);
		} else if (maxDate != null && maxDate.before(curDate)) {
			Toast.makeText(context,
					"请选择" + sdf.format(maxDate) + "以前的日期", Toast.LENGTH_SHORT)
					.show();
			updateDate(lastYear, lastMonth, lastDay);
		} else {
			lastYear = year;
			lastMonth = month;
			lastDay = day;
			super.onDateChanged(view, year, month, day);
		}

	}
}
