/*
 * Stand-in for the security SDK's SecBody (device-body signature). getSecBodyData gives an
 * HMAC-SHA256 of its argument keyed with the app's package name, in hex.
 */
package com.taobao.securityjni;

import android.content.ContextWrapper;
import android.taobao.httpresponsecache.compat.Strings;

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
			return Strings.bytesToHexString(mac.doFinal(data.getBytes("UTF-8")), false);
		} catch (Exception e) {
			return null;
		}
	}
}
