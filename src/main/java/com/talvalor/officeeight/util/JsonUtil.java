/*
 * Reads the server's reply shape. isSuccess is true only for a numeric status of 1, because a
 * missing or non-numeric status gives 0 through optInt. toastWrongMsg shows the message field, or
 * an empty toast when there is none.
 */
package com.talvalor.officeeight.util;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 服务器应答：{"status":1成功/0失败, "message":提示, "result":数据}
 */
public class JsonUtil {

	public static boolean isSuccess(JSONObject obj) {
		return obj.optInt("status") == 1;
	}

	public static void toastWrongMsg(Context context, JSONObject obj) {
		Toast.makeText(context, obj.optString("message"), Toast.LENGTH_SHORT).show();
	}
}
