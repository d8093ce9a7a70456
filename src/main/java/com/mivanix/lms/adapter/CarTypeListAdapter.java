/*
 * Fills a car type list that mixes group headers and car rows from CarTypeSelectBean data. getView
 * reuses one row layout per view, and fillData shows the header or car half according to the
 * bean's view type, loading car images through xUtils BitmapUtils.
 */
package com.mivanix.lms.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.CarTypeSelectBean;
import com.mivanix.lms.util.BitmapUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class CarTypeListAdapter extends BaseAdapter {
    private List<CarTypeSelectBean> datas;
    private LayoutInflater inflater;
    private Context context;
    private FragmentManager fragmentManager;

    public CarTypeListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stores the list; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setDatas(List<CarTypeSelectBean> datas) {
        this.datas = datas;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager=fragmentManager;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list does not ask getItem or getView for rows before
        // data is set.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Every row inflates the same item_car_style layout, which holds both the header and car
        // parts, so any recycled view can show either kind.
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_car_style, null);
            viewHolder.header = (FrameLayout) view.findViewById(R.id.header);
            viewHolder.tx_header = (TextView) view.findViewById(R.id.tx_header);
            viewHolder.car_item = (LinearLayout) view.findViewById(R.id.car_item);
            viewHolder.img_car = (ImageView) view.findViewById(R.id.img_car);
            viewHolder.tx_car_name = (TextView) view.findViewById(R.id.tx_car_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        //填充数据
        fillData(viewHolder, datas.get(i));
        return view;
    }

    private void fillData(ViewHolder viewHolder, final CarTypeSelectBean _ItemBean) {
        // Both visibilities are set on every call because a recycled view may have last shown the
        // other kind.
        int item_type = _ItemBean.getViewType();
        // 0 为标题项，其余为车型项
        if (item_type == 0) {
            viewHolder.car_item.setVisibility(View.GONE);
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.tx_header.setText(_ItemBean.getName());
        } else {
            viewHolder.header.setVisibility(View.GONE);
            viewHolder.car_item.setVisibility(View.VISIBLE);
            BitmapUtils bitmapUtils = BitmapUtil.getBitmapUtils(context);

            // The bitmap config and load-failure image are set before each display call, which
            // loads the URL into the row's image view and shows default_cartype if loading fails.
            bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_cartype);
            bitmapUtils.display(viewHolder.img_car,_ItemBean.getCarimgURL());
            viewHolder.tx_car_name.setText(_ItemBean.getName());
        }
    }

    /**
     * Caches the row's child views on the view tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public LinearLayout car_item;
        //header
        public FrameLayout header;
        public TextView tx_header;
        //car_item
        public ImageView img_car;
        public TextView tx_car_name;

    }
}
