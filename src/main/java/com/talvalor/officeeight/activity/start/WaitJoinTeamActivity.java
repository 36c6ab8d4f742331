/*
 * Shows that a team join request is waiting for review. It reuses the activity_text layout and
 * fills the wait_join_team format string with the "name" and "compName" extras in that order, so
 * the text starts with the user's name.
 */
package com.talvalor.officeeight.activity.start;

import android.os.Bundle;
import android.widget.TextView;

import com.talvalor.officeeight.R;
import com.talvalor.officeeight.application.BaseActivity;

/**
 * 等待团队审核
 */
public class WaitJoinTeamActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		initTitle(getString(R.string.join_team));
		TextView tv_text = findViewById(R.id.tv_text);
		tv_text.setText(getString(R.string.wait_join_team, getIntent().getStringExtra("name"),
				getIntent().getStringExtra("compName")));
	}
}
