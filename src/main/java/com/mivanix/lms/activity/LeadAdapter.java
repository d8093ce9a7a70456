/*
 * Pages the onboarding screens in a ViewPager. The constructor derives size ratios from the
 * display rate and builds one indicator dot per page. instantiateItem adds each prebuilt page view
 * and scales its image, text margins and font. The third page also sizes a begin button that marks
 * onboarding done in isfirst_install, opens login and finishes the host, so the Context passed in
 * must be an Activity.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;

import java.util.List;

/**
 * 引导页适配器
 */
public class LeadAdapter extends PagerAdapter {
	public LeadAdapter(Context context, List<View> pageViews, ViewGroup dotsView, List<ImageView> imageViews) {
		super();
		this.mContext = context;
		this.pageViews = pageViews;
		this.dotsView = dotsView;
		this.imageViews = imageViews;
		this.rate = LMSUtil.getDisplayRate(context);
		// For example, rate 0.4 gives marginRate 0.28 and imgRate 0.36, while rate 0.8 keeps 0.8
		// for both.
		this.marginRate = this.rate>0.5?this.rate:this.rate* (float)0.7;//用来设置间距
		this.imgRate = this.rate>0.5?this.rate:this.rate* (float)0.9;//用来设置图片的宽高
		initDots();//初始化点点
	}
	
	/**
	 * 初始化下面的小按钮。
	 */
	private void initDots() {
		// One LayoutParams object with 10-pixel side margins is shared by every dot, so changing
		// it changes them all.
		LinearLayout.LayoutParams imgLayout =new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imgLayout.setMargins(10, 0, 10, 0);
		ImageView image;
		for (int i = 0; i < pageViews.size(); i++) {
			image = new ImageView(mContext);
			image.setLayoutParams(imgLayout);
			// Only the first dot starts highlighted, matching page 0 being shown first; each dot
			// is added both to the caller's list and to its container.
			if(i==0){//首次加载

                image.setBackgroundResource(R.drawable.page_indicator_focused);

			}else{//其余未加载
                image.setBackgroundResource(R.drawable.page_indicator);
			}
			imageViews.add(image);
			dotsView.addView(image);// 加入到容器中
		}
	}

	private Context mContext;
	/** 点点的布局 */
	private ViewGroup dotsView;
	/** 要显示的图片列表 */
	private List<View> pageViews;
	/**屏幕转化率（rate>0.5时直接使用，否则间距按*0.7、图片按*0.9变化）*/
	private float rate=1,marginRate=1,imgRate=1;
	/** 点点列表 */
	private List<ImageView> imageViews;

	@Override
	public int getCount() {
		return pageViews.size();
	}

	/** 判断出去的view是否等于进来的view */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison
		// matches it.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// The default result, POSITION_UNCHANGED, means notifyDataSetChanged does not recreate
		// pages that already exist.
		return super.getItemPosition(object);
	}

	/** 销毁对象 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pageViews.get(position));
	}

	/** 创建对象 */
	@Override
	public Object instantiateItem(View container, final int position) {
		((ViewPager) container).addView(pageViews.get(position));
		// Each page view must contain lead_image, blue_text and white_text inside a
		// RelativeLayout, or the casts below fail.
		final ImageView image= (ImageView)pageViews.get(position).findViewById(R.id.lead_image);
		//设置图片的上间距
		((RelativeLayout.LayoutParams)image.getLayoutParams()).setMargins(0, (int) Math.ceil(LMSConfig.LEAD_IMG_MARGIN_TOP*marginRate), 0, 0);
		TextView blueText=(TextView)pageViews.get(position).findViewById(R.id.blue_text);
		TextView whiteText=(TextView)pageViews.get(position).findViewById(R.id.white_text);
		//设置图片底下文字的间距
		((RelativeLayout.LayoutParams)whiteText.getLayoutParams()).setMargins(0, (int) Math.ceil(LMSConfig.LEAD_TEXTVIEW_MARGIN*marginRate), 0, 0);
		// The config size is converted to dp, scaled by rate and rounded up, with a floor of 14;
		// for example, 20 dp at rate 0.6 gives 12, which is raised to 14.
		int fontSize=(int)Math.ceil(LMSUtil.px2dip(mContext, LMSConfig.LEAD_FONT_SIZE)*rate);//文本字体转化
		if(fontSize<14){
			fontSize=14;
		}
		blueText.setTextSize(fontSize);
		whiteText.setTextSize(fontSize);
		// Pages 0 to 2 get their own image sizes, and pages 1 and 2 share the second text margin;
		// any later page keeps only the common settings above.
		switch (position) {
		case 0:
			//设置图片宽高
			image.getLayoutParams().width=(int)Math.ceil(LMSConfig.LEAD_IMG_WIDTH_1*imgRate);
			image.getLayoutParams().height=(int)Math.ceil(LMSConfig.LEAD_IMG_HEIGHT_1*imgRate);
			((RelativeLayout.LayoutParams)blueText.getLayoutParams()).setMargins(0, (int) Math.ceil(LMSConfig.LEAD_IMG_TEXTVIEW_MARGIN*marginRate), 0, 0);
			break;
		case 1:
			image.getLayoutParams().width=(int)Math.ceil(LMSConfig.LEAD_IMG_WIDTH_2*imgRate);
			image.getLayoutParams().height=(int)Math.ceil(LMSConfig.LEAD_IMG_HEIGHT_2*imgRate);
			((RelativeLayout.LayoutParams)blueText.getLayoutParams()).setMargins(0, (int) Math.ceil(LMSConfig.LEAD_IMG_TEXTVIEW_MARGIN_2*marginRate), 0, 0);
			break;
		case 2:
			image.getLayoutParams().width=(int)Math.ceil(LMSConfig.LEAD_IMG_WIDTH_3*imgRate);
			image.getLayoutParams().height=(int)Math.ceil(LMSConfig.LEAD_IMG_HEIGHT_3*imgRate);
			//设置蓝色文本间距
			((RelativeLayout.LayoutParams)blueText.getLayoutParams()).setMargins(0, (int) Math.ceil(LMSConfig.LEAD_IMG_TEXTVIEW_MARGIN_2*marginRate), 0, 0);
			Button begin_button=(Button)pageViews.get(position).findViewById(R.id.begin_button);
			//设置按钮的宽高
			begin_button.getLayoutParams().width=(int)Math.ceil(LMSConfig.LEAD_BUTTON_WIDTH*rate);
			begin_button.getLayoutParams().height=(int)Math.ceil(LMSConfig.LEAD_BUTTON_HEIGHT*rate);
			//点击后进入登录页
			begin_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Activity activity=(Activity)mContext;
					// Writing "true" here is what sends later launches of the welcome screen past
					// the lead pages.
					LMSUtil.setPreferences(mContext, "isfirst_install", "true");//禁止再次进行引导
					mContext.startActivity(new Intent(mContext,AC_Login.class));
					activity.finish();
				}
			});
			break;
		}
		return pageViews.get(position);
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	/**
	 * No paging state is saved, and restoreState ignores what it receives.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

}
