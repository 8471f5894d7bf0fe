/*
 * Follows a DNS broadcast through the client. An intent carrying a host and IP list makes
 * DnsChecker hold the first IP. DNSResolver then returns that IP, uncached the first time and
 * cached the second. SpdnDnsMgr's entry for the host records it as androidIP, which then differs
 * from its preset spduIP.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import android.content.Intent;
import android.taobao.common.TaoSDK;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DnsReceiverTest {

	@Test
	public void pushedIpsAreResolvedCachedAndFedToSpdn() throws Exception {
		// a host SpdnDnsMgr tracks; its HttpDns IP is preset so no lookup leaves the machine
		Field f = SpdnDnsMgr.class.getDeclaredField("hostMap");
		f.setAccessible(true);
		// Takes the first host from SpdnDnsMgr's private static hostMap, so the pushed IPs concern
		// a host it tracks.
		Map.Entry<String, DnsResult> e = ((Map<String, DnsResult>) f.get(null)).entrySet().iterator().next();
		String host = e.getKey();
		e.getValue().spduIP = "127.0.0.9";

		TaoSDK.init(RuntimeEnvironment.getApplication());
		Intent i = new Intent("setaobao.bbox.DNS");
		i.putExtra("name", host);
		i.putExtra("ips", new String[] { "127.0.0.7", "127.0.0.8" });
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// Idling the main looper delivers the broadcast. The loop then gives DnsChecker up to
		// about 3 s to report the first pushed IP.
		ShadowLooper.idleMainLooper();
		for (int n = 0; !"127.0.0.7".equals(DnsChecker.getIp(host)) && n < 300; n++) {
			Thread.sleep(10);
		}

		DNSResolver r = new DNSResolver();
		DNSResolver.DNSReSolverResult first = r.resolveHost(host, 2000);
		assertEquals("127.0.0.7", first.ip);
		assertEquals(0, first.isCached);
		DNSResolver.DNSReSolverResult second = r.resolveHost(host, 2000);
		assertEquals("127.0.0.7", second.ip);
		assertEquals(1, second.isCached);
		assertEquals("127.0.0.7", e.getValue().androidIP);
		assertTrue(SpdnDnsMgr.checkDiffIP(host));
	}
}
