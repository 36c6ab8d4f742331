/*
 * Edits a flow's approval steps. It first fetches node-detail to pretick the current approvers
 * from result.buzhou_id, then loads the staff list. On "完成" it saves the ticked ids, in tick
 * order, to modify-buzhou instead of returning them in an intent.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

/**
 * 修改审批步骤：按勾选的先后作为审批人顺序
 */
public class AddApprovalPersonalActivity extends ChooseListActivity {

	private String node_name_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle("审批步骤");
		node_name_id = getIntent().getStringExtra("node_name_id");
		RequestParams params = new RequestParams();
		params.put("node_name_id", node_name_id);
		post("node-detail", params, obj -> {
			// ids is replaced before loadList is called, so rows drawn when the staff list arrives
			// already show the saved approvers as ticked.
			ids = split(obj.getJSONObject("result").getString("buzhou_id"));
			loadList("staff-list");
		});
	}

	@Override
	protected void complete() {
		RequestParams params = new RequestParams();
		params.put("node_name_id", node_name_id);
		params.put("ids", TextUtils.join(",", ids));
		post("modify-buzhou", params, obj -> {
			setResult(RESULT_OK);
			finish();
		});
	}
}
