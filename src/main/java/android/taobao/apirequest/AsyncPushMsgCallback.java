/*
 * A single callback that carries the push message as text.
 */
package android.taobao.apirequest;

/**
 * Receives the push message telling that a fetch-later task of the gateway has finished.
 */
public interface AsyncPushMsgCallback {
	void onPushMessage(String content);
}
