/*
 * Picks the people to notify from staff-list. Rows are preticked from the "noticePersonalId"
 * extra, and the picks go back through the inherited complete.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.os.Bundle;

/**
 * 选择知会人
 */
public class ChooseNoticepersonalActivity extends ChooseListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle("选择知会人");
		ids = split(getIntent().getStringExtra("noticePersonalId"));
		loadList("staff-list");
	}
}
