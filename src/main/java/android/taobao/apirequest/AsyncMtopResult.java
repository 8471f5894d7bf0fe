/*
 * ApiConnector builds this from the taskId, timeout and async headers; ApiRequestMgr registers the
 * task and waits for up to timeout seconds.
 */
package android.taobao.apirequest;

/**
 * A fetch-later answer of the gateway: the task to wait for and how long (seconds).
 */
public class AsyncMtopResult {
	private String taskId;
	private int timeout;
	private String async;

	AsyncMtopResult(String taskId, int timeout, String async) {
		this.taskId = taskId;
		this.timeout = timeout;
		this.async = async;
	}

	public String getTaskId() {
		return taskId;
	}

	/** seconds to wait before retrying without a push */
	public int getTimeout() {
		return timeout;
	}

	public String getAsync() {
		return async;
	}
}
