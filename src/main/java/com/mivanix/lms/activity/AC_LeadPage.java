/*
 * Full-screen introduction screen that pages through three inflated layouts with a ViewPager. The
 * pages, the indicator container and an initially empty indicator list are handed to LeadAdapter.
 * The page-change listener then highlights the indicator matching the selected page.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivanix.lms.R;

import java.util.ArrayList;
import java.util.List;

public class AC_LeadPage extends Activity {
	ViewPager mPager;
	LeadAdapter mAdapter;
	private List<View> pageViews;
	private List<ImageView> imageViews;
	private ViewGroup group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window calls come before setContentView, because window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置窗口全屏
		
		setContentView(R.layout.activity_lead);
		
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.activity_lead_page_1, null));
		pageViews.add(inflater.inflate(R.layout.activity_lead_page_2, null));
		pageViews.add(inflater.inflate(R.layout.activity_lead_page_3, null));

		mPager = (ViewPager) findViewById(R.id.pager);
		group = (ViewGroup) findViewById(R.id.page_area);

		// onPageSelected indexes this list by page number, so it must hold one indicator per page
		// by the time a page is selected.
		imageViews = new ArrayList<ImageView>();
		mAdapter = new LeadAdapter(this, pageViews, group, imageViews);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(onPageChange);

	}

	ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// For position 1 of three pages, indicator 1 gets the focused background and
			// indicators 0 and 2 get the plain one.
			for (int i = 0; i < pageViews.size(); i++) {
				if (i == position) {
					imageViews.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					imageViews.get(i).setBackgroundResource(R.drawable.page_indicator);
				}
			}			
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
					
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

}
