/*
 * Sign joins phone, timestamp and the constant key in that order, hashes the UTF-8 bytes with MD5
 * and formats the digest as 32 lowercase hex digits. The %032x pads the leading zeros that
 * BigInteger drops, so a digest starting 0x0f still gives 32 characters. Sign is an instance
 * method, so callers need an instance, and a digest failure is rethrown unchecked.
 */
package com.talvalor.officeeight.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 短信验证码请求的签名：md5(手机号 + 时间戳 + KEY)，32位小写
 */
public class SmsUtil {

	private static final String KEY = "officeeight-sms";

	public String Sign(String timestamp, String phone) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(
					(phone + timestamp + KEY).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
