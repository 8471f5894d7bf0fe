/*
 * One run makes two plain HTTP exchanges, each with the Host header set to mHost, so both reach
 * the same virtual host even though the URLs differ. Only the first exchange is timed. Both codes
 * go into the shared DnsResult, which SpdnDnsMgr.report then turns into the committed event text.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connects once to the URL on the HttpDns IP and once to the URL on the system DNS IP, fills the
 * results and commits SpdnDnsMgr's report.
 */
class SpduIPMeasureTask implements Runnable {
	private static final int TIMEOUT = 10000;

	String mHost;
	String mSpduUrl;
	String mAndroidUrl;
	DnsResult mRes;

	SpduIPMeasureTask(String host, String spduUrl, String androidUrl, DnsResult res) {
		mHost = host;
		mSpduUrl = spduUrl;
		mAndroidUrl = androidUrl;
		mRes = res;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		mRes.spduResult = connect(mSpduUrl);
		// spduTime covers only the first exchange, connect plus response, so it can reach about 20
		// s when both timeouts run out.
		mRes.spduTime = System.currentTimeMillis() - start;
		mRes.androidResult = connect(mAndroidUrl);
		TBS.Ext.commitEvent(29998, 6, SpdnDnsMgr.report(mRes));
	}

	/** HTTP code of one exchange, -1 when it failed. */
	private int connect(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("Host", mHost);
			return conn.getResponseCode();
		} catch (Exception e) {
			TaoLog.Logw(SpdnDnsMgr.TAG, "measure failed:" + url + "," + e.getMessage());
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
