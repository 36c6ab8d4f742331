/*
 * Lets the user edit a flow's name, prefilled from the "node_name" extra. On "完成" the name is
 * posted with the "node_name_id" extra to modify-node-name, and the screen finishes with RESULT_OK
 * only after the server reports success.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;

/**
 * 修改流程名称
 */
public class AddApprovalFlowNameActivity extends FlowBaseActivity {

	private EditText et_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_approval_flow_name);
		initTitle("流程名称");
		et_name = findViewById(R.id.et_name);
		et_name.setText(getIntent().getStringExtra("node_name"));
	}

	@Override
	protected void complete() {
		// Trimming first means a name of only spaces counts as empty, so a single space gets the
		// toast and sends no request.
		String name = et_name.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			toast("流程名称不能为空");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("node_name_id", getIntent().getStringExtra("node_name_id"));
		params.put("node_name", name);
		post("modify-node-name", params, obj -> {
			setResult(RESULT_OK);
			finish();
		});
	}
}
