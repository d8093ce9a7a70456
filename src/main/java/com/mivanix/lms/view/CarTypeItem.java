/*
 * A selectable tile that shows a car logo loaded from a URL. InitCarTypeItem wires a click handler
 * that marks the tile selected with a grey background and reports its index and car id to an
 * OnSelecteChanged callback. Clearing other tiles is left to that callback's owner, through
 * SetSelect(false).
 */
package com.mivanix.lms.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivanix.lms.R;
import com.mivanix.lms.util.BitmapUtil;
import com.lidroid.xutils.BitmapUtils;

public class CarTypeItem extends FrameLayout {
	private String m_car_id;
	private ImageView car_logo;
	private boolean is_selected;
	private OnSelecteChanged m_selected = null;
	private int m_index;
	private Context m_context;
	private String img_url;
	private BitmapUtils bitmapUtils;

	/**
	 * Only this constructor inflates cartype_item and finds the logo view. With the attribute-set
	 * constructor car_logo stays null, so SetCarLogo needs this one.
	 */
	public CarTypeItem(Context context) {
		super(context);
		m_context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View carView = inflater.inflate(R.layout.cartype_item, this);
		car_logo = (ImageView) carView.findViewById(R.id.img_car_logo);
	}

	public CarTypeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public void InitCarTypeItem(String car_id, int index,
			OnSelecteChanged _selected) {
		m_car_id = car_id;
		m_selected = _selected;
		m_index = index;
		// A click always selects and never toggles, and the callback fires after the background
		// has changed.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SetSelect(true);
				if (m_selected != null) {
					m_selected.OnSelecteChanged(m_index, m_car_id);
				}
			}
		});
	}

	public String GetCarID() {
		return m_car_id;
	}

	/**
	 * Configures the BitmapUtils instance for ARGB_8888 with a null failure image, then hands it
	 * the URL to load into car_logo.
	 */
	public void SetCarLogo(String _img_url) {
		img_url = _img_url;
		bitmapUtils = BitmapUtil.getBitmapUtils(m_context);
		// 加载配置项
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
		// 加载失败图片
		bitmapUtils.configDefaultLoadFailedImage((Bitmap) null);
		// 加载图片
		bitmapUtils.display(car_logo, img_url);
	}

	public void SetSelect(boolean _is_selected) {
		is_selected = _is_selected;
		if (is_selected) {
			setBackgroundColor(Color.parseColor("#EDEDED"));
		} else {
			setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}

	public interface OnSelecteChanged {
		void OnSelecteChanged(int index, String car_id);
	}
}
