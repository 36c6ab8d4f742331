/*
 * Lets a user find a team by its ID and then either go on to enter personal details or apply to
 * join straight away. The ID is typed into et or filled in from a QR scan, and load() looks it up
 * and writes the returned short name into tv_team_name. That name also marks a successful search:
 * any edit of the ID clears it, and btn_ok does nothing while it is empty. The flag extra decides
 * where btn_ok leads ("1" opens JoinTeamUserInfoActivity, "2" calls submit()), while type only
 * decides whether the invite-code field is shown.
 */
package com.talvalor.officeeight.activity.start;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;
import com.talvalor.officeeight.activity.setting.QRCodeScanningActivity;
import com.talvalor.officeeight.application.BaseActivity;
import com.talvalor.officeeight.util.ActivityUtil;
import com.talvalor.officeeight.util.JsonUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class JoinTeamActivity02 extends BaseActivity {

	private TextView tv_title; // 标题
	private LinearLayout ll_goback; // 返回
	private LinearLayout ll_right; // 右侧图像
	private TextView tv_team_name; // 团队名称
	/**
	 * Bound to btn_ok; its label follows flag, and its background follows whether the ID field has
	 * text and whether a search succeeded.
	 */
	Button btn;
	String userID = "";
	String userName = "";
	String flag = ""; // 1:下一步 2:申请加入
	private LinearLayout ll;
	String type="";//团队邀请码判断----1需要邀请码2不需要邀请码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra makes getStringExtra return null and replaces the "" defaults; the later
		// checks are written constant-first ("1".equals(flag)), so a null matches no branch
		// instead of throwing.
		type=getIntent().getStringExtra("type");
		userID = getIntent().getStringExtra("userID");
		userName = getIntent().getStringExtra("userName");
		flag = getIntent().getStringExtra("flag");
		setContentView(R.layout.activity_join_team03);
		initView();
		initEvent();
	}

	private EditText et; // 搜索等
	private EditText et_invite; // 邀请码
	private LinearLayout ll_search; // 搜索

	private void initView() {
		doTitle();
		et = findViewById(R.id.et);
		et_invite = findViewById(R.id.et_invite);
		 // Only type "1" makes the invite field visible; any other value, null included, leaves
		 // the layout's own visibility.
		 if("1".equals(type)){
			 et_invite.setVisibility(View.VISIBLE);
		 }
		ll_search = findViewById(R.id.ll_search);
		ll = findViewById(R.id.ll);
		tv_team_name = findViewById(R.id.tv_team_name);
		btn = findViewById(R.id.btn_ok);
		// With a flag other than "1" or "2" the button keeps the layout's text, and the btn_ok
		// case in onClick takes no action.
		if ("1".equals(flag)) {
			btn.setText("下一步");
		} else if ("2".equals(flag)) {
			btn.setText("申请加入");
		}
	}

	private void doTitle() {
		tv_title = findViewById(R.id.titlebar_title);
		tv_title.setText(R.string.join_team);
		ll_goback = findViewById(R.id.titlebar_left_ll);
		ll_goback.setVisibility(View.VISIBLE);
		ll_right = findViewById(R.id.titlebar_right_ll);
		ll_right.setVisibility(View.VISIBLE);
	}

	private void initEvent() {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The ID field's focus state is drawn on its container ll, while et_invite
					// below styles itself.
					ll.setBackgroundResource(R.drawable.forget_pwd_et02);
				} else {
					ll.setBackgroundResource(R.drawable.forget_pwd_et);
				}
			}
		});
		et_invite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					et_invite.setBackgroundResource(R.drawable.forget_pwd_et02);
				} else {
					et_invite.setBackgroundResource(R.drawable.forget_pwd_et);
				}
			}
		});
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the name on every change invalidates an earlier search, so btn_ok stays
				// inert until load() succeeds for the current ID.
				tv_team_name.setText(""); // 改了ID须重新搜索
				// The background reflects only whether a trimmed ID is present; typing just spaces
				// keeps login_btn04.
				if (!TextUtils.isEmpty(et.getText().toString().trim())) {
					btn.setBackgroundResource(R.drawable.login_btn05);
				} else {
					btn.setBackgroundResource(R.drawable.login_btn04);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * 搜索公司
	 */
	private void load() {
		// Sends the trimmed ID as "id" in a GET. Both callbacks dismiss the dialog before anything
		// else, so a parse failure never leaves it showing.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.example/apis/user/search";
		params.put("id", et.getText().toString().trim());
		final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				dlg.dismiss();
				try {
					JSONObject obj = new JSONObject(new String(response));
					if (JsonUtil.isSuccess(obj)) {
						// The "result" field is itself a JSON string, so it is parsed a second
						// time before shot_name is read.
						JSONObject object = new JSONObject(obj
								.getString("result"));
						String compName = object.getString("shot_name");
						tv_team_name.setText(compName);
						tv_team_name.setVisibility(View.VISIBLE);
						// The button and both fields switch to the active backgrounds to show that
						// the team was found.
						findViewById(R.id.btn_ok).setBackgroundResource(
								R.drawable.mainactivity_02_btn_bg02);

						ll.setBackgroundResource(R.drawable.forget_pwd_et02);
						tv_team_name
								.setBackgroundResource(R.drawable.forget_pwd_et02);
					} else {
						JsonUtil.toastWrongMsg(JoinTeamActivity02.this, obj);
					}
				} catch (Exception e) {
					// Parse errors are only printed; tv_team_name then stays empty, so btn_ok
					// stays inert.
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
	 * 申请加入团队
	 */
	private void submit() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.example/apis/common/join-team";
		params.put("userid", userID);
		// Editing et clears the name, and btn_ok needs a name, so the companyid sent here is the
		// ID whose search last filled tv_team_name.
		params.put("companyid", et.getText().toString().trim());
		params.put("reason", "");
		// The invite code is sent whatever type is, and reason is always empty.
		params.put("invitecode", et_invite.getText().toString().trim());
		final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				dlg.dismiss();
				try {
					JSONObject obj = new JSONObject(new String(response));
					if (JsonUtil.isSuccess(obj)) {
						// On success the response also goes to toastWrongMsg, and finish() removes
						// this screen so Back does not return to it.
						JsonUtil.toastWrongMsg(JoinTeamActivity02.this, obj);
						Intent intent = new Intent();
						intent.putExtra("name", userName);
						intent.putExtra("compName",
								tv_team_name.getText().toString().trim());
						intent.setClass(JoinTeamActivity02.this,
								WaitJoinTeamActivity.class);
						startActivity(intent);
						finish();
					} else {
						JsonUtil.toastWrongMsg(JoinTeamActivity02.this, obj);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Only request code 200, the one the QR button uses in onClick, is handled; a scan
			// that does not return RESULT_OK is ignored.
			case 200:
				if (data != null) {
					// 扫描二维码回传
					String compID = data.getExtras().getString("compID");
					// setText fires the TextWatcher, which clears tv_team_name before load()
					// starts, so the name shown afterwards belongs to the scanned ID.
					et.setText(compID);
					load();

				}
				break;

			default:
				break;
			}
		}
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.titlebar_right_ll:
			intent.putExtra("userID", userID);
			intent.setClass(this, QRCodeScanningActivity.class);
			startActivityForResult(intent, 200);
			break;
		case R.id.titlebar_left_ll:
			ActivityUtil.finish(this);
			break;
		case R.id.ll_search:
			// 搜索
			if (!"".equals(et.getText().toString().trim())) {
				// Clearing the name first means a failed search leaves no stale name behind.
				tv_team_name.setText("");
				load();
			}
			break;
		// Proceeds only when a search has filled tv_team_name. Flag "1" forwards compID and
		// compName and finishes this screen; flag "2" leaves navigation to submit()'s success
		// handler.
		case R.id.btn_ok:
			// 是否有公司名传过来
			if (!TextUtils.isEmpty(tv_team_name.getText().toString().trim())) {
				// 下一步或申请加入跳转
				if ("1".equals(flag)) {
					// 获取身份信息
					intent.putExtra("compID", et.getText().toString().trim());
					intent.putExtra("compName", tv_team_name.getText()
							.toString().trim());
					intent.setClass(this, JoinTeamUserInfoActivity.class);
					startActivity(intent);
					finish();
				} else if ("2".equals(flag)) {
					// 申请加入团队
					submit();
				}
			}
			break;
		default:
			break;
		}
	}

}
