/*
 * Shows one online question passed in by the caller, fetches its full details from the server, and
 * lets the user post a reply or close the question. onCreate wires the views and fills the fields
 * known from the intent's Question. getData then starts a details request whose result arrives in
 * this activity's onReceiveData and fills the phone, reply time and reply fields. Replies and
 * closes each go through their own task and callback, and on success both show a toast and finish
 * the screen two seconds later through m_Close_handler. Every request is signed with an MD5 of its
 * parameters plus the stored token value, and an expired token triggers a re-login that repeats
 * the same request.
 */
package com.mivanix.lms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.R;
import com.mivanix.lms.asynctask.Close_FAQ_Task;
import com.mivanix.lms.asynctask.GetFAQ_DetailsTask;
import com.mivanix.lms.asynctask.HttpCallback;
import com.mivanix.lms.asynctask.ReLoginTask;
import com.mivanix.lms.asynctask.SendFaq_PostTask;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.util.BaseActivityManger;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.NativeLoginUtil;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 在线问答详情页面
 * 
 */
public class AC_FaqDetail extends Activity implements HttpCallback {
	private ImageButton btn_back;

	// 车系
	private TextView faq_carseries;
	// 地点
	private TextView faq_location;
	// 电话
	private TextView faq_phone;
	/**
	 * Container row for the phone number, hidden as a whole when the question carries no mobile
	 * number.
	 */
	private View faq_phone_layout;
	// 结束回答按钮
	private Button faq_close_btn;
	// 问题标题
	private TextView faq_title;
	// 问题时间
	private TextView faq_time;
	// 问题内容
	private TextView faq_content;
	// 回答的内容
	private EditText faq_replay_et;
	// 回答时间（已解决的QA才会显示该项）
	private TextView faq_replay_time;
	// 提交按钮
	private Button submit_btn;
	private TextView header_title;
	// 问题的实体
	private Question mQuestion;
	// 当前的Position
	private int mCurPosition;
	/**
	 * Each task field holds the latest request of its kind, so a new request can cancel the
	 * previous one first and onDestroy can cancel pending detail and close requests.
	 */
	private GetFAQ_DetailsTask m_GetFAQ_DetailsTask;
	private SendFaq_PostTask m_SendFAQ_PostTask;
	private Close_FAQ_Task m_Close_FAQ_Task;

	/**
	 * Shared click handler for the back, submit and close buttons, chosen by view id.
	 */
	View.OnClickListener btn_Onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int view_id = v.getId();
			switch (view_id) {
			case R.id.btn_back:
				AC_FaqDetail.this.finish();
				break;
			// 回复或重发回复
			case R.id.submit_btn:
				// The button is disabled and relabelled before sending so a second tap cannot post
				// twice; only the send callback or the text watcher enables it again.
				submit_btn.setText(R.string.faq_sending_str);
				submit_btn.setEnabled(false);
				sendAnswer();
				break;
			case R.id.faq_close_btn:
				closeFaqClick();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_detail);
		BaseActivityManger.getInstance().addActivity(this);
		// initViews must run before getData, because it reads mQuestion from the intent and
		// getData signs its request with that question's id.
		initViews();
		getData();
	}

	private void initViews() {
		header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText(getString(R.string.faq_detail));
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(btn_Onclick);
		faq_title = (TextView) findViewById(R.id.faq_title);
		faq_time = (TextView) findViewById(R.id.faq_time);
		faq_close_btn = (Button) findViewById(R.id.faq_close_btn);
		faq_close_btn.setOnClickListener(btn_Onclick);
		faq_location = (TextView) findViewById(R.id.faq_location);
		faq_phone = (TextView) findViewById(R.id.faq_phone);
		faq_phone_layout = findViewById(R.id.faq_phone_layout);
		faq_carseries = (TextView) findViewById(R.id.faq_carseries);
		faq_content = (TextView) findViewById(R.id.faq_content);
		faq_replay_time = (TextView) findViewById(R.id.faq_replay_time);
		faq_replay_et = (EditText) findViewById(R.id.faq_replay_et);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		// Submit starts disabled, and the watcher below enables it only while the trimmed reply is
		// non-empty, so a reply of only spaces cannot be sent.
		submit_btn.setEnabled(false);
		submit_btn.setOnClickListener(btn_Onclick);
		faq_replay_et.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (!faq_replay_et.getText().toString().trim().equals("")) {
					submit_btn.setEnabled(true);
				} else {
					submit_btn.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
		// Keeps the reply editor inline instead of in a full-screen extract editor, and shows a
		// Done action on the keyboard.
		faq_replay_et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_ACTION_DONE);
		// The caller must supply the Question under "Data" and its list index under "Position";
		// without the extras bundle these lines throw.
		mQuestion = (Question) getIntent().getExtras().getSerializable("Data");
		mCurPosition = getIntent().getExtras().getInt("Position");
		setData(true);
	}

	/**
	 * With isFirstLoad true this fills the fields already present in the intent's Question; with
	 * false it fills the fields that only the detail response carries, after onReceiveData has
	 * replaced mQuestion.
	 */
	private void setData(boolean isFirstLoad) {
		if (isFirstLoad) {
			String userName = mQuestion.getUserName();
			// An empty name, or the one fixed name tested here, is shown as a different fixed
			// default name; getUserName must not return null at this point.
			if (userName.equals("") || userName.equals("网友")) {
				userName = "易车网友";
			}
			faq_title.setText(getString(R.string.faq_title_str, userName,
					mQuestion.getCarSerialName()));

			String timeStr = LMSUtil.getDateDetail(
					mQuestion.getOnlineQACreateTime(), "yyyy/MM/dd HH:mm:ss");
			faq_time.setText(timeStr);
			faq_location.setText(mQuestion.getLocationInfo());
			faq_carseries.setText(mQuestion.getCarSerialName());
			faq_content.setText(mQuestion.getOnlineQAContent());
		} else {

			faq_phone.setText(mQuestion.getUserMobile());
			if (TextUtils.isEmpty(mQuestion.getUserMobile())) {
				faq_phone_layout.setVisibility(View.GONE);
			} else {
				faq_phone_layout.setVisibility(View.VISIBLE);
			}

			// The reply time row is made visible only for questions already dealt with; otherwise
			// its visibility is left as the layout sets it.
			if (mQuestion.getIsDealOnLineQA()) {
				faq_replay_time.setVisibility(View.VISIBLE);

				String replyTime = LMSUtil.getDateDetail(
						mQuestion.getOnLineQaReplayUpdateTime(),
						"yyyy/MM/dd HH:mm:ss");
				faq_replay_time.setText(getString(R.string.faq_reply_time,
						replyTime));
			}
			// Setting a stored reply also fires the text watcher, so submit becomes enabled when
			// that reply is non-blank.
			faq_replay_et.setText(mQuestion.getOnLineQAReplayContent());
		}

	}

	/**
	 * Cancels any previous detail request, then sends token key, machine id, question id, version,
	 * source and signature as positional parameters; the task reports back to this activity's
	 * onReceiveData.
	 */
	private void getData() {
		if (m_GetFAQ_DetailsTask != null) {
			m_GetFAQ_DetailsTask.cancel(true);
		}
		String tokenkey = LMSUtil.getPreferences(this, "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(this, "TokenValue");
		// The signature concatenates token key, machine id, question id, version, source and token
		// value in this fixed order; changing the order or values breaks the MD5 check. The
		// version is an int constant here but becomes the same digits when concatenated.
		String md5 = LMSUtil.MD5(tokenkey + machineId
				+ mQuestion.getOnlineQAID() + NativeLoginUtil.VERSION + LMSConfig.source + tokenValue);
		// The params array follows the signed string's order but ends with the MD5 instead of the
		// token value, which goes only into the signature.
		String[] params = { tokenkey, machineId, mQuestion.getOnlineQAID(),
				String.valueOf(NativeLoginUtil.VERSION), LMSConfig.source, md5 };
		m_GetFAQ_DetailsTask = new GetFAQ_DetailsTask(this, params);
		m_GetFAQ_DetailsTask.execute();
	}

	@Override
	public void onReceiveData(HashMap<String, Object> data) {
		if (data != null) {
			String state = data.get("State").toString();
			if (!TextUtils.isEmpty(state) && "true".equals(state)) {
				mQuestion = (Question) data.get("DetailData");
				setData(false);
			} else {
				String expireInfo = data.get("TokenIsExpire").toString();
				if (!TextUtils.isEmpty(expireInfo)
						&& "1".equals(expireInfo)) {
					ReLoginTask loginTask = new ReLoginTask(this,
							new ReLoginTask.LoginCallBack() {
								@Override
								public void onLoginSucess() {
									getData();
								}
							});
					loginTask.execute();
				}
			}

		}
	}

	/**
	 * Exceptions and network loss during the detail load are ignored, leaving the first-load
	 * fields on screen.
	 */
	@Override
	public void onException(Exception ex) {

	}

	@Override
	public void onNetWorkInvalid() {

	}

	/**
	 * Content is trimmed and URL-encoded as UTF-8 before it is hashed, so the signature covers the
	 * encoded text. For example "a b" becomes "a+b" in both the MD5 input and the content
	 * parameter. If encoding fails, the raw trimmed text is used for both.
	 */
	private void sendAnswer() {
		if (m_SendFAQ_PostTask != null) {
			m_SendFAQ_PostTask.cancel(true);
		}
		String tokenkey = LMSUtil.getPreferences(this, "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(this, "TokenValue");
		String content = faq_replay_et.getText().toString().trim();
		try {
			content = URLEncoder.encode(content, "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Unlike the detail and close requests, this signature places the content between the
		// question id and the version.
		String md5 = LMSUtil.MD5(tokenkey + machineId
				+ mQuestion.getOnlineQAID() + content + NativeLoginUtil.VERSION + LMSConfig.source
				+ tokenValue);

		// Parameters go by name here rather than by position, and results go to
		// m_SendAnswer_CallBack instead of this activity.
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("token", tokenkey);
		paramsMap.put("machineid", machineId);
		paramsMap.put("qaid", mQuestion.getOnlineQAID());
		paramsMap.put("content", content);
		paramsMap.put("version", String.valueOf(NativeLoginUtil.VERSION));
		paramsMap.put("source", LMSConfig.source);
		paramsMap.put("md5", md5);
		m_SendFAQ_PostTask = new SendFaq_PostTask(m_SendAnswer_CallBack,
				paramsMap);
		m_SendFAQ_PostTask.execute();
	}

	/**
	 * Closing needs confirmation: only the positive button calls closeFaq, and the negative one
	 * just dismisses the dialog.
	 */
	private void closeFaqClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_note));
		builder.setMessage(getString(R.string.str_note_str2));
		builder.setPositiveButton(getString(R.string.alert_btn_str),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						closeFaq();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * “发送回答”的回调函数
	 */
	HttpCallback m_SendAnswer_CallBack = new HttpCallback() {
		@Override
		public void onReceiveData(HashMap<String, Object> data) {
			if (data != null) {
				String state = data.get("State").toString();
				if (!TextUtils.isEmpty(state) && "true".equals(state)) {
					submit_btn.setEnabled(false);
					submit_btn.setText(getString(R.string.faq_send_success));
					Toast.makeText(AC_FaqDetail.this,
							getString(R.string.faq_send_success),
							Toast.LENGTH_SHORT).show();
					// The result returns mCurPosition with RESULT_OK to the activity that started
					// this one, and the screen closes two seconds later through m_Close_handler.
					Intent intent = new Intent();
					intent.putExtra("Position", mCurPosition);
					setResult(Activity.RESULT_OK, intent);
					m_Close_handler.sendEmptyMessageDelayed(0, 2000);
				} else {
					// On failure the button is restored to its send label, unless the token
					// expired, in which case it is relabelled as sending again while re-login
					// runs.
					submit_btn.setEnabled(true);
					submit_btn.setText(R.string.faq_send);
					String expireInfo = data.get("TokenIsExpire")
							.toString();
					if (!TextUtils.isEmpty(expireInfo)
							&& "1".equals(expireInfo)) {
						// The send is retried after re-login, so no second tap may send it meanwhile.
						submit_btn.setEnabled(false);
						submit_btn.setText(R.string.faq_sending_str);
						ReLoginTask loginTask = new ReLoginTask(
								AC_FaqDetail.this, new ReLoginTask.LoginCallBack() {
									@Override
									public void onLoginSucess() {
										sendAnswer();
									}
								});
						loginTask.execute();
					}
				}

			} else {
				// A null response only restores the button, with no message.
				submit_btn.setEnabled(true);
				submit_btn.setText(R.string.faq_send);
			}

		}

		@Override
		public void onException(Exception ex) {
			// Both onException and onNetWorkInvalid restore the button and toast the error,
			// letting the user retry.
			submit_btn.setEnabled(true);
			submit_btn.setText(R.string.faq_send);
			Toast.makeText(AC_FaqDetail.this, ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetWorkInvalid() {
			submit_btn.setEnabled(true);
			submit_btn.setText(R.string.faq_send);
			Toast.makeText(AC_FaqDetail.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * "结束提问"的回调函数
	 */
	HttpCallback m_CloseFaq_CallBack = new HttpCallback() {

		@Override
		public void onReceiveData(HashMap<String, Object> data) {
			if (data != null) {
				String state = data.get("State").toString();
				if (!TextUtils.isEmpty(state) && "true".equals(state)) {
					// Success keeps the close button disabled, as closeFaq already disabled it,
					// and the screen finishes two seconds later.
					faq_close_btn.setEnabled(false);
					Toast.makeText(AC_FaqDetail.this,
							getString(R.string.faq_str_res),
							Toast.LENGTH_SHORT).show();
					m_Close_handler.sendEmptyMessageDelayed(0, 2000);

				} else {
					// On failure the error toast comes first; then an expired token ("1") triggers
					// a re-login and a repeated closeFaq, which disables the button again.
					faq_close_btn.setEnabled(true);
					Toast.makeText(AC_FaqDetail.this,
							getString(R.string.faq_str_res2),
							Toast.LENGTH_SHORT).show();
					String expireInfo = data.get("TokenIsExpire")
							.toString();
					if (!TextUtils.isEmpty(expireInfo)
							&& "1".equals(expireInfo)) {
						ReLoginTask loginTask = new ReLoginTask(
								AC_FaqDetail.this, new ReLoginTask.LoginCallBack() {
									@Override
									public void onLoginSucess() {
										closeFaq();
									}
								});
						loginTask.execute();
					}
				}

			} else {
				faq_close_btn.setEnabled(true);
			}
		}

		@Override
		public void onException(Exception ex) {
			faq_close_btn.setEnabled(true);
			Toast.makeText(AC_FaqDetail.this, ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetWorkInvalid() {
			faq_close_btn.setEnabled(true);
			Toast.makeText(AC_FaqDetail.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		}
	};

	private void closeFaq() {
		if (m_Close_FAQ_Task != null) {
			m_Close_FAQ_Task.cancel(true);
		}
		// The close button stays disabled while the request runs; m_CloseFaq_CallBack enables it
		// again on its null, failure, exception and network-loss paths.
		faq_close_btn.setEnabled(false);
		String tokenkey = LMSUtil.getPreferences(this, "TokenKey");
		String machineId = LMSUtil.getPhoneImei();
		String tokenValue = LMSUtil.getPreferences(this, "TokenValue");
		// Signed and packed like the detail request, with the same six positional parameters.
		String md5 = LMSUtil.MD5(tokenkey + machineId
				+ mQuestion.getOnlineQAID() + NativeLoginUtil.VERSION + LMSConfig.source + tokenValue);
		String[] params = { tokenkey, machineId, mQuestion.getOnlineQAID(),
				String.valueOf(NativeLoginUtil.VERSION), LMSConfig.source, md5 };

		m_Close_FAQ_Task = new Close_FAQ_Task(m_CloseFaq_CallBack, params);
		m_Close_FAQ_Task.execute();
	}

	/**
	 * Any message finishes the activity; both success callbacks post message 0 with a 2000 ms
	 * delay.
	 */
	private Handler m_Close_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AC_FaqDetail.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending detail and close tasks are cancelled when the screen is destroyed.
		if (m_GetFAQ_DetailsTask != null) {
			m_GetFAQ_DetailsTask.cancel(true);
		}
		if (m_Close_FAQ_Task != null) {
			m_Close_FAQ_Task.cancel(true);
		}
	}

}
