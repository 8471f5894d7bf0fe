/*
 * Byte and text helpers, used among other places for the cache file names.
 */
package android.taobao.httpresponsecache.compat;

import java.nio.charset.Charset;

public class Strings {

	public static byte[] getBytes(String s, Charset charset) {
		return s.getBytes(charset);
	}

	/**
	 * Two hex digits per byte, upper- or lower-case.
	 */
	public static String bytesToHexString(byte[] bytes, boolean upperCase) {
		char[] digits = (upperCase ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xf drops the sign bits that >> carries in; e.g. byte 0xA5 (-91) gives the
			// high digit 'a' and the low digit '5'.
			out[i * 2] = digits[(bytes[i] >> 4) & 0xf];
			out[i * 2 + 1] = digits[bytes[i] & 0xf];
		}
		return new String(out);
	}
}
