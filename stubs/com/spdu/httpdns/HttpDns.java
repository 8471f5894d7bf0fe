/*
 * Stand-in for the SPDY SDK's HTTP-DNS client. Only hosts given to setHosts are served; each is
 * resolved with the system resolver, the answer kept until SetErrorByHost drops it, and every
 * resolution is reported to the listeners as a DnsEvent. No host is SPDY-capable here.
 */
package com.spdu.httpdns;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpDns {
	private static final HttpDns sInstance = new HttpDns();

	private final Set<String> mHosts = ConcurrentHashMap.newKeySet();
	private final Map<String, String> mIps = new ConcurrentHashMap<String, String>();
	private final List<HttpDnsEventListener> mListeners = new CopyOnWriteArrayList<HttpDnsEventListener>();

	public static HttpDns getInstance() {
		return sInstance;
	}

	/** comma-separated host names */
	public void setHosts(String hosts) {
		for (String h : hosts.split(",")) {
			if (h.trim().length() > 0) {
				mHosts.add(h.trim());
			}
		}
	}

	public void addListener(HttpDnsEventListener listener) {
		mListeners.add(listener);
	}

	/** The host's IP, or null for a host not set or not resolvable. */
	public String getIpByHttpDns(String host) {
		if (host == null || !mHosts.contains(host)) {
			return null;
		}
		String ip = mIps.get(host);
		if (ip != null) {
			return ip;
		}
		long start = System.currentTimeMillis();
		try {
			ip = InetAddress.getByName(host).getHostAddress();
			mIps.put(host, ip);
		} catch (Exception e) {
			ip = null;
		}
		DnsEvent event = new DnsEvent(host, ip, System.currentTimeMillis() - start);
		for (HttpDnsEventListener l : mListeners) {
			l.getMessageFromHttpDns(event);
		}
		return ip;
	}

	public boolean isSupportSpdy(String ip) {
		return false;
	}

	/** The host's kept IP failed: it is resolved again next time. */
	public void SetErrorByHost(String host) {
		if (host != null) {
			mIps.remove(host);
		}
	}
}
