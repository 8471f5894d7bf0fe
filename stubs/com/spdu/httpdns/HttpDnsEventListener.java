/*
 * Stand-in for the SPDY SDK's HTTP-DNS listener, told of each resolution.
 */
package com.spdu.httpdns;

public interface HttpDnsEventListener {
	void getMessageFromHttpDns(DnsEvent event);
}
