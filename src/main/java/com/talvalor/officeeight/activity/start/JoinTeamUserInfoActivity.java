/*
 * Collects the phone, SMS code, password and name of someone joining the team chosen on the
 * previous screen, then registers them into it. compID and compName arrive as extras. getVerCode()
 * asks for an SMS code and, once the server accepts, records when it was sent and starts a
 * 60-second countdown on tv_code, run by loopPlay on mHandler. The submit click checks the fields
 * in a fixed order, including that the code is under five minutes old, and only then calls
 * joinTeam(), which on success opens WaitJoinTeamActivity with the name and team name. isAgreed
 * gates submission.
 */
package com.talvalor.officeeight.activity.start;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;
import com.talvalor.officeeight.activity.setting.UserAgreementActivity;
import com.talvalor.officeeight.application.BaseActivity;
import com.talvalor.officeeight.util.ActivityUtil;
import com.talvalor.officeeight.util.JsonUtil;
import com.talvalor.officeeight.util.SmsUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class JoinTeamUserInfoActivity extends BaseActivity {
	private TextView tv_title; // 标题
	private LinearLayout ll_goback; // 返回
	String compID = "";
	String compName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compID = getIntent().getStringExtra("compID");
		compName = getIntent().getStringExtra("compName");
		setContentView(R.layout.activity_join_team_userinfo);
		initView();
	}

	private LinearLayout ll_useragree; // 用户协议
	private ImageView img_useragree; // 打勾
	private TextView tv_code; // 验证码
	private ImageView img_showPwd; // 点击显示密码
	private EditText et_phone; // 手机号码
	private EditText et_code; // 验证码
	private EditText et_pwd; // 密码
	private EditText et_name; // 姓名
	private EditText et_inviteCode; // 邀请码

	private void initView() {
		doTitle();
		ll_useragree = findViewById(R.id.ll_useragree);
		img_useragree = findViewById(R.id.img_useragree);
		tv_code = findViewById(R.id.tv_getCode);
		img_showPwd = findViewById(R.id.img_showPwd);
		et_phone = findViewById(R.id.et_phone);
		et_code = findViewById(R.id.et_code);
		et_pwd = findViewById(R.id.et_pwd);
		et_name = findViewById(R.id.et_name);
		et_inviteCode = findViewById(R.id.et_inviteCode);
		tv_useragree = findViewById(R.id.tv_useragree);
		findViewById(R.id.tv_getCode).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The phone number's format is checked only at submit, not before a code
						// is requested.
						if (checkParam()) {
							getVerCode();
						}
					}
				});
		// Opening the agreement text also ticks the box and sets isAgreed, so viewing it counts as
		// agreeing.
		tv_useragree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img_useragree.setImageResource(R.drawable.cb_true_blue);
				isAgreed=true;
				ActivityUtil.startActivity(JoinTeamUserInfoActivity.this, UserAgreementActivity.class);
			}
		});
	}

	/**
	 * 创建标题
	 */
	private void doTitle() {
		tv_title = findViewById(R.id.titlebar_title);
		tv_title.setText(R.string.person_info);
		ll_goback = findViewById(R.id.titlebar_left_ll);
		ll_goback.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取验证码前的校验，目前总是通过
	 */
	protected boolean checkParam() {
		return true;
	}

	/**
	 * curentTime holds elapsedRealtime from the last accepted code request and is 0 until then;
	 * lasttime is taken at each submit click. Both use the monotonic clock, so changing the wall
	 * clock does not move the five-minute window.
	 */
	private long curentTime = 0;
	private long lasttime = 0;

	/**
	 * 获取验证码
	 */
	private void getVerCode() {
		String timestamp = System.currentTimeMillis() + "";
		// Keeps whole seconds from the millisecond clock; for example 1234567890123 becomes
		// "1234567890".
		timestamp = timestamp.substring(0, 10);

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.example/apis/message/send-code03";
		String phone = et_phone.getText().toString().trim();
		params.put("mobile", phone);
		params.put("flag", "1");
		params.put("type", "8");
		params.put("timestamp", timestamp);
		// The sign is computed from the same timestamp and phone strings that are sent, so those
		// two values must stay unchanged once the sign is computed.
		params.put("sign", new SmsUtil().Sign(timestamp, phone));
		final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				dlg.dismiss();
				try {
					JSONObject obj = new JSONObject(new String(response));
					if (JsonUtil.isSuccess(obj)) {
						JsonUtil.toastWrongMsg(JoinTeamUserInfoActivity.this, obj);
						// The validity window starts when the server accepts the request, not when
						// the user taps.
						curentTime = SystemClock.elapsedRealtime();
						times = Total;
						// Disabling clicks blocks repeat requests during the countdown, and
						// loopPlay re-enables them at the end; post() runs the first tick at once.
						tv_code.setClickable(false);
						mHandler.post(loopPlay);
					} else {
						JsonUtil.toastWrongMsg(JoinTeamUserInfoActivity.this, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable error) {
				dlg.dismiss();
				toast("请检查网络");
			}
		});
	}

	/**
	 * 加入团队
	 */
	private void joinTeam() {
		final String phone = et_phone.getText().toString().trim();
		final String name = et_name.getText().toString().trim();
		// The password is trimmed here just as in validation, so surrounding spaces are never
		// sent.
		final String pwd = et_pwd.getText().toString().trim();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.example/apis/user/add-team";
		params.put("mobile", phone);
		params.put("password", pwd);
		params.put("name", name);
		params.put("company_id", compID);
		params.put("code", et_code.getText().toString().trim());
		// The code and invite code are sent as typed; only the code's non-emptiness is checked
		// before this.
		params.put("invitecode", et_inviteCode.getText().toString().trim());
		final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				dlg.dismiss();
				try {
					JSONObject obj = new JSONObject(new String(response));
					if (JsonUtil.isSuccess(obj)) {					
							Intent intent = new Intent();
							intent.putExtra("name", name);
							intent.putExtra("compName", compName);
							intent.setClass(JoinTeamUserInfoActivity.this,
									WaitJoinTeamActivity.class);
							// The next screen starts before the toast and finish(), so the user
							// lands on WaitJoinTeamActivity as this one closes.
							startActivity(intent);
							JsonUtil.toastWrongMsg(JoinTeamUserInfoActivity.this, obj);
							finish();
					} else {
						JsonUtil.toastWrongMsg(JoinTeamUserInfoActivity.this, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable error) {
				dlg.dismiss();
				toast("请检查网络");
			}
		});
	}

	/**
	 * isShow true means the password is masked and the next click reveals it. isAgreed starts
	 * true, so the box counts as ticked until the user clears it.
	 */
	boolean isShow = true;
	boolean isAgreed = true;

	private TextView tv_useragree;

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_useragree: // 用户协议点击
			if (isAgreed) {
				img_useragree.setImageResource(R.drawable.cb_false_blue);
				isAgreed = false;
			} else {
				img_useragree.setImageResource(R.drawable.cb_true_blue);
				isAgreed = true;
			}
			break;

		case R.id.titlebar_left_ll:
			ActivityUtil.finish(this);
			break;
		case R.id.btn_submit: // 提交
			// The checks stop at the first failure, in this order: empty phone, phone shape, code
			// age, empty code, empty password, password rules.
			lasttime = SystemClock.elapsedRealtime();
			if (isAgreed) {
				String phone = et_phone.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String name = et_name.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					toast("手机号码不能为空");
				} else if (!phone.matches("^[1][34578][0-9]{9}$")) {
					toast("手机号码格式有误");
				} else if (lasttime - curentTime > 5 * 60 * 1000) {
					toast("验证码失效");
				} else if (TextUtils.isEmpty(et_code.getText().toString().trim())) {
					toast("验证码不正确");
				} else if (TextUtils.isEmpty(pwd)) {
					toast("请输入密码");
				} else if (!pwd.matches("^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{6,20}$")) {
					toast("输入密码必须包含大小写字母和数字，且大于6位");
				} else {
					joinTeam();
				}
			} else {
				toast("请选中用户协议");
			}
			break;
		case R.id.img_showPwd: // 点击显示密码点击事件
			if (isShow) {
				img_showPwd.setImageResource(R.drawable.show);
				et_pwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				isShow = !isShow;
			} else {
				img_showPwd.setImageResource(R.drawable.hidden);
				et_pwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				isShow = !isShow;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops loopPlay from touching tv_code after the screen is
		// destroyed.
		mHandler.removeCallbacks(loopPlay);
	}

	private int times;
	private final static int Total = 60;
	/**
	 * Used only to post loopPlay, and its message handler does nothing; it is built while the
	 * activity is constructed, so ticks run on that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	// 验证码倒计时，每秒刷新一次
	Runnable loopPlay = new Runnable() {
		@Override
		public void run() {
			// Starting from Total = 60, the first run shows "59秒" and the run that reaches 0 shows
			// "0秒". The next run drops to -1, restores the label and clickability, and resets
			// times without posting again.
			times--;
			if (times >= 0) {
				tv_code.setText(times + "秒");
				mHandler.postDelayed(loopPlay, 1000);
			} else {
				tv_code.setText("获取验证码");
				tv_code.setClickable(true);
				times = Total;
			}
		}
	};

}
