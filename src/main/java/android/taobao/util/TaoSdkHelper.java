package android.taobao.util;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class TaoSdkHelper {

	/**
	 * Index of the num-th (from 1) occurrence of sub in str, or -1 if there is none.
	 */
	public static int getStringOnNum(String str, String sub, int num) {
		int index = -1;
		for (int i = 0; i < num; i++) {
			index = str.indexOf(sub, index + 1);
			if (index < 0) {
				return -1;
			}
		}
		return index;
	}

	/**
	 * TOP sign: upper-case hex MD5 of appSecret + k1 + v1 + k2 + v2 ... + appSecret, keys in the
	 * map's sorted order.
	 */
	public static String sign(TreeMap<String, String> params, String appSecret) {
		StringBuilder sb = new StringBuilder(appSecret);
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		sb.append(appSecret);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			TaoLog.Loge("TaoSdkHelper", "sign failed: " + e);
			return null;
		}
	}
}
