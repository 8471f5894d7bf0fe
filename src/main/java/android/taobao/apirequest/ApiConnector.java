/*
 * Performs one HTTP GET for a call and turns every outcome into an ApiResult instead of throwing.
 * connect checks the network and the rate-limit lock, resolves the host and counts the exchange in
 * the shared counters and speed statistics, then calls exchange. exchange sets the property's
 * headers and recognises fetch-later and throttled answers. readBody reads the body whole or, in
 * batch mode, splits it at newlines for the property's BigPipeListener. cancel may come from
 * another thread: it sets a volatile flag that is checked between steps and disconnects the live
 * connection.
 */
package android.taobao.apirequest;

import android.content.Context;
import android.taobao.common.SDKConfig;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP exchange: network and rate-limit checks, DNS, the property's headers, progress by
 * bytes read, fetch-later (-8) and batch (one packet per line) answers.
 */
public class ApiConnector {
	private static final String TAG = "ApiConnector";
	static final String NO_NETWORK = "网络不可用，请检查您的手机是否联网！";
	/**
	 * Negative codes are local failures, kept apart from the HTTP status codes that share
	 * ApiResult.resultCode.
	 */
	static final int RESULT_CANCELED = -1;
	static final int RESULT_IO_ERROR = -2;
	static final int RESULT_TIMEOUT = -3;
	static final int RESULT_NO_NETWORK = -4;
	static final int RESULT_LOCKED = -5;
	static final int RESULT_FETCH_LATER = -8;
	/**
	 * Timeouts in ms; an expired one surfaces as SocketTimeoutException and is reported as
	 * RESULT_TIMEOUT.
	 */
	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 15000;
	static final long DNS_RESOLVE_TIMEOUT = 5000;
	/** DNS resolutions slower than this (ms) are reported */
	public static final long DNS_TIMEOUT_THRESHOLD = 2000;
	/** one in this many samples is reported */
	public static final int SAMPLE_FREQUENCY_NUM = 10;
	/** exchanges running now */
	public static final AtomicInteger whole_process_reference_count = new AtomicInteger(0);
	/** DNS resolutions running now */
	public static final AtomicInteger dns_reference_count = new AtomicInteger(0);
	private static final int SINGLE_STAT_EVENT = 29997;
	private static final Random sRandom = new Random();

	private final String mUrl;
	private final ApiProperty mProperty;
	/**
	 * volatile because cancel is called on a different thread from connect.
	 */
	private volatile boolean mCanceled;
	private volatile HttpURLConnection mConn;

	public ApiConnector(String url, ApiProperty property) {
		mUrl = url;
		mProperty = property != null ? property : new ApiProperty();
	}

	/** stops the exchange; the running connect returns a failed result */
	public void cancel() {
		mCanceled = true;
		// Read once into a local, so that connect clearing mConn cannot null it between the check
		// and disconnect.
		HttpURLConnection conn = mConn;
		if (conn != null)
			conn.disconnect();
	}

	public ApiResult connect(AsyncDataListener listener) {
		// The context comes from ApiRequestMgr, else from the SDK's global config; with neither,
		// the network check is skipped.
		Context ctx = ApiRequestMgr.getInstance().m_Context;
		if (ctx == null)
			ctx = SDKConfig.getInstance().getGlobalContext();
		if (ctx != null && !NetWork.isNetworkAvailable(ctx))
			return new ApiResult(RESULT_NO_NETWORK, NO_NETWORK, null);
		// A URL still locked after a throttled answer fails at once, without a request.
		if (LockedSDKHelper.checkIsLocked(mUrl, System.currentTimeMillis()))
			return new ApiResult(RESULT_LOCKED, "请求被限流，请稍后再试", null);
		URL url;
		try {
			url = new URL(mUrl);
		} catch (Exception e) {
			return new ApiResult(RESULT_IO_ERROR, "错误的请求地址:" + mUrl, null);
		}
		String host = url.getHost();
		// dns.resolveTime is used after the exchange to tell SpdnDnsMgr whether resolution timed
		// out and how long it took.
		DNSResolver.DNSReSolverResult dns = new DNSResolver().resolveHost(host, DNS_RESOLVE_TIMEOUT);
		// Incremented before the try and decremented in finally, so the count stays balanced on
		// every path.
		whole_process_reference_count.incrementAndGet();
		NetSpeedStat.instance().onConnStart(mUrl, 0);
		long start = System.currentTimeMillis();
		ApiResult res = null;
		try {
			res = exchange(url, listener);
		} catch (SocketTimeoutException e) {
			res = new ApiResult(RESULT_TIMEOUT, "网络连接超时", null);
			// Elapsed ms, kept at least 1 so a set timeoutTime is never the unset value 0.
			res.timeoutTime = (int) Math.max(1, System.currentTimeMillis() - start);
		} catch (Exception e) {
			TaoLog.Logw(TAG, "connect failed:" + mUrl + "," + e);
			// An IOException caused by cancel, from disconnect or the canceled check, is reported
			// as RESULT_CANCELED instead of an IO error.
			res = new ApiResult(mCanceled ? RESULT_CANCELED : RESULT_IO_ERROR, "网络错误:" + e.getMessage(), null);
		} finally {
			// Cleared so that a late cancel does not disconnect a finished connection.
			mConn = null;
			NetSpeedStat.instance().onConnEnd(mUrl, 0, res);
			whole_process_reference_count.decrementAndGet();
		}
		// Network failures are reported to SpdnDnsMgr against the host, and good answers are
		// measured with their DNS and total times. HTTP errors, fetch-later answers and cancels
		// report nothing.
		if (res.resultCode == RESULT_IO_ERROR || res.resultCode == RESULT_TIMEOUT)
			SpdnDnsMgr.onConnError(host);
		else if (res.isSuccess())
			SpdnDnsMgr.measureSpdu(mUrl, host, dns.resolveTime == DNSResolver.RESOLVE_TIME_TIMEOUT,
					dns.resolveTime, System.currentTimeMillis() - start);
		return res;
	}

	private ApiResult exchange(URL url, AsyncDataListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Published before any blocking call so that cancel can disconnect it.
		mConn = conn;
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		Map<String, String> headers = mProperty.getInputConnectionHeader();
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet())
				conn.setRequestProperty(e.getKey(), e.getValue());
		}
		// Catches a cancel that arrived before mConn was set, which disconnect could not reach.
		if (mCanceled)
			throw new IOException("canceled");
		int code = conn.getResponseCode();
		// A taskId header makes this a fetch-later answer whatever the status code; a missing or
		// non-numeric timeout becomes 0 seconds.
		String taskId = conn.getHeaderField("taskId");
		if (taskId != null) {
			// fetch-later: the result is fetched again after a push or the timeout
			ApiResult res = new ApiResult(RESULT_FETCH_LATER, "", null);
			res.asyncResult = new AsyncMtopResult(taskId, parseInt(conn.getHeaderField("timeout"), 0),
					conn.getHeaderField("async"));
			return res;
		}
		// These statuses record a lock for the URL, which connect checks before later calls.
		if (code == 420 || code == 499 || code == 599) {
			LockedSDKHelper.locked(mUrl, System.currentTimeMillis());
			return new ApiResult(code, "请求被限流，请稍后再试", null);
		}
		if (code != HttpURLConnection.HTTP_OK)
			return new ApiResult(code, "HTTP " + code + " " + conn.getResponseMessage(), null);
		ApiResult res = readBody(conn, listener);
		// The cache lifetime comes from the answer's max-age, else it is unlimited; ApiRequestMgr
		// stores for the smaller of this and the property's expireTime.
		res.expireTime = maxAge(conn.getHeaderField("Cache-Control"));
		return res;
	}

	private ApiResult readBody(HttpURLConnection conn, AsyncDataListener listener) throws IOException {
		// May be -1 when the length is unknown; it is passed to onProgress unchanged.
		int total = conn.getContentLength();
		// Batch mode needs both the flag and a listener; otherwise the body is read whole.
		boolean bigPipe = mProperty.isBigPipeMode() && mProperty.m_bigPipeListener != null;
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int size = 0;
		int n;
		InputStream in = conn.getInputStream();
		try {
			while ((n = in.read(buf)) != -1) {
				// Checked after each chunk so a cancel during a long body stops the read.
				if (mCanceled)
					throw new IOException("canceled");
				size += n;
				if (listener != null)
					listener.onProgress("正在接收数据", size, total);
				if (!bigPipe) {
					all.write(buf, 0, n);
					continue;
				}
				// The packet buffer carries a partial line from one read into the next. Example:
				// reads "a\nb" and then "c\n" give packets "a" and "bc".
				for (int i = 0; i < n; i++) {
					if (buf[i] != '\n') {
						packet.write(buf[i]);
						continue;
					}
					ApiResult last = onPacket(packet);
					// A non-null result from the listener ends the batch early; the rest of the
					// body is left unread and the finally closes the stream.
					if (last != null)
						return last;
				}
			}
		} finally {
			in.close();
		}
		if (!bigPipe)
			return new ApiResult(200, "", all.toByteArray());
		// The last line may have no trailing newline, so whatever remains in the packet buffer is
		// delivered too.
		ApiResult last = onPacket(packet);
		if (last == null) {
			// If the listener gave no final result, the batch counts as a success with a null
			// body.
			last = new ApiResult(200);
			last.errCode = ApiResponse.SUCCESS;
		}
		return last;
	}

	/** hands one batch line to the listener; blank lines are skipped */
	private ApiResult onPacket(ByteArrayOutputStream packet) throws IOException {
		byte[] data = packet.toByteArray();
		packet.reset();
		// Lines of only whitespace are dropped; other lines go to the listener as their full
		// bytes, including any '\r'.
		if (new String(data, "UTF-8").trim().length() == 0)
			return null;
		return mProperty.m_bigPipeListener.onApiReceived(data.length, data);
	}

	private static int maxAge(String cacheControl) {
		if (cacheControl != null) {
			Matcher m = Pattern.compile("max-age=(\\d+)").matcher(cacheControl);
			// Example: "public, max-age=300" gives 300; a number too large for int falls back to
			// unlimited.
			if (m.find())
				return parseInt(m.group(1), Integer.MAX_VALUE);
		}
		return Integer.MAX_VALUE;
	}

	private static int parseInt(String s, int def) {
		try {
			// Null or non-numeric input gives def, because the NullPointerException is caught as
			// well.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** true for about one call in n */
	public static boolean isSend(int n) {
		// Example: with n = 10 this is true when nextInt returns 0, about one call in ten; n of 1
		// or less is always true.
		return n <= 1 || sRandom.nextInt(n) == 0;
	}

	public static void reportSingleStatToTBS(SingleConnStat stat) {
		if (stat != null)
			TBS.Ext.commitEvent(SINGLE_STAT_EVENT, stat.report());
	}

	/**
	 * Figures of one connection or DNS resolution, as reported to statistics.
	 */
	public static class SingleConnStat {
		public String m_host = "";
		public long m_siDNSTime;
		public int m_siIsDNSTimeout;
		public int m_siIsDNSCached;
		public int m_siDNSThreadTag;
		public int m_siDNSReferCount;
		public int m_siWholeProcessReferCount;
		public int m_siIsRetry;
		public int m_siExceptionErroCode;
		public String m_siExceptionMessage = "";

		/**
		 * Comma-separated key=value pairs in a fixed order, as committed to TBS.
		 */
		public String report() {
			return "host=" + m_host + ",dnsTime=" + m_siDNSTime + ",dnsTimeout=" + m_siIsDNSTimeout
					+ ",dnsCached=" + m_siIsDNSCached + ",dnsThread=" + m_siDNSThreadTag + ",dnsRefer="
					+ m_siDNSReferCount + ",wholeRefer=" + m_siWholeProcessReferCount + ",retry=" + m_siIsRetry
					+ ",errCode=" + m_siExceptionErroCode + ",errMsg=" + m_siExceptionMessage;
		}
	}
}
