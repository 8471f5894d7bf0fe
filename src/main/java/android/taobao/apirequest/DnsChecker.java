/*
 * Maps each host to the IP list last pushed for it. A new push replaces the list, and null or
 * empty pushes are ignored so the old list stays.
 */
package android.taobao.apirequest;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the IPs pushed for a host (DnsReceiver); DNSResolver resolves that host to them.
 */
public class DnsChecker {
	private static final ConcurrentHashMap<String, ArrayList<String>> sHostIps = new ConcurrentHashMap<String, ArrayList<String>>();

	public static void setIps(String host, ArrayList<String> ips) {
		if (host == null || ips == null || ips.isEmpty()) {
			return;
		}
		sHostIps.put(host, ips);
	}

	/** The first IP pushed for host, or host itself when none was pushed. */
	static String getIp(String host) {
		ArrayList<String> ips = sHostIps.get(host);
		if (ips != null) {
			// Null entries are skipped; a list of only nulls falls back to the host.
			for (String ip : ips) {
				if (ip != null) {
					return ip;
				}
			}
		}
		return host;
	}
}
