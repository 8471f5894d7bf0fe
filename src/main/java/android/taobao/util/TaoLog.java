/*
 * Forwards each log level to the matching android.util.Log call under the given tag.
 */
package android.taobao.util;

import android.util.Log;

/**
 * Logging facade of the SDK over android.util.Log.
 */
public class TaoLog {

	public static void Logd(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void Logi(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void Logw(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void Loge(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void Logv(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
