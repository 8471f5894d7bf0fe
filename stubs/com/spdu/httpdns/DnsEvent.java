/*
 * Stand-in for the SPDY SDK's HTTP-DNS event: one resolution of a host.
 */
package com.spdu.httpdns;

public class DnsEvent {
	private final String mHost;
	private final String mIp;
	private final long mTime;

	public DnsEvent(String host, String ip, long timeMs) {
		mHost = host;
		mIp = ip;
		mTime = timeMs;
	}

	/** "host,ip,ms" (ip is "null" when the host did not resolve) */
	public String report() {
		return mHost + "," + mIp + "," + mTime;
	}
}
