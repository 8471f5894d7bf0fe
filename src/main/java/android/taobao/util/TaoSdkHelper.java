/*
 * Provides a helper that finds the position of the n-th substring, and the signing routine that
 * wraps the sorted parameters in the app secret before hashing them with MD5.
 */
package android.taobao.util;

import android.taobao.httpresponsecache.compat.Charsets;
import android.taobao.httpresponsecache.compat.MD5;
import android.taobao.httpresponsecache.compat.Strings;

import java.util.Map;
import java.util.TreeMap;

public class TaoSdkHelper {

	/**
	 * Index of the num-th (from 1) occurrence of sub in str, or -1 if there is none.
	 */
	public static int getStringOnNum(String str, String sub, int num) {
		int index = -1;
		for (int i = 0; i < num; i++) {
			// Each search starts one past the last hit, so overlapping matches count. In "aaa" the
			// second "aa" is at 1, and a num of 0 or less gives -1.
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
		return Strings.bytesToHexString(new MD5().digest(sb.toString().getBytes(Charsets.UTF_8)), true);
	}
}
