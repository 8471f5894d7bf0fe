/*
 * onProgress may run many times per call, and onDataArrive at most once.
 */
package android.taobao.apirequest;

/**
 * Receives the progress and the result of a call made through ApiRequestMgr.asyncConnect.
 */
public interface AsyncDataListener {
	void onProgress(String desc, int size, int total);

	void onDataArrive(ApiResult res);
}
