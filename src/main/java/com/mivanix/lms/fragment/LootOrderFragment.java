/*
 * Shows a paged list of orders that GetOrderTask fetches. Pull-down or the refresh button reloads
 * from page 1, and pull-up asks for the next page. The fields page, pageCount and isGetMoreData
 * are shared between getData, which picks the page to request, and onReceiveData, which replaces
 * or extends mDatas and sets which pull directions are allowed. Dismissing the progress dialog
 * cancels the running request. A successful assignment records the order id locally and then
 * reloads.
 */
package com.mivanix.lms.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.adapter.LootOrderAdapter;
import com.mivanix.lms.asynctask.GetOrderTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.db.dao.LootOrderDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.listener.AssignOrderListener;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.DialogUtil;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.view.MyProgressDialog;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 抢单Fragment
 * 
 */
public class LootOrderFragment extends Fragment implements HttpCallback,PullToRefreshBase.OnRefreshListener2<ListView>,AssignOrderListener{
	private PullToRefreshListView pull_refresh_list;
	private View no_order_layout;
	private TextView tv_no_order,tv_no_order_tip;
	private Button btn_refresh;
	/**
	 * Total page count from the last successful response; it stays 0 until one arrives.
	 */
	private int pageCount = 0;	
	/**
	 * Page to request, counted from 1.
	 */
	private int page = 1;
	private List<LootOrder> mDatas;
	private LootOrderAdapter lootOrderAdapter;
	private GetOrderTask getOrderTask;
	private LootOrderDAO lootOrderDao;
	/**
	 * Set true only by pull-up, so that getData keeps page instead of resetting it to 1.
	 */
	private boolean isGetMoreData = false;
	private MyProgressDialog m_dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_loot_order, null);
		initView(root);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load starts here because initView has already created m_dialog.
		DialogUtil.showDialog(getActivity(),m_dialog);
		isGetMoreData = false;
		getData();
	}
	
	private void initView(View root){
		pull_refresh_list = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		no_order_layout = root.findViewById(R.id.no_order_layout);
		tv_no_order = (TextView) root.findViewById(R.id.tv_no_order);
		tv_no_order_tip = (TextView) root.findViewById(R.id.tv_no_order_tip);
		btn_refresh = (Button) root.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				pull_refresh_list.setVisibility(View.GONE);
				no_order_layout.setVisibility(View.GONE);
				DialogUtil.showDialog(getActivity(),m_dialog);
				isGetMoreData = false;
				getData();
			}
		});
		mDatas = new ArrayList<LootOrder>();
		lootOrderAdapter = new LootOrderAdapter(getActivity(), mDatas);
		lootOrderAdapter.setAssignOrderListener(this);
		pull_refresh_list.setAdapter(lootOrderAdapter);
		pull_refresh_list.setOnRefreshListener(this);
		m_dialog = new MyProgressDialog(getActivity());
		// Dismissing the dialog cancels the in-flight request, so a dismissed load does not go on
		// to fill the list.
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(getOrderTask!=null){
					getOrderTask.cancel(true);
				}
			}
		});
		// The helper gets LootOrder.class because its other constructor leaves no class for table
		// creation.
		lootOrderDao = new LootOrderDAO(new LMSSQLiteOpenHelper(getActivity(), LootOrder.class));
		//清除7天前数据
		lootOrderDao.deleteLootOrder(LMSUtil.getDaysBefore(7));
	}
	
	/**
	 * A fresh load resets page to 1. A load-more that has run past the last page only ends the
	 * refresh animation; for example, pageCount 3 and a pull-up from page 3 give page 4, which
	 * returns here.
	 */
	private void getData(){
		if(!isGetMoreData){
			page = 1;
		}else{
			if(page>pageCount){
				pull_refresh_list.onRefreshComplete();
				return;
			}
		}
		String tokenkey = LMSUtil.getPreferences(getActivity(), "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String submitTime = LMSUtil.getTicks();
		String tokenValue = LMSUtil.getPreferences(getActivity(), "TokenValue");
		// The signature hashes tokenValue together with the sent fields, but tokenValue itself is
		// not sent; the page is the decimal page number.
		String md5 = LMSUtil.MD5(tokenkey+ machineId + page + submitTime+tokenValue);
		
		String[] params = {tokenkey,machineId,String.valueOf(page),submitTime,md5};
		// A new task is made each time because an AsyncTask runs only once. The reference is kept
		// so that the dialog and onDestroy can cancel it.
		getOrderTask = new GetOrderTask(this, params);
		getOrderTask.execute();
	}

	@Override
	public void onReceiveData(HashMap<String, Object> data) {
		// The empty-state texts are reset because onException may have left the network-error
		// wording.
		DialogUtil.dismissDialog(getActivity(),m_dialog);
		tv_no_order.setText(getString(R.string.order_loot_empty));
        tv_no_order_tip.setText(getString(R.string.order_refresh));
		if(data!=null){
			String state = data.get("State").toString();
			if(!TextUtils.isEmpty(state) && "true".equals(state)){
				// A non-numeric PageCount throws NumberFormatException.
				pageCount = Integer.parseInt(data.get("PageCount").toString());
				if(pageCount > 0){
					// Page 1 replaces the list and later pages append to it.
					if(page==1){
						mDatas.clear();
					}
					if(data.containsKey("Orders")){
						@SuppressWarnings("unchecked")
						ArrayList<LootOrder> list = (ArrayList<LootOrder>) data.get("Orders");
						mDatas.addAll(list);
						lootOrderAdapter.notifyDataSetChanged();
						pull_refresh_list.setVisibility(View.VISIBLE);
						no_order_layout.setVisibility(View.GONE);
					}else{
						pull_refresh_list.setVisibility(View.GONE);
						no_order_layout.setVisibility(View.VISIBLE);
					}
				}else{
					pull_refresh_list.setVisibility(View.GONE);
					no_order_layout.setVisibility(View.VISIBLE);
				}
			}else{//登录失效，去重新登录
				// On a failed state, only TokenIsExpire "1" triggers a re-login, which then
				// retries with the same page and isGetMoreData. Any other value leaves the list as
				// it is.
				String expireInfo = data.get("TokenIsExpire").toString();
				if(!TextUtils.isEmpty(expireInfo) && "1".equals(expireInfo)){
					ReLoginTask loginTask = new ReLoginTask(getActivity(), new ReLoginTask.LoginCallBack() {

						@Override
						public void onLoginSucess() {
							getData();
						}
					});
					loginTask.execute();
				}
			}
		}else{
			pull_refresh_list.setVisibility(View.GONE);
			no_order_layout.setVisibility(View.VISIBLE);
		}
		pull_refresh_list.onRefreshComplete();	
		// Pull-up is turned off once the last page is shown: pageCount 3 with page 3 gives
		// PULL_FROM_START, page 2 gives BOTH, and pageCount 0 gives BOTH.
		if(pageCount>0 && page>=pageCount){
			pull_refresh_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}else{
			pull_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	@Override
	public void onException(Exception exception) {
		DialogUtil.dismissDialog(getActivity(),m_dialog);
		pull_refresh_list.setVisibility(View.GONE);
		tv_no_order.setText(getActivity().getString(R.string.order_network_error));
		tv_no_order_tip.setText(getActivity().getString(R.string.order_network_error_tip));
		no_order_layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNetWorkInvalid() {
		DialogUtil.dismissDialog(getActivity(),m_dialog);
		pull_refresh_list.setVisibility(View.GONE);
		tv_no_order.setText(getActivity().getString(R.string.order_network_error));
		tv_no_order_tip.setText(getActivity().getString(R.string.order_network_error_tip));
		no_order_layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		isGetMoreData = false;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// page is raised before getData, and getData's bound check decides whether a request is
		// made.
		isGetMoreData = true;
		page++;
		getData();
	}
	
	@Override
	public void onAssignSuccess(int position) {
		// The assigned order is stored with the current time before reloading; initView deletes
		// such records after 7 days.
		lootOrderDao.addLootOrder(mDatas.get(position).getOrderID(), DateUtil.getCurrentTime());
		DialogUtil.showDialog(getActivity(),m_dialog);
		isGetMoreData = false;
		getData();
	}

	@Override
	public void onAssignFailed(int type,int position) {
		// Only type 1 reloads the list; any other type leaves it unchanged.
		switch(type){
		case 1:
			DialogUtil.showDialog(getActivity(),m_dialog);
			isGetMoreData = false;
			getData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DialogUtil.dismissDialog(getActivity(),m_dialog);
		// A pull-to-refresh request runs without the dialog, so it is cancelled here too.
		if(getOrderTask!=null){
			getOrderTask.cancel(true);
		}
	}
	
}
