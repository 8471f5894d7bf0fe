package com.taobao.business;

import android.app.Application;
import android.os.Message;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiProxy;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.CombineApiProxy;
import android.taobao.apirequest.IApiProxy;
import android.taobao.apirequest.MultiTaskAsyncDataListener;
import android.taobao.util.TaoLog;

import java.util.HashMap;

public class RemoteBusinessExt extends BaseRemoteBusiness implements MultiTaskAsyncDataListener {
	
	protected HashMap<ApiID, RequestStatus> mRequestStatusMap = new HashMap<ApiID, RequestStatus>();
	protected HashMap<ApiID, IApiProxy> mApiProxyMap = new HashMap<ApiID, IApiProxy>();
	
	public RemoteBusinessExt(Application app) {
		super(app);
	}
	
	@Override
	public void destroy() {
		// Dropping the entries means later cancelRequest or retryRequest calls for earlier ids
		// find no proxy.
		if (null != mRequestStatusMap) {
			mRequestStatusMap.clear();
		}
		if (null != mApiProxyMap) {
			mApiProxyMap.clear();
		}
		super.destroy();
	}
	
	/**
	 * cancelRequest.
	 * 
	 * @param apiID
	 *            apiid.
	 */
	@Override
	public void cancelRequest(ApiID apiID) {
		// Status is set before the lookup, so it runs even when no proxy is stored for this id.
		setRequestStatus(apiID, RequestStatus.FINISHED);
		IApiProxy proxy = mApiProxyMap.get(apiID);
		if (null != proxy) {
			// Both entries are removed before cancelApiCall, so a later retryRequest for this id
			// finds no proxy and does nothing.
			mApiProxyMap.remove(apiID);
			mRequestStatusMap.remove(apiID);
			proxy.cancelApiCall(apiID);
		}
	}
	
	/**
	 * retryRequest.
	 * 
	 * @param apiID
	 *            apiid.
	 */
	@Override
	public void retryRequest(ApiID apiID){
		// Only ids still in the proxy map can be retried; unknown or cancelled ids are ignored.
		IApiProxy proxy = mApiProxyMap.get(apiID);
		if (null != proxy) {
			setRequestStatus(apiID, RequestStatus.REQUESTING);
			proxy.asyncRetryApiCall(apiID);
		}
	}
	
	/**
	 * 
	 * getRequestStatus.
	 * 
	 * @param apiID
	 *            apiid.
	 * @return status.
	 */
	public RequestStatus getRequestStatus(ApiID apiID) {
		// Ids that were never started, or were removed by cancelRequest, report FINISHED.
		if (mRequestStatusMap.containsKey(apiID)) {
			return mRequestStatusMap.get(apiID);
		} else {
			return RequestStatus.FINISHED;
		}
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, Object ctx, int requestType, Object requestDo,
			Class<?> responseDo) {
		// Passes an empty openSid, where the overloads without apiUrl pass null.
		return startRequest(apiUrl, ctx, requestType, requestDo, responseDo, "");
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param openSid
	 *            sid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, Object ctx, int requestType, Object requestDo,
			Class<?> responseDo, String openSid) {
		return startRequest(apiUrl, ctx, requestType, requestDo, responseDo, RequestMode.PARALLEL,
				openSid);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @return apiid.
	 */
	protected ApiID startRequest(Object ctx, int requestType, Object requestDo,
			Class<?> responseDo) {
		return startRequest(ctx, requestType, requestDo, responseDo, null);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param openSid
	 *            sid.
	 * @return apiid.
	 */
	protected ApiID startRequest(Object ctx, int requestType, Object requestDo,
			Class<?> responseDo, String openSid) {
		return startRequest(null, ctx, requestType, requestDo, responseDo, RequestMode.PARALLEL,
				openSid);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @return apiid.
	 */
	protected ApiID startRequest(int requestType, Object requestDo,
			Class<?> responseDo) {
		return startRequest(requestType, requestDo, responseDo, null);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param openSid
	 *            sid.
	 * @return apiid.
	 */
	protected ApiID startRequest(int requestType, Object requestDo,
			Class<?> responseDo, String openSid) {
		return startRequest(null, null, requestType, requestDo, responseDo, RequestMode.PARALLEL,
				openSid);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, Object ctx, int requestType, Object requestDo,
			Class<?> responseDo, RequestMode requestMode) {
		// Both sid and openSid are passed as null.
		return startRequest(apiUrl, ctx, requestType, requestDo, responseDo, requestMode, null,
				null);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param ctx
	 *            ctx.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @param openSid
	 *            sid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, Object ctx, int requestType, Object requestDo,
			Class<?> responseDo, RequestMode requestMode, String openSid) {
		return startRequest(apiUrl, ctx, requestType, requestDo, responseDo, requestMode, null,
				openSid);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param ctx
	 *            ctx.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @param sid
	 *            sid.
	 * @param openSid
	 *            opensid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, Object ctx, int requestType, Object requestDo,
			Class<?> responseDo, RequestMode requestMode, String sid, String openSid) {
		// Core path: a fresh proxy per call, stored under the returned id so cancelRequest and
		// retryRequest can reach it.
		ApiContextWrapper apiContext = new ApiContextWrapper();
		ApiProxy proxy = new ApiProxy(apiContext);
		apiContext.requestDo = requestDo;
		apiContext.context = ctx;
		apiContext.requestType = requestType;
		ApiID id = null;
		if (RequestMode.SERIAL == requestMode) {
			id = proxy.asyncApiCall(apiUrl, requestDo, responseDo, this, new ApiProperty(), null,
					sid, openSid);
		} else {
			id = proxy.asyncApiCall(apiUrl, requestDo, responseDo, this, new ApiProperty(), null,
					sid, openSid);
		}
		// apiId is filled in only after asyncApiCall returns its id.
		apiContext.apiId = id;
		mApiProxyMap.put(id, proxy);
		setRequestStatus(id, RequestStatus.REQUESTING);
		return id;
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param apiProxy
	 *            proxy.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, ApiProxy apiProxy, Object ctx, int requestType,
			Object requestDo, Class<?> responseDo, RequestMode requestMode) {
		return startRequest(apiUrl, apiProxy, ctx, requestType, requestDo, responseDo, requestMode,
				null);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param apiProxy
	 *            proxy.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @param openSid
	 *            openSid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, ApiProxy apiProxy, Object ctx, int requestType,
			Object requestDo, Class<?> responseDo, RequestMode requestMode, String openSid) {
		// Uses the caller's proxy instead of a new one and replaces its api context; sid is always
		// null on this path.
		ApiContextWrapper apiContext = new ApiContextWrapper();
		apiProxy.setApicontext(apiContext);
		apiContext.requestDo = requestDo;
		apiContext.context = ctx;
		apiContext.requestType = requestType;
		ApiID id = null;
		if (RequestMode.SERIAL == requestMode) {
			id = apiProxy.asyncApiCall(apiUrl, requestDo, responseDo, this, new ApiProperty(), null,
					null, openSid);
		} else {
			id = apiProxy.asyncApiCall(apiUrl, requestDo, responseDo, this, new ApiProperty(), null,
					null, openSid);
		}
		
		apiContext.apiId = id;
		mApiProxyMap.put(id, apiProxy);
		setRequestStatus(id, RequestStatus.REQUESTING);
		return id;
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param apiProperty
	 *            property.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, ApiProperty apiProperty, Object ctx,
			int requestType, Object requestDo, Class<?> responseDo, RequestMode requestMode) {
		return startRequest(apiUrl, apiProperty, ctx, requestType, requestDo, responseDo,
				requestMode, null);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param apiProperty
	 *            property.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @param openSid
	 *            openSid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, ApiProperty apiProperty, Object ctx,
			int requestType, Object requestDo, Class<?> responseDo, RequestMode requestMode,
			String openSid) {
		return startRequest(apiUrl, apiProperty, ctx, requestType, requestDo, responseDo,
				requestMode, null, openSid);
	}
	
	/**
	 * startRequest.
	 * 
	 * @param apiUrl
	 *            url.
	 * @param apiProperty
	 *            property.
	 * @param ctx
	 *            context.
	 * @param requestType
	 *            requestType.
	 * @param requestDo
	 *            requestDo.
	 * @param responseDo
	 *            responseDo.
	 * @param requestMode
	 *            requestMode.
	 * @param sid
	 *            sid.
	 * @param openSid
	 *            openSid.
	 * @return apiid.
	 */
	protected ApiID startRequest(String apiUrl, ApiProperty apiProperty, Object ctx,
			int requestType, Object requestDo, Class<?> responseDo, RequestMode requestMode,
			String sid,String openSid) {
		ApiContextWrapper apiContext = new ApiContextWrapper();
		ApiProxy proxy = new ApiProxy(apiContext);
		apiContext.requestDo = requestDo;
		apiContext.context = ctx;
		apiContext.requestType = requestType;
		ApiID id = null;
		if (RequestMode.SERIAL == requestMode) {
			id = proxy.asyncApiCall(apiUrl, requestDo, responseDo, this, apiProperty, null, sid, openSid);
		} else {
			id = proxy.asyncApiCall(apiUrl, requestDo, responseDo, this, apiProperty, null, sid, openSid);
		}
		apiContext.apiId = id;
		mApiProxyMap.put(id, proxy);
		setRequestStatus(id, RequestStatus.REQUESTING);
		return id;
	}
	
	/**
	 * startRequest.
	 * 
	 * @param proxy
	 *            proxy.
	 * @param apiProperty
	 *            property.
	 * @param requestType
	 *            requestType.
	 * @param requestMode
	 *            requestMode.
	 * @return apiid.
	 */
	protected ApiID startRequest(CombineApiProxy proxy, ApiProperty apiProperty, int requestType,
			RequestMode requestMode) {
		return startRequest(proxy, apiProperty, requestType, requestMode, null);
	}

	/**
	 * startRequest.
	 * 
	 * @param proxy
	 *            proxy.
	 * @param apiProperty
	 *            property.
	 * @param requestType
	 *            requestType.
	 * @param requestMode
	 *            requestMode.
	 * @param openSid
	 *            sid.
	 * @return apiid.
	 */
	protected ApiID startRequest(CombineApiProxy proxy, ApiProperty apiProperty, int requestType,
			RequestMode requestMode, String openSid) {
		// The proxy's existing context is kept inside the wrapper and reaches the listener as
		// message.context; after setContext the proxy holds the wrapper instead. requestDo is
		// always null on this path.
		ApiContextWrapper apiContext = new ApiContextWrapper();
		apiContext.requestDo = null;
		apiContext.context = proxy.getContext();
		apiContext.requestType = requestType;
		proxy.setContext(apiContext);
		
		ApiID id = proxy.asyncApiCall(openSid);
		apiContext.apiId = id;
		mApiProxyMap.put(id, proxy);
		setRequestStatus(id, RequestStatus.REQUESTING);
		return id;
	}
	
	/**
	 * Progress updates are ignored.
	 */
	@Override
	public void onProgress(Object apicontext, String desc, int size, int total) {
	}
	
	/**
	 * Defaults to true, so results go through mHandler unless a caller turns it off.
	 */
	private boolean mSynchronization = true;
	
	/**
	 * setSynchronization.
	 * 
	 * @param syn
	 *            是否同步.
	 */
	public void setSynchronization(boolean syn) {
		mSynchronization = syn;
	}
	
	@Override
	public void onDataArrive(Object apicontext, ApiResult res) {
		// Without a handler, results are dropped and no status changes, even when synchronization
		// is off.
		if (mHandler == null) {
			return;
		}
		ApiContextWrapper contextWrapper = (ApiContextWrapper) apicontext;
		Object requestDo = null;
		ApiID apiId = null;
		Object context = null;
		// If no context wrapper comes back, the listener sees requestType -1 and a null apiId and
		// context.
		int requestType = REQ_TYPE_INVALID;
		if (null != contextWrapper) {
			requestDo = contextWrapper.requestDo;
			apiId = contextWrapper.apiId;
			requestType = contextWrapper.requestType;
			context = contextWrapper.context;
		}
		
		// A null result is only logged; no listener is called and the status stays as it was.
		if (null == res) {
			TaoLog.Loge(getClass().getName(), "onDataArrive apiResult == null.");
		} else {
			MessageWrapper messageWrapper = new MessageWrapper(requestDo, apiId, requestType,
					context, res);
			
			// With synchronization on, the result is posted to mHandler and handled later in
			// handleMessage on that handler's thread; with it off, listeners are called directly
			// on the thread that delivered the data.
			if (mSynchronization) {
				Message msg = Message.obtain();
				// MSG_RQS_ARRIVED is the only value handleMessage dispatches.
				msg.what = MSG_RQS_ARRIVED;
				msg.obj = messageWrapper;
				mHandler.sendMessage(msg);
			} else {
				processMessageWrapper(messageWrapper);
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (mHandler == null) {
			return true;
		}
		if (null != msg.obj && msg.obj instanceof MessageWrapper) {
			MessageWrapper message = (MessageWrapper) msg.obj;
			// With no listener, the request is marked finished and the result is dropped.
			if (null == mRequestListener) {
				this.setRequestStatus(message.apiId, RequestStatus.FINISHED);
				return true;
			}
			switch (msg.what) {
			case MSG_RQS_ARRIVED:
				processMessageWrapper(message);
				break;
			default:
				break;
			}
		}
		// Always returns true, whether or not the message was a MessageWrapper.
		return true;
	}
	
	/**
	 * A result counts as success only when both the transport (isSuccess) and the API
	 * (isApiSuccess) succeeded; every other combination goes to onError.
	 */
	private void processMessageWrapper(MessageWrapper messageWrapper) {
		if (true == messageWrapper.apiResult.isSuccess()) {
			if (messageWrapper.apiResult.isApiSuccess()) {
				onSuccess(messageWrapper);
			} else {
				onError(messageWrapper);
			}
		} else {
			onError(messageWrapper);
		}
	}
	
	/**
	 * onError.
	 * 
	 * @param message
	 *            message.
	 */
	protected void onError(MessageWrapper message) {
		this.setRequestStatus(message.apiId, RequestStatus.FINISHED);
		if (null != mRequestListener) {
			TaoLog.Logi(getClass().getName(), "onError errorCode = " + message.apiResult.errCode
					+ " errorDesc = " + message.apiResult.errDescription + " httpResultCode = "
					+ message.apiResult.resultCode);
			// The listener receives the whole ApiResult on error, but only apiResult.data on
			// success.
			mRequestListener.onError(this, message.context, message.requestType, message.apiId,
					message.apiResult);
		}
	}
	
	/**
	 * onSuccess.
	 * 
	 * @param message
	 *            message.
	 */
	protected void onSuccess(MessageWrapper message) {
		this.setRequestStatus(message.apiId, RequestStatus.FINISHED);
		if (null != mRequestListener) {
			TaoLog.Logi(getClass().getName(), "onSuccess requestType = " + message.requestType);
			mRequestListener.onSuccess(this, message.context, message.requestType,
					message.apiResult.data);
		}
	}
	
	/**
	 * setRequestStatus.
	 * 
	 * @param apiId
	 *            apiid.
	 * @param status
	 *            status.
	 */
	protected void setRequestStatus(ApiID apiId, RequestStatus status) {
		// REQUESTING is written into the status map; FINISHED drops the entry (absent ids report FINISHED).
		if (status == RequestStatus.REQUESTING) {
			mRequestStatusMap.put(apiId, status);
		} else if (status == RequestStatus.FINISHED) {
			mRequestStatusMap.remove(apiId);
		}
	}
	
}
