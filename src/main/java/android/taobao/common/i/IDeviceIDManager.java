package android.taobao.common.i;

import android.content.Context;

import java.util.concurrent.Future;

/**
 * Provides the server-issued device id.
 */
public interface IDeviceIDManager {
	/** forgets the stored id */
	void clear(Context context, String appkey);

	/** the id, from memory, preferences or the server */
	Future<String> getDeviceID(Context context, String appkey);

	/** the id already known on this device, without asking the server */
	String getLocalDeviceID(Context context, String appkey);
}
