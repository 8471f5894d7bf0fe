/*
 * Stand-in for the security SDK's AppStateManager, which parses the DNS broadcast
 * ("setaobao.bbox.DNS") that the security component sends. This stand-in reads two extras:
 *   "name" - the host (String),
 *   "ips"  - its IPs as literal addresses (String[], e.g. "10.0.0.1"), each turned into raw bytes.
 */
package com.taobao.securityjni.bcast;

import android.content.Intent;

import java.net.InetAddress;
import java.util.ArrayList;

public class AppStateManager {
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_IPS = "ips";

	public static class DoaminIP {
		public String name;
		public byte[][] ip;
	}

	/**
	 * One DoaminIP for the intent's host, or null when the intent names no host or no IP.
	 * Entries that are not IP literals are left out.
	 */
	public static ArrayList<DoaminIP> ParserDomainIP(Intent intent) {
		String name = intent.getStringExtra(EXTRA_NAME);
		String[] ips = intent.getStringArrayExtra(EXTRA_IPS);
		if (name == null || ips == null) {
			return null;
		}
		ArrayList<byte[]> raw = new ArrayList<byte[]>();
		for (String s : ips) {
			try {
				// only IPv4 dotted quads and IPv6 literals, which getByName parses without a lookup
				if (s != null && (s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.contains(":"))) {
					raw.add(InetAddress.getByName(s).getAddress());
				}
			} catch (Exception e) {
				// not an address: skipped
			}
		}
		DoaminIP d = new DoaminIP();
		d.name = name;
		d.ip = raw.toArray(new byte[raw.size()][]);
		ArrayList<DoaminIP> ret = new ArrayList<DoaminIP>();
		ret.add(d);
		return ret;
	}
}
