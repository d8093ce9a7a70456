/*
 * Paged, pull-to-refresh list of questions for a car series, grouped into day sections. getData
 * signs and sends a page request. onReceiveData merges the page into mQuestions, and buildRows
 * turns that into mRows, the list the adapter shows, by adding a date header before each new day
 * and marking each question as answered, read or unread. Row taps open the detail screen and long
 * presses delete through the server; both replies, and any token expiry (re-login, then retry),
 * feed back into the same lists. isDataChange records that a delete or an answer happened.
 */
package com.mivanix.lms.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.activity.AC_FaqCarSelect;
import com.mivanix.lms.activity.AC_FaqDetail;
import com.mivanix.lms.adapter.FaqListAdapter;
import com.mivanix.lms.asynctask.Del_FAQ_Task;
import com.mivanix.lms.asynctask.GetFAQTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.db.dao.FaqDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.DialogUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;
import com.mivanix.lms.util.ToastTools;
import com.mivanix.lms.view.MyProgressDialog;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mivanix.widget.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 答疑列表Fragment，按天分组显示提问。
 */
public class QuestionsFragment extends Fragment implements HttpCallback,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Request codes that tell the detail reply apart from the car-selection reply in
	 * onActivityResult.
	 */
	private static final int REQUEST_DETAIL = 1;
	private static final int REQUEST_CAR_SELECT = 2;

	private PullToRefreshListView faq_list;
	private Button btn_car_select;
	private FaqListAdapter adapter;
	/** 提问（不含日期标题行） */
	private List<Question> mQuestions = new ArrayList<Question>();
	/** 列表行：日期标题行与提问 */
	private List<Question> mRows = new ArrayList<Question>();
	/**
	 * "0" means all car series, which also shows the car filter button. The value is part of every
	 * page request and its signature.
	 */
	private String carserialID = "0";
	/**
	 * One-based page of the last request. Pulling up increments it, and an empty further page
	 * steps it back.
	 */
	private int page = 1;
	/**
	 * Set after a delete or an answered question, and never cleared in this class.
	 */
	private boolean isDataChange = false;
	/**
	 * Kept so that a new request can cancel the previous one.
	 */
	private GetFAQTask getFAQTask;
	private FaqDAO faqDao;
	private MyProgressDialog m_dialog;

	public void setCarserialID(String carserialID) {
		this.carserialID = carserialID;
	}

	public boolean getIsDataChange() {
		return isDataChange;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_questions, null);
		btn_car_select = (Button) root.findViewById(R.id.btn_car_select);
		faq_list = (PullToRefreshListView) root.findViewById(R.id.faq_list);
		adapter = new FaqListAdapter(getActivity());
		// The adapter holds the mRows list itself, so buildRows only has to refill that list and
		// notify.
		adapter.setDatas(mRows);
		faq_list.setAdapter(adapter);
		faq_list.setOnRefreshListener(this);
		faq_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is one ahead of the row index, so one is subtracted;
				// openQuestion rejects anything out of range.
				openQuestion(position - 1);
			}
		});
		faq_list.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press so it does not also act as a click.
				confirmDelete(position - 1);
				return true;
			}
		});

		View emptyView = inflater.inflate(R.layout.emply_list, null);
		((TextView) emptyView.findViewById(R.id.tx_empty)).setText(R.string.faq_str_list_emply);
		// The empty view's refresh button shows the progress dialog and reloads from page one.
		emptyView.findViewById(R.id.btn_ref).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showDialog(getActivity(), m_dialog);
				reload();
			}
		});
		faq_list.setEmptyView(emptyView);

		// Stores the ids of questions that have been opened; buildRows reads them back.
		faqDao = new FaqDAO(new LMSSQLiteOpenHelper(getActivity(), Question.class));
		m_dialog = new MyProgressDialog(getActivity());
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 显示全部车系时可以按车系筛选
		if ("0".equals(carserialID)) {
			// The car filter is offered only when all series are shown. A fixed series set through
			// setCarserialID before this point keeps the button hidden.
			btn_car_select.setVisibility(View.VISIBLE);
			btn_car_select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getActivity(), AC_FaqCarSelect.class), REQUEST_CAR_SELECT);
				}
			});
		}
		// The first page loads as soon as the activity exists, behind a progress dialog.
		DialogUtil.showDialog(getActivity(), m_dialog);
		reload();
	}

	private void reload() {
		// Resets to page one; getData(false) makes the reply replace the list rather than extend
		// it.
		page = 1;
		getData(false);
	}

	private void getData(boolean isgetmore) {
		// Any earlier request is cancelled before the new one starts.
		if (getFAQTask != null) {
			getFAQTask.cancel(true);
		}
		String tokenkey = LMSUtil.getPreferences(getActivity(), "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(getActivity(), "TokenValue");
		// The signature covers token key, device id, car series, page, version, source and token
		// value, in that order. The params array carries the same fields except the token value,
		// with the MD5 last; for page 2 the page part is "2".
		String md5 = LMSUtil.MD5(tokenkey + machineId + carserialID + page + NativeLoginUtil.VERSION + LMSConfig.source + tokenValue);
		String[] params = { tokenkey, machineId, carserialID, String.valueOf(page), String.valueOf(NativeLoginUtil.VERSION), LMSConfig.source, md5 };
		getFAQTask = new GetFAQTask(this, params, isgetmore);
		getFAQTask.execute();
	}

	@Override
	public void onReceiveData(HashMap<String, Object> data) {
		// The dialog and the pull indicator are reset on every reply, whether it succeeded or not.
		DialogUtil.dismissDialog(getActivity(), m_dialog);
		faq_list.onRefreshComplete();
		if (data == null) {
			ToastTools.showToast(getActivity(), getString(R.string.tx_faq_error), ToastTools.TOAST_TYPE_WARN);
			return;
		}
		String state = data.get("State").toString();
		if ("true".equals(state)) {
			@SuppressWarnings("unchecked")
			List<Question> list = (List<Question>) data.get("QAList");
			// Isgetmore in the result map decides whether this page replaces mQuestions or extends
			// it.
			boolean isgetmore = (Boolean) data.get("Isgetmore");
			if (!isgetmore) {
				mQuestions.clear();
			}
			mQuestions.addAll(list);
			// 空页表示没有更多数据
			if (list.isEmpty() && isgetmore) {
				// An empty further page means there is no more data. The page goes back to the
				// last non-empty one and pull-up is turned off. Any other reply turns both
				// directions back on.
				page--;
				faq_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			} else {
				faq_list.setMode(PullToRefreshBase.Mode.BOTH);
			}
			buildRows();
		} else if ("1".equals(data.get("TokenIsExpire"))) {
			// After re-login the same request is sent again. A page above 1 means the failed
			// request was a pull-up, so the retry appends again.
			final boolean isgetmore = page > 1;
			new ReLoginTask(getActivity(), new ReLoginTask.LoginCallBack() {
				@Override
				public void onLoginSucess() {
					getData(isgetmore);
				}
			}).execute();
		}
	}

	/** 按创建日期在每天的第一条提问前插入日期标题行 */
	private void buildRows() {
		// The read ids are loaded once per rebuild.
		HashMap<String, String> readIds = faqDao.getReadFaq();
		mRows.clear();
		String lastDay = null;
		for (Question question : mQuestions) {
			// Slashes become dashes, and the first ten characters (yyyy-MM-dd) are the day key. A
			// header is added only when the day differs from the previous question's day, so two
			// separate runs of the same day get two headers.
			String createTime = question.getOnlineQACreateTime().replace('/', '-');
			String day = createTime.substring(0, 10);
			if (!day.equals(lastDay)) {
				Question header = new Question();
				// Item type 0 marks a header row, which taps and long presses ignore.
				header.setItemType(0);
				try {
					// The header shows a short time relative to now. If that fails, it falls back
					// to the raw day string.
					header.setItemTime(DateUtil.relativeToShortNow(createTime));
				} catch (Exception e) {
					header.setItemTime(day);
				}
				mRows.add(header);
				lastDay = day;
			}
			// FaqType is 2 when the question is answered, otherwise 1 if its id is among the read
			// ids, otherwise 0.
			if (question.getIsDealOnLineQA()) {
				question.setFaqType(2);
			} else {
				question.setFaqType(readIds.containsKey(question.getOnlineQAID()) ? 1 : 0);
			}
			mRows.add(question);
		}
		adapter.notifyDataSetChanged();
	}

	private void openQuestion(int position) {
		// Header rows and out-of-range positions are ignored.
		if (position < 0 || position >= mRows.size() || mRows.get(position).getItemType() == 0) {
			return;
		}
		Question question = mRows.get(position);
		// The question is recorded as read, and an unread one switches to type 1 at once.
		faqDao.addReadFaq(question.getOnlineQAID());
		if (question.getFaqType() == 0) {
			question.setFaqType(1);
			adapter.notifyDataSetChanged();
		}
		Intent intent = new Intent(getActivity(), AC_FaqDetail.class);
		intent.putExtra("Data", question);
		// The row index goes to the detail screen and comes back, so the reply can update the same
		// row.
		intent.putExtra("Position", position);
		startActivityForResult(intent, REQUEST_DETAIL);
	}

	private void confirmDelete(final int position) {
		if (position < 0 || position >= mRows.size() || mRows.get(position).getItemType() == 0) {
			return;
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.str_note)
				.setMessage(R.string.str_note_str_del)
				.setPositiveButton(R.string.alert_btn_str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id is read from mRows when the user confirms.
						deleteQuestion(mRows.get(position).getOnlineQAID());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void deleteQuestion(final String qaid) {
		String tokenkey = LMSUtil.getPreferences(getActivity(), "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(getActivity(), "TokenValue");
		// Delete requests are signed like page requests, with the question id in place of car
		// series and page.
		String md5 = LMSUtil.MD5(tokenkey + machineId + qaid + NativeLoginUtil.VERSION + LMSConfig.source + tokenValue);
		String[] params = { tokenkey, machineId, qaid, String.valueOf(NativeLoginUtil.VERSION), LMSConfig.source, md5 };
		new Del_FAQ_Task(new HttpCallback() {
			@Override
			public void onReceiveData(HashMap<String, Object> data) {
				if (data == null) {
					return;
				}
				if ("true".equals(data.get("State"))) {
					Object delId = data.get("Del_ID");
					// Each question whose id equals the returned Del_ID is removed. The rows are
					// then rebuilt, so a day left with no questions loses its header.
					for (Iterator<Question> it = mQuestions.iterator(); it.hasNext();) {
						if (it.next().getOnlineQAID().equals(delId)) {
							it.remove();
						}
					}
					isDataChange = true;
					buildRows();
				} else if ("1".equals(data.get("TokenIsExpire"))) {
					new ReLoginTask(getActivity(), new ReLoginTask.LoginCallBack() {
						@Override
						public void onLoginSucess() {
							// After re-login the same delete is sent again.
							deleteQuestion(qaid);
						}
					}).execute();
				}
			}

			@Override
			public void onException(Exception e) {
				// Failures go to the fragment's own handlers, which close the dialog and show a
				// warning.
				QuestionsFragment.this.onException(e);
			}

			@Override
			public void onNetWorkInvalid() {
				QuestionsFragment.this.onNetWorkInvalid();
			}
		}, params, qaid).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_DETAIL) {
			// -1 when the extra is missing, which fails the range check.
			int position = data.getIntExtra("Position", -1);
			if (position >= 0 && position < mRows.size()) {
				// 回答成功，标记为已处理
				mRows.get(position).setIsDealOnLineQA(true);
				mRows.get(position).setFaqType(2);
				adapter.notifyDataSetChanged();
				isDataChange = true;
			}
		} else if (requestCode == REQUEST_CAR_SELECT && data.getBooleanExtra("IsDataChange", false)) {
			// A new car selection reloads from page one only when the selection screen reports a
			// change.
			reload();
		}
	}

	@Override
	public void onException(Exception e) {
		DialogUtil.dismissDialog(getActivity(), m_dialog);
		faq_list.onRefreshComplete();
		ToastTools.showToast(getActivity(), getString(R.string.tx_faq_error), ToastTools.TOAST_TYPE_WARN);
	}

	@Override
	public void onNetWorkInvalid() {
		DialogUtil.dismissDialog(getActivity(), m_dialog);
		faq_list.onRefreshComplete();
		ToastTools.showToast(getActivity(), getString(R.string.tx_faq_timeout), ToastTools.TOAST_TYPE_WARN);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		reload();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Requests the next page in append mode; onReceiveData steps the page back if it comes
		// back empty.
		page++;
		getData(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog so it does not outlive the fragment.
		DialogUtil.dismissDialog(getActivity(), m_dialog);
	}
}
