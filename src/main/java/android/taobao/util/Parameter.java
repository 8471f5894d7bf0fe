/*
 * Collects request parameters in an insertion-ordered map and renders them either as an entry
 * array or as an ampersand-joined string.
 */
package android.taobao.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value parameters kept in the order they were first put.
 */
public class Parameter {
	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	/**
	 * Putting a key again replaces its value and keeps its place.
	 */
	public void putParam(String key, String value) {
		mParams.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public Map.Entry<String, String>[] getKeyValueArray() {
		// The array is sized to the map, so toArray fills this array with the entries in put
		// order.
		return mParams.entrySet().toArray(new Map.Entry[mParams.size()]);
	}

	/**
	 * "k1=v1&k2=v2" in put order; equal parameters give equal strings, so it serves as a cache key.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are appended as they are, with no escaping, and a null value shows
			// as "null".
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
