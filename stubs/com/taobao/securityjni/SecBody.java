/*
 * Stand-in for the security SDK's SecBody (device-body signature). getSecBodyData gives an
 * HMAC-SHA256 of its argument keyed with the app's package name, in hex.
 */
package com.taobao.securityjni;

import android.content.ContextWrapper;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecBody {
	private final ContextWrapper mContext;

	public SecBody(ContextWrapper context) {
		mContext = context;
	}

	public String getSecBodyData(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mContext.getPackageName().getBytes("UTF-8"), "HmacSHA256"));
			byte[] out = mac.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
