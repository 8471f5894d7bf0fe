/*
 * Computes a request signature by copying the parameter map into a TreeMap and hashing the
 * concatenation of its pairs.
 */
package android.taobao.util;

import android.taobao.httpresponsecache.compat.Charsets;
import android.taobao.httpresponsecache.compat.MD5;
import android.taobao.httpresponsecache.compat.Strings;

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
		// The TreeMap orders keys by String.compareTo, so the same pairs give the same sign
		// whatever the HashMap order. For example, {b=2, a=1} hashes "a1b2".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append(e.getValue());
		}
		return Strings.bytesToHexString(new MD5().digest(sb.toString().getBytes(Charsets.UTF_8)), false);
	}
}
