/*
 * A dialog that pairs a DatePicker and a TimePicker so the user can pick a minute-precision
 * date-time within optional bounds. show(dateTime, min, max) parses the three strings, clamps the
 * start value into range, sets up both pickers and installs change listeners. The two listeners
 * share the lastYear..lastMinute fields. Each change is checked against the bounds together with
 * the other picker's current value, and an out-of-range change shows a toast and reverts to the
 * last accepted values. The OK button formats the picker values and passes them to the
 * OnDateTimeResultListener before dismissing.
 */
package com.mivanix.lms.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mivanix.lms.R;
import com.mivanix.lms.util.LMSUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerView extends Dialog implements View.OnClickListener {
	private String TAG = "DateTimePickerView";
	private OnDateTimeResultListener mListener;
	private Context mContext = null;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button positiveBtn;
	private Button negativeBtn;
	private String time;
	/**
	 * One pattern both parses show's inputs and formats the result, so callers pass and get back
	 * "yyyy-MM-dd HH:mm" strings.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Calendar calendar;
	/**
	 * Last accepted picker values, restored when a change falls out of range; the month is
	 * zero-based, as DatePicker uses it.
	 */
	private int lastYear = 0;
	private int lastMonth = 0;
	private int lastDay = 0;
	private int lastHour = 0;
	private int lastMinute = 0;
	
	/**
	 * Raw bound strings, kept for the toast text.
	 */
	private String minDateTime = "";
	private String maxDateTime = "";

	public DateTimePickerView(Context context) {
		super(context);
		//设置弹出框的布局
		this.setContentView(R.layout.date_dialog);
		mContext = context;
		
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		positiveBtn = (Button) findViewById(R.id.positiveButton);
		negativeBtn = (Button) findViewById(R.id.negativeButton);
		positiveBtn.setOnClickListener(this);
		negativeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Seconds and milliseconds from getInstance are not reset, but the format drops them.
		case R.id.positiveButton:
			//返回点击确定的时间
			calendar = Calendar.getInstance();
			calendar.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			time = sdf.format(calendar.getTime());
			// Without a listener the choice is discarded and the dialog just closes.
			if(mListener!=null){
				mListener.OnDateTimeResult(time);
			}
			this.dismiss();
			break;
		case R.id.negativeButton:
			this.dismiss();
			break;
		}
	}

	/**
	 * A null or empty bound, or one that fails to parse, leaves that side unbounded. An
	 * unparseable dateTime falls back to now.
	 */
	public void show(String dateTime, String min, String max) {
		Date maxDate = null;
		Date minDate = null;
		Date curDate = null;
		minDateTime = min;
		maxDateTime = max;
		
		if(!LMSUtil.strIsNull(minDateTime)){
			try {
				minDate = sdf.parse(min);
				minDate.setSeconds(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(!LMSUtil.strIsNull(maxDateTime)){
			try {
				maxDate = sdf.parse(maxDateTime);
				maxDate.setSeconds(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(!LMSUtil.strIsNull(dateTime)){
			try {
				curDate = sdf.parse(dateTime);
				curDate.setSeconds(0);
			} catch (Exception e) {
				e.printStackTrace();
				curDate = Calendar.getInstance().getTime();
			}
		}
		else{
			curDate = Calendar.getInstance().getTime();
			curDate.setSeconds(0);
		}
		
		// Max is applied before min, so if min is later than max the picker opens at min. E.g. a
		// requested 08:30 with a 09:00 minimum on the same day opens at 09:00.
		if(maxDate != null && maxDate.before(curDate)) curDate = maxDate;
		if(minDate != null && curDate.before(minDate)) curDate = minDate;
		
		
		// The date listener takes (max, min), while the time listener below takes (min, max).
		OnMyDateChangeListener dateListener = new OnMyDateChangeListener(maxDate, minDate);
		
		// Date.getYear counts from 1900 and getMonth is zero-based, which matches DatePicker's
		// month.
		int year = curDate.getYear() + 1900;
		int monthOfYear = curDate.getMonth();
		int dayOfMonth = curDate.getDate(); 
		
		// Seeding the last-accepted fields with the start value gives the listeners something to
		// revert to before any change.
		lastYear = year;
		lastMonth = monthOfYear;
		lastDay = dayOfMonth;
		
		datePicker.init(year, monthOfYear, dayOfMonth, dateListener);//初始默认时间
		
		int hourOfDay = curDate.getHours();
		int minute = curDate.getMinutes();
		
		lastHour = hourOfDay;
		lastMinute = minute;
		
		// The time is set before the time listener is attached, so this initial value is not
		// checked.
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minute);
		
		OnMyTimeChangeListener onTimeChangedListener = new OnMyTimeChangeListener(minDate, maxDate);
		timePicker.setOnTimeChangedListener(onTimeChangedListener);
		
		show();


	}

	public interface OnDateTimeResultListener {
		public void OnDateTimeResult(String dateTime);
	}

	public void setOnDateTimeResultListener(OnDateTimeResultListener listener) {
		mListener = listener;
	}
	
	private class OnMyDateChangeListener implements DatePicker.OnDateChangedListener{
		private Date maxDate = null;
		private Date minDate = null;
		
		public OnMyDateChangeListener(Date max, Date min){
			maxDate = max;
			minDate = min;
		}

		/**
		 * Combines the new date with the picker's current time. A value equal to a bound passes
		 * because before() is strict. Reverting with init registers this listener again.
		 */
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			cal.set(Calendar.MILLISECOND, 0);
			
			Date curDate = cal.getTime();
			curDate.setSeconds(0);
			if(minDate != null && curDate.before(minDate))
			{
				Toast.makeText(mContext, "请选择" + minDateTime + "以后的日期", Toast.LENGTH_SHORT).show();
				view.init(lastYear, lastMonth, lastDay, this);
			}
			else if(maxDate != null && maxDate.before(curDate))
			{
				Toast.makeText(mContext, "请选择" + maxDateTime + "以前的日期", Toast.LENGTH_SHORT).show();
				view.init(lastYear, lastMonth, lastDay, this);
			}
			else{
				lastYear = year;
				lastMonth = monthOfYear;
				lastDay = dayOfMonth;
			}
		}
		
	}
	
	public class OnMyTimeChangeListener implements TimePicker.OnTimeChangedListener {
		private Date minDate = null;
		private Date maxDate = null;
		
		public OnMyTimeChangeListener(Date min, Date max){
			maxDate = max;
			minDate = min;
		}
		
		/**
		 * Mirrors the date check using the picker's current date. A rejected time restores
		 * lastHour and lastMinute, which may fire this listener again with in-range values.
		 */
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			Calendar cal = Calendar.getInstance();
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hourOfDay, minute);
			cal.set(Calendar.MILLISECOND, 0);
			
			Date curDate = cal.getTime();
			curDate.setSeconds(0);
			if(minDate != null && curDate.before(minDate))
			{
				Toast.makeText(mContext, "请选择" + minDateTime + "以后的日期", Toast.LENGTH_SHORT).show();
				view.setCurrentHour(lastHour);
				view.setCurrentMinute(lastMinute);
			}				
	        else if(maxDate != null && maxDate.before(curDate))
	        {
	        	Toast.makeText(mContext, "请选择" + maxDateTime + "以前的日期", Toast.LENGTH_SHORT).show();
	        	view.setCurrentHour(lastHour);
				view.setCurrentMinute(lastMinute);
	        }
			else{
				lastHour = hourOfDay;
				lastMinute = minute;
			}
		}
	}
}
