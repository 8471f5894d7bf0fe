/*
 * Builds the URL for a combined bigPipe call with the same request setup as getApiUrl, but through
 * the generalRequestUrl variant that takes a timestamp instead of the machine-check flag and
 * custom ttid.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;

public class MTOPBigPipeConnectorHelper extends MTOPConnectorHelper {

	MTOPBigPipeConnectorHelper(Class<?> OutputDOClass, String baseUrl) {
		super(OutputDOClass, baseUrl);
	}
	
	
	String getApiUrlBigPipe(long time) {
		MTaoApiRequest request = preProcess();
		request.setConvertor(mConvertor);
		String finalRequestUrl = request.generalRequestUrl(baseUrl, mSign, true, time);
		TaoLog.Logd("bigpipe","url:"+ finalRequestUrl);
		return finalRequestUrl;
	}
}
