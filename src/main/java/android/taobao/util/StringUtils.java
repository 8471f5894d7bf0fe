/*
 * Holds a static emptiness test used by the other utilities here.
 */
package android.taobao.util;

public class StringUtils {

	/**
	 * True for null or a zero-length string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
