/*
 * Lets the user pick a car type and then a series, then goes on to ask a question about that
 * series. One signed request fills HashMap_cartype, which maps each type key to its list of
 * series. Each key becomes a CarTypeItem tab in car_type_container, and the selected key's list
 * feeds the adapter. Tab taps arrive in SelecteChanged, which swaps car_Type_Data, the list that
 * the item-click handler indexes into. Tapping a series opens AC_QuestionForCarSelect, and an OK
 * result with extras is handed back to this screen's caller.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.adapter.CarTypeListAdapter;
import com.mivanix.lms.asynctask.GetCarTypeTreeTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.bean.CarTypeSelectBean;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.DialogUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.util.ToastTools;
import com.mivanix.lms.view.CarTypeItem;
import com.mivanix.lms.view.MyProgressDialog;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 车型车系选择
 */
public class AC_FaqCarSelect extends Activity {
	/**
	 * Request code that lets onActivityResult recognise the reply from the series-question screen.
	 */
	private static final int REQUEST_QUESTION_FOR_CAR = 1;
	private ImageButton btn_back;
	private TextView header_title;
	private PullToRefreshListView lw_car_styles;
	private LinearLayout car_type_container;
	private ScrollView lw_car_type;

	private CarTypeListAdapter m_CarTypeListAdapter;
	/**
	 * 车型车系的数据
	 */
	public HashMap<String, List<CarTypeSelectBean>> HashMap_cartype = new HashMap<String, List<CarTypeSelectBean>>();

	/** 车型数据的回调 */
	private GetCarTypeData_CallBack m_CarTypeData_CallBack;
	/** 获取车型数据 */
	private GetCarTypeTreeTask m_GetCarTypeTreeTask;

	/**
	 * Built in code and used as the list's empty view. It is hidden while a request is in flight
	 * and shown again after a failure or a dismissal.
	 */
	private RelativeLayout m_emply_layout;// 空布局
	private MyProgressDialog m_dialog;
	/**
	 * The series list currently shown. Item clicks index into it, so it must match what the
	 * adapter holds.
	 */
	private List<CarTypeSelectBean> car_Type_Data;
	/**
	 * Child index of the highlighted tab in car_type_container, or -1 before any data arrives.
	 */
	private int carSelect_old = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fag_carselect);

		BaseActivityManger.getInstance().addActivity(this);

		initView();

		getCarTypeTreeData();
	}

	private void initView() {

		lw_car_styles = (PullToRefreshListView) findViewById(R.id.lw_car_styles);

		car_type_container = (LinearLayout) findViewById(R.id.car_type_container);
		lw_car_type = (ScrollView) findViewById(R.id.lw_car_type);

		header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText(R.string.car_str);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		m_dialog = new MyProgressDialog(this);
		// Every dismissal, whether by the callback or by the user backing out, cancels any running
		// task and restores the empty view.
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (m_GetCarTypeTreeTask != null) {
					m_GetCarTypeTreeTask.cancel(true);
				}
				m_emply_layout.setVisibility(View.VISIBLE);
				m_CarTypeListAdapter.notifyDataSetChanged();
			}
		});

		m_CarTypeListAdapter = new CarTypeListAdapter(AC_FaqCarSelect.this);
		lw_car_styles.setAdapter(m_CarTypeListAdapter);

		lw_car_styles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions run one ahead of the data, so position 1 maps to car_Type_Data
				// element 0.
				final int index = position - 1;
				CarTypeSelectBean selectCar = car_Type_Data.get(index);
				Intent intent = new Intent(AC_FaqCarSelect.this,
						AC_QuestionForCarSelect.class);
				intent.putExtra("SelectCarId", selectCar.getCarID());
				intent.putExtra("SelectCarName", selectCar.getName());
				startActivityForResult(intent, REQUEST_QUESTION_FOR_CAR);
			}
		});

		// 空布局
		m_emply_layout = new RelativeLayout(AC_FaqCarSelect.this);
		// Uses AbsListView params because this layout becomes the list's empty view; the inflated
		// content is centred inside it.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_emply_layout.setLayoutParams(params);
		LayoutInflater Inflater = (LayoutInflater) AC_FaqCarSelect.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = Inflater.inflate(R.layout.emply_list, null);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params1);
		Button btn = (Button) view.findViewById(R.id.btn_ref);
		TextView tx_empty = (TextView) view.findViewById(R.id.tx_empty);
		String str = getResources().getString(R.string.faq_str_list_emply4);
		tx_empty.setText(str);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry button reruns the full request.
				getCarTypeTreeData();
			}
		});
		m_emply_layout.addView(view);
		lw_car_styles.setEmptyView(m_emply_layout);
	}

	public void SelecteChanged(int index, String typeID) {
		// Tapping the tab that is already selected does nothing. Otherwise the previous tab, found
		// by its child index, is unhighlighted before the new series list is shown.
		if (carSelect_old != index) {
			if (carSelect_old != -1) {
				((CarTypeItem) car_type_container.getChildAt(carSelect_old))
						.SetSelect(false);
			}
			carSelect_old = index;
			// 获取相关车系
			car_Type_Data = HashMap_cartype.get(typeID);

			m_CarTypeListAdapter.setDatas(car_Type_Data);
			m_CarTypeListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取车型车系数据
	 */
	private void getCarTypeTreeData() {
		// The callback object is reused across retries and re-logins. A task that is still running
		// is cancelled so only the latest response is applied.
		if (m_CarTypeData_CallBack == null) {
			m_CarTypeData_CallBack = new GetCarTypeData_CallBack();
		}

		if (m_GetCarTypeTreeTask != null) {
			m_GetCarTypeTreeTask.cancel(true);
		}
		m_emply_layout.setVisibility(View.GONE);
		DialogUtil.showDialog(this, m_dialog);
		String tokenkey = LMSUtil.getPreferences(AC_FaqCarSelect.this,
				"TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil
				.getPreferences(AC_FaqCarSelect.this, "TokenValue");

		// The signature hashes the token key, device id, version, source and token value,
		// concatenated in that order. The token value is not among the sent params; it appears
		// only inside the hash.
		String md5 = LMSUtil.MD5(tokenkey + machineId
				+ NativeLoginUtil.VERSION
				+ LMSConfig.source + tokenValue);

		// A positional array holding the hashed fields in the same order, minus the token value,
		// followed by the signature.
		String[] params = new String[] { tokenkey, machineId,
				String.valueOf(NativeLoginUtil.VERSION),
				LMSConfig.source, md5 };
		m_GetCarTypeTreeTask = new GetCarTypeTreeTask(m_CarTypeData_CallBack,
				params);
		m_GetCarTypeTreeTask.execute();
	}

	/**
	 * 获取车型车系数据的回调
	 */
	private class GetCarTypeData_CallBack implements HttpCallback {
		@Override
		public void onReceiveData(HashMap<String, Object> data) {
			DialogUtil.dismissDialog(AC_FaqCarSelect.this, m_dialog);

			// A null map is treated the same as a failed request.
			if (data == null) {
				String ToastText = getResources().getString(
						R.string.tx_faq_error);
				ToastTools.showToast(AC_FaqCarSelect.this, ToastText,
						ToastTools.TOAST_TYPE_WARN);
				m_emply_layout.setVisibility(View.VISIBLE);
			} else {
				try {
					// A missing State throws here and is caught; only the literal "true" counts as
					// success.
					String state = data.get("State").toString();
					if (!TextUtils.isEmpty(state) && "true".equals(state)) {
						HashMap_cartype = (HashMap<String, List<CarTypeSelectBean>>) data
								.get("data");

						Iterator<Map.Entry<String, List<CarTypeSelectBean>>> iter = HashMap_cartype.entrySet().iterator();
						car_type_container.removeAllViews();
						int temp_index = 0;
						String isdefaultID = "";
						// The type strip is switched visible only when there is more than one
						// type, and the header text changes to match.
						if (HashMap_cartype.size() > 1) {
							lw_car_type.setVisibility(View.VISIBLE);
							header_title.setText(R.string.cartype_str);
						} else {
							header_title.setText(R.string.car_str);
						}
						// HashMap iteration order decides the tab order. The first key iterated
						// becomes the default and gets index 0, which matches carSelect_old = 0
						// below. Each tab's logo comes from the first series in its list, so an
						// empty list throws and aborts the rebuild.
						while (iter.hasNext()) {
							Map.Entry<String, List<CarTypeSelectBean>> entry = iter.next();
							String key = entry.getKey();
							List<CarTypeSelectBean> val = entry.getValue();
							CarTypeItem _CarTypeItem = new CarTypeItem(
									AC_FaqCarSelect.this);
							_CarTypeItem.InitCarTypeItem(key, temp_index,
									new CarTypeItem.OnSelecteChanged() {

										@Override
										public void OnSelecteChanged(
												int index, String typeID) {
											SelecteChanged(index, typeID);
										}
									});
							CarTypeSelectBean tempBean = val.get(0);
							_CarTypeItem.SetCarLogo(tempBean.get_CarT().m_CarLogoUrl);
							car_type_container.addView(_CarTypeItem);
							if (isdefaultID.equals("")) {
								isdefaultID = key;
								_CarTypeItem.SetSelect(true);
							}
							temp_index++;
						}
						carSelect_old = 0;
						// 获取相关车系
						car_Type_Data = HashMap_cartype.get(isdefaultID);
						m_CarTypeListAdapter.setDatas(car_Type_Data);
						m_CarTypeListAdapter.notifyDataSetChanged();
					} else {
						// Any other failure is ignored unless TokenIsExpire is "1". In that case a
						// re-login runs and, if it succeeds, the whole request repeats.
						String expireInfo = data.get("TokenIsExpire")
								.toString();
						// 令牌过期,重新登陆
						if (!TextUtils.isEmpty(expireInfo)
								&& "1".equals(expireInfo)) {
							// 调用重新登录的方法
							final ReLoginTask loginTask = new ReLoginTask(
									AC_FaqCarSelect.this,
									new ReLoginTask.LoginCallBack() {
										@Override
										public void onLoginSucess() {
											getCarTypeTreeData();
										}
									});
							loginTask.execute();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onException(Exception exception) {
			// Exceptions and an invalid network differ only in the toast text; both restore the
			// empty view so the user can retry.
			DialogUtil.dismissDialog(AC_FaqCarSelect.this, m_dialog);
			String ToastText = getResources().getString(R.string.tx_faq_error);
			ToastTools.showToast(AC_FaqCarSelect.this, ToastText,
					ToastTools.TOAST_TYPE_WARN);
			m_emply_layout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNetWorkInvalid() {
			DialogUtil.dismissDialog(AC_FaqCarSelect.this, m_dialog);
			String ToastText = getResources().getString(
					R.string.tx_faq_timeout);
			ToastTools.showToast(AC_FaqCarSelect.this, ToastText,
					ToastTools.TOAST_TYPE_WARN);
			m_emply_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 车系提问成功后，将结果返回上一页
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQUEST_QUESTION_FOR_CAR) {
				// 返回的数据可能为 null
				if (data != null && data.getExtras() != null) {
					Intent intent = new Intent();
					intent.putExtras(data.getExtras());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}
}
