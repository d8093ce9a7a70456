/*
 * Shows claimable orders in a list, each row with a title, a relative publish time, a province and
 * city address and a button that claims the order. A click stores the row's position in
 * lootPosition, then assignOrder signs the request and runs an AssignOrderTask that reports to the
 * shared callBack field. That callback tells the AssignOrderListener about success or a lost claim
 * using the stored position, and on an expired token runs ReLoginTask and repeats the claim.
 * setAssignOrderListener must be called before a claim completes, as the callback uses the
 * listener without a null check.
 */
package com.mivanix.lms.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.R;
import com.mivanix.lms.asynctask.AssignOrderTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.listener.AssignOrderListener;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class LootOrderAdapter extends BaseAdapter {

	private List<LootOrder> datas; // 条目数据源
	private Activity activity; // 条目所在的Activity上下文
	private LayoutInflater inflater; // 用来导入布局
	/**
	 * Set by a click just before assignOrder and read when the reply arrives, including after
	 * re-login, so datas must keep the same order in between.
	 */
	private int lootPosition; // 选中索取的订单position
	private AssignOrderTask assignOrderTask;
	private AssignOrderListener assignOrderListener; // 索取订单回调

	public LootOrderAdapter(Activity activity, List<LootOrder> datas) {
		this.activity = activity;
		this.datas = datas;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Reads the map from AssignOrderTask: State "true" is success; otherwise TokenIsExpire "1"
	 * starts re-login, and an ErrorInfo equal to loot_order_to_other is reported as failure code
	 * 1. Any other ErrorInfo ends with no message.
	 */
	private HttpCallback callBack = new HttpCallback() {
		@Override
		public void onReceiveData(HashMap<String, Object> data) {
			if(data != null) {
				String state = data.get("State").toString();
				if (!LMSUtil.strIsNull(state)) {
					if ("true".equals(state)) {
						Toast.makeText(activity, R.string.loot_order_success, Toast.LENGTH_SHORT).show();
						assignOrderListener.onAssignSuccess(lootPosition);
					} else {
						String TokenIsExpire = data.get("TokenIsExpire")
								.toString();
						if(TokenIsExpire != null && "1".equals(TokenIsExpire)) {
							ReLoginTask reLoginTask = new ReLoginTask(activity,
									new ReLoginTask.LoginCallBack() {
										@Override
										public void onLoginSucess() {
											assignOrder(datas.get(lootPosition).getOrderID());
										}
									});
							reLoginTask.execute();
						} else {
							String ErrorInfo = data.get("ErrorInfo").toString();
							if (activity.getString(R.string.loot_order_to_other)
									.equals(ErrorInfo)) {
								assignOrderListener.onAssignFailed(1, lootPosition);
								Toast.makeText(activity, R.string.loot_order_late, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}
		@Override
		public void onNetWorkInvalid() {
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onException(Exception e) {
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated once and get their ViewHolder as the tag; recycled rows reuse it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_lootorder, null);
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.loadData(position);
		return convertView;
	}

	/**
	 * Labels a publish time by local calendar days before now: 0 gives HH:mm, 1 and 2 give fixed
	 * words, 3 gives "3" plus a suffix, and other gaps, including future times, give yyyy-MM-dd.
	 */
	private String convertDateTime(String orderDetailPubdate) {
		String strResult = "";
		String strCurrentDateTime = DateUtil.getCurrentTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int nDateRange = 1000 * 60 * 60 * 24; // 一天
		try {
			Date dtOrderPubDate = df.parse(orderDetailPubdate.replaceAll("/",
					"-"));
			// The current time must use the same pattern, or the fallback below runs.
			Date dtCurrentDate = df.parse(strCurrentDateTime);
			// 如果大于三天不显示时分秒
			// Days are counted between the local time zone's midnights.
			TimeZone zone = TimeZone.getDefault();
			// Adding the zone offset and dividing by a day's milliseconds gives a local day index.
			// Example: shifted times of 3 days + 5 h and 1 day + 23 h give indices 3 and 1, so
			// diffDay is 2.
			int diffDay = (int) Math.ceil((dtCurrentDate.getTime() + zone.getOffset(dtCurrentDate.getTime())) / nDateRange)
					- (int) Math.ceil((dtOrderPubDate.getTime() + zone.getOffset(dtOrderPubDate.getTime())) / nDateRange);
			if (diffDay == 0) {
				strResult = new SimpleDateFormat("HH:mm")
						.format(dtOrderPubDate);
			} else {
				switch (diffDay) {
				case 1:
					strResult = "昨天";
					break;
				case 2:
					strResult = "前天";
					break;
				case 3:
					strResult = String.valueOf(diffDay) + "天前";
					break;
				default:
					strResult = new SimpleDateFormat("yyyy-MM-dd")
							.format(dtOrderPubDate);
					break;
				}
			}

			return strResult;
		} catch (ParseException e) {
			e.printStackTrace();
			// The fallback keeps the first ten characters with slashes as dashes, e.g. yyyy/MM/dd
			// becomes yyyy-MM-dd; shorter input throws here.
			strResult = orderDetailPubdate.substring(0, 10).replaceAll("/", "-");
			return strResult;
		}
	}

	// 索取订单
	private void assignOrder(String strOrderID) {
		String strTokenKey = LMSUtil.getPreferences(activity, "TokenKey");
		String strDeviceCode = LMSUtil.getPhoneImei();
		String strThreadIdentity = LMSUtil.getTicks();
		String strTokenValue = LMSUtil.getPreferences(activity, "TokenValue");
		String account_id = LMSUtil.getPreferences(activity, "AccountId");
		// A missing account id is sent and signed as "0".
		if (LMSUtil.strIsNull(account_id)) {
			account_id = "0";
		}
		// The MD5 input is the sent values in params order plus the token value, which is itself
		// never sent.
		String strBefore = strTokenKey + strDeviceCode + strOrderID
				+ account_id + strThreadIdentity
				+ LMSConfig.source + strTokenValue;

		String sign = LMSUtil.MD5(strBefore);
		// BaseHttpTask turns these into path segments in this order.
		String[] params = { strTokenKey, strDeviceCode, strOrderID, account_id,
				strThreadIdentity, LMSConfig.source,
				sign };
		assignOrderTask = new AssignOrderTask(callBack, params);
		assignOrderTask.execute();
	}

	private class ViewHolder {

		TextView tvOrderName;
		TextView tvOrderPubdate;
		TextView tvOrderAddress1;
		TextView tvOrderAddress2;
		Button btnLootOrder;
		private View mConvertView;

		public ViewHolder(View convertView) {
			mConvertView = convertView;
			mConvertView.setTag(this);
			tvOrderName = (TextView) convertView.findViewById(R.id.tv_order_name);
			tvOrderPubdate = (TextView) convertView
					.findViewById(R.id.tv_order_pubdate);
			tvOrderAddress1 = (TextView) convertView
					.findViewById(R.id.tv_order_address1);
			tvOrderAddress2 = (TextView) convertView
					.findViewById(R.id.tv_order_address2);
			btnLootOrder = (Button) convertView.findViewById(R.id.btn_lootorder);
		}

		public void loadData(final int position) {
			final LootOrder order = datas.get(position);
			tvOrderName.setText(order.getOrderTitle());
			tvOrderPubdate.setText(convertDateTime(order.getCreateTime()));
			String strAddress = order.getProvinceName() + "  "
					+ order.getCityName();
			setAddress(strAddress);
			// Rebound on every bind so a recycled button claims the order now shown.
			btnLootOrder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (LMSUtil.netIsValidate(activity)) {
						MobclickAgent.onEvent(activity, "click_order");
						lootPosition = position;
						assignOrder(order.getOrderID());
					}else {
						Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		public void setAddress(String strAddress) {
			// Over ten characters uses the second view; e.g. a four-character province, two spaces
			// and a six-character city make 12 and use tvOrderAddress2.
			if (strAddress.length() > 10) {
				tvOrderAddress1.setVisibility(View.GONE);
				tvOrderAddress2.setVisibility(View.VISIBLE);
				tvOrderAddress2.setText(strAddress);
			} else {
				tvOrderAddress1.setVisibility(View.VISIBLE);
				tvOrderAddress2.setVisibility(View.GONE);
				tvOrderAddress1.setText(strAddress);
			}
		}
	}

	public void setAssignOrderListener(AssignOrderListener assignOrderListener) {
		this.assignOrderListener = assignOrderListener;
	}

}
