/*
 * Shows the user agreement text from a string resource in the shared activity_text layout, with a
 * title bar and back.
 */
package com.talvalor.officeeight.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.talvalor.officeeight.R;
import com.talvalor.officeeight.application.BaseActivity;

/**
 * 用户协议
 */
public class UserAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		initTitle(getString(R.string.user_agreement_title));
		((TextView) findViewById(R.id.tv_text)).setText(R.string.user_agreement);
	}
}
