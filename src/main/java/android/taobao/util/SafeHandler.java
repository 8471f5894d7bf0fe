/*
 * A Looper-bound Handler whose owner can detach the message callback with destroy(). After that,
 * handleMessage drops whatever still arrives.
 */
package android.taobao.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that passes messages to a callback it can drop: after destroy() no queued or later
 * message reaches the callback.
 */
public class SafeHandler extends Handler {
	private volatile Handler.Callback mCallback;

	public SafeHandler(Looper looper, Handler.Callback callback) {
		super(looper);
		mCallback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		// The field is read once into a local so that a concurrent destroy cannot clear it between
		// the check and the call.
		Handler.Callback callback = mCallback;
		if (callback != null) {
			callback.handleMessage(msg);
		}
	}

	public void destroy() {
		mCallback = null;
		removeCallbacksAndMessages(null);
	}
}
