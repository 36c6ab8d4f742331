/*
 * Reads the logged-in user and company ids from the private "user" preferences through the
 * Application context. Each getter returns "" when nothing is stored, and FlowBaseActivity.post
 * sends that value as it is. The tests' login helper writes the same file and keys.
 */
package com.talvalor.officeeight.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvalor.officeeight.application.BaseApplication;

/**
 * 登录后保存的用户信息，文件 user，键 userID、compID
 */
public class SharedPrefUtil {

	private static SharedPreferences prefs() {
		return BaseApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public static String getUserID() {
		return prefs().getString("userID", "");
	}

	public static String getCompID() {
		return prefs().getString("compID", "");
	}
}
