/*
 * Both callbacks carry the proxy's context first, so one listener can serve several calls.
 */
package android.taobao.apirequest;

/**
 * Receives the progress and the result of an ApiProxy call, with the context given to the proxy.
 */
public interface MultiTaskAsyncDataListener {
	void onProgress(Object context, String desc, int size, int total);

	void onDataArrive(Object context, ApiResult res);
}
