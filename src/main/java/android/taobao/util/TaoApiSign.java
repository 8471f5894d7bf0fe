package android.taobao.util;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gateway sign: lower-case hex MD5 of the pairs sorted by key, each as key followed by value. The
 * caller puts the app secret in the map (as "appSecret"), so the secret takes part.
 */
public class TaoApiSign {

	public static String getSign(HashMap<String, String> params) {
		if (params == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			TaoLog.Loge("TaoApiSign", "sign failed: " + e);
			return null;
		}
	}
}
