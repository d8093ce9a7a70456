/*
 * Fills an online question list that mixes time headers with question rows. getItemViewType reads
 * each Question's item type, getView inflates and caches the matching layout, and fillData writes
 * either the time or the question's title, text, creation time and status icon.
 */
package com.mivanix.lms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.util.LMSUtil;

import java.util.List;

public class FaqListAdapter extends BaseAdapter {
    private List<Question> datas;
    private LayoutInflater inflater;
    private Context context;

    public FaqListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDatas(List<Question> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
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
    public int getViewTypeCount(){
        return 2;
    }
    @Override
    public int getItemViewType(int position){
        // The item type must be 0 or 1 because getViewTypeCount reports 2 types; 0 selects the
        // time header layout and 1 the question layout.
        return datas.get(position).getItemType();
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // The list only hands back a recycled view of the same type, so the holder from getTag has
        // the fields this type filled.
        if (view == null) {
            viewHolder = new ViewHolder();
            if(getItemViewType(i)==0){
                view = inflater.inflate(R.layout.item_faq_time, null);
                viewHolder.tvItemTime=(TextView) view.findViewById(R.id.tvItemTime);
            }else{
                view = inflater.inflate(R.layout.item_faq, null);
                viewHolder.img_deal_type =(ImageView) view.findViewById(R.id.img_deal_type);
                viewHolder.tx_title = (TextView) view.findViewById(R.id.tx_title);
                viewHolder.tx_faq = (TextView) view.findViewById(R.id.tx_faq);
                viewHolder.tx_time = (TextView) view.findViewById(R.id.tx_time);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        fillData(viewHolder, datas.get(i),getItemViewType(i));
        return view;
    }

    private void fillData(ViewHolder viewHolder, Question question,int itemType) {
        if(itemType==0){
            viewHolder.tvItemTime.setText(question.getItemTime());
        }else{
            String userName = question.getUserName();
            // A blank name or the generic one is replaced with a default label. For example,
            // location A, user B and car series C give the title "A的B对C的提问:".
            if(userName.equals("")||userName.equals("网友"))
                userName = "易车网友";
            String titleStr =  question.getLocationInfo()+"的"+userName+"对" +
                    question.getCarSerialName()+"的提问:";
            viewHolder.tx_title.setText(titleStr);
            viewHolder.tx_faq.setText(question.getOnlineQAContent());
            // The creation time is formatted by LMSUtil.getDateSimple with the pattern yyyy/MM/dd
            // HH:mm:ss.
            String timeStr = LMSUtil.getDateSimple(question.getOnlineQACreateTime(),"yyyy/MM/dd HH:mm:ss");
            viewHolder.tx_time.setText(timeStr);
            // INVISIBLE for status 1 keeps the icon's space. Any value other than 0, 1 or 2 leaves
            // the icon as the recycled row last had it.
            int qType = question.getFaqType();
            // 0 未读，1 已读，2 已处理
            if(qType == 0){
                viewHolder.img_deal_type.setImageResource(R.drawable.faq_noread);
                viewHolder.img_deal_type.setVisibility(View.VISIBLE);
            }else if(qType == 1){
                viewHolder.img_deal_type.setVisibility(View.INVISIBLE);
            }else if(qType == 2){
                viewHolder.img_deal_type.setImageResource(R.drawable.faq_dealed);
                viewHolder.img_deal_type.setVisibility(View.VISIBLE);
            }
        }
    }
    private class ViewHolder {
        public TextView tvItemTime;
        public ImageView img_deal_type;
        public TextView tx_title;
        public TextView tx_faq;
        public TextView tx_time;
    }
}
