/*
 * Calls are named by their ApiID, and a retry hands back an ApiID as well.
 */
package android.taobao.apirequest;

/**
 * What a business object needs from a proxy to resend or cancel a call it started.
 */
public interface IApiProxy {
	ApiID asyncRetryApiCall(ApiID apiID);

	boolean cancelApiCall(ApiID apiID);
}
