/*
 * Shows the SMS templates of an SMSBean as swipeable pages, with a row of indicator dots, and
 * hands the chosen template to a listener. setSmsBean stores the bean, rebuilds the dots and
 * refreshes the pager; the adapter and the dot row both read the shared smsBean field. Swiping
 * highlights the matching dot. Send passes the template on the current page, or null, plus the
 * bean to the listener, then dismisses.
 */
package com.mivanix.lms.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.SMSBean;
import com.mivanix.lms.bean.SMSItemBean;
import com.mivanix.lms.util.LMSUtil;

public class SendSMSDialog extends Dialog{

	private SMSBean smsBean;
	
	private SmsSelectListener smsSelectListener;
	
	private LinearLayout layout_icon;
	
	private ViewPager vpSmsList;
	
	LayoutInflater layoutInflater;
	
	SMSAdapter adapter;
	
	public SendSMSDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.sendsmsdialog);
		layoutInflater=getLayoutInflater();
		layout_icon = (LinearLayout) this.findViewById(R.id.layout_icon);
		
		vpSmsList=(ViewPager)findViewById(R.id.vp_smsList);
		// Page selection drives the dot highlight, so the dots follow every swipe.
		vpSmsList.setOnPageChangeListener(new SMSPageChangeListener());
		
		adapter=new SMSAdapter();
		vpSmsList.setAdapter(adapter);
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				send();
			}
		});
	}

	/**
	 * Each call rebuilds the dots and pages right away from the new bean.
	 */
	public void setSmsBean(SMSBean smsBean) {
		this.smsBean = smsBean;
		initUI();
	}

	public void setOnSmsSelectedListener(SmsSelectListener smsSelectListener){
		this.smsSelectListener = smsSelectListener;
	}
	
	private void initUI(){
		// Clearing first keeps the dot count equal to the template count when a new bean is set;
		// with a null bean or list the row stays empty and getCount gives zero pages.
		layout_icon.removeAllViews();
		if (smsBean!=null && smsBean.getSmsList()!= null){
			int mgr=getContext().getResources().getDimensionPixelSize(R.dimen.smsdialog_pagedot_margin);
			// one page indicator dot per SMS template
			for (int i = 0; i < smsBean.getSmsList().size(); i++) {
				ImageView imageView = new ImageView(getContext());
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only dots after the first get a left margin, so spacing falls between dots;
				// three templates give two gaps.
				if (i != 0) {
					layoutParams.setMargins(mgr, 0, 0, 0);
				}
				imageView.setLayoutParams(layoutParams);
				layout_icon.addView(imageView);
			}
			
			// After a rebuild, the first dot is the highlighted one.
			changeDotFocus(0,layout_icon);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void send(){
		int index=vpSmsList.getCurrentItem();
		SMSItemBean sms = null;
		// With an empty list or an index past its end, sms stays null, yet the listener is still
		// called and the dialog still closes.
		if (!LMSUtil.checkListIsNull(smsBean.getSmsList()) && smsBean.getSmsList().size()>index){
			sms = smsBean.getSmsList().get(index);
		}
		if (smsSelectListener!=null)
			smsSelectListener.onSmsSelected(sms, smsBean);
		dismiss();
	}
	
	/**
	 * Only the child at selecedIndex gets the selected drawable; an index beyond the child count
	 * leaves every dot unselected. Every child is assumed to be an ImageView.
	 */
	private void changeDotFocus(int selecedIndex,LinearLayout layout_Dot) {
		int pageSize = layout_Dot.getChildCount();
		for (int i = 0; i < pageSize; i++) {
			ImageView imageView = (ImageView) layout_Dot.getChildAt(i);
			if (i == selecedIndex) {
				imageView.setImageResource(R.drawable.ic_sms_sel);
			} else {
				imageView.setImageResource(R.drawable.ic_sms_nosel);
			}
		}
	}
	
	public interface SmsSelectListener{
		public void onSmsSelected(SMSItemBean sms,SMSBean smsbean);
	}
	
	class SMSAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return (smsBean!=null && smsBean.getSmsList()!=null) ?smsBean.getSmsList().size():0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own root view, as returned by instantiateItem.
			return view==object;
		}
		@Override
		public int getItemPosition(Object object) {
			// Every page is rebuilt on notifyDataSetChanged, so a new bean shows its own templates.
			return POSITION_NONE;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			// getCount bounds position, so get(position) stays within the list.
			View view=layoutInflater.inflate(R.layout.item_sms, null);
			SMSItemBean sms = smsBean.getSmsList().get(position);
			TextView txt_title=(TextView)view.findViewById(R.id.txt_title);
			TextView txt_Content=(TextView)view.findViewById(R.id.txt_content);
			int typeId = sms.getTypeId();
			String title;
			// Type ids 2 and 3 each get their own fixed title; any other id, such as 0 or 1, gets
			// the fallback title.
			switch(typeId){
			case 2:
				title = "自定义模板1";
				break;
			case 3:
				title = "自定义模板2";
				break;
			default:
				title = "默认模板";
				break;
			}
			txt_title.setText(title);
			txt_Content.setText(sms.getContent());
			// The page is added to the vpSmsList field, which is the pager this adapter is
			// attached to.
			vpSmsList.addView(view);
			return view;
		}
	}

	class SMSPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			changeDotFocus(position,layout_icon);
		}
		
	}
}
