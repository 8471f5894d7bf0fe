/*
 * setParam supplies the values, getApiUrl gives the URL, and syncPaser turns the raw answer bytes
 * into the result.
 */
package android.taobao.common.i;

import android.taobao.util.Parameter;

/**
 * Builds a request URL and parses the answer's bytes for ApiRequestMgr.
 */
public interface DLConnectorHelper {
	String getApiUrl();

	Object syncPaser(byte[] all);

	void setParam(Parameter param);
}
