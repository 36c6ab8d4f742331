/*
 * Common base for the flow sub-screens. initTitle adds a "完成" action on the right of the title
 * bar, and its click reaches complete through onClick. post sends a request to an examination-node
 * endpoint together with the stored user and company ids. It shows a progress dialog while the
 * request runs and calls the Success callback only when the reply's status is 1.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;
import com.talvalor.officeeight.application.BaseActivity;
import com.talvalor.officeeight.util.JsonUtil;
import com.talvalor.officeeight.util.SharedPrefUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 审批流程子界面的公共部分：标题栏（返回、完成）和 examination-node 接口请求
 */
public abstract class FlowBaseActivity extends BaseActivity {

	/**
	 * The callback may throw. Whatever it throws, JSON lookups included, is caught in post and
	 * only printed, so the screen stays as it is and no message appears.
	 */
	interface Success {
		void onSuccess(JSONObject obj) throws Exception;
	}

	@Override
	protected void initTitle(String title) {
		super.initTitle(title);
		TextView title_right_txt = findViewById(R.id.titlebar_right_Txt);
		title_right_txt.setVisibility(View.VISIBLE);
		title_right_txt.setText("完成");
	}

	/**
	 * 请求 examination-node 下的接口，带上当前用户和公司
	 */
	protected void post(String api, RequestParams params, final Success success) {
		String url = "http://api.example/apis/examination-node/" + api;
		// These are added to the caller's params object itself. If nobody has logged in, they go
		// out as empty strings.
		params.put("user_id", SharedPrefUtil.getUserID());
		params.put("company_id", SharedPrefUtil.getCompID());
		final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The dialog is dismissed before parsing, so it also closes when the body is not
				// JSON or the callback fails.
				dlg.dismiss();
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					if (JsonUtil.isSuccess(obj)) {
						success.onSuccess(obj);
					} else {
						// A refusal from the server shows the server's own message and does not
						// call the callback.
						JsonUtil.toastWrongMsg(FlowBaseActivity.this, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dlg.dismiss();
				// Reached on a transport error or a non-2xx status; the callback is not called.
				toast("请检查网络");
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Only the right-hand title action is handled here. Every other click goes to
		// BaseActivity, which handles back.
		if (view.getId() == R.id.titlebar_right_Txt) {
			complete();
		} else {
			super.onClick(view);
		}
	}

	/**
	 * 点击“完成”
	 */
	protected abstract void complete();
}
