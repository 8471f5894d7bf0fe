/*
 * Groups the IDs of a batch's single calls so one cancel reaches all of them. The list is
 * synchronized on itself for both add and cancel.
 */
package android.taobao.apirequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The ID of a downgraded batch call: the IDs of its single calls, cancelled together.
 */
public class CombineApiID extends ApiID {
	private final List<ApiID> m_ids = new ArrayList<ApiID>();

	/** @param future not kept: the collected calls are cancelled through their own IDs */
	public CombineApiID(Future<?> future, ApiConnector connector) {
		m_connector = connector;
	}

	public void add(ApiID id) {
		if (id != null) {
			synchronized (m_ids) {
				m_ids.add(id);
			}
		}
	}

	/** cancels every collected call; true when all were still running */
	public static boolean cancelConnect(CombineApiID ids) {
		if (ids == null)
			return false;
		boolean ret = true;
		synchronized (ids.m_ids) {
			for (ApiID id : ids.m_ids) {
				AsyncMtopTaskMgr.getInstance().removeTask(id.getTaskId());
				// &= rather than && so every call is still cancelled after one returns false.
				ret &= ApiRequestMgr.getInstance().cancelConnect(id);
			}
		}
		return ret;
	}
}
