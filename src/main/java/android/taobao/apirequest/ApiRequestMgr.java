/*
 * Dispatches calls. asyncConnect queues a task that answers from cache or opens an ApiConnector,
 * records any fetch-later task id and hands the result to the listener unless the ApiID was
 * cancelled. The sync path reads the cache and runs the exchange, and may loop through fetch-later
 * answers by waiting on AsyncMtopTaskMgr and retrying. It then lets the helper parse the answer
 * and stores good parses in ApiCache. cancelConnect works through the ApiID's volatile flag and
 * connector, which the worker checks before connecting, after publishing the connector and before
 * delivery.
 */
package android.taobao.apirequest;

import android.content.Context;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.common.i.DLConnectorHelper;
import android.taobao.threadpool2.ThreadPage;
import android.taobao.util.TaoLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs gateway calls: async ones on a worker pool (higher ApiProperty.m_priority first), sync ones
 * on the caller's thread; answers fresh cached results from ApiCache and stores parsed ones.
 */
public class ApiRequestMgr {
	private static final String TAG = "ApiRequestMgr";
	/**
	 * At most four async calls run at once.
	 */
	private static final int POOL_SIZE = 4;
	/** fetch-later retries before giving up, as ApiProxy does */
	private static final int MAX_FETCH_LATER = 5;
	private static ApiRequestMgr sInstance;

	public Context m_Context;
	/** async calls: higher ApiProperty.m_priority first, then in order of arrival */
	private final ThreadPage mPool = new ThreadPage(Thread.NORM_PRIORITY);

	private ApiRequestMgr() {
		mPool.setSimulTask(POOL_SIZE);
	}

	public static synchronized ApiRequestMgr getInstance() {
		if (sInstance == null)
			sInstance = new ApiRequestMgr();
		return sInstance;
	}

	public ApiID asyncConnect(final String url, final AsyncDataListener listener, ApiProperty property) {
		return asyncConnect(url, listener, property, null);
	}

	/** as above under the given ApiID (a retry's), so that cancelConnect with it stops this exchange too */
	public ApiID asyncConnect(final String url, final AsyncDataListener listener, ApiProperty property, ApiID reuse) {
		final ApiProperty p = property != null ? property : new ApiProperty();
		final ApiID id = reuse != null ? reuse : new ApiID();
		id.m_apiProperty = p;
		// Wraps the caller's listener so that progress stops after a cancel; its onDataArrive is
		// empty because the task delivers the result itself.
		final AsyncDataListener progress = new AsyncDataListener() {
			@Override
			public void onProgress(String desc, int size, int total) {
				if (!id.m_canceled && listener != null)
					listener.onProgress(desc, size, total);
			}

			@Override
			public void onDataArrive(ApiResult res) {
			}
		};
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				// A call cancelled while still queued never starts.
				if (id.m_canceled)
					return;
				ApiResult res = null;
				Object cached = readCache(p);
				// A cached ApiResult is used as it is; any other cached object, such as a parsed
				// one, is wrapped as a 200 result with the object in data.
				if (cached instanceof ApiResult) {
					res = (ApiResult) cached;
				} else if (cached != null) {
					res = new ApiResult(200);
					res.data = cached;
					res.isCached = true;
				} else {
					ApiConnector conn = new ApiConnector(url, p);
					// Published before the second check, so a cancel in between either finds the
					// connector to cancel or is caught by the check.
					id.m_connector = conn;
					if (id.m_canceled)
						return;
					res = conn.connect(progress);
					id.m_connector = null;
				}
				// Recorded so that a cancel, through CombineApiID or the check below, can remove
				// the fetch-later task.
				if (res.getAsyncResult() != null)
					id.m_taskId = res.getAsyncResult().getTaskId();
				if (!id.m_canceled && listener != null) {
					listener.onDataArrive(res);
					// cancelled while the listener queued its fetch-later task: drop that task too
					if (id.m_canceled && id.m_taskId != null)
						AsyncMtopTaskMgr.getInstance().removeTask(id.m_taskId);
				}
			}
		}, p.m_priority);
		return id;
	}

	/** one exchange on the caller's thread; the raw result */
	public ApiResult syncConnect(String url, ApiProperty property) {
		// No cache and no fetch-later handling here; ApiConnector replaces a null property.
		return new ApiConnector(url, property).connect(null);
	}

	/** one exchange on the caller's thread, parsed by the helper */
	public Object syncConnect(DLConnectorHelper helper, ApiProperty property) {
		return syncConnect(helper, property, false);
	}

	/** as syncConnect(helper, property), waiting through fetch-later answers (push or timeout) */
	public Object syncConnectSuportFetchLater(DLConnectorHelper helper, ApiProperty property) {
		return syncConnect(helper, property, true);
	}

	private Object syncConnect(DLConnectorHelper helper, ApiProperty property, boolean fetchLater) {
		ApiProperty p = property != null ? property : new ApiProperty();
		Object cached = readCache(p);
		// A cached object is returned as it was stored: it is not parsed and skips the fetch-later
		// loop.
		if (cached != null)
			return cached;
		ApiID id = new ApiID();
		id.m_apiProperty = p;
		ApiResult res = syncConnect(helper.getApiUrl(), p);
		if (!fetchLater)
			return parse(helper, res, p, id);
		// Each pass handles one fetch-later answer: wait for its push or timeout, add the task id
		// to the headers and ask again. Example: with MAX_FETCH_LATER at 5, a sixth fetch-later
		// answer in a row ends with -1000.
		for (int i = 0; res.getAsyncResult() != null; i++) {
			if (i >= MAX_FETCH_LATER) {
				res = new ApiResult(-1000, "内部错：重试超过最大次数", null);
				break;
			}
			AsyncMtopResult async = res.getAsyncResult();
			id.m_taskId = async.getTaskId();
			res = waitFetchLater(async);
			// A non-null result from the wait is a failure, either the task could not be added or
			// it was cancelled, and ends the loop.
			if (res != null)
				break;
			new ApiProxy(null).addTaskIdToHeader(id, async);
			res = syncConnect(helper.getApiUrl(), p);
		}
		// Removes the taskId and async headers from the property's map so a later call with it
		// does not carry them.
		if (p.getInputConnectionHeader() != null) {
			p.getInputConnectionHeader().remove("taskId");
			p.getInputConnectionHeader().remove("async");
		}
		return parse(helper, res, p, id);
	}

	/** null once the task ran by push or timeout, else the failure to answer */
	private ApiResult waitFetchLater(AsyncMtopResult async) {
		final CountDownLatch latch = new CountDownLatch(1);
		// An array so that the anonymous task can hand the flag back to this thread.
		final boolean[] canceled = new boolean[1];
		CancelableTask task = new CancelableTask() {
			@Override
			public boolean call() {
				// Runs on push or timeout, records whether it was run as cancelled, and releases
				// the wait.
				canceled[0] = cancel;
				latch.countDown();
				return false;
			}
		};
		// Example: a timeout of 5 registers the task for 5 seconds and waits as long here.
		if (!AsyncMtopTaskMgr.getInstance().addTask(async.getTaskId(), task, async.getTimeout()))
			return new ApiResult(-1000, "内部错：异步化加入任务失败", null);
		try {
			if (!latch.await(async.getTimeout(), TimeUnit.SECONDS)) {
				// no push in time: retry as on the timeout
				AsyncMtopTaskMgr.getInstance().removeTask(async.getTaskId());
				return null;
			}
		} catch (InterruptedException e) {
			// An interrupt is treated as a cancel once the task is removed.
			AsyncMtopTaskMgr.getInstance().removeTask(async.getTaskId());
			canceled[0] = true;
		}
		// Read after the latch, whose countDown makes the task's write to canceled[0] visible
		// here.
		return canceled[0] ? new ApiResult(ApiConnector.RESULT_CANCELED, "内部错：请求被取消", null) : null;
	}

	/** the helper's parse of a good answer (stored when a cache key is set), else the failure */
	private Object parse(DLConnectorHelper helper, ApiResult res, ApiProperty p, ApiID id) {
		// The result carries the ApiID so that callers can cancel or retry by it.
		res.syncApiID = id;
		if (!res.isSuccess()) {
			// a helper of another type (a list helper) still gives its own type
			Object o = helper.syncPaser(null);
			if (o instanceof PageDataObject) {
				PageDataObject page = (PageDataObject) o;
				page.errorCode = String.valueOf(res.resultCode);
				page.errStr = res.getDescription();
				page.result = res;
				return page;
			}
			return res;
		}
		// Only successful parses are cached: an ApiResult by its gateway error code, a
		// PageDataObject by isSuccess, and any other non-null object always.
		Object o = helper.syncPaser(res.bytedata);
		if (o instanceof ApiResult) {
			ApiResult r = (ApiResult) o;
			r.syncApiID = id;
			if (r.isApiSuccess())
				storeCache(p, o, res.expireTime);
		} else if (o instanceof PageDataObject) {
			if (((PageDataObject) o).isSuccess())
				storeCache(p, o, res.expireTime);
		} else if (o != null) {
			storeCache(p, o, res.expireTime);
		}
		return o;
	}

	private Object readCache(ApiProperty p) {
		if (p.getCacheKey() == null || p.getCachePolicy() != ApiProperty.CACHE_POLICY_USE_CACHE)
			return null;
		Object o = ApiCache.getInstance().getCacheData(p.getCacheKey());
		if (o != null) {
			TaoLog.Logd(TAG, "answered from cache:" + p.getCacheKey());
			if (o instanceof ApiResult)
				((ApiResult) o).isCached = true;
		}
		return o;
	}

	private void storeCache(ApiProperty p, Object o, int answerExpire) {
		if (p.getCacheKey() == null)
			return;
		// The shorter lifetime wins. Example: max-age 60 with expireTime 300 stores for 60
		// seconds, and no max-age leaves 300.
		int expire = answerExpire < p.expireTime ? answerExpire : p.expireTime;
		ApiCache.getInstance().setCacheData(p.getCacheKey(), o, p.getCachePolicy(), p.getCacheStoragePolicy(), expire);
	}

	/** stops the call; its listener hears nothing more. False when it was already cancelled. */
	public boolean cancelConnect(ApiID id) {
		if (id == null || id.m_canceled)
			return false;
		// The flag stops pending steps and delivery; a connector already open is cancelled as
		// well.
		id.m_canceled = true;
		ApiConnector conn = id.m_connector;
		if (conn != null)
			conn.cancel();
		return true;
	}
}
