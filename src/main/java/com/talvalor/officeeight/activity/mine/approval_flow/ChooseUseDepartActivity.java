/*
 * Picks the departments a flow applies to from depart-list. Rows are preticked from the
 * "useDeptartIds" extra, and the picks go back through the inherited complete.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.os.Bundle;

/**
 * 选择适用部门
 */
public class ChooseUseDepartActivity extends ChooseListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle("选择适用部门");
		ids = split(getIntent().getStringExtra("useDeptartIds"));
		loadList("depart-list");
	}
}
