/*
 * Links one call to its live connector, cancel flag and fetch-later task id. The worker thread
 * writes these fields and cancelConnect reads them from other threads, so they are volatile.
 */
package android.taobao.apirequest;

/**
 * Handle of one call made through ApiRequestMgr: what it needs to be retried and cancelled.
 */
public class ApiID {
	public MTOPConnectorHelper m_mtopConnectorHelper;
	public ApiProperty m_apiProperty;
	volatile ApiConnector m_connector;
	volatile boolean m_canceled;
	volatile String m_taskId;

	/** the fetch-later task id once the gateway answered -8, else null */
	public String getTaskId() {
		return m_taskId;
	}
}
