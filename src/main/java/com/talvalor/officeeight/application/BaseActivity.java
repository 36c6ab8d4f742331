/*
 * Base for all screens. It supplies a short toast, initTitle to set the title and show the back
 * area, and an onClick that layouts wire through android:onClick and that finishes on back.
 * Subclasses override onClick for their own views and pass every other click to super so back
 * keeps working.
 */
package com.talvalor.officeeight.application;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalor.officeeight.R;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 标题栏：标题和返回
	 */
	protected void initTitle(String title) {
		((TextView) findViewById(R.id.titlebar_title)).setText(title);
		// The back area is shown only when a screen calls initTitle. initTitle looks views up in
		// the layout, so it has to come after setContentView.
		findViewById(R.id.titlebar_left_ll).setVisibility(View.VISIBLE);
	}

	/**
	 * 布局里 android:onClick="onClick" 的点击事件，默认处理返回
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.titlebar_left_ll) {
			finish();
		}
	}
}
