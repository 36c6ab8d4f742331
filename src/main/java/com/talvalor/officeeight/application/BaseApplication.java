/*
 * Stores the Application instance in a static field during onCreate, so helpers such as
 * SharedPrefUtil can reach a Context without being handed one. getInstance returns null until
 * onCreate has run.
 */
package com.talvalor.officeeight.application;

import android.app.Application;

/**
 * 应用入口，保存全局Context供工具类使用
 */
public class BaseApplication extends Application {

	private static BaseApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static BaseApplication getInstance() {
		return instance;
	}
}
